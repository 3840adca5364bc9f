/*
 * Base for fragments: onCreateView inflates getLayoutId into rootView without attaching it to the
 * container, keeps the hosting activity as context, and builds a ProgressDialog that touches
 * outside it do not cancel. It then calls initData, initViews and initListeners in that order
 * before returning the view.
 */
package com.normetia.hc.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class BaseFragment extends Fragment {

    private Context context;
    private View rootView;
    private ProgressDialog progressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater,
                              ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(getLayoutId(), container, false);
        /**
         * 获取Fragment的Activity对象用以后面的操作
         */
        context = getActivity();
        // Reads the context assigned on the line above, so that assignment must come first.
        progressDialog = new ProgressDialog(getActivityContext());
        progressDialog.setCanceledOnTouchOutside(false);
        initData();
        initViews();
        initListeners();

        return rootView;
    }

    /**
     * 提供Fragment具体的布局文件
     */
    protected abstract int getLayoutId();

    /**
     * 初始化所有的监听器
     */
    protected void initListeners() {

    }

    /**
     * 初始化数据或者解析数据
     */
    protected void initData() {

    }

    /**
     * 初始化所有的控件
     */
    protected void initViews() {

    }

    /**
     * 获取当前绑定的Fragment的Activity的上下文对象
     */
    public Context getActivityContext() {
        return context;
    }

    /**
     * 找控件
     */
    protected <T extends View> T findView(int id) {
        // Searches rootView, which is null until onCreateView has run.
        return (T) rootView.findViewById(id);
    }
}
