package com.normetia.hc.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Toasts, the soft keyboard, the storage permissions and the favorite date, for every screen.
 */
public class ToastUtil {

    /** 存储权限 */
    public static String[] storagePermissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    /**
     * Shows a short toast; callers on other threads (Bluetooth callbacks) are posted to the main
     * thread.
     */
    public static void showToast(final Context context, final String message) {
        // The toast is posted even from the main thread, so it appears after the current message
        // has run, not during it.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Behaves the same as showToast, including the post to the main thread.
     */
    public static void show(Context context, String message) {
        showToast(context, message);
    }

    /**
     * 隐藏软键盘
     */
    public static void hideKeyboard(Activity activity, View view) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The view's window token is used; a view that is not attached has none, and then nothing
        // is hidden.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * The current time as text that sorts in time order (favorite_date is sorted as text); type 1
     * gives date and time, any other type the date only.
     */
    public static String getDate(int type) {
        String pattern = type == 1 ? "yyyy-MM-dd HH:mm:ss.SSS" : "yyyy-MM-dd";
        // Zero-padded fields, largest first, make text order match time order; Locale.US keeps the
        // digits ASCII whatever the device locale.
        return new SimpleDateFormat(pattern, Locale.US).format(new Date());
    }
}
