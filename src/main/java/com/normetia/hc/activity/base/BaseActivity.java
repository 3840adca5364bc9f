/*
 * Base for activities: onCreate calls initData, then sets the layout from getLayoutId, then calls
 * initViews and initListeners, so only the last two can look up views through findView. Toast
 * messages from every subclass go through one static Toast, and one lazily built ActivityHelper
 * serves both getHelper and getStatusBarHelper.
 */
package com.normetia.hc.activity.base;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.normetia.hc.util.ActivityHelper;
import com.normetia.hc.util.AppConstants;

/**
 * Activity类的基类
 * 提供初始化方法，初始化布局，初始化监听器，初始化数据
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Static, so every activity shares it; it is built on the application context, and later
     * messages replace the text of this one toast instead of queuing new ones.
     */
    private static Toast toast;

    /**
     * 显示长提示
     */
    public void showLongToast(String message) {
        // A null or empty message shows nothing.
        if (!TextUtils.isEmpty(message)) {
            // Only the first call sets the duration and the AppConstants.fontName typeface; after
            // that setText changes the text alone, so once showShortToast has created the toast,
            // showLongToast also shows it short.
            if (toast == null) {
                toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
                LinearLayout toastView = (LinearLayout) toast.getView();
                TextView messageTv;
                messageTv = (TextView) toast.getView().findViewById(android.R.id.message);
                messageTv.setTypeface(Typeface.create(AppConstants.fontName, Typeface.NORMAL));
            } else {
                toast.setText(message);
            }
            toast.show();
        }
    }

    /**
     * 显示短提示
     */
    public void showShortToast(String message) {
        if (!TextUtils.isEmpty(message)) {
            if (toast == null) {
                toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT);
                LinearLayout toastView = (LinearLayout) toast.getView();
                TextView messageTv;
                messageTv = (TextView) toast.getView().findViewById(android.R.id.message);
                messageTv.setTypeface(Typeface.create(AppConstants.fontName, Typeface.NORMAL));
            } else {
                toast.setText(message);
            }
            toast.show();
        }
    }

    private ActivityHelper helper;

    public ActivityHelper getHelper() {
        if (helper == null) {
            helper = new ActivityHelper(this);
        }
        return helper;
    }

    public ActivityHelper getStatusBarHelper() {
        return getHelper();
    }

    /**
     * 找控件
     */
    protected <T extends View> T findView(int id) {
        // The cast is unchecked: a wrong T surfaces as a ClassCastException where the caller
        // assigns the result.
        return (T) super.findViewById(id);
    }

    /**
     * 初始化所有的控件
     */
    protected abstract void initViews();

    /**
     * 获取该Activity绑定的布局文件
     */
    protected abstract int getLayoutId();

    /**
     * 初始化监听器
     */
    protected void initListeners() {

    }

    /**
     * 对数据进行初始化或者解析
     */
    protected void initData() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView, so initData must not touch views.
        initData();
        setContentView(getLayoutId());
        initViews();
        initListeners();
    }

}
