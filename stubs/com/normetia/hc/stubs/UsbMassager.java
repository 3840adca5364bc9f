package com.normetia.hc.stubs;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the USB massager (VID 0x0C45, PID 0xFF01): interface 0 with a bulk IN endpoint
 * (8-byte reports) and a bulk OUT endpoint of 32 bytes, and the device's all-zero TEA key.
 * ShadowMassagerConnection carries the transfers to it.
 */
public class UsbMassager extends Massager {

    /** The massager that the connections reach. */
    public static volatile UsbMassager attached;

    public final UsbDevice device;

    public UsbMassager() {
        super(new int[4]);
        UsbEndpoint in = new UsbEndpoint(0x81, 2, 8, 0);
        UsbEndpoint out = new UsbEndpoint(0x01, 2, 32, 0);
        UsbInterface usbInterface = new UsbInterface(0, 0, "massager", 0xff, 0, 0);
        usbInterface.setEndpoints(new Parcelable[]{in, out});
        UsbConfiguration configuration = new UsbConfiguration(1, "massager", 0x80, 50);
        configuration.setInterfaces(new Parcelable[]{usbInterface});
        device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0C45, 0xFF01, 0, 0, 0, "Normetia", "Massager",
                "1.0", new UsbConfiguration[]{configuration}, "0001", false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
    }

    private int reads;

    /** The report for a read of the IN endpoint. */
    synchronized byte[] reportRead() {
        reads++;
        notifyAll();
        return report();
    }

    /**
     * Waits for the app to read a report and take it in: the next one is 250 ms away, time for a
     * command to arrive before the device reports again.
     */
    public void awaitRead() throws InterruptedException {
        synchronized (this) {
            int seen = reads;
            while (reads == seen) {
                wait(2000);
            }
        }
        Thread.sleep(50);
    }

    /** Plugs the massager in, with the app's permission granted. */
    public void attach(Context context) {
        attached = this;
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
    }

    public void detach(Context context) {
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).removeUsbDevice(device);
        attached = null;
    }
}
