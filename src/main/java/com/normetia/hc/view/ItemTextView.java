/*
 * A text view that draws a one-pixel black line along its bottom and right edges and then draws
 * the text over them. It offers only the constructor that takes an AttributeSet.
 */
package com.normetia.hc.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class ItemTextView extends AppCompatTextView {

    private int width;
    private int height;
    
    private final Paint borderPaint = new Paint();

    public ItemTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        borderPaint.setColor(Color.BLACK);
        borderPaint.setStyle(Paint.Style.STROKE);
    }
    
    /**
     * Using width-1 and height-1 keeps both lines on the last pixel row and column inside the
     * view. Both stay 0 until onSizeChanged runs.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // 最后的右边及底边
        canvas.drawLine(0, height - 1, width - 1, height - 1, borderPaint);
        canvas.drawLine(width - 1, height - 1, width - 1, 0, borderPaint);
        super.onDraw(canvas);
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        height = h;
    }

}
