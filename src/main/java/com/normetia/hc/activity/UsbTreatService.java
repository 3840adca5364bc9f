/*
 * Runs as a bound and started Android service. It finds a USB device whose vendor and product ids
 * match AppConstants, claims its first interface and exchanges 8-byte encrypted blocks with it
 * over bulk endpoints. scanForDevice registers a receiver for permission, attach, detach and
 * screen events. openDevice and findEndpoints then fill in the connection and endpoint fields that
 * the worker thread and the send methods share. The worker thread, started in onCreate, polls the
 * in endpoint, decrypts each block and, in mode 2, turns the reported remaining seconds into
 * handler messages, notification updates and looping background sound. A client binds through
 * LocalBinder and calls setHandler before any message can be posted, since sendProgress and
 * onDestroy use handler directly.
 */
package com.normetia.hc.activity;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;

import com.normetia.hc.R;
import com.normetia.hc.service.NotificationBroadcastReceiver;
import com.normetia.hc.util.AppConstants;
import com.normetia.hc.util.TreatmentHelper;
import com.normetia.hc.util.XteaCipher;

public class UsbTreatService extends Service {


    private UsbManager usbManager;
    private UsbDevice usbDevice;
    private UsbInterface usbInterface;
    private UsbDeviceConnection usbConnection;
    private UsbEndpoint inEndpoint;
    private UsbEndpoint outEndpoint;
    private PendingIntent permissionIntent;
    private IntentFilter receiverFilter;
    /**
     * Set by setMinutes and recomputed by sendProgress as whole minutes of the remaining seconds,
     * e.g. 125 seconds gives 2.
     */
    private int minutes = 1;
    /**
     * Written by the worker thread from bytes 2 and 3 of each mode-2 block and by the setters;
     * sendCommand packs its current value into every command.
     */
    private int remainingSeconds = 0;
    /**
     * A single 8-byte block reused for every bulk read; it is decrypted whole, whatever length the
     * read reported.
     */
    private byte[] receiveBuffer = new byte[8];
    private XteaCipher codec = new XteaCipher();
    /**
     * Serves as both the read timeout and the pause after every pass, so one pass of the loop can
     * take up to about twice this value.
     */
    private int timeoutMs = 250;
    private MediaPlayer mediaPlayer = null;
    private AudioManager audioManager = null;
    private NotificationManager notificationManager;
    private PendingIntent notificationIntent = null;
    private Notification notification = null;
    private final IBinder binder = new LocalBinder();
    private long startTimeMillis = System.currentTimeMillis();
    private Handler handler;
    /**
     * Loop guard for the worker thread; onDestroy or setRunning(false) ends the loop after the
     * current pass.
     */
    private boolean running = true;
    private boolean enabled = true;
    private boolean ready = true;
    /**
     * Selects how received blocks are handled: 2 runs the countdown branch, 1 only answers status
     * 4 with a command, and any other value ignores them.
     */
    private int mode = 1;
    /**
     * Chooses arg2 of message 52 (1140 when 2, otherwise 2340) and, only when 0, enables message
     * 57 on whole minutes.
     */
    private int timeMode = 0;
    /**
     * Collects diagnostic lines about the interface, raw descriptors and IN endpoints; it is only
     * appended to.
     */
    StringBuffer logBuffer = new StringBuffer();
    private String newline = "\r\n";
    /**
     * Created once with the service and started in onCreate; a Thread cannot be started twice, so
     * a new service instance is needed to restart polling.
     */
    Thread workerThread = new Thread(new Runnable() {
        @Override
        public void run() {

            // 记录剩余时间使用, 用于时间不变时, 不重复更改界面显示
            int last_rest = 0;
            // last_rest is the last second value that was acted on; left tracks the accepted value
            // and counts down repeated zero reports, see below.
            int left = -1;

            // An exception in one pass is printed and the loop carries on, skipping that pass's
            // sleep.
            while (running)
                try {
                    byte[] buffer = null; // 接收缓冲区
                    // 读取超时或失败时没有新数据, 不再处理旧缓冲区
                    if (inEndpoint != null
                            && usbConnection.bulkTransfer(inEndpoint, receiveBuffer, receiveBuffer.length, timeoutMs) > 0) {
                        buffer = codec.decrypt(receiveBuffer);
                    }

                    if (buffer != null) {
                        if (mode != 2) {
                            // Mode 1 answers a status byte of 4 with sendCommand(0, 0), which
                            // still includes the current remainingSeconds.
                            if (mode == 1 && (buffer[1] & 0xff) == 4) {
                                sendCommand(0, 0L);
                            }
                        } else {
                            // Block layout as read here: byte 0 is a nonzero flag, byte 1 the
                            // status and bytes 2 and 3 the remaining seconds, high byte first.
                            int status = buffer[1] & 0xff;
                            int high = buffer[2] & 0xff;
                            int low = buffer[3] & 0xff;
                            boolean isStarting = (buffer[0] & 0xff) != 0;

                            // E.g. high 0x02 and low 0x58 give 2 * 256 + 88 = 600 seconds.
                            remainingSeconds = high * 256 + low;
                            // Work is done only when the value changes, so repeated reports of the
                            // same second post nothing more.
                            if (last_rest != remainingSeconds) {
                                // A zero that follows a value above 2 is swallowed while left
                                // counts down: from left = 5, zero reads take it to 4, 3 and 2,
                                // and the fourth zero is accepted.
                                if (remainingSeconds == 0 && left > 2) {
                                    left--;
                                } else {
                                    // Refreshes the foreground notification every tenth second,
                                    // e.g. at 600, 590 and 580.
                                    if (remainingSeconds % 10 == 0) {
                                        showNotification(getString(R.string.notificaion_content_text));
                                    }
                                    // 正在治疗中, 播放音乐并开启同步
                                    if (isStarting) {
                                        sendProgress(remainingSeconds);
                                    }
                                    last_rest = left = remainingSeconds;

                                    // Creates the player on first use; later calls only reset the
                                    // volume and the stream check.
                                    startSound();
                                }
                            }

                            // Status is checked on every block, not only on a change, so messages
                            // 50 or 54 are posted again on each poll that reports the same status.
                            if (status == 2) {
                                handler.sendEmptyMessage(50);
                                // 转为计时...
                            } else if (status == 4) {
                                showNotification(getString(R.string.completed));
                                releaseWakeLock();

                                handler.sendEmptyMessageDelayed(54, 100);

                            }
                        }

                    }

                    // Runs after every pass, including ones that received data, so the device is
                    // polled at most about four times a second with 250 ms.
                    SystemClock.sleep(timeoutMs);

                } catch (Exception e) {
                    e.printStackTrace();
                }
        }

        // Posts message 52 with the seconds in arg1 and a timeMode-dependent constant in arg2,
        // updating minutes as a side effect; with timeMode 0, message 57 follows on whole minutes,
        // e.g. 120 sends it and 125 does not.
        private void sendProgress(int remainingSeconds) {
            Message msg = handler.obtainMessage();
            msg.what = 52;
            msg.arg1 = remainingSeconds;
            minutes = remainingSeconds / 60;
            msg.arg2 = timeMode == 2 ? 1140 : 2340;
            handler.sendMessage(msg);
            if (remainingSeconds % 60 == 0 && timeMode == 0)
                handler.sendEmptyMessage(57);
        }
    });

