package com.normetia.hc.util;

import android.app.Activity;
import android.util.Log;
import android.view.WindowManager;

import com.normetia.hc.MyApplication;
import com.normetia.hc.R;

/**
 * The window of a treatment screen: the screen stays on while a treatment screen holds it, and
 * the status bar takes the title colour.
 */
public class ActivityHelper {

    private final Activity activity;

    public ActivityHelper(Activity activity) {
        this.activity = activity;
    }

    /** 保持屏幕常亮 */
    public void init() {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public void release() {
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /** 状态栏颜色随标题栏: bur_title for women, bur_title_man otherwise */
    public void apply() {
        // Only gender 2 gets the women's colour; no logged-in user, or any other gender, gets the
        // men's.
        boolean woman = MyApplication.instance.currentUser != null && MyApplication.instance.currentUser.gender == 2;
        activity.getWindow().setStatusBarColor(activity.getResources().getColor(woman ? R.color.bur_title : R.color.bur_title_man));
    }

    /**
     * The first step when a session ends: the screen, which stays open, may turn off again.
     */
    public static void reset(Activity activity) {
        // A throwaway helper is enough, because release only clears a flag on the activity's own
        // window.
        new ActivityHelper(activity).release();
    }

    /**
     * Only logs, and only when AppConstants.debug is set; the window is left as it is.
     */
    public static void setup(String manufacturer, Activity activity) {
        if (AppConstants.debug) {
            Log.e("ActivityHelper", manufacturer + "  " + activity.getLocalClassName());
        }
    }
}
