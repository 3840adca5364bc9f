/*
 * A horizontal bar meant to show one popup content layout per tab, dropped down below itself. It
 * shares popupWindow, contentViews and currentIndex. showContent refreshes the current tab's
 * content and shows the layout for a given index as a drop-down anchored here, and onDismiss
 * reopens the current one. The context must be an Activity, because init casts it to read the
 * display size.
 */
package com.normetia.hc.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import java.util.ArrayList;

/*******************************************************************
 * 
 * <p>
 * Title:上部弹窗菜单控件
 * </p>
 *
 *******************************************************************/
public class ExpandTabView extends LinearLayout implements PopupWindow.OnDismissListener {


    /** 上下文 */
    private Context context;

    /** 菜单弹出窗口 */
    private PopupWindow popupWindow;

    /** 屏幕的宽度 */
    private int screenWidth;

    /** 屏幕的高度 */
    private int screenHeight;

    /** tab标签 */
    private ArrayList<String> titles = new ArrayList<String>();

    /** 菜单内容 */
    private ArrayList<RelativeLayout> contentViews = new ArrayList<>();

    /** tab按钮 */
    private ArrayList<ToggleButton> tabButtons = new ArrayList<ToggleButton>();

    // 当前的索引
    private int currentIndex;

    /**
     * 原始的选择
     */
    private final int initialTab = 0;

    private OnButtonClickListener onButtonClickListener;


    public ExpandTabView(Context context) {
        super(context);
        init(context);
    }

    public ExpandTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * 内容区域显示
     * @param index
     */
    private void showContent(int index) {
        // 当前内容区域可刷新时调用刷新回调
        View child = contentViews.get(currentIndex).getChildAt(0);
        // The refresh targets the first child of the layout at currentIndex, not the one about to
        // be shown, and runs only if that child implements Refreshable. popupWindow must be set
        // and contentViews must hold both indices.
        if (child instanceof Refreshable) {
            ((Refreshable) child).refresh();
        }
        // The content is replaced only when it differs, so showing the same tab again keeps its
        // view.
        if (popupWindow.getContentView() != contentViews.get(index)) {
            popupWindow.setContentView(contentViews.get(index));
        }
        // Offsets of 0,0 place the popup directly below the bar's bottom-left corner.
        popupWindow.showAsDropDown(this, 0, 0);
    }

    private void init(Context context) {
        this.context = context;

        // Inflating this with a context that is not an Activity throws ClassCastException here.
        screenWidth = ((Activity) this.context).getWindowManager().getDefaultDisplay().getWidth();
        screenHeight = ((Activity) this.context).getWindowManager().getDefaultDisplay().getHeight();

        // 设置方向
        setOrientation(HORIZONTAL);
    }

    /**
     * 改变tab标题
     * @param titleName
     */
    public void setTitle(String titleName) {
    }

    @Override
    public void onDismiss() {
        showContent(currentIndex);
        // Clearing the listener after showing again means the next dismissal of this popup does
        // not reopen it.
        popupWindow.setOnDismissListener(null);
    }

    public interface OnButtonClickListener {
    }

    public void setOnButtonClickListener(OnButtonClickListener listener) {
        onButtonClickListener = listener;
    }
}
