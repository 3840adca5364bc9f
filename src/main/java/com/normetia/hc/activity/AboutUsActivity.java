/*
 * Shows the installed version name under a styled title bar whose only visible button, on the
 * left, finishes the activity. The layout comes from getLayoutId, and the views are set up in
 * initViews.
 */
package com.normetia.hc.activity;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import com.normetia.hc.R;
import com.normetia.hc.activity.base.BaseActivity;
import com.normetia.hc.view.TitleBar;

/**
 * 关于我们页面Activity
 */
public class AboutUsActivity extends BaseActivity {
    private TextView mTxtVersion;
    public TitleBar mTitleBar;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_about_us;
    }

    @Override
    protected void initViews() {
        getSupportActionBar().hide();
        mTxtVersion = (TextView) findView(R.id.txt_version);
        // If the version lookup fails, getVersionName returns an empty string and the label reads
        // just "v".
        mTxtVersion.setText("v" + getVersionName(this));

        mTitleBar = TitleBar.getTitleBar(this);
        mTitleBar.setTitle(getString(R.string.about_us));
        mTitleBar.setTitleTextColor(getResources().getColor(R.color.white));
        mTitleBar.setLeftButtonImageResource(R.drawable.base_top_back_selector);
        mTitleBar.setBackgroundColor(getResources().getColor(R.color.bur_title));
        mTitleBar.setLeftButtonVisible(View.VISIBLE);
        // Both right-hand buttons are hidden, so only the left callback responds to clicks; the
        // other two callbacks are left empty.
        mTitleBar.setRightButtonVisible(View.INVISIBLE);
        mTitleBar.setRightLeftButtonVisible(View.INVISIBLE);
        mTitleBar.setOnTitleBarClickListener(new TitleBar.OnTitleBarClickListener(){
            @Override
            public void onMenuLeftClick() {
                finish();
            }

            @Override
            public void onRightClick() {
            }

            @Override
            public void onRightLeftClick() {
            }
        });
    }

    /**
     * 获取版本号
     *
     * @param context Context
     * @return version name
     */
    public static String getVersionName(Context context) {
        // Starts as an empty string, so an exception from the package lookup, such as
        // NameNotFoundException, returns "" instead of propagating.
        String versionName = "";
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pinfo = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = pinfo.versionName;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionName;
    }
}
