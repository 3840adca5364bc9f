package com.normetia.hc.util;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.normetia.hc.activity.UsbTreatService;

import java.util.Arrays;

/**
 * The device side of a treatment: program codes, the 32-byte command, the control packets, and
 * finding the USB device or the Bluetooth permissions.
 */
public class TreatmentHelper {

    /** 放松模式按摩类型 1..5 (揉捏, 按摩, 按压, 捶打, 组合) 的程序码 */
    private static final int[] TREAT_TYPE_CODES = {1, 4, 2, 3, 15};
    /** 美容 rejuvenation, v_lift, mask */
    private static final int[] BEAUTY_CODES = {5, 6, 7};
    /** 塑形 s_shape, slim, firming, sexy_legs, booty, deep_v */
    private static final int[] SLIMMING_CODES = {8, 9, 14, 10, 11, 12};
    private static final int FITNESS_CODE = 13;
    /** 场景 1..4, in the order of ResourceMaps.getSceneResources */
    private static final int[] SCENE_CODES = {16, 17, 18, 19};
    /** 控制 1 停止, 2 复位, 3 暂停, 4 继续: byte 0 of the control packet */
    private static final int[] CONTROL_CODES = {0x00, 0xFF, 0xF1, 0xF2};

    /**
     * The program code of a mode (1 relax, 2 beauty, 3 body shaping, 4 fitness, 6 scene), its
     * treat type (1..5, relax only) and its position key.
     */
    public static int resolveProgramCode(int mode, int treatType, String position) {
        switch (mode) {
            case 1:
                // A treatType outside 1..5 throws ArrayIndexOutOfBoundsException.
                return TREAT_TYPE_CODES[treatType - 1];
            case 2:
                // An unknown beauty position falls back to the first code, 5.
                return BEAUTY_CODES[Math.max(0, Arrays.asList(AppConstants.beautyItems).indexOf(position))];
            case 3:
                int index = Arrays.asList(AppConstants.slimmingItems).indexOf(position);
                // An unknown shaping position gives 14 (firming), not the first code as beauty
                // does.
                return index < 0 ? 14 : SLIMMING_CODES[index];
            case 4:
                return FITNESS_CODE;
            default:
                // Every mode other than 1..4, including 6, lands here; scene keys sit at 1..4 in
                // getSceneResources, and an unknown key gives 16.
                for (int i = 0; i < SCENE_CODES.length; i++) {
                    if (ResourceMaps.getSceneResources().get(i + 1).equals(position)) {
                        return SCENE_CODES[i];
                    }
                }
                return SCENE_CODES[0];
        }
    }

    /**
     * The program code of the built-in scene at scenePosition (0..3) for the service.
     */
    public static int resolveServiceCode(UsbTreatService service, int scenePosition) {
        // The service is not consulted; a scenePosition outside 0..3 throws.
        return SCENE_CODES[scenePosition];
    }

    /**
     * The step sent with a program: the level, except the mask, whose 5 levels spread over the
     * device's 25 steps.
     */
    public static long getStepValue(int level, boolean maskMode) {
        // Mask level 3 sends 15; every other program sends the level as it is.
        return maskMode ? level * 5L : level;
    }

    /**
     * A level or a duration as the scene packet takes it: at least 1.
     */
    public static long normalizeLevel(int value) {
        // Zero or a negative value becomes 1, so a step or minute count of 0 is never sent.
        return Math.max(1, value);
    }

    /**
     * The 32-byte command: code, step, remaining seconds (high, low), 0x5A at 30 and the checksum
     * at 31, so the bytes add up to 0. Code 0 (stop) sends no step or time.
     */
    public static byte[] buildCommandPacket(int code, long step, int remainingSeconds) {
        byte[] value = new byte[32];
        value[0] = (byte) code;
        // Only the low 8 bits of step go out, so step 300 sends 44.
        value[1] = (byte) (code == 0 ? 0 : step);
        // Seconds are split high byte first: 600 s gives 2 and 88 (2*256 + 88).
        value[2] = (byte) ((code == 0 ? 0 : remainingSeconds / 256) & 0xff);
        value[3] = (byte) ((code == 0 ? 0 : remainingSeconds % 256) & 0xff);
        value[30] = 0x5A;
        int sum = 0;
        // The bytes are summed as signed values; the low 8 bits are the same as for an unsigned
        // sum, and only they are kept.
        for (byte b : value) {
            sum += b;
        }
        // This makes all 32 bytes add up to 0 mod 256: code 1, step 1 and time 0 give a sum of 1 +
        // 1 + 90 = 92, so the checksum is 164.
        value[31] = (byte) (-sum & 0xff);
        return value;
    }

    /**
     * The control packet for 1 stop, 2 reset, 3 pause or 4 resume, already encrypted, to be sent
     * as it is.
     */
    public static byte[] getModeKey(int control) {
        // A control outside 1..4 throws. Stop is code 0, so its step and time bytes stay 0.
        byte[] packet = buildCommandPacket(CONTROL_CODES[control - 1], 0, 0);
        // Encrypts four 8-byte blocks in place; the checksum was computed on the plain bytes
        // beforehand.
        for (int i = 0; i < packet.length; i += 8) {
            System.arraycopy(XteaCipher.encrypt(Arrays.copyOfRange(packet, i, i + 8)), 0, packet, i, 8);
        }
        return packet;
    }

    public static UsbManager getUsbManager(Context context) {
        return (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    /**
     * 查找理疗仪 (VID 0x0C45, PID 0xFF01); null when none is attached.
     */
    public static UsbDevice findTreatDevice(UsbManager usbManager) {
        // If more than one matching device is attached, the first one found is returned.
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (device.getVendorId() == AppConstants.vendorId && device.getProductId() == AppConstants.productId) {
                return device;
            }
        }
        return null;
    }

    /**
     * Asks for what a Bluetooth scan needs: Bluetooth on (request 17, when checkBluetooth) and the
     * location permission (request 18). True while something is still missing.
     */
    public static boolean requestRequiredPermissions(Activity activity, boolean checkBluetooth) {
        if (checkBluetooth) {
            BluetoothAdapter adapter = ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
            // With no adapter (no Bluetooth hardware), the enable request is skipped and the
            // location check still runs.
            if (adapter != null && !adapter.isEnabled()) {
                activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 17);
                // Returns before the location check, so one call asks for at most one thing; call
                // again once the result arrives.
                return true;
            }
        }
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // Both location permissions are requested together, though only fine location is
            // checked.
            ActivityCompat.requestPermissions(activity, new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 18);
            return true;
        }
        return false;
    }
}
