/*
 * Runs the custom scene screen over Bluetooth by handing TreatSceneActivity a service object whose
 * device calls go to MyApplication's bluetoothManager rather than to USB. bindTreatService builds
 * that object itself and feeds its binder to the inherited usbConnection, so the screen's
 * connection callback runs as if the USB service had been bound.
 */
package com.normetia.hc.activity;

import android.os.Handler;

import com.normetia.hc.MyApplication;
import com.normetia.hc.activity.bluetooth.BluetoothController;

/**
 * The custom scene over Bluetooth: TreatSceneActivity, with its device calls carried by
 * MyApplication's BluetoothController instead of the USB service.
 */
public class TreatBluetoothSceneActivity extends TreatSceneActivity {

    @Override
    protected void bindTreatService() {
        // Set before the connection callback runs, so whatever the screen does on connecting finds
        // the controller already in mode 0.
        MyApplication.instance.bluetoothManager.setMode(0);
        // No real binding happens here: onBind(null) on a fresh BluetoothSceneService supplies the
        // binder, and a null component name goes straight to the callback.
        usbConnection.onServiceConnected(null, new BluetoothSceneService().onBind(null));
    }

    /**
     * The UsbTreatService calls that TreatSceneActivity makes, passed on to the controller. It is
     * never started as a service.
     */
    static class BluetoothSceneService extends UsbTreatService {

        /**
         * Looked up on each call, so every forwarded call uses the controller the application
         * holds at that moment.
         */
        private BluetoothController controller() {
            return MyApplication.instance.bluetoothManager;
        }

        /**
         * Does nothing, so the screen's scan request starts no USB search on this path.
         */
        @Override
        public void scanForDevice() {
        }

        @Override
        public void setHandler(Handler handler) {
            controller().setHandler(handler);
        }

        @Override
        public synchronized void sendEncoded(byte[] statsData) {
            controller().sendPacket(statsData);
        }

        @Override
        public synchronized void sendCommand(int mode, long step) {
            controller().sendProgram(mode, step);
        }

        @Override
        public void sendValue(int value) {
            controller().sendControl(value);
        }

        @Override
        public void setMode(int mode) {
            controller().setState(mode);
        }

        @Override
        public int getMode() {
            return controller().getState();
        }

        @Override
        public void setMinutes(int minutes) {
            controller().setDuration(minutes);
        }

        @Override
        public int getMinutes() {
            return controller().getDuration();
        }

        @Override
        public void setRemainingSeconds(int remainingSeconds) {
            controller().setRemainingSeconds(remainingSeconds);
        }

        @Override
        public int getRemainingSeconds() {
            return controller().getRemainingSeconds();
        }

        @Override
        public void setEnabled(boolean enabled) {
            controller().setEnabled(enabled);
        }

        @Override
        public boolean isDeviceAttached() {
            // Attached here means the controller's connected flag, read directly.
            return controller().connected;
        }

        @Override
        public boolean ensurePermission() {
            // Always true, as no USB permission applies to this path.
            return true;
        }
    }
}
