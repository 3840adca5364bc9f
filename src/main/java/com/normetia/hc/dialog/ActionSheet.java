package com.normetia.hc.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.normetia.hc.R;

import java.util.Arrays;
import java.util.List;

/**
 * A dialog that slides a list of item buttons and a cancel button in from the bottom of the
 * screen over a dimmed overlay.
 */
public class ActionSheet extends Dialog implements View.OnClickListener {

    /**
     * Receives the zero-based position of the tapped item; cancel and overlay taps do not call it.
     */
    public interface ItemClickListener {
        public void onItemClick(int itemPosition);
    }

    /**
     * Contains Drawable and styling information for the entire action sheet and its items.
     */
    private class Style {

        public Drawable containerBackground;
        public Drawable cancelBackground;
        public Drawable firstItemBackground;
        public Drawable middleBackground;
        public Drawable lastItemBackground;
        public Drawable singleItemBackground;
        public Context context;

        public int cancelTextColor;
        public int itemTextColor;

        public int padding;
        public int itemMargin;
        public int cancelMargin;

        public float textSize;

        public Style(Context context) {
            this.context = context;

            // Color 0 is fully transparent, so the container shows no background unless the theme
            // sets one.
            containerBackground = new ColorDrawable(0);
            cancelBackground = new ColorDrawable(Color.BLACK);

            Drawable itemStateList = new ColorDrawable(Color.GRAY);
            firstItemBackground = middleBackground = lastItemBackground = singleItemBackground = itemStateList;

            cancelTextColor = Color.WHITE;
            itemTextColor = Color.BLACK;

            // All dimensions below are given in DIPs so they look the same on different screen
            // densities. toPixels() gives us the proper pixel value.
            padding = toPixels(20);
            itemMargin = toPixels(2);
            cancelMargin = toPixels(10);

            textSize = toPixels(16);
        }

        /**
         * Returns the number of pixels to represent the number of density-independent pixel units
         *
         * @param dips Number of density-independent pixel units to be converted to number of pixels
         * @return Number of pixels
         */
        private int toPixels(int dips) {
            // For example, 20 dips on a density of 1.5 gives 30.0, truncated to 30 pixels.
            float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dips, context.getResources().getDisplayMetrics());
            return (int)px;
        }

