/*
 * A text view that draws a light-grey rectangle around its bounds and, when showArrow is true, a
 * small filled triangle at the bottom centre. The base class then draws the text on top of both.
 */
package com.normetia.hc.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.util.TypedValue;

public class MyTextView extends AppCompatTextView {

    private float textSize;

    private Paint textPaint;
    private Paint borderPaint;
    private Paint arrowPaint;

    private Path arrowPath;

    /**
     * The Boolean is boxed, and init sets it before any draw, so onDraw never unboxes null.
     */
    private Boolean showArrow;

    public MyTextView(Context context) {
        super(context);
        init(context, null);
    }

    public MyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public MyTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        textPaint = new Paint();
        arrowPath = new Path();

        //文本画笔
        textPaint.setColor(Color.BLACK);  ///字体颜色
        textPaint.setTextSize(textSize);  //字体大小
        textPaint.setTextAlign(Paint.Align.LEFT);

        //边框画笔
        borderPaint = new Paint();
        // The stroke style makes drawRect draw an outline instead of a filled box.
        borderPaint.setColor(Color.LTGRAY);
        borderPaint.setStyle(Paint.Style.STROKE);

        //箭头画笔
        arrowPaint = new Paint();
        arrowPaint.setColor(Color.GRAY);

        showArrow = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        //绘制矩形边框
        canvas.drawRect(0, 0, getWidth(), getHeight(), borderPaint);

        //绘制箭头
        int arrowLength = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, getResources().getDisplayMetrics());
        if (showArrow) {
            // Worked: a 200×60 view with 14 px gives the apex at (100, 46) and base corners at
            // (86, 60) and (114, 60). That is a triangle pointing up from the bottom edge.
            arrowPath.moveTo(getWidth() / 2, getHeight() - arrowLength);
            arrowPath.lineTo(getWidth() / 2 - arrowLength, getHeight());
            arrowPath.lineTo(getWidth() / 2 + arrowLength, getHeight());
            canvas.drawPath(arrowPath, arrowPaint);
        }
        // This is called last so the text paints over the border and the arrow.
        super.onDraw(canvas);

    }
}
