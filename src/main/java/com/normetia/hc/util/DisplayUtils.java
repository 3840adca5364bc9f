/*
 * Converts density-independent pixels to physical screen pixels.
 */
package com.normetia.hc.util;

import android.content.Context;

public class DisplayUtils {
    public static int dpToPx(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds to the nearest pixel, so 3dp at density 1.5 gives 5.
        return (int)(dp * density + 0.5f);
    }
}
