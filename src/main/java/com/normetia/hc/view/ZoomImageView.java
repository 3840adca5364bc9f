/*
 * Pinch gestures scale a matrix applied to the image, centred on the pinch focus, with the total
 * scale held between 1 and 4.
 */
package com.normetia.hc.view;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that zooms its image with two fingers, between its own size and four times that.
 */
public class ZoomImageView extends ImageView {

    private final Matrix imageMatrix = new Matrix();
    private float scale = 1f;
    private final ScaleGestureDetector scaleDetector;

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Without the MATRIX scale type, the matrix set in onScale would not be used for drawing.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The total scale is clamped first. At scale 3 a pinch of 2 would reach 6, which
                // is capped to 4, so the factor applied is 4/3.
                float factor = Math.max(1f, Math.min(4f, scale * detector.getScaleFactor())) / scale;
                scale *= factor;
                imageMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                setImageMatrix(imageMatrix);
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches go only to the scale detector.
        return scaleDetector.onTouchEvent(event);
    }
}
