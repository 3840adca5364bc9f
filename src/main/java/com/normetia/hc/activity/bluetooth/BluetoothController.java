/*
 * Finds a Bluetooth LE device by a fixed advertised-name prefix, connects to it over GATT, and
 * exchanges 32-byte command packets and 8-byte status notifications with it, both enciphered with
 * a TEA-style block cipher. startScan starts a legacy LE scan, shows a ScanDialog and arms a timer
 * that gives up after about 30 seconds. A matching device is connected and its address is
 * remembered in preferences. A connection triggers service discovery, which chains worker threads
 * that read device-info characteristics, read every descriptor of the main service and finally
 * turn on notifications, each thread issuing one GATT request at a time and polling the shared
 * operationPending flag that the callbacks clear. Notifications update the remaining time and
 * reach the owner's Handler as numbered messages, while commands leave through sendProgram,
 * switchProgram, sendPacket or sendControl on the same write characteristic.
 */
package com.normetia.hc.activity.bluetooth;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.normetia.hc.MyApplication;
import com.normetia.hc.R;
import com.normetia.hc.dialog.ScanDialog;
import com.normetia.hc.util.Constants;
import com.normetia.hc.util.AppConstants;
import com.normetia.hc.util.PrefsUtils;
import com.normetia.hc.util.ToastUtil;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class BluetoothController {

    /**
     * Obtained once in the constructor from the system BluetoothManager; connectDevice refuses to
     * connect while it is null, but startScan and stopScan call it without a check.
     */
    private BluetoothAdapter bluetoothAdapter = null;
    private BluetoothLeScanner leScanner = null;
    /**
     * The single GATT connection; onConnectionStateChange ignores events for any other
     * BluetoothGatt object, and closes and clears this one only when a disconnect arrives before
     * the link was ever marked connected.
     */
    private BluetoothGatt gatt = null;
    private Handler handler;
    private ScanCallback scanCallback = null;
    public ScanDialog scanDialog;
    /**
     * Written from the UI thread, the scan callback and the timer thread, hence volatile;
     * startScan uses it to toggle between starting and stopping.
     */
    public volatile boolean scanning = false;
    /**
     * Vendor service and its write and notify characteristics: every command goes to writeCharUuid
     * and every status packet arrives on notifyCharUuid.
     */
    private final UUID serviceUuid = UUID.fromString("31C9809E-B058-4F70-99A1-1F8594901A39");
    private final UUID writeCharUuid = UUID.fromString("1F6B8E96-3AF3-4DB9-9D6A-BFFD0C79BDD9");
    private final UUID notifyCharUuid = UUID.fromString("AA821A8D-3A5F-4E64-83CE-C998735D1781");
    /**
     * Handshake for one outstanding GATT request: a worker thread sets it, stores the boolean
     * returned by the request call and polls it, and the matching read or write callback clears
     * it.
     */
    private volatile boolean operationPending = false;
    /**
     * Expands the 16-bit value into the Bluetooth base UUID, e.g. 0x2902 gives
     * 00002902-0000-1000-8000-00805F9B34FB.
     */
    public final UUID clientConfigUuid = UUID.fromString(String.format("0000%04x-0000-1000-8000-00805F9B34FB", 0x2902));
    /**
     * Session length in minutes; setDuration sets it, reportRemainingTime recomputes it from the
     * device's seconds, and switchProgram turns it back into seconds.
     */
    private int currentMinutes = 1;
    /**
     * True until the first notification arrives; that notification stops the scan and timer and
     * sends the status broadcast, and once it is false a new connection dismisses the dialog at
     * once.
     */
    private boolean firstResponse = true;
    /**
     * Either taken from notifications with a nonzero mode or derived from currentMinutes;
     * sendProgram and switchProgram encode it into packet bytes 2 and 3.
     */
    private int remainingSeconds = 0;
    public boolean connected = false;
    /**
     * Selects arg2 in reportRemainingTime (1140 when 2, otherwise 2340) and enables the
     * whole-minute message only when 0.
     */
    private int timeMode = 0;
    private boolean enabled = true;

    /**
     * Read by the notification handler: 2 lets remaining-time messages through, and 1 makes a
     * notification with preset byte 4 send an all-zero program.
     */
    public int state = 1;

    private long createdAt = System.currentTimeMillis();

    /**
     * Text handed to the ScanDialog when startScan first creates it; replaced by the connecting
     * text plus the saved address when one is stored.
     */
    String statusText = MyApplication.instance.getResources().getString(R.string.scanning);

    /**
     * Accepts only devices whose name starts with the fixed prefix; with a stored address only
     * that device is connected, otherwise the first match is connected and its address becomes the
     * stored one.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            if (device != null) {
                String deviceName = device.getName();
                if (deviceName != null && deviceName.startsWith("Netop-Massager")) {
                    if (!TextUtils.isEmpty(PrefsUtils.getStringPref("KEY_BLUETOOTH_DEVICE"))) {
                        // Scanning keeps running here, so repeated results for this device call
                        // connectDevice again, which then reuses the existing gatt.
                        if(device.getAddress().equals(PrefsUtils.getStringPref("KEY_BLUETOOTH_DEVICE"))){
                            connectDevice(device);
                        }
                    } else {
                        connectDevice(device);
                    }
                }
            }


        }
    };

    /**
     * Start of the current scan attempt; the timeout task measures the 30 seconds from here, and
     * startScan and retry reset it.
     */
    private long lastScanTime = 0;
    Timer timer = null;
    public final UUID deviceInfoServiceUuid = UUID.fromString(String.format("0000%04x-0000-1000-8000-00805F9B34FB", 0x180A));

    /**
     * Reads every characteristic of the 0x180A service in turn on a new thread, then chains to
     * readDescriptors; the descriptor reads and notification setup are started only from here, so
     * they run only when that service exists.
     */
    private void readDeviceInfo(BluetoothGatt gatt) {
        BluetoothGattService deviceInfoService = gatt.getService(deviceInfoServiceUuid);
        if (deviceInfoService != null) {
            final List<BluetoothGattCharacteristic> characteristics = deviceInfoService.getCharacteristics();
            if (characteristics != null) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        for (BluetoothGattCharacteristic c : characteristics) {
                            operationPending = true;
                            // Storing the return value means a request that could not be queued
                            // (false) skips the wait, since no callback would clear the flag.
                            operationPending = gatt.readCharacteristic(c);
                            // onCharacteristicRead clears the flag, so this polls every 100 ms and
                            // the next read is issued only after the previous one finishes.
                            while (operationPending) {
                                SystemClock.sleep(100);
                            }
                        }
                        readDescriptors(gatt);
                    }
                }).start();
            }
        }

    }

    /**
     * Drives the connect, discover, read and notify sequence, and clears operationPending on each
     * read or write completion so the polling threads can continue.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            if (AppConstants.debug)
                Log.e(Constants.TAG, "ddd onCharacteristicChanged    ");

            // Only the first 8 bytes, one cipher block, are decrypted; a notification shorter than
            // 8 bytes makes arraycopy throw.
            byte[] value = new byte[8];
            System.arraycopy(characteristic.getValue(), 0, value, 0, 8);
            decrypt(value, 8);
            // Decrypted layout: byte 0 mode, byte 1 preset id, bytes 2 and 3 remaining seconds,
            // high byte first.
            int mode = value[0] & 0xff;
            int presetId = value[1] & 0xff;
            int timeH = value[2] & 0xff;
            int timeL = value[3] & 0xff;

            // A zero mode keeps the previous count; e.g. time bytes 0x02 and 0x58 give 2*256+88 =
            // 600 seconds.
            if (mode != 0)
                remainingSeconds = timeH * 256 + timeL;
            // The first notification shows the link works, so scanning and the timeout timer stop
            // and broadcastStatus closes the dialog.
            if (firstResponse) {
                stopScanAndTimer();
                firstResponse = false;
                broadcastStatus();
            }


            if ((value[0] & 0xff) != 0) {
                // reportRemainingTime uses handler without a null check, so this path needs
                // setHandler to have been called first.
                if (BluetoothController.this.state == 2) {
                    reportRemainingTime(remainingSeconds);
                }
            }

            // Preset 2 posts message 50 at once and preset 4 posts message 54 after 100 ms, each
            // only when a handler is set.
            if (presetId == 2) {
                if (handler != null)
                    handler.sendEmptyMessage(50);
            } else if (presetId == 4) {
                if (handler != null)
                    handler.sendEmptyMessageDelayed(54, 100);
            }

            // switchProgram(0, 0) writes a packet whose mode, step and time bytes are all zero.
            if (BluetoothController.this.state == 1 && (value[1] & 0xff) == 4) {
                // 关闭
                switchProgram(0, 0);
            }

            if (AppConstants.debug)
                Log.e(Constants.TAG, "ddddddddd   onCharacteristicChanged: "+mode+"    "+presetId+"   "+timeH+"  "+timeL );
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {

            // Cleared before the status check so the polling thread moves on even when the read
            // failed.
            operationPending = false;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                StringBuilder sb = new StringBuilder();
                byte[] value = characteristic.getValue();
                if (value == null)
                    return;
                // Hex dump with two digits per byte, e.g. 0x0A becomes 0a.
                for (int i = 0; i < value.length; ++i)
                    sb.append((value[i] & 0xff) < 0x10 ? "0" : "").append(
                            Integer.toHexString(value[i] & 0xff));

                Log.e(Constants.TAG, "ddddddddd  报告特征   onCharacteristicRead: " + sb.toString());
                Log.e(Constants.TAG, "ddddddddd   onCharacteristicRead: " + characteristic.getStringValue(0));
            } else {
                if (AppConstants.debug)
                    Log.e(Constants.TAG, "ddd onCharacteristicRead   失败: ");
                ToastUtil.show(MyApplication.instance, "失败:  onCharacteristicRead");
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
            // Completes any write, letting a thread that polls operationPending continue.
            operationPending = false;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                            int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            if (AppConstants.debug)
                Log.e(Constants.TAG, "ddd onConnectionStateChange    ");


            // Events for a stale BluetoothGatt object are ignored.
            if (gatt == BluetoothController.this.gatt) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {//连接成功
                    if (AppConstants.debug)
                        Log.e(Constants.TAG, "ddd connectDevice   连接成功: ");
                    // A live link ends the scan; the timeout timer keeps running until the first
                    // notification.
                    if (scanning) {
                        stopScan();
                    }
                    if (scanDialog != null) {
                        scanDialog.setMessage(MyApplication.instance.getResources().getString(R.string.in_connecting));
                    }
                    // After an earlier session firstResponse is already false, so on a reconnect
                    // the dialog closes at once instead of waiting for a notification.
                    if (!firstResponse) {
                        dismissDialog();
                    }
                    // Starts the chain onServicesDiscovered, readDeviceInfo, readDescriptors,
                    // enableNotification.
                    BluetoothController.this.gatt.discoverServices();
                    connected = true;
                    if (handler != null)
                        handler.sendEmptyMessage(64);
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    if (AppConstants.debug)
                        Log.e(Constants.TAG, "ddd connectDevice   连接fail: ");
                    // A drop of an established link keeps gatt for a later reconnect and offers
                    // retry; a disconnect before any connection closes gatt and clears it so
                    // connectDevice opens a new one.
                    if (connected) {
                        connected = false;
                        if (scanDialog != null) {
                            scanDialog.setMessage(MyApplication.instance.getResources().getString(R.string.bluetooth_connection_failed));
                            scanDialog.setRetryVisible(true);
                        }
                        if (handler != null)
                            handler.sendEmptyMessage(65);
                    } else {
                        try {
                            BluetoothController.this.gatt.close();
                            BluetoothController.this.gatt = null;
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    // Both disconnect cases broadcast state "1".
                    sendConnectBroadcast("1");
                }
            }

        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt,
                                     BluetoothGattDescriptor descriptor, int status) {
            // Ends the waits in readDescriptors and in the read-back of enableNotification.
            operationPending = false;
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt,
                                      BluetoothGattDescriptor descriptor, int status) {
            // Ends the wait after the notification descriptor write.
            operationPending = false;
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // On failure nothing is read and notifications are not enabled; only a toast reports
            // it.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                List<BluetoothGattService> services = gatt.getServices();

                if (services != null) {
                    if (AppConstants.debug)
                        for (BluetoothGattService s : services) {
                            Log.e(Constants.TAG, "ddddddddd   onServicesDiscovered: " + s.getUuid().toString());
                        }
                }
                readDeviceInfo(gatt);
            } else {
                if (AppConstants.debug)
                    Log.e(Constants.TAG, "ddd onServicesDiscovered   失败: ");
                ToastUtil.show(MyApplication.instance, "失败:  onServicesDiscovered");
            }
        }
    };


    /**
     * Turns notifications on the notify characteristic on or off locally, then on a worker thread
     * writes the matching value to its 0x2902 descriptor and reads it back; nothing happens if the
     * service, characteristic or descriptor is missing.
     */
    private void enableNotification(BluetoothGatt gatt, boolean enable) {
        BluetoothGattService srv = gatt.getService(serviceUuid);
        if (srv != null) {
            BluetoothGattCharacteristic chara = srv.getCharacteristic(notifyCharUuid);
            if (chara != null) {
                BluetoothGattDescriptor desc = chara.getDescriptor(clientConfigUuid);
                if (desc != null) {
                    gatt.setCharacteristicNotification(chara, enable);
                    desc.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                    // Set before the thread starts; the thread overwrites it with
                    // writeDescriptor's result and waits for onDescriptorWrite.
                    operationPending = true;
                    final BluetoothGattDescriptor descriptor = desc;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            operationPending = gatt.writeDescriptor(descriptor);
                            while (operationPending) {
                                SystemClock.sleep(100);
                            }

                            // The read-back is issued only after the write has completed, keeping
                            // one GATT request in flight.
                            operationPending = true;
                            operationPending = gatt.readDescriptor(descriptor);
                            while (operationPending) {
                                SystemClock.sleep(100);
                            }
                        }
                    }).start();
                }
            }
        }


    }

    /**
     * Encrypts the first 32 bytes of the caller's array in place and writes the array; value must
     * hold at least 32 bytes, and unlike writeSignedPacket no marker or checksum is added. Nothing
     * waits on the stored write result.
     */
    private void writePacket(BluetoothGatt gatt, byte[] value) {
        BluetoothGattService srv = gatt.getService(serviceUuid);
        if (srv != null) {
            BluetoothGattCharacteristic chara = srv.getCharacteristic(writeCharUuid);
            if (chara != null) {
                encrypt(value, 32);
                chara.setValue(value);
                operationPending = gatt.writeCharacteristic(chara);
            }
        }
    }

    /**
     * Broadcasts the connection state as a string extra: "1" on disconnect, "2" or "3" after the
     * first notification depending on whether time remains.
     */
    private void sendConnectBroadcast(String connectState) {
        Intent intent = new Intent();
        intent.putExtra("isStartActivityBluetooth", connectState);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction("ACTION_BLUE_CONNET_SUCCESS");
        MyApplication.instance.sendBroadcast(intent);
    }

    // TEA block encryption, 32 rounds, over k_off bytes
    private void encrypt(byte[] v, int k_off) {
        // Uses k_off >> 2 words taken two per block, so k_off must be a multiple of 8; e.g. 32
        // bytes give 8 words and 4 blocks.
        int[] v_i = new int[k_off >> 2];
        bytesToInts(v, v_i, k_off);
        for (int i = 0; i < v_i.length; i += 2) {
            int DELTA = 0x9e3779b9;
            int v0 = v_i[i], v1 = v_i[i + 1], sum = 0;
            for (int j = 0; j < 32; ++j) {
                // sum grows by DELTA each round; after 32 rounds it equals DELTA << 5, the value
                // decrypt starts from.
                sum += DELTA;
                // These constants must match decrypt line for line, or decrypt no longer inverts
                // this round.
                v0 += (v1 << 4) - 65537 ^ v1 + sum ^ (v1 >>> 5) + 16777214;
                v1 += (v0 << 4) + 0 ^ v0 + sum ^ (v0 >>> 5) + 1;
            }
            v_i[i] = v0;
            v_i[i + 1] = v1;
        }
        intsToBytes(v_i, v, k_off);
    }

    /**
     * Packs each 4 bytes little-endian, e.g. bytes 01 02 03 04 become 0x04030201.
     */
    private void bytesToInts(byte[] v, int[] v_i, int k_off) {
        for (int i = 0, j = 0; i < k_off; i += 4, ++j) {
            v_i[j] = (v[i + 3] & 0xFF) << 24
                    | (v[i + 2] & 0xFF) << 16
                    | (v[i + 1] & 0xFF) << 8
                    | (v[i] & 0xFF);
        }
    }

    /**
     * Inverse of bytesToInts, writing the words back into the same array in place.
     */
    private void intsToBytes(int[] v_i, byte[] v, int k_off) {
        for (int i = 0, j = 0; i < k_off; i += 4, ++j) {
            v[i + 3] = (byte) ((v_i[j] >> 24) & 0xFF);
            v[i + 2] = (byte) ((v_i[j] >> 16) & 0xFF);
            v[i + 1] = (byte) ((v_i[j] >> 8) & 0xFF);
            v[i] = (byte) (v_i[j] & 0xFF);
        }
    }

    /**
     * Returns false when the adapter is missing or the address is empty; otherwise saves the
     * address so later scans accept only this device. A gatt already opened for the same address
     * is reused through connect(), and any other case opens a new connection that replaces gatt.
     */
    private boolean connectDevice(BluetoothDevice device) {

        if (bluetoothAdapter == null || TextUtils.isEmpty(device.getAddress())) {
            Log.w(Constants.TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        if (device != null) {
            PrefsUtils.putStringPref("KEY_BLUETOOTH_DEVICE", device.getAddress());
        }

        // Previously connected device.  Try to reconnect.
        if (gatt != null && device.getAddress().equals(gatt.getDevice().getAddress())) {
            Log.d(Constants.TAG, "Trying to use an existing mBluetoothGatt for connection.");
            if (gatt.connect()) {
                return true;
            } else {
                return false;
            }
        }


        if (device != null) {
            // autoConnect false asks for a direct connection; its outcome arrives in gattCallback.
            gatt = device.connectGatt(MyApplication.instance, false, gattCallback);
            Log.d(Constants.TAG, "Trying to create a new connection.");
            return true;
        } else {
            Log.w(Constants.TAG, "Device not found.  Unable to connect.");
            return false;
        }
    }

    /**
     * Returns the byte that makes all bytes sum to zero modulo 256, with bytes added as signed
     * values, which gives the same result modulo 256. Example: bytes 1, 3, 2, 88 and 0x5a (90),
     * the rest zero, sum to 184, so the result is -184 & 0xff = 72, and 184 + 72 = 256.
     */
    private byte checksum(byte[] data) {
        int sum = 0;
        for (int i = 0; i < data.length; i++)
            sum += data[i];
        int checksum = ((-sum) & 0xff);
        return (byte) checksum;
    }

    /**
     * Reads every descriptor of every characteristic in the vendor service one at a time on a new
     * thread, then enables notifications; onDescriptorRead only clears the flag, so the values
     * read are not used here.
     */
    private void readDescriptors(BluetoothGatt gatt) {
        BluetoothGattService service = gatt.getService(serviceUuid);
        if (service != null) {
            final List<BluetoothGattCharacteristic> discoveredCharas = service.getCharacteristics();
            if (discoveredCharas != null) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        for (BluetoothGattCharacteristic c : discoveredCharas) {
                            List<BluetoothGattDescriptor> ds = c.getDescriptors();
                            if (ds != null) {
                                for (BluetoothGattDescriptor d : ds) {
                                    operationPending = true;
                                    operationPending = gatt.readDescriptor(d);
                                    while (operationPending) {
                                        SystemClock.sleep(100);
                                    }
                                }
                            }
                        }

                        enableNotification(gatt, true);
                    }
                }).start();
            }
        }
    }


    /**
     * Stamps the 0x5a marker into byte 30 and a checksum into byte 31 before encrypting; the
     * checksum sums byte 31 too, so it must be zero beforehand, as the cleared arrays of
     * sendProgram and switchProgram ensure.
     */
    private void writeSignedPacket(BluetoothGatt gatt, byte[] value) {
        BluetoothGattService srv = gatt.getService(serviceUuid);
        if (srv != null) {
            BluetoothGattCharacteristic chara = srv.getCharacteristic(writeCharUuid);
            if (chara != null) {
                value[30] = 0x5a;
                value[31] = checksum(value);

                encrypt(value, 32);
                chara.setValue(value);
                operationPending = gatt.writeCharacteristic(chara);
            }
        }
    }

    // TEA block decryption, the inverse of encrypt
    private void decrypt(byte[] v, int k_off) {
        int[] v_i = new int[k_off >> 2];
        bytesToInts(v, v_i, k_off);
        for (int i = 0; i < v_i.length; i += 2) {
            int DELTA = 0x9e3779b9;
            // Starts from DELTA << 5, DELTA times 32 with wraparound and the final sum of encrypt,
            // and undoes the two half-rounds in reverse order.
            int v0 = v_i[i], v1 = v_i[i + 1], sum = DELTA << 5;
            for (int j = 0; j < 32; ++j) {
                v1 -= (v0 << 4) + 0 ^ v0 + sum ^ (v0 >>> 5) + 1;
                v0 -= (v1 << 4) - 65537 ^ v1 + sum ^ (v1 >>> 5) + 16777214;
                sum -= DELTA;
            }
            v_i[i] = v0;
            v_i[i + 1] = v1;
        }
        intsToBytes(v_i, v, k_off);
    }

    private void clearBytes(byte[] array) {
        for (int i = 0; i < array.length; i++)
            array[i] = 0;
    }

    /**
     * Posts message 52 with the seconds in arg1 and a fixed total in arg2, and recomputes
     * currentMinutes in whole minutes, e.g. 659 seconds give 10. When timeMode is 0 and the
     * seconds are a whole minute, message 57 follows.
     */
    private void reportRemainingTime(int seconds) {
        Message msg = handler.obtainMessage();
        msg.what = 52;
        msg.arg1 = seconds;
        currentMinutes = seconds / 60;
        msg.arg2 = timeMode == 2 ? 19 * 60 : 39 * 60;
        handler.sendMessage(msg);
        if(  seconds%60==0 &&  timeMode == 0){
            handler.sendEmptyMessage(57);
        }
    }

    /**
     * Runs once from the constructor, so every other method uses the adapter fetched here.
     */
    @SuppressLint("NewApi")
    private void initAdapter() {
        //获取本地Bluetooth适配器
        bluetoothAdapter = ((BluetoothManager) MyApplication.instance.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /**
     * Creates the timer only when none exists, so repeated calls do not stack tasks. The task runs
     * 3 seconds after scheduling and every 3 seconds after, and acts once more than 30 seconds
     * have passed since lastScanTime, so the timeout fires after 30 to 33 seconds.
     */
    private void startTimeoutTimer() {
        if (timer == null) {
            timer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {

                    if (System.currentTimeMillis() - lastScanTime > 1000 * 30) {

                        try {
                            // Cancels this task's own timer, so the timeout acts only once per
                            // attempt.
                            stopScanAndTimer();
                            if (scanDialog != null) {
                                scanDialog.setMessage(MyApplication.instance.getResources().getString(R.string.bluetooth_device_not_found));
                                scanDialog.setRetryVisible(true);
                                scanDialog.setProgressVisible(false);
                            }
                            // Forgetting the saved address lets the next scan accept any matching
                            // device.
                            if (!connected) {
                                PrefsUtils.putStringPref("KEY_BLUETOOTH_DEVICE", "");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            };
            timer.schedule(task, 3000, 3000);
        }
    }

    /**
     * Nulls the timer after cancel because a cancelled Timer cannot be scheduled again;
     * startTimeoutTimer then creates a fresh one.
     */
    private void stopScanAndTimer() {
        if (scanning) {
            stopScan();
        }
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    private void dismissDialog() {
        if (scanDialog != null && scanDialog.isShowing())
            scanDialog.dismiss();
    }

    /**
     * Called on the first notification: closes the dialog and broadcasts "3" when remainingSeconds
     * is positive, else "2".
     */
    private void broadcastStatus() {

        if (AppConstants.debug)
            Log.e(Constants.TAG, "mmmmmmmmm   发送广播  b: " + (connected) + "    " + remainingSeconds);
        dismissDialog();

        sendConnectBroadcast(remainingSeconds > 0 ? "3" : "2");


    }

    public int getDuration() {
        return currentMinutes;
    }

    /**
     * Also resets the seconds, e.g. 10 minutes give 600.
     */
    public void setDuration(int minutes) {
        currentMinutes = minutes;
        remainingSeconds = currentMinutes * 60;
        if (AppConstants.debug)
            Log.e(Constants.TAG, "ddd  setCurrentMinuteTime: " + minutes + "     " + remainingSeconds);
    }

    /**
     * Unlike sendProgram, first resets remainingSeconds from currentMinutes, so the packet carries
     * the full set duration; a null gatt surfaces as a caught RuntimeException.
     */
    public void switchProgram(int mode, long step) {

        if (AppConstants.debug)
            Log.e(Constants.TAG, "dddddddddddd   onClick: 暂停 1 " + remainingSeconds + "    " + remainingSeconds);
        remainingSeconds = currentMinutes * 60;
        try {
            byte[] value = new byte[32];
            clearBytes(value);

            value[0] = (byte) mode;
            // Mode 0 forces step and time bytes to zero; step keeps only its low 8 bits, e.g. 300
            // becomes 44.
            step = mode == 0 ? 0 : step;
            value[1] = (byte) step;
            // Time goes high byte first, e.g. 600 seconds give 2 and 88; values above 65535 lose
            // their upper bits.
            value[2] = (byte) ((mode == 0 ? 0 : remainingSeconds / 256) & 0xff);
            value[3] = (byte) ((mode == 0 ? 0 : remainingSeconds % 256) & 0xff);
            writeSignedPacket(gatt, value);
        } catch (RuntimeException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A call while scanning only stops the scan. Otherwise it starts a legacy LE scan, creates the
     * dialog on the first call, resets the 30-second window and shows the dialog unless the
     * activity is finishing; context must be an Activity because of the cast.
     */
    @SuppressLint("NewApi")
    public void startScan(final Context context) {
        if (scanning) {
            stopScan();
        } else {
            scanning = true;

            //设备需要在API level 18.  才可以支持BLE
            bluetoothAdapter.startLeScan(leScanCallback);

            String address = PrefsUtils.getStringPref("KEY_BLUETOOTH_DEVICE");
            if (!TextUtils.isEmpty(address)) {
                statusText = MyApplication.instance.getResources().getString(R.string.connecting) + address;
            }

            if (scanDialog == null) {

                // The dialog is created once and kept, so statusText only matters at its first
                // creation.
                scanDialog = new ScanDialog(context,

                        new ScanDialog.ScanListener() {
                            @Override
                            public void onPositiveClick() {

                                stopScan();
                            }

                            @Override
                            public void onRetryClick() {
                                // Retry restarts scanning and the timeout window directly,
                                // bypassing startScan's toggle.
                                scanning = true;

                                //设备需要在API level 18.  才可以支持BLE
                                bluetoothAdapter.startLeScan(leScanCallback);
                                scanDialog.setMessage(MyApplication.instance.getResources().getString(R.string.scanning));
                                scanDialog.setRetryVisible(false);
                                scanDialog.setProgressVisible(true);
                                lastScanTime = System.currentTimeMillis();
                                startTimeoutTimer();
                            }
                        },statusText);
            } else {
                if (AppConstants.debug)
                    Log.e("ddddd", "ddd scanBluetoothDialog  : not  null ");
            }
            lastScanTime = System.currentTimeMillis();
            startTimeoutTimer();

            if (!((Activity) context).isFinishing()) {
                try {
                    scanDialog.show();
                    if (AppConstants.debug)
                        Log.e("ddddd", "ddd isFinishing  :  " + scanDialog.isShowing());

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }


    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Sends an encrypted but unsigned packet; the caller's array is encrypted in place and a
     * missing connection ends as a logged RuntimeException.
     */
    public void sendPacket(byte[] value) {
        try {
            writePacket(gatt, value);
        } catch (RuntimeException ex) {
            ex.printStackTrace();
        }
    }

    public int getRemainingSeconds() {
        return remainingSeconds;
    }

    public void setRemainingSeconds(int seconds) {
        if (AppConstants.debug)
            Log.e(Constants.TAG, "ddd  setCurrentSecondTime: " + currentMinutes + "     " + seconds);
        this.remainingSeconds = seconds;
    }

    /**
     * Same packet layout as switchProgram but uses remainingSeconds as it stands, e.g. after
     * setRemainingSeconds or a notification.
     */
    public void sendProgram(int mode, long step) {
        try {
            byte[] value = new byte[32];
            clearBytes(value);

            value[0] = (byte) mode;
            step = mode == 0 ? 0 : step;
            value[1] = (byte) step;
            value[2] = (byte) ((mode == 0 ? 0 : remainingSeconds / 256) & 0xff);
            value[3] = (byte) ((mode == 0 ? 0 : remainingSeconds % 256) & 0xff);
            writeSignedPacket(gatt, value);
        } catch (RuntimeException ex) {
            ex.printStackTrace();
        }
    }

    public void setMode(int timeMode) {
        this.timeMode = timeMode;
    }

    /**
     * Reflects only the flag from setEnabled, not the connection state.
     */
    public boolean isReady() {
        return enabled;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public BluetoothController() {
        initAdapter();
    }

    /**
     * Stops only the LE scan; the timeout timer keeps running.
     */
    public void stopScan() {
        scanning = false;
        bluetoothAdapter.stopLeScan(leScanCallback);

    }

    /**
     * Writes one of four fixed 32-byte packets as they are, without encryption, marker or
     * checksum; a preset outside 1 to 4 leaves data null, and that null is passed to setValue.
     */
    public void sendControl(int preset) {
        byte[] data = null;
        switch (preset) {
            case 1:
                data = new byte[]{-9, 120, -6, -126, 124, -42,
                        -27, 86, -9, 120, -6, -126, 124, -42, -27, 86, -9,
                        120, -6, -126, 124, -42, -27, 86, -85, -53, 116, -27,
                        -7, 40, 102, 8};
                break;
            case 2:
                data = new byte[]{-32, 10, 36, -94, -12, 54, -95, -52,
                        -9, 120, -6, -126, 124, -42, -27, 86, -9, 120, -6,
                        -126, 124, -42, -27, 86, -47, -110, 92, 26, -73, 94,
                        -85, -87};
                break;
            case 3:
                data = new byte[]{-62, -124, 117, -94, -58, -72, -81,
                        113, -9, 120, -6, -126, 124, -42, -27, 86, -9, 120,
                        -6, -126, 124, -42, -27, 86, -49, 2, -67, 43, 96, -110,
                        28, -4};
                break;
            case 4:
                data = new byte[]{116, 40, -77, -67, -103, 25, 118, 94,
                        -9, 120, -6, -126, 124, -42, -27, 86, -9, 120, -6,
                        -126, 124, -42, -27, 86, -55, -97, 117, -112, -86, 75,
                        62, 68};
                break;
        }
        try {
            BluetoothGattService srv = gatt.getService(serviceUuid);
            if (srv != null) {
                BluetoothGattCharacteristic chara = srv.getCharacteristic(writeCharUuid);
                if (chara != null) {
                    chara.setValue(data);
                    operationPending = gatt.writeCharacteristic(chara);
                }
            }
        } catch (RuntimeException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Disconnects but keeps gatt, so onConnectionStateChange handles the disconnect; the dialog is
     * dismissed either way.
     */
    public void close() {
        if (bluetoothAdapter != null) {
            if (gatt != null) {
                gatt.disconnect();
            }
        }
        dismissDialog();
    }
}
