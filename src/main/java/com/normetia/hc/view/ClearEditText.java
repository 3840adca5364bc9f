/*
 * Turns the edit text into a password field with an eye icon as its right compound drawable.
 * Releasing a touch over the right fifth of the field switches between masked and plain text. init
 * loads the icons and applies the masked mode once. After that, onTouchEvent and
 * togglePasswordVisible share passwordVisible, which holds the mode the next toggle will apply.
 * The TextWatcher and focus callbacks are registered but do nothing.
 */
package com.normetia.hc.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.normetia.hc.R;
import com.normetia.hc.util.DisplayUtils;

public class ClearEditText extends AppCompatEditText implements TextWatcher, View.OnFocusChangeListener {

    Context context;

    //展开显示密码按钮图案
    private Drawable eyeDrawable;

    //隐藏显示密码按钮图案
    private Drawable hiddenEyeDrawable;

    //显示或者隐藏密码按钮权重
    private boolean passwordVisible = false;

    int iconWidth = 0;

    int iconHeight = 0;

    public ClearEditText(Context context) {
        this(context, null);
    }

    public ClearEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void initIcons() {
        eyeDrawable = getResources().getDrawable(R.drawable.button_eye_black);
        hiddenEyeDrawable = getResources().getDrawable(R.drawable.button_eye_disable);
        // The icons are 21×15 dp converted to px. setBounds is required because
        // setCompoundDrawables draws with whatever bounds the drawables already have.
        iconWidth = DisplayUtils.dpToPx(context, 21);
        iconHeight = DisplayUtils.dpToPx(context, 15);
        eyeDrawable.setBounds(0, 0, iconWidth, iconHeight);
        hiddenEyeDrawable.setBounds(0, 0, iconWidth, iconHeight);
    }

    private void init(Context context) {
        this.context = context;
        // The icons must be loaded before the toggle below picks one. passwordVisible starts
        // false, so that toggle masks the text, shows the disabled eye and leaves the flag true.
        initIcons();

        // 初始为隐藏密码状态
        togglePasswordVisible();
        setOnFocusChangeListener(this);
        addTextChangedListener(this);
    }

    @Override
    public void beforeTextChanged(CharSequence arg0, int arg1,
                                  int arg2, int arg3) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable arg0) {
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            //切换密码显示
            int width = getWidth();
            // Any release in the right 20% of the width toggles visibility.
            if (event.getX() / width > 0.8) {
                togglePasswordVisible();
            }
        }
        // The event always goes on to the base class, so cursor placement and focus still work on
        // taps that toggle.
        return super.onTouchEvent(event);
    }

    /**
     * Each call applies the mode for the current flag and then inverts it.
     */
    protected void togglePasswordVisible() {
        // The icons are reloaded with their bounds on every toggle.
        initIcons();
        Drawable right = null;
        //展开
        if (passwordVisible) {
            setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            right = eyeDrawable;
        } else {
            setTransformationMethod(PasswordTransformationMethod.getInstance());
            right = hiddenEyeDrawable;
        }

        setCompoundDrawables(null, null, right, null);
        // The flag flips only after the mode is applied. After init it is true, so the first tap
        // shows plain text with the open eye and sets it to false.
        passwordVisible = !passwordVisible;

    }
}
