/*
 * A button that keeps repeating a callback while it is held after a long press. The long-click
 * listener starts a thread that polls isPressed. On every fifth poll the thread sends a message to
 * RepeatHandler, which calls OnRepeatListener.onRepeat on the looper the handler was created on.
 * setRepeatListener sets both the callback and the interval, and setLongClickRepeatListener fixes
 * the interval at 100 ms.
 */
package com.normetia.hc.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.view.View;

import java.lang.ref.WeakReference;

public class LongClickButton extends AppCompatButton {

    private OnRepeatListener repeatListener;

    private long repeatInterval;

    private RepeatHandler handler;

    public interface OnRepeatListener {
        public void onRepeat();
    }

    public LongClickButton(Context context) {
        super(context);
        init();
    }

    public LongClickButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LongClickButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // A Handler built without a looper binds to the constructing thread's looper, so onRepeat
        // runs there, normally on the UI thread.
        handler = new RepeatHandler(this);
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                new Thread(new RepeatRunnable()).start();
                // Returning true reports the long click as handled.
                return true;
            }
        });
    }

    public void setRepeatListener(OnRepeatListener repeatListener, long repeatInterval) {
        this.repeatListener = repeatListener;
        this.repeatInterval = repeatInterval;
    }

    public void setLongClickRepeatListener(OnRepeatListener listener) {
        setRepeatListener(listener, 100L);
    }

    private static class RepeatHandler extends Handler {
        /**
         * The reference is weak, so pending messages don't keep the view alive. Messages that
         * arrive after the view is collected are dropped.
         */
        private WeakReference<LongClickButton> owner;

        RepeatHandler(LongClickButton owner) {
            this.owner = new WeakReference<LongClickButton>(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            LongClickButton realOwner = (LongClickButton) owner.get();
            if (realOwner != null && realOwner.repeatListener != null) {
                realOwner.repeatListener.onRepeat();
            }
        }
    }

    private class RepeatRunnable implements Runnable {
        private int count;

        @Override
        public void run() {
            // The loop ends on the first poll after the button is released.
            while (LongClickButton.this.isPressed()) {
                count++;
                // Worked: at 100 ms the thread sleeps 20 ms per poll and sends on every fifth
                // poll, so about one repeat per 100 ms. count belongs to one thread, so each long
                // press starts again from 0.
                if (count % 5 == 0) {
                    handler.sendEmptyMessage(1);
                }
                SystemClock.sleep(repeatInterval / 5);
            }

        }
    }
}
