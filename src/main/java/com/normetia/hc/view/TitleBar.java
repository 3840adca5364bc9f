/*
 * Implements a title bar layout whose left menu area, title and two right-hand text buttons come
 * from its inflated children. onFinishInflate looks up those children, registers the bar as their
 * click listener and scales a fixed XML height; the setters and onClick all read the child fields,
 * so they work only once inflation has finished. Clicks are passed on to a single
 * OnTitleBarClickListener, and only while the clicked control (for the menu area, the left image)
 * is visible. Each right-button setter replaces the right text's layout parameters with sizes
 * taken from the application's screen width.
 */
package com.normetia.hc.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.normetia.hc.MyApplication;
import com.normetia.hc.R;
import com.normetia.hc.util.DensityUtil;

public class TitleBar extends RelativeLayout implements View.OnClickListener{

	private ImageView menuLeftImage = null;
	private TextView titleText = null;

	private TextView rightLeftText;
	private TextView rightText;

	private LinearLayout menuLeftLayout;

	/**
	 * Set true when the fade animation starts and false when it ends, by the listener below;
	 * volatile so that a read on another thread sees the latest write.
	 */
	private volatile boolean animating = false;
	private Animation fadeAnimation = null;

	// Wall-clock time of the last click on the left menu
	private long lastClickTime = 0;