    /**
     * Checks every endpoint of the interface; if several share a direction the last one wins. Only
     * IN endpoints are logged.
     */
    private void findEndpoints(UsbDeviceConnection connection, UsbInterface intf) {
        for (int i = 0; i < intf.getEndpointCount(); i++) {
            UsbEndpoint ep = intf.getEndpoint(i);
            if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                logBuffer.append(i).append("   epIn   ").append(intf.getEndpointCount()).append("    ").append(ep.getAddress()).append("    ").append(ep.getMaxPacketSize()).append(newline);
                inEndpoint = ep;
            }
            if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                outEndpoint = ep;
            }
        }
    }

    /**
     * Builds the click PendingIntent once (request code 1, aimed at NotificationBroadcastReceiver)
     * and then an ongoing notification with the given text. On Android O and later it first
     * creates the low-importance channel the notification needs. startForeground with the same id
     * means each call replaces the shown notification.
     */
    private void showNotification(String message) {
        String description = getString(R.string.relax);
        if (notificationIntent == null) {
            Intent intent = new Intent(this, NotificationBroadcastReceiver.class);
            intent.setAction("notification_clicked");
            intent.putExtra("111", 111123);
            notificationIntent = PendingIntent.getBroadcast(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        if (notificationManager == null)
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String id = "my_channel_01";
            NotificationChannel mChannel = new NotificationChannel(id, description, NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(mChannel);
            notification = new Notification.Builder(this)
                    .setChannelId(id)
                    .setContentTitle("")
                    .setContentText(message)
                    .setOngoing(true)
                    .setContentIntent(notificationIntent)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .build();
        } else {
            notification = new NotificationCompat.Builder(this)
                    .setContentTitle("")
                    .setContentText(message)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setOngoing(true)
                    .setContentIntent(notificationIntent)
                    .build();
        }
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        startForeground(111123, notification);
    }

    /**
     * The first call plays the raw resource at 10% volume and, on completion, restarts it with
     * looping on. audioManager is only fetched in that first call, and later calls rely on it. In
     * mode 2 a music stream volume of 0 is raised one step per call.
     */
    private void startSound() {
        if (mediaPlayer == null) {
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

            mediaPlayer = MediaPlayer.create(this, R.raw.jingyin10);
            mediaPlayer.start();
            mediaPlayer.setVolume(0.1f, 0.1f);

            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                public void onCompletion(MediaPlayer mp) {
                    mediaPlayer.start();
                    mediaPlayer.setLooping(true);
                    mediaPlayer.setVolume(0.1f, 0.1f);
                }
            });
        }
        mediaPlayer.setVolume(0.1f, 0.1f);

        int streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC); //当前音量
        if (streamVolume < 1 && mode == 2) {
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_PLAY_SOUND);
        }

    }

    private PowerManager.WakeLock wakeLock = null;

    /**
     * Takes a partial wake lock tagged with the class name only when none is held, with no
     * timeout; it stays held until releaseWakeLock runs on user present, status 4 or onDestroy.
     */
    private void acquireWakeLock() {
        if (wakeLock == null) {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, getClass().getCanonicalName());
            if (wakeLock != null) {
                wakeLock.acquire();
            }
        }
    }

    /**
     * The field is cleared only after a release, so the next acquireWakeLock creates a fresh lock.
     */
    private void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    /**
     * Opens interface 0 of the stored device, but only with a UsbManager and granted permission;
     * without permission it returns and waits for the permission broadcast. claimInterface with
     * force true may detach a kernel driver. If claiming fails, the connection is closed and the
     * endpoint fields are left as they were.
     */
    private void openDevice() {
        if (usbDevice == null)
            return;
        UsbInterface intf = null;

        if (usbDevice.getInterfaceCount() > 0) {
            intf = usbDevice.getInterface(0);
            logBuffer.append(0).append("    i是mUsbDevice   ").append(usbDevice.getInterfaceCount()).append("    ").append(intf.describeContents()).append(newline);
            if (intf != null)
                usbInterface = intf;
        }

        if (usbInterface == null) return;

        if (usbManager == null || !usbManager.hasPermission(usbDevice)) {
            return;
        }
        final UsbDeviceConnection connection = usbManager.openDevice(usbDevice);
        if (connection == null) {
            return;
        }
        if (connection.claimInterface(usbInterface, true)) {
            usbConnection = connection;
            logBuffer.append(usbConnection.getRawDescriptors().length).append("    是mDeviceConnection   ").append("    ").append(newline);
            findEndpoints(usbConnection, usbInterface);
        } else {
            connection.close();
        }
    }

    /**
     * Also resets the countdown, e.g. 20 minutes gives 1200 seconds.
     */
    public void setMinutes(int minutes) {
        this.minutes = minutes;
        remainingSeconds = minutes * 60;
    }

    /**
     * Builds a packet from mode, step and the current remainingSeconds and sends it encrypted. A
     * null packet sends nothing. The mode parameter shadows the field.
     */
    public synchronized void sendCommand(int mode, long step) {
        byte[] commandData = TreatmentHelper.buildCommandPacket(mode, step, remainingSeconds);
        if (commandData == null) return;

        sendEncoded(commandData);
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    /**
     * Copies statsData into four 8-byte slots and encrypts each slot only when its last index (7,
     * 15, 23 or 31) is reached. A partial trailing slot therefore stays zero in the output: with
     * 20 bytes, bytes 0 to 15 are encrypted and 16 to 31 are sent as zero. Input longer than 32
     * bytes makes b[i - 24] go out of range and throw. The full 32-byte buffer is always sent with
     * a 1000 ms timeout.
     */
    public synchronized void sendEncoded(byte[] statsData) {

        if (outEndpoint != null) {
            byte[] buffer = new byte[32];
            byte[] b = new byte[8];
            for (int i = 0; i < statsData.length; i++) {

                if (i < 8) {
                    b[i] = statsData[i];

                    if (i == 7) {

                        byte[] encoded = codec.encrypt(b);
                        for (int j = 0; j < encoded.length; j++) {
                            buffer[j] = encoded[j];
                        }
                    }
                } else if (i < 16) {
                    b[i - 8] = statsData[i];

                    if (i == 15) {
                        byte[] encoded = codec.encrypt(b);
                        for (int j = 0; j < encoded.length; j++) {
                            buffer[j + 8] = encoded[j];
                        }
                    }
                } else if (i < 24) {
                    b[i - 16] = statsData[i];

                    if (i == 23) {
                        byte[] encoded = codec.encrypt(b);
                        for (int j = 0; j < encoded.length; j++) {
                            buffer[j + 16] = encoded[j];
                        }
                    }
                } else {
                    b[i - 24] = statsData[i];

                    if (i == 31) {
                        byte[] encoded = codec.encrypt(b);
                        for (int j = 0; j < encoded.length; j++) {
                            buffer[j + 24] = encoded[j];
                        }
                    }
                }
            }
            usbConnection.bulkTransfer(outEndpoint, buffer, buffer.length, 1000);
        }

    }

    public boolean isReady() {
        return ready;
    }

    public int getMinutes() {
        return minutes;
    }

    public void setRemainingSeconds(int remainingSeconds) {
        this.remainingSeconds = remainingSeconds;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getRemainingSeconds() {
        return remainingSeconds;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }

    public void setTimeMode(int timeMode) {
        this.timeMode = timeMode;
    }

    /**
     * A permission grant reopens the device stored by scanForDevice; the extra only serves as a
     * null check. The second if is not an else, so every action, including the permission action,
     * is also tested there.
     */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.normetia.hc.USB_PERMISSION".equals(action)) {
                synchronized (this) {

                    UsbDevice device = (UsbDevice)intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (device != null) {
                            openDevice();
                        }
                    }
                }
            }

            if (action.equals(Intent.ACTION_INSERT) | action.equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
                scanForDevice();
            } else if (action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
                // On any detach, the connection is released and cleared and the endpoints are
                // nulled, so the worker thread stops reading and the send methods do nothing.
                if (usbConnection != null && usbInterface != null) {
                    usbConnection.releaseInterface(usbInterface);
                    usbConnection.close();
                }
                inEndpoint = null;
                outEndpoint = null;
                usbConnection = null;
                if (handler != null)
                    handler.sendEmptyMessage(56);
                usbDevice = null;

            } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                // The screen going off takes a wake lock that is held until the user unlocks,
                // status 4 arrives or the service ends.
                acquireWakeLock();
            } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                releaseWakeLock();
            }
        }
    };

    /**
     * Recreates the permission intent on each call but registers the receiver once, guarded by
     * receiverFilter. If several attached devices match the ids, the last one listed is kept.
     * openDevice returns early without permission, so ensurePermission is needed first, and a
     * grant reaches openDevice through the receiver.
     */
    public void scanForDevice() {
        permissionIntent = PendingIntent.getBroadcast(this, 0, new Intent("com.normetia.hc.USB_PERMISSION"), 0);
        if (receiverFilter == null) {
            receiverFilter = new IntentFilter("com.normetia.hc.USB_PERMISSION");
            receiverFilter.addAction(UsbManager.ACTION_USB_ACCESSORY_ATTACHED);
            receiverFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            receiverFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            receiverFilter.addAction(Intent.ACTION_SCREEN_OFF);
            receiverFilter.addAction(Intent.ACTION_SCREEN_ON);
            receiverFilter.addAction(Intent.ACTION_USER_PRESENT);
            // 注册接收插拔USB广播
            registerReceiver(usbReceiver, receiverFilter);
        }
        usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        if (usbManager == null) {
            return;
        }

        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (device.getVendorId() == AppConstants.vendorId && device.getProductId() == AppConstants.productId) {
                usbDevice = device;
            }
        }

        openDevice();
    }

    /**
     * Sends the key bytes as they are, without the encryption used by sendCommand, and only once
     * an OUT endpoint exists.
     */
    public void sendValue(int value) {
        byte[] command = TreatmentHelper.getModeKey(value);

        if (outEndpoint != null) {
            usbConnection.bulkTransfer(outEndpoint, command, command.length, 1000);
        }
    }

    /**
     * Returns true when there is no manager or device to ask about, or permission is already held.
     * Otherwise it requests permission with the intent from scanForDevice and returns false, and
     * the answer arrives in usbReceiver.
     */
    public boolean ensurePermission() {
        if (usbManager == null || usbDevice == null) {
            return true;
        }
        boolean hasPermission = usbManager.hasPermission(usbDevice);
        if (!hasPermission) {
            usbManager.requestPermission(usbDevice, permissionIntent);
            return false;
        }
        return true;
    }

    public boolean isDeviceAttached() {
        return usbDevice != null;
    }

    /**
     * Gives clients in the same process direct access to the service instance.
     */
    public class LocalBinder extends Binder {
        UsbTreatService getService() {
            return UsbTreatService.this;
        }
    }


    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The thread starts before the keys are set, but it decrypts nothing until findEndpoints
        // has set inEndpoint.
        workerThread.start();
        codec.initKeys();
    }

    @Override
    public void onDestroy() {
        // Clears pending handler messages before stopping the loop; handler must already be set.
        // unregisterReceiver is wrapped because it throws when scanForDevice never registered the
        // receiver.
        handler.removeCallbacksAndMessages(null);
        running = false;
        if (mediaPlayer != null){
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        releaseWakeLock();
        if (usbConnection != null && usbInterface != null) {
            usbConnection.releaseInterface(usbInterface);
            usbConnection.close();
        }
        stopForeground(true);
        try {
            unregisterReceiver(usbReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        usbDevice = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Enters the foreground with an empty notification under id 1000; from API 18 on it also
        // starts KeepAliveService, which uses the same id.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            startForeground(1000, new Notification());
        } else {
            Intent innerIntent = new Intent(this, KeepAliveService.class);
            startService(innerIntent);
            startForeground(1000, new Notification());
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Posts a foreground notification with id 1000, removes it at once, stops itself and returns
     * START_STICKY.
     */
    public static class KeepAliveService extends Service {

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            startForeground(1000, new Notification());
            stopForeground(true);
            stopSelf();
            return START_STICKY;
        }
    }
}
