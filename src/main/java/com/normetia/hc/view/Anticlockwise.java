/*
 * Counts down whole seconds on the Chronometer's once-per-second tick and writes the remaining
 * time as formatted text in place of elapsed time. setTime and startCountdown load
 * remainingSeconds and totalSeconds. Each tick then decrements the count, and the tick that finds
 * zero stops the widget and fires OnTimeCompleteListener. pause and resume only stop and start the
 * ticks and keep the count, while reset reloads totalSeconds before starting.
 */
package com.normetia.hc.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.Chronometer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * 时间倒数
 *
 */
@SuppressLint({ "ViewConstructor", "SimpleDateFormat" })
public class Anticlockwise extends Chronometer {
    private long remainingSeconds;
    private long totalSeconds;
    private SimpleDateFormat timeFormat;
    private OnTimeCompleteListener onTimeCompleteListener;
    Chronometer.OnChronometerTickListener tickListener = new Chronometer.OnChronometerTickListener() {

        public void onChronometerTick(Chronometer arg0) {
            // Worked: startCountdown(2) ticks 2→1→0, and the next tick sees 0, stops and notifies.
            // A negative count is clamped to 0 without notifying.
            if (remainingSeconds <= 0) {
                if (remainingSeconds == 0) {
                    stop();
                    if (onTimeCompleteListener != null) {
                        onTimeCompleteListener.onTimeComplete();
                    }
                }
                remainingSeconds = 0;
            } else {
                remainingSeconds--;
            }
            updateText();
        }

    };

    public Anticlockwise(Context context) {
        this(context, null);
    }

    public Anticlockwise(Context context, AttributeSet attrs) {
        super(context, attrs);
        timeFormat = new SimpleDateFormat("mm:ss");
        // The seconds are a duration, so they are formatted in UTC, whatever the device's zone.
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        setOnChronometerTickListener(tickListener);
    }

    private void updateText() {
        // Seconds become epoch milliseconds, so 125 shows 02:05. With "mm:ss" the hours are
        // dropped, so 3725 also shows 02:05.
        setText(timeFormat.format(new Date(remainingSeconds * 1000)));
    }


    public void reset() {
        // startCountdown reads -1 as "restart from totalSeconds" rather than as a length.
        startCountdown(-1);
    }

    public void startCountdown(long secondsToCountdown) {
        if (secondsToCountdown == -1) {
            remainingSeconds = totalSeconds;
        } else {
            remainingSeconds = secondsToCountdown;
            totalSeconds = secondsToCountdown;
        }
        start();
    }

    /**
     * 恢复走时
     */
    public void resume() {
        // Ticking continues from remainingSeconds as pause left it.
        start();
    }

    /**
     * 设置时间
     * @param seconds
     */
    public void setTime(long seconds) {
        remainingSeconds = seconds;
        totalSeconds = seconds;
        // Shows the new value at once but does not start ticking.
        updateText();
    }

    /**
     * 暂停
     */
    public void pause() {
        stop();
    }

    public interface OnTimeCompleteListener {
        void onTimeComplete();
    }

    public void setOnTimeCompleteListener(OnTimeCompleteListener listener) {
        this.onTimeCompleteListener = listener;
    }

    public void setTimeFormat(String format) {
        // The new pattern is first used at the next updateText call.
        timeFormat = new SimpleDateFormat(format);
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }
}
