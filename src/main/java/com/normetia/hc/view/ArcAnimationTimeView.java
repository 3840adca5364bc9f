/*
 * Draws the same open-bottom gauge as the level view, but here progress counts seconds. The centre
 * text shows minutes and seconds, and the progress arc is a solid blurred color instead of a
 * gradient. Sizes come from MyApplication's screen width and the text color from the current user,
 * both fixed once in initPaints. setProgress stores the values and schedules a redraw with
 * postInvalidate.
 */
package com.normetia.hc.view;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.normetia.hc.MyApplication;
import com.normetia.hc.R;
import com.normetia.hc.util.AppConstants;

public class ArcAnimationTimeView extends View {

    /** 画进度条和中心文字的画笔*/
    private Paint progressPaint, trackPaint, textPaint;

    private BlurMaskFilter blurFilter;

    /** 控件中心X, Y坐标*/
    private int centerX, centerY;

    /** 轨道画笔的颜色*/
    private int trackColor = 0xffbdbdbd;

    /** 进度条画笔颜色*/
    private int progressColor = 0xff43f97b;

    /** 中心点当前进度*/
    private int progress = 0;

    /** 最大进度*/
    private int max = 100;

    /** 文字的高度和长度*/
    private float textHeight, textWidth;

    private StringBuffer timeText = new StringBuffer();

    private int radius = 800;


    public ArcAnimationTimeView(Context context) {
        super(context);
        initPaints();
    }

    public ArcAnimationTimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    /**
     * 初始化一些画笔配置
     */
    private void initPaints() {
        // The stroke is screen width / 48, which gives 30 px on a 1440 screen. The track and the
        // progress arc use the same width.
        float strokeWidth = MyApplication.instance.screenWidth / 48;
        blurFilter=new BlurMaskFilter(20f, BlurMaskFilter.Blur.NORMAL);
        progressPaint = new Paint();
        progressPaint.setAntiAlias(true);
        progressPaint.setStrokeWidth(strokeWidth);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setColor(progressColor);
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

        // A gender value of 2 selects treat_font and any other value selects et_focus. With no
        // user the Paint keeps its default color.
        if (MyApplication.instance.currentUser != null) {
            if (MyApplication.instance.currentUser.gender == 2) {
                textPaint.setColor(getResources().getColor(R.color.treat_font));
            } else {
                textPaint.setColor(getResources().getColor(R.color.et_focus));
            }
        }

        textPaint.setTextSize(getResources().getDimensionPixelOffset(R.dimen.font_arc_time));

        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // This is read after setTextSize because the metrics depend on text size. A quarter of it
        // offsets the baseline to centre the text.
        textHeight = (int) Math.ceil(fm.descent - fm.ascent);

        /** 指定最外层圆环的半径*/
        if (MyApplication.instance.screenWidth == 1440) {
            // Worked: 1440 gives 192, 540 gives 69, and for example 1080 gives 127 px.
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

        // The bounds are a square of side 2*radius centred in the view.
        RectF rectF = new RectF();

        rectF.left = centerX - radius;
        rectF.right = centerX + radius;
        rectF.top = centerY - radius;
        rectF.bottom = centerY + radius;

        // 画背景圆弧, 第四个参数表示是否绘制扇形 ,false表示绘制圆弧.
        canvas.drawArc(rectF, 135, 270, false, trackPaint);

        // 画中心字符串：显示进度
        String text;
        // Exact equality with max shows the completed label instead of a time.
        if (progress == max) {
            text = getResources().getText(R.string.completed).toString();
            textWidth = textPaint.measureText(text, 0, text.length());
        } else {
            // Worked: 125 gives minutes 2 and second 5, which shows "02 : 05". Past 99 minutes the
            // minutes take three digits, so 6000 shows "100 : 00".
            int second = progress % 60;
            int minutes = progress / 60;
            // The same buffer is cleared and refilled on each frame instead of a new one being
            // built.
            timeText.setLength(0);
            timeText.append(minutes / 10).append(minutes % 10)
            .append(" : ").append(second / 10).append(second % 10);
            textWidth = textPaint.measureText(timeText.toString(), 0, timeText.length());
            text = timeText.toString();
        }
        // 圆心xy坐标 - 字体的宽度一半 ：字体显示的起始坐标X轴位置（文本最左边：坐标）
        canvas.drawText(text, centerX - textWidth / 2f, centerY + textHeight / 4f, textPaint);

        // 画进度
        float angle = ((float) progress / max) * 270;
        // The sweep is progress as a share of 270°, so 30 of 60 gives 135°.
        canvas.drawArc(rectF, 135, angle, false, progressPaint);
    }
}
