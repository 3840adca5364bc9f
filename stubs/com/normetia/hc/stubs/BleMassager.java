package com.normetia.hc.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.ArrayList;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the Bluetooth LE massager: it advertises as "Netop-Massager-01", offers the
 * massager's service (a write and a notify characteristic) and the device information service,
 * reads the app's commands with the device's TEA key, and once the app subscribes notifies its
 * 8-byte report: at once, after each command, and each time the test lets time pass.
 * Robolectric's Bluetooth shadows carry it; ShadowMassagerGatt answers the app's GATT requests.
 */
public class BleMassager extends Massager {

    static final UUID SERVICE = UUID.fromString("31C9809E-B058-4F70-99A1-1F8594901A39");
    static final UUID WRITE = UUID.fromString("1F6B8E96-3AF3-4DB9-9D6A-BFFD0C79BDD9");
    static final UUID NOTIFY = UUID.fromString("AA821A8D-3A5F-4E64-83CE-C998735D1781");
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

    public final BluetoothDevice device;
    /** The app's connection, once it connects. */
    private volatile ShadowMassagerGatt link;
    volatile boolean subscribed;

    public BleMassager(String address) {
        super(new int[]{0xFFFEFFFF, 0x00FFFFFE, 0, 1});
        device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName("Netop-Massager-01");
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            link = (ShadowMassagerGatt) Shadow.extract(gatt);
            link.massager = this;
            link.addDiscoverableService(massagerService());
            link.addDiscoverableService(deviceInformation());
            link.later(() -> link.notifyConnection(address));
        });
    }

    private static BluetoothGattService massagerService() {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        return service;
    }

    private static BluetoothGattService deviceInformation() {
        BluetoothGattService service = new BluetoothGattService(UUID.fromString("0000180A-0000-1000-8000-00805F9B34FB"),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic version = new BluetoothGattCharacteristic(UUID.fromString("00002A28-0000-1000-8000-00805F9B34FB"),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        version.setValue("1.0");
        service.addCharacteristic(version);
        return service;
    }

    /** One advertisement, seen by every LE scan that is running. */
    public void advertise() {
        for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
            scan.onLeScan(device, -60, new byte[0]);
        }
    }

    /** The massager goes out of range: the connection drops. */
    public void disconnect() {
        link.later(() -> link.notifyDisconnection(device.getAddress()));
    }

    @Override
    public synchronized void tick(int seconds) {
        super.tick(seconds);
        notifyReport();
    }

    synchronized void notifyReport() {
        if (subscribed && link != null) {
            link.notifyReport(report());
        }
    }
}
