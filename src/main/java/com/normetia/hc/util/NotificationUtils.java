/*
 * Wraps a Context and delegates every call to the given base context.
 */
package com.normetia.hc.util;

import android.content.Context;
import android.content.ContextWrapper;

public class NotificationUtils extends ContextWrapper {

    public NotificationUtils(Context base) {
        super(base);
    }

}
