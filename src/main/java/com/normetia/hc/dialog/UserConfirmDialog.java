/*
 * Asks the user to rate a result and reports the choice to ResultListener as the string normal or
 * abnormal, together with the dialog itself. It is neither cancelable nor closed by a touch
 * outside, and neither button dismisses it, so it stays open until the listener or caller
 * dismisses it.
 */
package com.normetia.hc.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.normetia.hc.R;

/**
 * Dialog used for allowing user to provide feedback as to the results of a massage session.
 */
public class UserConfirmDialog extends Dialog implements View.OnClickListener{
    private ResultListener listener;
    private String message;

    private TextView titleView;

    private Button normalButton, abnormalButton;

    /**
     * Interface used to provide callback to the parent when user has provided feedback.
     */
    public  interface  ResultListener{
        public void onResult(Dialog dialog, String result);
    }

    public UserConfirmDialog(Context context, String message, ResultListener listener) {
        super(context);
        this.listener = listener;
        // Only stored here; the views do not exist until onCreate, which runs on the first show.
        this.message = message;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Any other view id falls through without a callback.
        switch (id){
            case R.id.btn_normal:
                // With a null listener both buttons do nothing, and the dialog stays up until
                // dismissed in code.
                if(this.listener != null){
                    this.listener.onResult(this, "normal");
                }
                break;
            case R.id.btn_abnormal:
                if(this.listener != null){
                    this.listener.onResult(this, "abnormal");
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requested inside onCreate but still before setContentView, as the window requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        setContentView(R.layout.dialog_user_confirm);

        titleView = (TextView)findViewById(R.id.txt_title);
        normalButton = (Button)findViewById(R.id.btn_normal);
        abnormalButton = (Button)findViewById(R.id.btn_abnormal);
        normalButton.setOnClickListener(this);
        abnormalButton.setOnClickListener(this);
        titleView.setText(message);

    }
}
