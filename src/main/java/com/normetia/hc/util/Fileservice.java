/*
 * Holds a Context, which only the one-argument constructor sets.
 */
package com.normetia.hc.util;

import android.content.Context;

public class Fileservice {
    private Context context;
    public Fileservice() {
    }

    public Fileservice(Context context) {
        this.context = context;
    }
}
