/*
 * Asks for a connection mode and cannot be closed by a touch outside or by back, only by picking a
 * mode. Each of the two buttons writes its choice to the preference KEY_SELECT_DEVICE, sets the
 * application-wide wiredMode flag, dismisses, and only then calls the matching SelectListener
 * method, so the listener already sees the new mode.
 */
package com.normetia.hc.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import com.normetia.hc.MyApplication;
import com.normetia.hc.R;
import com.normetia.hc.util.PrefsUtils;

/**
 * Dialog used to select between usb or bluetooth mode of use.
 */
public class DeviceSelectDialog extends Dialog {
    /**
     * Never set to true, so neither onBackPressed nor any other key closes the dialog.
     */
    private boolean backPressAllowed = false;
    private Context context;
    private Activity activity;

    public  interface SelectListener{
        public void onBluetoothSelected();
        public void onUsbSelected();
    }
    public DeviceSelectDialog(Context context, final SelectListener listener) {
        super(context);
        this.context = context;
        setupViews(listener);
    }

    private void setupViews(final SelectListener listener) {
        // The no-title feature has to be requested before setContentView, or the window throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawableResource(R.color.transparent);
        setContentView(R.layout.dialog_turn_bluetooth);
        setCanceledOnTouchOutside(false);
        // The context passed in must be an Activity, as it is cast here.
        activity = (Activity) context;


        findViewById(R.id.but_hee_pad).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PrefsUtils.putStringPref("KEY_SELECT_DEVICE", "usb");
                MyApplication.instance.wiredMode = true;
                DeviceSelectDialog.this.dismiss();
                if(listener != null){
                    listener.onUsbSelected();
                }
            }
        });

        findViewById(R.id.but_bluetooth).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PrefsUtils.putStringPref("KEY_SELECT_DEVICE", "blue");
                MyApplication.instance.wiredMode = false;
                DeviceSelectDialog.this.dismiss();
                if(listener != null){
                    listener.onBluetoothSelected();
                }
            }
        });
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public void hide() {
        // Hiding dismisses the dialog instead of keeping it for a later show.
        super.dismiss();
    }

    @Override
    public void onBackPressed() {
        if (backPressAllowed) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A key press dismisses the dialog only where back may close it too.
        if (backPressAllowed) {
            dismiss();
        }
        // The event still reaches the default handling; a back press routed from there ends in
        // onBackPressed above, which ignores it.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void show() {
        super.show();
    }
}
