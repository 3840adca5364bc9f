/*
 * Shows a fixed-height dialog with a message and one button that only closes it; callers set the
 * message through setContent after construction.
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

public class AddCustomizeTreatDialog extends Dialog {
    private RelativeLayout mRootView;

    public AddCustomizeTreatDialog(Context context) {
        super(context, R.style.RESET_TIME_DIALOG);
        mRootView = (RelativeLayout) getLayoutInflater().inflate(R.layout.dialog_add_customize_treat, null);
        // The content fills the width and takes a quarter of the screen height by integer
        // division, so a screenHeight of 1922 gives 480.
        setContentView(mRootView, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, MyApplication.instance.screenHeight / 4));
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setCanceledOnTouchOutside(false);
        Button dialogBtn = (Button) mRootView.findViewById(R.id.positiveButton);
        dialogBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public void setContent(String message) {
        TextView content = (TextView) mRootView.findViewById(R.id.txt_push_con);
        // The message must be non-null, since it is trimmed before display.
        content.setText(message.trim());
    }
}