	public TitleBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Loaded once per bar and reused; the listener attached below keeps the animating flag in
		// step with it.
		fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
		fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
				animating = true;
			}
			public void onAnimationRepeat(Animation animation) {

			}

			public void onAnimationEnd(Animation animation) {
				animating = false;
			}
		});

	}

	/**
	 * 根据activity获取该titlebar
	 * @param activity 要获取titlebar的activity
	 * @return 该activity中的titlebar
	 */
	public static TitleBar getTitleBar(Activity activity){
		// Returns null when the activity has no view with that id, and throws ClassCastException
		// when that id belongs to a view of another type.
		return (TitleBar) activity.findViewById(R.id.titleBar);
	}

	/**
	 *
	 * @param resId
	 *            背景图资源
	 * @param text
	 *            按钮显示的文字
	 */

	public void setRightButton(int resId,String text) {
		// Width is screenWidth / 3.5 and height screenWidth / 12.5, so a 1080 px screen gives 308
		// by 86 px; the 8 dp margin is converted to pixels. These params replace any set earlier
		// by setRightButtonImageResource or setRightTxt.
		LayoutParams params = new LayoutParams((int)(MyApplication.instance.screenWidth/3.5),(int)(MyApplication.instance.screenWidth/12.5));

		params.rightMargin = DensityUtil.dip2px(MyApplication.instance, 8f);
		
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
				
		this.rightText.setLayoutParams(params);
		this.rightText.setText(text);
		this.rightText.setBackgroundResource(resId);
	}
	
	public TextView getTitle() {
		return titleText;
	}
	public TextView getTxtRight() {
		return rightText;
	}
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.llayout_menu_left:
			// The whole left layout is clickable, but the callback fires only while the image
			// inside it is visible, so setLeftButtonVisible also turns this callback on or off;
			// the click time is recorded either way.
			if (menuLeftImage.getVisibility() == View.VISIBLE) {
				if (titleBarClickListener != null) {
					titleBarClickListener.onMenuLeftClick();
				}
			}
			lastClickTime = System.currentTimeMillis();
			break;
		case R.id.txt_titlebar_right:
			if (rightText.getVisibility() == View.VISIBLE) {
				if (titleBarClickListener != null) {
					titleBarClickListener.onRightClick();
				}
			}
			break;
		case R.id.txt_titlebar_right_left:
			if (rightLeftText.getVisibility() == View.VISIBLE) {
				if (titleBarClickListener != null) {
					titleBarClickListener.onRightLeftClick();
				}
			}
			break;

		default:
			break;
		}

	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		menuLeftImage = (ImageView) findViewById(R.id.img_menu_left);
		titleText = (TextView) findViewById(R.id.txt_title);
		rightLeftText = (TextView) findViewById(R.id.txt_titlebar_right_left);
		rightText = (TextView) findViewById(R.id.txt_titlebar_right);
		menuLeftLayout = (LinearLayout) findViewById(R.id.llayout_menu_left);
		
		menuLeftLayout.setOnClickListener(this);
		rightLeftText.setOnClickListener(this);
		rightText.setOnClickListener(this);

		// Shrinks the height from the XML to 88% before the first layout pass; 100 px becomes 88.
		// Only a fixed height is scaled: MATCH_PARENT (-1) and WRAP_CONTENT (-2) stay, and so does
		// a bar inflated as a plain child, whose layout params are not set yet.
		ViewGroup.LayoutParams params = getLayoutParams();
		if (params != null && params.height > 0) {
			params.height = (int) (params.height * 0.88);
		}

	}

	public void setLeftButtonBackgroundResource(int resId) {
		menuLeftImage.setBackgroundResource(resId);
	}

	public void setLeftButtonImageResource(int resId) {
		menuLeftImage.setImageResource(resId);
	}

	/**
	 * Takes View.VISIBLE, INVISIBLE or GONE, and only the image is affected; hiding it also stops
	 * onMenuLeftClick.
	 */
	public void setLeftButtonVisible(int visible) {
		menuLeftImage.setVisibility(visible);
	}

	/**
	 * Holds one listener at a time: a later call replaces it, and null turns off every callback.
	 */
	private OnTitleBarClickListener titleBarClickListener;

	public void setOnTitleBarClickListener(OnTitleBarClickListener listener) {
		titleBarClickListener = listener;
	}

	/**
	 * Callbacks for the left menu area, the right button and the button to its left, each fired
	 * only while that control is visible.
	 */
	public interface OnTitleBarClickListener {
		public void onMenuLeftClick();
		public void onRightClick();
		public void onRightLeftClick();
		
	}

	public void setRightButtonImageResource(int resId) {

		// A square of screenWidth / 20 per side, 54 px on a 1080 px screen; the text is cleared so
		// only the background image shows.
		LayoutParams params = new LayoutParams(MyApplication.instance.screenWidth/20, MyApplication.instance.screenWidth/20);
		params.rightMargin = DensityUtil.dip2px(MyApplication.instance, 8f);
		
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
				
		this.rightText.setLayoutParams(params);
		this.rightText.setText("");
		this.rightText.setBackgroundResource(resId);
				
	}

	public void setRightButtonImageResourceFontColor(int color) {
		rightText.setTextColor(color);
	}
	
	
	public void setRightButtonVisible(int visibility) {
		rightText.setVisibility(visibility);

	}
	
	public void setTitle(String name)
    {
        titleText.setText(name);
    }
	
	public void setTitleTextColor(int color) {
		titleText.setTextColor(color);
	}
	
	public void setRightLeftButtonImageResource(int resId) {
	}
	
	public void setRightLeftButtonVisible(int visibility) {
		rightLeftText.setVisibility(visibility);
	}
	
	public void setRightLeftTxt(String txt) {
		// Makes the button visible before setting the text, so this call undoes an earlier
		// setRightLeftButtonVisible(GONE).
		this.rightLeftText.setVisibility(VISIBLE);
		rightLeftText.setText(txt);
	}
	
	public void setRightTxt(String txt) {

		// screenWidth / 8 wide (135 px on a 1080 px screen) and the parent's full height, with a
		// transparent background so only the text shows; it also forces the button visible.
		LayoutParams params = new LayoutParams(MyApplication.instance.screenWidth/8, ViewGroup.LayoutParams.FILL_PARENT);
		params.rightMargin = DensityUtil.dip2px(MyApplication.instance, 8f);
		
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
				
		this.rightText.setLayoutParams(params);
		this.rightText.setBackgroundResource(R.color.transparent);

		this.rightText.setVisibility(VISIBLE);
		rightText.setText(txt);
	}
	
	public void setRightTxtVisible(int visibility) {
	}

	
}
