/*
 * Splash screen that, when it is the task root and no earlier USB-started launch is counted, shows
 * the welcome layout and after 1200 ms opens LoginActivity if UserDao reports any user, else
 * RegisterActivity, then finishes. The delayed start goes through the handler as a message whose
 * what is startMessageWhat, so onBackPressed and onDestroy can cancel it by clearing the queue.
 * Every onCreate that passes the task-root check also tries to set MyApplication.instance.language
 * from RegionResolver, falling back to the default time zone.
 */
package com.normetia.hc.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;

import com.normetia.hc.MyApplication;
import com.normetia.hc.R;
import com.normetia.hc.model.UserDao;
import com.normetia.hc.util.AppConstants;
import com.normetia.hc.util.RegionResolver;

import java.io.IOException;
import java.util.Calendar;

public class WelcomeActivity extends AppCompatActivity {

    public static String TAG = "WelcomeActivity";
    private final int startMessageWhat = 1;
    /**
     * Built with no looper argument, so it binds to the thread that creates the activity and
     * handleMessage runs on the main thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == startMessageWhat) {
                Intent intent = new Intent();

                if (UserDao.getInstance().hasAnyUser()) {
                    intent.setClass(WelcomeActivity.this, LoginActivity.class);
                } else {
                    intent.setClass(WelcomeActivity.this, RegisterActivity.class);
                }

                startActivity(intent);

                // Finishing here keeps Back on the next screen from returning to the splash.
                finish();
            }
        }
    };

    private void initCountryCode() {
        try {
            String countryCode = RegionResolver.getCountryCode(this);

            if (AppConstants.debug) {
                Log.e(TAG, "ddd  initCountryCode " + countryCode);
            }

            // A null or empty code is resolved instead from the default time zone ID, such as
            // "Asia/Tokyo".
            if (TextUtils.isEmpty(countryCode)) {
                String timeZoneId = Calendar.getInstance().getTimeZone().getID();
                countryCode = RegionResolver.resolveCountryCode(WelcomeActivity.this, timeZoneId);

                MyApplication.instance.language = countryCode;
            } else {
                MyApplication.instance.language = countryCode;
            }

        } catch (IOException e) {
            // An IOException from either RegionResolver call leaves language as it was.
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Clearing the pending message means Back during the 1200 ms delay opens neither Login nor
        // Register.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            getSupportActionBar().hide();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A launch into a task that already has a root finishes at once and leaves that task as it
        // is.
        if (!isTaskRoot()) {
            finish();
            return;
        }
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (MyApplication.instance.usbTaskCount >= 1) {   // 有旧实例启动
            // The window is 3000 * 5 + 500 = 15500 ms. A launch 10 s after the last counted one
            // resets the counter to 0, so the next launch shows the splash; one 20 s later keeps
            // the counter. Either way this launch finishes and records its time.
            if (System.currentTimeMillis() - MyApplication.instance.lastUsbTime < 3000 * 5 + 500) {
                MyApplication.instance.usbTaskCount = 0;
            }
            MyApplication.instance.lastUsbTime = System.currentTimeMillis();
            finish();
        } else {
            setContentView(R.layout.welcome);
            handler.sendEmptyMessageDelayed(startMessageWhat, 1200);
        }
        initCountryCode();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A destroyed splash, such as one recreated during the delay, opens no next screen.
        handler.removeCallbacksAndMessages(null);
    }


}
