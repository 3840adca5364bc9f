package com.normetia.hc.stubs;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.util.Arrays;

/**
 * Stand-in for the USB connection to the massager: what the app writes to the OUT endpoint goes
 * to UsbMassager.attached, and a read of the IN endpoint gets its current report.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowMassagerConnection extends ShadowUsbDeviceConnection {

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        UsbMassager massager = UsbMassager.attached;
        if (massager == null) {
            return -1;
        }
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            massager.receive(Arrays.copyOf(buffer, length));
            return length;
        }
        try {
            // the device sends its report every 250 ms
            Thread.sleep(250);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        byte[] report = massager.reportRead();
        System.arraycopy(report, 0, buffer, 0, Math.min(length, report.length));
        return report.length;
    }

    /**
     * Always 18 zero bytes here; Android returns the device's actual raw descriptors.
     */
    @Implementation
    protected byte[] getRawDescriptors() {
        return new byte[18];
    }
}
