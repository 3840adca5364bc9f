/*
 * Shows a scanning status message with a progress bar, a confirm button and a retry button.
 * Confirm calls ScanListener.onPositiveClick and then dismisses; retry only calls onRetryClick and
 * keeps the dialog open. The three setters may be called from any thread: on the main looper they
 * change the view at once, otherwise they post the change through runOnUiThread, so the context
 * must be an Activity.
 */
package com.normetia.hc.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.normetia.hc.R;

/**
 * Dialog shown while scanning for bluetooth devices, with a confirm and a retry button.
 *
 */
public class ScanDialog extends Dialog {
    private Context context;
    private RelativeLayout rootView;
    private TextView messageView;
    private ProgressBar progressBar;
    private Button positiveButton, retryButton;

    public ScanDialog(Context context, final ScanListener listener, String message) {
        super(context, R.style.RESET_TIME_DIALOG);
        this.context = context;
        setCanceledOnTouchOutside(false);
        // Back cancels the dialog, though a touch outside does not.
        setCancelable(true);
        rootView = (RelativeLayout) getLayoutInflater().inflate(R.layout.dialog_scan_bluetooth, null);
        this.setContentView(rootView);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        positiveButton = (Button) rootView.findViewById(R.id.positiveButton);
        retryButton = (Button) rootView.findViewById(R.id.retry);
        messageView = (TextView)rootView.findViewById(R.id.txt_push_con);
        progressBar = (ProgressBar) rootView.findViewById(R.id.bar_scan);
        messageView.setText(message.trim());

        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null){
                    listener.onPositiveClick();
                }
                ScanDialog.this.dismiss();
            }
        });

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null){
                    listener.onRetryClick();
                }
            }
        });
    }

    /**
     * Call this function to show retry button or hide retry button
     * @param visible true to show the retry button
     */

    public void setRetryVisible(final Boolean visible) {
        try {
            // Comparing the current looper with the main one tells whether this is the UI thread;
            // views may only be changed there.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                if (visible) {
                    retryButton.setVisibility(View.VISIBLE);
                } else {
                    // GONE removes the retry button from the layout, so it takes no space.
                    retryButton.setVisibility(View.GONE);
                }
            } else {
                ((Activity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // visible is final so the posted Runnable can read it; its value is
                        // checked only when the Runnable runs on the UI thread.
                        if (visible) {
                            retryButton.setVisibility(View.VISIBLE);
                        } else {
                            retryButton.setVisibility(View.GONE);
                        }
                    }
                });
            }
        } catch (Exception e) {
            // The try only covers the calling thread: an exception inside a posted Runnable, such
            // as unboxing a null visible, is raised later on the UI thread outside it.
            e.printStackTrace();
        }
    }

    /**
     * Call this function to change the dialog message
     * @param text the new message
     */
    public void setMessage(final String text) {
        // A null text throws on trim.
        try {
            if (Looper.myLooper() == Looper.getMainLooper()) {

                    // On the UI thread the text is trimmed and set at once, so a null text lands
                    // in the catch below.
                    messageView.setText(text.trim());

            } else {
                ((Activity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        messageView.setText(text.trim());

                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Call this function to show or hide the progress indicator image.
     * @param visible true to show the progress indicator
     */

    public void setProgressVisible(final Boolean visible) {
        try {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                if (visible) {
                    progressBar.setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE, unlike GONE for retry, keeps the progress bar's space in the
                    // layout when hidden.
                    progressBar.setVisibility(View.INVISIBLE);
                }
            } else {
                ((Activity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (visible) {
                            progressBar.setVisibility(View.VISIBLE);
                        } else {
                            progressBar.setVisibility(View.INVISIBLE);
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * interface to handle responds to various clicks
     */
    public  interface ScanListener{
        /**
         * Called before the dialog dismisses itself.
         */
        public void onPositiveClick();
        /**
         * Called while the dialog stays open.
         */
        public  void onRetryClick();
    }
}
