/*
 * Displays the terms page from its layout with a title bar styled like the about page. It has
 * white title text, the shared title colour, and a left back button that finishes the activity,
 * while both right-hand buttons stay hidden.
 */
package com.normetia.hc.activity;

import android.view.View;

import com.normetia.hc.R;
import com.normetia.hc.activity.base.BaseActivity;
import com.normetia.hc.view.TitleBar;

/**
 * 条款页面Activity
 */
public class ClauseActivity extends BaseActivity {
    public TitleBar mTitleBar;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_clause;
    }

    @Override
    protected void initViews() {
        getSupportActionBar().hide();
        mTitleBar = TitleBar.getTitleBar(this);
        mTitleBar.setTitle(getString(R.string.clause));
        mTitleBar.setTitleTextColor(getResources().getColor(R.color.white));
        mTitleBar.setLeftButtonImageResource(R.drawable.base_top_back_selector);
        mTitleBar.setBackgroundColor(getResources().getColor(R.color.bur_title));
        // Only the left button is visible, so the empty right-hand callbacks cannot be reached by
        // a click.
        mTitleBar.setLeftButtonVisible(View.VISIBLE);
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
}
