/*
 * Shows a message in a quarter-screen-high dialog that only its confirm button can close, since
 * touch outside and back are both disabled. The button runs the ConfirmListener first and then
 * dismisses.
 */
package com.normetia.hc.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.normetia.hc.MyApplication;
import com.normetia.hc.R;

/**
 * Message dialog with a single confirm button.
 *
 */
public class MessageDialog extends Dialog {

    private RelativeLayout rootView;

    public MessageDialog(Context context, final ConfirmListener listener, String message) {
        super(context, R.style.RESET_TIME_DIALOG);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        // Uses the same layout and size as AddCustomizeTreatDialog, with the message and button
        // found by the same ids.
        rootView = (RelativeLayout) getLayoutInflater().inflate(R.layout.dialog_add_customize_treat, null);
        setContentView(rootView, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, MyApplication.instance.screenHeight / 4));
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        Button dialogBtn = (Button) rootView.findViewById(R.id.positiveButton);
        TextView txt_push_con = (TextView)rootView.findViewById(R.id.txt_push_con);
        // A null message throws here, so callers must pass text.
        txt_push_con.setText(message.trim());
        dialogBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null){
                    listener.onConfirm();
                }
                // Dismissing after the callback means a listener that opens another dialog does so
                // while this one is still showing.
                MessageDialog.this.dismiss();
            }
        });
    }

    public  interface ConfirmListener{
        public void onConfirm();
    }

}