        /**
         * When the middle background is a StateListDrawable, loads a fresh instance of it from
         * the theme.
         *
         * @return The middle background
         */
        public Drawable getMiddleBackground() {
            // A StateListDrawable keeps per-instance state, so each middle row gets a new instance
            // from the theme instead of sharing one.
            if (middleBackground instanceof StateListDrawable) {
                TypedArray a = context.getTheme().obtainStyledAttributes(null, R.styleable.ActionSheet, R.attr.actionSheetStyle, 0);
                middleBackground = a.getDrawable(R.styleable.ActionSheet_otherButtonMiddleBackground);
                a.recycle();
            }
            return middleBackground;
        }
    }

    private List<String> items;
    private View contentView;
    private View overlayView;
    private LinearLayout buttonContainer;
    private boolean overlayDismissable;
    private String cancelText = "";
    /**
     * Starts true so the first showSheet call goes through.
     */
    private boolean isDismissed = true;
    /**
     * Set to false after an item tap, but nothing here reads it.
     */
    private boolean hasItemClick = true;
    private Style style;

    private Context context;

    // 出现/消失 动画
    private static int slideDuration = 300, fadeDuration = 300;

    // 默认 ActionSheet 编号
    private static int overlayId = 10;

    private ItemClickListener itemClickListener;

    public ActionSheet(Context context) {
        super(context, android.R.style.Theme_Light_NoTitleBar);

        this.context = context;
        // init needs this.context, so it has to run after the field is set.
        init();
        getWindow().setGravity(Gravity.BOTTOM);
        Drawable windowBackground = new ColorDrawable();
        // Alpha 0 hides the window background so only the overlay dims the screen.
        windowBackground.setAlpha(0);
        getWindow().setBackgroundDrawable(windowBackground);
    }

    /**
     * Provides the Drawable that represents a single menu item row
     *
     * @param items List of menu items' titles
     * @param index The position of the current item
     * @return The Drawable from a row
     */
    private Drawable getItemBackground(String[] items, int index) {
        // Two items take the first and last backgrounds; three or more give the rows between them
        // the middle background.
        if (items.length == 1) {
            return style.singleItemBackground;
        } else if (items.length == 2) {
            switch (index) {
                case 0:
                    return style.firstItemBackground;
                case 1:
                    return style.lastItemBackground;
                default:
                    return null;
            }
        } else if (items.length > 2) {
            if (index == 0) {
                return style.firstItemBackground;
            } else if (index == (items.length - 1)) {
                return style.lastItemBackground;
            }
            return style.getMiddleBackground();
        }
        // Reached only for an empty array, which addButtons never passes.
        return null;
    }

    /**
     * Creates the animation shown when the action sheet slides in
     *
     * @return The animation
     */
    private Animation createSlideInAnimation() {
        Animation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f
        );
        animation.setDuration(slideDuration);
        return animation;
    }

    /**
     * Creates the animation shown when the overlay fades in
     *
     * @return The animation
     */
    private Animation createFadeInAnimation() {
        Animation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(fadeDuration);
        return animation;
    }

    /**
     * Creates the animation shown when the action sheet slides out
     *
     * @return The animation
     */
    private Animation createSlideOutAnimation() {
        Animation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);
        animation.setDuration(slideDuration);
        // Fill-after keeps the sheet off screen and the overlay invisible once the animations end.
        animation.setFillAfter(true);
        return animation;
    }

    /**
     * Creates the animation shown when the overlay fades out
     *
     * @return The animation
     */
    private Animation createFadeOutAnimation() {
        Animation animation = new AlphaAnimation(1.0f, 0.0f);
        animation.setDuration(fadeDuration);
        animation.setFillAfter(true);
        return animation;
    }

    /**
     * Builds the content view holding the overlay and the button container
     */
    private View buildContentView() {
        FrameLayout content = new FrameLayout(context);

        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT);
        frameParams.gravity = Gravity.BOTTOM;
        content.setLayoutParams(frameParams);

        overlayView = new View(context);
        ViewGroup.LayoutParams overlayParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);

        overlayView.setLayoutParams(overlayParams);
        // 0x88 alpha is about half opacity black over the screen.
        overlayView.setBackgroundColor(Color.argb(0x88, 0, 0, 0));
        overlayView.setId(overlayId);
        overlayView.setOnClickListener(this);

        buttonContainer = new LinearLayout(context);

        FrameLayout.LayoutParams buttonLayoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonLayoutParams.gravity = Gravity.BOTTOM;
        buttonContainer.setLayoutParams(buttonLayoutParams);
        buttonContainer.setOrientation(LinearLayout.VERTICAL);

        content.addView(overlayView);
        // Added after the overlay so the buttons draw on top and get touches first.
        content.addView(buttonContainer);

        return content;
    }

    /**
     * Adds a button for each item and the cancel button, applying the Style to each of them
     */
    private void addButtons() {
        // With no items only the cancel button is added.
        if (items != null && items.size() > 0) {

            for (int i = 0; i < items.size(); i++) {

                // Create the menu item button
                Button itemButton = new Button(context);
                // Item ids start at 101 so 100 can mark cancel; onClick turns id 101 back into
                // position 0.
                itemButton.setId(100 + i + 1);
                itemButton.setOnClickListener(this);
                // The whole list is copied to an array on every pass of the loop.
                itemButton.setBackgroundDrawable(getItemBackground(items.toArray(new String[items.size()]), i));
                itemButton.setText(items.get(i));
                itemButton.setTextColor(style.itemTextColor);
                itemButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, style.textSize);

                // Do not set any margin for the first item
                if (i > 0) {
                    LinearLayout.LayoutParams itemButtonLayoutParams = createButtonLayoutParams();
                    itemButtonLayoutParams.topMargin = style.itemMargin;
                    buttonContainer.addView(itemButton, itemButtonLayoutParams);
                } else {
                    buttonContainer.addView(itemButton);
                }
            }
        }

        // Create the cancel button
        Button cancelButton = new Button(context);
        // Id 100 marks cancel in onClick, so no item may use it.
        cancelButton.setId(100);
        cancelButton.getPaint().setFakeBoldText(true);
        cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, style.textSize);
        cancelButton.setBackgroundDrawable(style.cancelBackground);
        cancelButton.setText(cancelText);
        cancelButton.setTextColor(style.cancelTextColor);
        cancelButton.setOnClickListener(this);

        LinearLayout.LayoutParams cancelButtonLayoutParams = createButtonLayoutParams();
        cancelButtonLayoutParams.topMargin = style.cancelMargin;
        buttonContainer.addView(cancelButton, cancelButtonLayoutParams);

        buttonContainer.setBackgroundDrawable(style.containerBackground);
        buttonContainer.setPadding(style.padding, style.padding, style.padding, style.padding);
    }

    /**
     * Loads the style given by the theme's actionSheetStyle attribute, keeping the defaults for
     * anything it does not set.
     *
     * @return The Style class instance
     */
    private Style loadStyle() {
        Style userStyle = new Style(context);

        final TypedArray a = context.getTheme().obtainStyledAttributes(
                null, R.styleable.ActionSheet, R.attr.actionSheetStyle, 0);

        // container background
        Drawable drawable = a.getDrawable(R.styleable.ActionSheet_actionSheetBackground);
        // A background the theme does not give keeps the default from Style.
        if (drawable != null)
            userStyle.containerBackground = drawable;

        // cancel button background
        drawable = a.getDrawable(R.styleable.ActionSheet_cancelButtonBackground);
        if (drawable != null)
            userStyle.cancelBackground = drawable;

        // first item background
        drawable = a.getDrawable(R.styleable.ActionSheet_otherButtonTopBackground);
        if (drawable != null)
            userStyle.firstItemBackground = drawable;


        // middle item background
        drawable = a.getDrawable(R.styleable.ActionSheet_otherButtonMiddleBackground);
        if (drawable != null)
            userStyle.middleBackground = drawable;

        // last item background
        drawable = a.getDrawable(R.styleable.ActionSheet_otherButtonBottomBackground);
        if (drawable != null)
            userStyle.lastItemBackground = drawable;

        // single item background
        drawable = a.getDrawable(R.styleable.ActionSheet_otherButtonSingleBackground);
        if (drawable != null)
            userStyle.singleItemBackground = drawable;

        // Provide default colors for the two things you may want to tweak
        userStyle.cancelTextColor = a.getColor(R.styleable.ActionSheet_cancelButtonTextColor, userStyle.cancelTextColor);
        userStyle.itemTextColor = a.getColor(R.styleable.ActionSheet_otherButtonTextColor, userStyle.itemTextColor);

        userStyle.padding = (int) a.getDimension(R.styleable.ActionSheet_actionSheetPadding, userStyle.padding);
        userStyle.itemMargin = (int) a.getDimension(R.styleable.ActionSheet_otherButtonSpacing, userStyle.itemMargin);
        userStyle.cancelMargin = (int) a.getDimension(R.styleable.ActionSheet_cancelButtonMarginTop, userStyle.cancelMargin);

        // Text size is read as whole pixels, unlike the other dimensions, which are truncated from
        // floats.
        userStyle.textSize = (float) a.getDimensionPixelSize(R.styleable.ActionSheet_actionSheetTextSize, (int)userStyle.textSize);

        a.recycle();

        return userStyle;
    }

    /**
     * Sets an item click listener on the ActionSheet/AlertDialog
     *
     * @param itemClickListener The listener that will be attached to the Dialog
     */
    public ActionSheet setOnItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
        return this;
    }

    /**
     * Sets the text that will be displayed on the cancel button, also known as the
     * "negative button" in AlertDialog terms
     *
     * @param cancelText The text to be shown on the cancel button
     */
    public ActionSheet setCancelText(String cancelText) {
        this.cancelText = cancelText;
        return this;
    }

    /**
     * Sets whether or not the overlay (the faded action sheet background) will respond to touches.
     * This is initialized to false; when true, clicking the overlay hides the action sheet.
     *
     * @param dismissable True to hide the sheet when the background is clicked. False to disable this
     */
    public ActionSheet setOverlayDismissable(boolean dismissable) {
        this.overlayDismissable = dismissable;
        return this;
    }

    /**
     * Adds the menu items to the ActionSheet.
     *
     * @param items Raw strings that will be the buttons in the ActionSheet
     */
    public ActionSheet setItems(String... items) {
        // A null or empty list leaves the sheet with only its cancel button.
        if (items == null || items.length == 0) {
            return this;
        }

        this.items = Arrays.asList(items);
        // Buttons are appended each time, so calling setItems twice adds both sets; call
        // setCancelText first, because the cancel button copies the text when it is made.
        addButtons();
        return this;
    }

    /**
     * Initializes the action sheet with our style, including adding an in-sheet animation
     */
    public void init() {
        // Hide keyboard if possible
        InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager.isActive()) {
            // Requires an Activity context; any other context makes this cast throw.
            View focusedView = ((Activity)context).getCurrentFocus();
            if (focusedView != null) {
                inputManager.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
            }
        }

        style = loadStyle();
        contentView = buildContentView();

        // The enter animations start when the sheet is built, not when showSheet is called.
        overlayView.startAnimation(createFadeInAnimation());
        buttonContainer.startAnimation(createSlideInAnimation());
    }

    /**
     * Provides button LayoutParameters, just helps maintain some quasi consistency in the event
     * that we want to change this
     *
     * @return The LayoutParams for a button
     */
    public LinearLayout.LayoutParams createButtonLayoutParams() {
        return new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Shows the ActionSheet.
     **/
    public void showSheet() {
        // Showing an already visible sheet does nothing; one closed by the back key shows again.
        if(!isDismissed && isShowing()) {
            return;
        }

        show();
        // Content is set after show(), so the dialog window already exists when the view is
        // attached.
        getWindow().setContentView(contentView);
        // The enter animations run again, replacing the exit animations that fill after.
        overlayView.startAnimation(createFadeInAnimation());
        buttonContainer.startAnimation(createSlideInAnimation());
        isDismissed = false;
    }

    /**
     * Dismisses the sheet with an animation. This may not be necessary if you use
     * setOverlayDismissable()
     **/
    public void dismissSheet() {
        if(isDismissed) {
            return;
        }

        dismiss();
        // The exit animations start after dismiss() has already hidden the window.
        startDismissAnimation();
        isDismissed = true;
    }

    /**
     * Hides the action sheet with fade out and slide out animations.
     */
    private void startDismissAnimation() {
        buttonContainer.startAnimation(createSlideOutAnimation());
        overlayView.startAnimation(createFadeOutAnimation());
    }

    /**
     * Catches the clicks on the background or cancel button to exit the menu
     **/
    @Override
    public void onClick(View view) {
        int id = view.getId();
        // An overlay tap is ignored unless setOverlayDismissable(true) was called.
        if(id == overlayId && !overlayDismissable) {
            return;
        }
        dismissSheet();
        if(id != 100 && id != overlayId) {
            if(itemClickListener != null) {
                // Turns the view id back into the zero-based item index, for example 103 into 2.
                itemClickListener.onItemClick(id - 100 - 1);
            }
            hasItemClick = false;
        }
    }
}
