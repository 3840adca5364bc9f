package com.normetia.hc.stubs;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the GATT connection to BleMassager. Robolectric's ShadowBluetoothGatt answers a
 * request inside the call; a device answers later, on another thread, one request at a time, and
 * the app waits for it so. Writes to the write characteristic go to the massager, a write of the
 * client configuration subscribes to its reports, and the notify characteristic carries them.
 */
@Implements(BluetoothGatt.class)
public class ShadowMassagerGatt extends ShadowBluetoothGatt {

    @RealObject
    private BluetoothGatt gatt;
    volatile BleMassager massager;
    private final ExecutorService radio = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "massager-radio");
        thread.setDaemon(true);
        return thread;
    });

    /** Runs an answer of the device's, in order, a few milliseconds on. */
    void later(Runnable answer) {
        radio.execute(() -> {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
            answer.run();
        });
    }

    /**
     * Always accepted and queued here; Android's BluetoothGatt returns false while an earlier
     * request still awaits its callback.
     */
    @Implementation
    @Override
    protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        later(() -> getGattCallback().onCharacteristicRead(gatt, characteristic, BluetoothGatt.GATT_SUCCESS));
        return true;
    }

    @Implementation
    @Override
    protected boolean readDescriptor(BluetoothGattDescriptor descriptor) {
        later(() -> getGattCallback().onDescriptorRead(gatt, descriptor, BluetoothGatt.GATT_SUCCESS));
        return true;
    }

    @Implementation
    @Override
    protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        byte[] value = descriptor.getValue();
        later(() -> {
            getGattCallback().onDescriptorWrite(gatt, descriptor, BluetoothGatt.GATT_SUCCESS);
            if (massager != null && BleMassager.CLIENT_CONFIG.equals(descriptor.getUuid())) {
                massager.subscribed = Arrays.equals(value, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                massager.notifyReport();
            }
        });
        return true;
    }

    /**
     * The same goes for writes: the real call refuses one while another is pending.
     */
    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        byte[] value = characteristic.getValue().clone();
        later(() -> {
            getGattCallback().onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
            if (massager != null && BleMassager.WRITE.equals(characteristic.getUuid())) {
                massager.receive(value);
                massager.notifyReport();
            }
        });
        return true;
    }

    void notifyReport(byte[] report) {
        later(() -> {
            BluetoothGattCharacteristic notify = getService(BleMassager.SERVICE).getCharacteristic(BleMassager.NOTIFY);
            notify.setValue(report);
            getGattCallback().onCharacteristicChanged(gatt, notify);
        });
    }
}
