/*
 * Draws its own bitmap, taken from the custom src attribute or from setBitmap, cropped to a circle
 * or a rounded rectangle, and never calls ImageView's drawing. The constructor reads the radius,
 * source and shape type. onMeasure stores measuredWidth and measuredHeight, and onDraw and the
 * crop helpers use them as the target size, so drawing depends on an earlier measure pass. Each
 * draw builds a new cropped bitmap and paints it at the top-left corner.
 */
package com.normetia.hc.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

import com.normetia.hc.R;

public class CustomImageView extends ImageView {

    /**
     * 圆形
     */
    private static final int TYPE_CIRCLE = 0;

    /**
     * 圆角
     */
    private static final int TYPE_ROUND = 1;

    /**
     * 图片
     */
    private Bitmap mSrc;

    /**
     * 控件宽
     */
    private int measuredWidth;

    /**
     * 控件高
     */
    private int measuredHeight;

    /**
     * 圆角大小
     */
    private int mRadius;

    /**
     * 形状类型：圆，圆角
     */
    private int shape;

    public CustomImageView(Context context) {
        this(context, null);
    }

    public CustomImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // 获取所有的属性
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CustomImageView,
                defStyleAttr, 0);

        // Only attributes that are actually set get visited. The 10 dp default therefore does not
        // cover a missing borderRadius, which leaves mRadius at 0 and the corners square. A
        // missing type leaves shape 0 (circle), and a missing src leaves mSrc null, so no image is
        // drawn.
        int n = typedArray.getIndexCount();
        for (int i = 0; i < n; i++) {
            int attr = typedArray.getIndex(i);
            switch (attr) {
                case R.styleable.CustomImageView_borderRadius:
                    mRadius = typedArray.getDimensionPixelSize(attr, (int) TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP, 10f, getResources().getDisplayMetrics()));
                    break;
                case R.styleable.CustomImageView_src:
                    mSrc = BitmapFactory.decodeResource(getResources(), typedArray.getResourceId(attr, 0));
                    break;
                case R.styleable.CustomImageView_type:
                    shape = typedArray.getInt(attr, 0);
                    break;
            }
        }
        // This returns the TypedArray for reuse, so it must not be read afterwards.
        typedArray.recycle();

    }

    /**
     * 使用圆角绘制图片
     * 
     * @param bitmap
     * @return
     */
    private Bitmap roundBitmap(Bitmap bitmap) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);

        // The target and the rounded rect use the view size, and the bitmap is scaled to fill it.
        Bitmap target = Bitmap.createBitmap(measuredWidth, measuredHeight, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(target);
        canvas.setDrawFilter(
                new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        RectF rect = new RectF(0, 0, measuredWidth, measuredHeight);
        // The rounded rect is drawn first as an opaque mask. With SRC_IN, the bitmap drawn next
        // keeps only pixels where the mask is, so the corners come out transparent.
        canvas.drawRoundRect(rect, mRadius, mRadius, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // A null source rect with this destination stretches the whole bitmap to the view size,
        // without keeping its aspect ratio.
        canvas.drawBitmap(bitmap, null, rect, paint);
        return target;
    }

    private Bitmap circleCrop(Bitmap bitmap, int diameter) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);

        Bitmap target = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(target);
        // The halves use integer division, so a diameter of 101 gives centre 50 and radius 50.
        canvas.drawCircle(diameter / 2, diameter / 2, diameter / 2, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // The bitmap is drawn unscaled at the origin, so it must already be diameter×diameter,
        // which onDraw arranges.
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return target;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Bitmap tempBitmap = null;

        switch (shape) {
            case TYPE_CIRCLE:
                // Worked: a 200×150 view gives 150, so the circle fills the left 150 px. Padding
                // is not applied.
                int size = Math.min(measuredWidth, measuredHeight);
                // 获取图片
                if (mSrc != null) {
                    // mSrc is replaced by the square scaled copy, so later draws rescale that copy
                    // instead of the first bitmap.
                    mSrc = Bitmap.createScaledBitmap(mSrc, size, size, false);
                    tempBitmap = circleCrop(mSrc, size);
                } else {
                    return;
                }
                break;
            case TYPE_ROUND:
                if (mSrc != null) {
                    tempBitmap = roundBitmap(mSrc);
                } else {
                    return;
                }
                break;
            default:
                // Any other type value draws no image.
                return;
        }

        // 绘制图片
        canvas.drawBitmap(tempBitmap, 0, 0, null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        /**
         * 获得此ImageView的确切大小
         */
        int specModeWidth = MeasureSpec.getMode(widthMeasureSpec);
        int specSizeWidth = MeasureSpec.getSize(widthMeasureSpec);

        if (specModeWidth == MeasureSpec.EXACTLY) {
            // 精确值模式
            measuredWidth = specSizeWidth;
        } else {
            // Without a source bitmap set, the image adds no width.
            int desireByImg = getPaddingLeft() + getPaddingRight() + (mSrc == null ? 0 : mSrc.getWidth());
            switch (specModeWidth) {
                case MeasureSpec.AT_MOST:
                    // Worked: padding of 10 on each side plus a 100 px bitmap asks for 120.
                    // AT_MOST 80 gives 80, and UNSPECIFIED gives 120.
                    measuredWidth = Math.min(desireByImg, specSizeWidth);
                    break;
                default:
                    measuredWidth = desireByImg;
                    break;
            }
        }

        int specModeHeight = MeasureSpec.getMode(heightMeasureSpec);
        int specSizeHeight = MeasureSpec.getSize(heightMeasureSpec);

        if (specModeHeight == MeasureSpec.EXACTLY) {
            measuredHeight = specSizeHeight;
        } else {
            // Likewise no height without a source bitmap.
            int desire = getPaddingTop() + getPaddingBottom() + (mSrc == null ? 0 : mSrc.getHeight());
            switch (specModeHeight) {
                case MeasureSpec.AT_MOST:
                    // The height uses the same rules as the width: an exact spec is used as is,
                    // AT_MOST caps the wanted size, and anything else takes it unchanged.
                    measuredHeight = Math.min(desire, specSizeHeight);
                    break;
                default:
                    measuredHeight = desire;
                    break;
            }
        }

        // 设置本控件的宽和高
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    public void setBitmap(Bitmap bitmap) {
        // A new bitmap may change the measured size, so a layout pass is requested too.
        mSrc = bitmap;
        requestLayout();
        invalidate();
    }
}
