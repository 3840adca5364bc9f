/*
 * Draws a circular gauge made of three parts: a 270° grey track open at the bottom, a blurred
 * gradient arc covering progress/max of that track, and the progress in the centre as a two-digit
 * number or a completed label. initPaints runs once. It sizes the strokes, the text and the radius
 * from MyApplication's screen width, and picks the text color from the current user. setProgress
 * stores the values and schedules onDraw through postInvalidate, which may be called from any
 * thread.
 */
package com.normetia.hc.view;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.normetia.hc.MyApplication;
import com.normetia.hc.R;
import com.normetia.hc.util.AppConstants;

public class ArcAnimationLevelView extends View {

    /** 画进度条和中心文字的画笔*/
    private Paint progressPaint, trackPaint, textPaint;
    private BlurMaskFilter blurFilter;

    /** 控件中心X, Y坐标*/
    private int centerX, centerY;

    /** 轨道画笔的颜色*/
    private int trackColor = 0xffbdbdbd;

    /** 进度条画笔颜色*/
    private int progressColor = 0xff6b8e23;

    /** 中心点当前进度*/
    private int progress = 0;

    /** 最大进度*/
    private int max = 100;

    /** 文字的高度和长度*/
    private float textHeight, textWidth;

    private float[] gradientPositions={
            0.11f, 0.32f, 0.5f, 0.67f, 0.82f
    };
    private int radius = 800;


    int[] gradientColors={
            Color.parseColor("#e52420"),
            Color.parseColor("#00ffff"),
            Color.parseColor("#00ffff"),
            Color.parseColor("#00ffff"),
            Color.parseColor("#e52420")
    };


    public ArcAnimationLevelView(Context context) {
        super(context);
        initPaints();
    }

    public ArcAnimationLevelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    /**
     * 初始化一些画笔配置
     */
    private void initPaints() {
        // The stroke width scales with the screen width, so 1440 gives 30 px. The track and the
        // progress arc share it.
        float strokeWidth = MyApplication.instance.screenWidth / 48;
        blurFilter=new BlurMaskFilter(20f, BlurMaskFilter.Blur.NORMAL);
        progressPaint = new Paint();
        progressPaint.setAntiAlias(true);
        progressPaint.setStrokeWidth(strokeWidth);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setColor(progressColor);
        // Only the progress arc gets the blur, so its edges are soft while the track stays sharp.
        progressPaint.setMaskFilter(blurFilter);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);

        trackPaint = new Paint();
        trackPaint.setAntiAlias(true);
        trackPaint.setStrokeWidth(strokeWidth);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setColor(trackColor);
        trackPaint.setStrokeCap(Paint.Cap.ROUND);

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setStyle(Paint.Style.FILL);

        Typeface tf = Typeface.create(AppConstants.fontName, Typeface.NORMAL);
        textPaint.setTypeface(tf);
        textPaint.setTextSize(getResources().getDimensionPixelOffset(R.dimen.font_arc_level));

        // A gender value of 2 selects treat_font and any other value selects et_focus. With no
        // current user the Paint keeps its default color.
        if (MyApplication.instance.currentUser != null) {
            if (MyApplication.instance.currentUser.gender == 2) {
                textPaint.setColor(getResources().getColor(R.color.treat_font));
            } else {
                textPaint.setColor(getResources().getColor(R.color.et_focus));
            }
        }

        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // This must come after setTextSize, because ascent and descent scale with text size.
        // onDraw uses the value to place the baseline.
        textHeight = (int) Math.ceil(fm.descent - fm.ascent);

        /** 指定最外层圆环的半径*/
        if (MyApplication.instance.screenWidth == 1440) {
            // Worked: 1440/7.5 gives 192 px and 540/7.8 truncates to 69. Any other width, such as
            // 1080, uses /8.5 and gives 127.
            radius = (int) (MyApplication.instance.screenWidth / 7.5);
        } else if (MyApplication.instance.screenWidth == 540) {
            radius = (int) (MyApplication.instance.screenWidth / 7.8);
        } else {
            radius = (int) (MyApplication.instance.screenWidth / 8.5);
        }
    }

    /**
     * 设置当前进度
     * @param progress 当前进度
     * @param maxProgress 最大进度
     */
    public void setProgress(int progress, int maxProgress) {
        this.progress = progress; // 进度
        this.max = maxProgress;
        postInvalidate(); // 调用该方法会自动重新绘制View
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // 圆心
        centerX = getWidth() / 2;
        centerY = getHeight() / 2;


        // The bounds are a square of side 2*radius around the view centre, so the arc keeps its
        // size whatever the view's size.
        RectF rectF = new RectF();
        rectF.left = centerX - radius;
        rectF.right = centerX + radius;
        rectF.top = centerY - radius;
        rectF.bottom = centerY + radius;

        // 画背景圆弧, 第四个参数表示是否绘制扇形 ,false表示绘制圆弧.
        canvas.drawArc(rectF, 135, 270, false, trackPaint);

        // 画中心字符串：显示进度
        String text;
        // Exact equality selects the completed label. Otherwise the value is zero-padded, so 7 of
        // 100 shows "07".
        if (progress == max)
            text = getResources().getText(R.string.completed).toString();
        else
            text = String.format("%02d", progress);
        textWidth = textPaint.measureText(text, 0, text.length());
        // Placing the baseline a quarter of the line height below the centre roughly centres the
        // glyphs vertically.
        canvas.drawText(text, centerX - textWidth / 2f, centerY + textHeight / 4f, textPaint);

        // 画进度，最多画到背景圆弧的270度
        float angle = ((float) progress / max) * 270;

        // Worked: 50 of 100 sweeps 135°. A progress above max would exceed the track, so the sweep
        // is capped at 270°.
        if (angle > 270f) {
            angle = 270f;
        }

        // The gradient is rebuilt on every draw because it depends on the centre. Its positions
        // are fractions of a full turn measured from 3 o'clock, not from the arc start. From 0.32
        // to 0.67 (about 115°–241°) the color is #00ffff. It reaches #e52420 at 0.82 (295°) and
        // holds it on to 360°. An arc starting at 135° therefore begins in #00ffff and shifts
        // toward #e52420 after passing the top.
        SweepGradient gradient=new SweepGradient(centerX, centerY, gradientColors, gradientPositions);
        progressPaint.setShader(gradient);
        // The arc uses the track's 135° start, so progress grows clockwise over the track.
        canvas.drawArc(rectF, 135, angle, false, progressPaint);
    }
}
