/*
 * Lets the user pick a treatment type, body part, intensity level and duration, then drives a USB
 * device with encrypted 8-byte command packets and a countdown timer. onCreate reads the mode from
 * the intent, builds the views and spinners, and scans for a device with a fixed vendor and
 * product ID, opening it once permission is held; setupEndpoints then starts a single polling
 * thread. That thread reads device replies about every 100 ms and, while running is true, writes
 * an encrypted all-zero packet; replies reach replyHandler on the main thread, where a reply byte
 * of 2 pauses a running session. The start button cycles state between 1 (idle), 2 (running) and 3
 * (paused), and while running each level change rebuilds the command in sendModePacket and sends
 * it through sendPacket.
 */
package com.normetia.hc.activity;

import android.app.Activity;
import android.app.PendingIntent;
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
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.normetia.hc.MyApplication;
import com.normetia.hc.R;
import com.normetia.hc.dialog.AddCustomizeTreatDialog;
import com.normetia.hc.model.FavoriteVo;
import com.normetia.hc.model.FavoriteVoDao;
import com.normetia.hc.util.XteaCipher;
import com.normetia.hc.util.ToastUtil;
import com.normetia.hc.view.Anticlockwise;
import com.normetia.hc.view.TitleBar;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Keeps UI state, USB handles and the polling thread as instance fields shared by the main thread
 * and pollThread; the thread reads keepRunning, running, the two endpoints, usbConnection,
 * inputBuffer and encoder.
 */
public class MissileLauncherActivity extends Activity {

    public TitleBar titleBar;

    private Button stopButton, startButton, levelMinusButton, levelPlusButton, timeMinusButton, timePlusButton;
    private ImageView massageImage;

    private TextView timeText, levelText;

    //按摩模式编号, 5 为收藏
    private int mode = 0;

    //用户自己选择的按摩等级
    private long levelValue = 1;

    private RelativeLayout levelLayout, timeLayout;
    /**
     * Counts down durationMinutes * 60 seconds once started; when it completes, its listener runs
     * the stop branch of clickListener.
     */
    private Anticlockwise countdown;

    private Spinner treatTypeSpinner;
    /**
     * Name of the chosen entry in modeNames, or empty when the prompt at position 0 is selected;
     * sendModePacket compares it with modeNames entries to pick the command code.
     */
    private String treatMode;
    /**
     * Chosen entry in partNames, empty for position 0; only required to be non-empty when mode is
     * 5.
     */
    private String bodyPart;
    /**
     * Assigned only in setupRelaxMode for modeSelect 1, with seven entries and the prompt at index
     * 0; while it is null, setupTreatSpinner and sendTreatment return early.
     */
    private String[] modeNames;
    private String[] partNames;
    private Spinner spinner_point;
    /**
     * Gates the heartbeat in pollThread; starts true, is cleared by the pause button,
     * pauseTreatment and countdown completion, and is set again by start and resume.
     */
    private boolean running = true;

    /**
     * 1 初始状态
     * 2 运行状态
     * 3 暂停状态
     */
    private int state = 1;

    //USB操作的对象
    private UsbManager usbManager;
    /**
     * Last attached device matching the vendor and product IDs; while it is null the start and
     * stop buttons only show a toast.
     */
    private UsbDevice usbDevice;
    private UsbInterface usbInterface;
    /**
     * Set only after claimInterface succeeds; when the device is opened again, the previous
     * connection is closed and replaced.
     */
    private UsbDeviceConnection usbConnection;
    /**
     * Written on the main thread in setupEndpoints and read by pollThread; both endpoints are
     * assigned only after usbConnection is, so a non-null endpoint always comes with a connection
     * to transfer on.
     */
    private UsbEndpoint inEndpoint;
    private UsbEndpoint outEndpoint;

    //权限的控制
    private PendingIntent permissionIntent;
    /**
     * Created in the same step that registers usbReceiver, so non-null also means the receiver is
     * registered; scanUsbDevices uses this to register once and onDestroy to decide whether to
     * unregister.
     */
    private IntentFilter intentFilter;

    //加解密
    XteaCipher encoder = new XteaCipher();

    /**
     * 广播接收器
     */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Result of the permission request made in openUsbConnection; requestPermission
            // returns before the user answers, so on a grant the connection is opened from here
            // instead.
            if ("com.normetia.hc.USB_PERMISSION".equals(action)) {
                synchronized (this) {
                    UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    if (intent.getBooleanExtra(
                            UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (device != null) {
                            //用户授权,打开连接
                            openUsbConnection();
                        }
                    } else {
                        showToast("");
                    }
                }
            }

            // An attach event triggers a full rescan rather than using the device in the intent,
            // so the vendor and product check in scanUsbDevices still decides what gets opened.
            if (action.equals(Intent.ACTION_INSERT) | action
                    .equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
                showToast("USB insertion！");

                scanUsbDevices();
            } else if (action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
                // On detach the session is paused rather than stopped, so the countdown keeps its
                // remaining time and a later start press resumes it.
                showToast("USB disconnect！");

                AddCustomizeTreatDialog addCustomizeTreatDialog = new AddCustomizeTreatDialog(MissileLauncherActivity.this);
                addCustomizeTreatDialog.setContent(getString(R.string.toast_usb_device_pulled_out));

                addCustomizeTreatDialog.show();

                pauseTreatment();
            }
        }
    };

    private int pendingStep = 1;//暂时不需要使用此参数 保留

    private int durationMinutes = 1;

    /**
     * 按摩第多少个级别
     */
    private int cycleCount = 1;

    /**
     * 第几个等级
     */
    private int level = 1;
    /**
     * Written unchanged into byte 6 of every command packet and added into the checksum sum in
     * sendModePacket.
     */
    private long offset = 0x5A;

    /**
     * 从设备读取的数据
     */
    private byte[] inputBuffer = new byte[8];

    byte[] emptyPacket = {};

    /**
     * 发送到设备
     * @param bytes data
     */
    private void sendPacket(byte[] bytes) {
        // Encryption happens before the copy, so lastPacket holds the encrypted bytes rather than
        // the plain command; with no OUT endpoint the packet is still encrypted and recorded but
        // nothing is transferred.
        bytes = encoder.encrypt(bytes);
        lastPacket = Arrays.copyOf(bytes, bytes.length);//发送数据保存

        if (outEndpoint != null) {
            // Bulk transfer with a 5000 ms timeout, which can block the calling thread, here the
            // main thread, for up to five seconds.
            usbConnection.bulkTransfer(outEndpoint, bytes, bytes.length,
                    5000);
        }
    }

    /**
     * 获取范围的值
     *
     * @param level 等级
     */
    private void setLevelValue(int level) {
        ToastUtil.show(this, state + "    " + level);

        // Maps level n to levelValue n + 1 for n from 0 to 30 and leaves levelValue unchanged for
        // any other value; for example level 3 gives levelValue 4, which sendModePacket writes
        // into byte 1. The level buttons keep level within 1 to 30, so after any button change
        // levelValue lies in 2 to 31, and it is 1 before the first change or after stop.
        switch (level) {
            case 0:
                levelValue = 1;
                break;
            case 1:
                levelValue = 2;
                break;
            case 2:
                levelValue = 3;
                break;
            case 3:
                levelValue = 4;
                break;
            case 4:
                levelValue = 5;
                break;
            case 5:
                levelValue = 6;
                break;
            case 6:
                levelValue = 7;
                break;
            case 7:
                levelValue = 8;
                break;
            case 8:
                levelValue = 9;
                break;
            case 9:
                levelValue = 10;
                break;
            case 10:
                levelValue = 11;
                break;
            case 11:
                levelValue = 12;
                break;
            case 12:
                levelValue = 13;
                break;
            case 13:
                levelValue = 14;
                break;
            case 14:
                levelValue = 15;
                break;
            case 15:
                levelValue = 16;
                break;
            case 16:
                levelValue = 17;
                break;
            case 17:
                levelValue = 18;
                break;
            case 18:
                levelValue = 19;
                break;
            case 19:
                levelValue = 20;
                break;
            case 20:
                levelValue = 21;
                break;
            case 21:
                levelValue = 22;
                break;
            case 22:
                levelValue = 23;
                break;
            case 23:
                levelValue = 24;
                break;
            case 24:
                levelValue = 25;
                break;
            case 25:
                levelValue = 26;
                break;
            case 26:
                levelValue = 27;
                break;
            case 27:
                levelValue = 28;
                break;
            case 28:
                levelValue = 29;
                break;
            case 29:
                levelValue = 30;
                break;
            case 30:
                levelValue = 31;
                break;

            default:
                break;
        }
    }

    /**
     * 按钮点击事件
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Dispatches on the view id, which lets the countdown completion listener reuse the
            // stop branch by passing stopButton itself.
            switch (view.getId()) {
                case R.id.but_stop:

                    // Stop needs a device but does not check state, so it works from running or
                    // paused alike: it returns to state 1, clears the countdown and level,
                    // re-enables the spinners and sends an all-zero packet.
                    if (usbDevice != null) {
                        if (treatTypeSpinner != null)
                            treatTypeSpinner.setEnabled(true);

                        if (spinner_point != null)
                            spinner_point.setEnabled(true);

                        // 停止
                        state = 1;

                        countdown.setTime(0);
                        countdown.stop();

                        startButton.setText("start");

                        // Both level and levelValue return to 1, so the next session starts at the
                        // lowest setting until a level button is pressed.
                        level = 1;
                        levelValue = 1;
                        levelText.setText(level + " ");

                        // The same all-zero payload is sent by the pause button and in onDestroy.
                        sendPacket(new byte[8]);
                    } else {
                        ToastUtil.show(MissileLauncherActivity.this, "请插入我们的设备");
                    }

                    break;
                case R.id.but_start:
                    if (usbDevice != null) {
                        // Requires a chosen treatment type when a type list exists; with modeNames
                        // null this check is skipped and sendTreatment's own check decides whether
                        // anything is sent.
                        if (TextUtils.isEmpty(treatMode) && modeNames != null) {
                            ToastUtil.show(MissileLauncherActivity.this, "");

                            return;
                        }

                        // With cycleCount between 11 and 19 the level is capped at 5 before
                        // starting; only level and its label change here, not levelValue.
                        if (cycleCount > 10 && cycleCount < 20) {
                            if (level > 5)
                                level = 5;

                            levelText.setText(level + " level");
                        }

                        if (state == 1) {
                            // 开始发送数据
                            running = true;

                            // Loads the countdown with the whole duration in seconds, for example
                            // 30 minutes gives 1800, before moving to state 2 and sending the
                            // first command.
                            countdown.setTime(durationMinutes * 60);
                            countdown.reset();

                            state = 2;
                            startButton.setText("pause1");

                            sendTreatment();

                            // Spinners are disabled while running, and their listeners also ignore
                            // selections in state 2, so the type and part stay fixed for the
                            // session.
                            if (treatTypeSpinner != null)
                                treatTypeSpinner.setEnabled(false);

                            // This early return only skips the final line, which needs
                            // spinner_point.
                            if (spinner_point == null) {
                                return;
                            }

                            spinner_point.setEnabled(false);
                        } else if (state == 2) {
                            // Pause clears running so the heartbeat stops, freezes the countdown
                            // and sends the all-zero packet; unlike pauseTreatment, it also writes
                            // to the device.
                            running = false;

                            // 暂停
                            countdown.pause();

                            state = 3;
                            startButton.setText("resume");
                            sendPacket(new byte[8]);

                            if (treatTypeSpinner != null)
                                treatTypeSpinner.setEnabled(true);

                            if (spinner_point != null) {
                                spinner_point.setEnabled(true);
                            }

                        } else {// 继续
                            // Resume from state 3: the countdown continues from where it paused,
                            // and the command is rebuilt, so any level lowered while paused takes
                            // effect now.
                            running = true;

                            countdown.resume();

                            state = 2;
                            startButton.setText("pause");

                            sendTreatment();

                            if (treatTypeSpinner != null)
                                treatTypeSpinner.setEnabled(false);

                            if (spinner_point == null) {
                                return;
                            }

                            spinner_point.setEnabled(false);
                        }

                    } else {
                        ToastUtil.show(MissileLauncherActivity.this, "请插入我们的设备");
                    }

                    break;

                case R.id.but_level_minus:
                    // Lowering works in any state and never goes below 1; the new level reaches
                    // the device only while running, otherwise at the next start or resume.
                    if (level <= 1)
                        break;

                    level--;
                    setLevelValue(level);

                    levelText.setText(level + " ");

                    if (state == 2) {
                        sendTreatment();
                    }

                    break;

                case R.id.but_level_plus:
                    // The cap is 30, or 5 when the effective mode is 2, that mode being taken from
                    // the favorite in the intent when mode is 5.
                    int levelMax = 30;

                    if (mode == 5) {
                        FavoriteVo favoriteVo = (FavoriteVo) getIntent().getSerializableExtra("favoriteVo");

                        if (favoriteVo != null) {
                            int modeSelect = favoriteVo.mode_select;
                            if (modeSelect == 2) {
                                levelMax = 5;
                            }
                        }
                    } else {
                        if (mode == 2) {
                            levelMax = 5;
                        }
                    }

                    if (level >= levelMax) {
                        break;
                    }

                    // Raising requires state 2, so the state test just below always holds when it
                    // is reached.
                    if (state != 2) {
                        ToastUtil.show(MissileLauncherActivity.this, "  请先开始后才添加强度  ");

                        return;
                    }

                    level++;
                    setLevelValue(level);

                    levelText.setText(level + " ");

                    if (state == 2) {
                        sendTreatment();
                    }
                    break;

                case R.id.but_time_minus:
                    // Duration stays within 1 to 30 minutes and changes only while idle; the
                    // countdown picks it up at the next start.
                    if (durationMinutes <= 1)
                        break;

                    //定时器的减法
                    if (state == 1) {
                        durationMinutes--;
                        timeText.setText(durationMinutes + " ");
                    }

                    break;

                case R.id.but_time_plus:
                    if (durationMinutes >= 30)
                        break;

                    if (state == 1) {
                        durationMinutes++;
                        timeText.setText(durationMinutes + " ");
                    }

                    break;
            }
        }

        // Chooses the command family, the favorite's mode_select when mode is 5 and mode itself
        // otherwise, and passes it to sendModePacket; it shows a toast and sends nothing if
        // modeNames is null or treatMode is empty, and in favorite mode also if bodyPart is empty.
        private void sendTreatment() {
            if (mode == 5) {
                FavoriteVo favoriteVo = (FavoriteVo) getIntent().getSerializableExtra("favoriteVo");

                if (TextUtils.isEmpty(treatMode) || TextUtils.isEmpty(bodyPart) || modeNames == null) {
                    ToastUtil.show(MissileLauncherActivity.this, "");

                    return;
                }

                sendModePacket(favoriteVo.mode_select);
            } else {
                if (TextUtils.isEmpty(treatMode) || modeNames == null) {
                    ToastUtil.show(MissileLauncherActivity.this, "");

                    return;
                }

                sendModePacket(mode);
            }
        }
    };
    /**
     * Loop flag for pollThread, volatile so the write in onDestroy is seen by the thread; once
     * false the thread ends after its current pass and, being a Thread, cannot be started again.
     */
    private volatile boolean keepRunning = true;
    /**
     * Created with the activity and started at most once, guarded by its NEW state in both
     * setupEndpoints and onCreate, because starting a Thread twice throws
     * IllegalThreadStateException.
     */
    Thread pollThread = new Thread(new Runnable() {
        @Override
        public void run() {
            while (keepRunning) {
                try {
                    // Each pass sleeps 100 ms, then may read with a 100 ms timeout and write with
                    // another, so one pass takes roughly 100 to 300 ms.
                    Thread.sleep(100);

                    // 每次读到的数据复制一份交给主线程, 读取失败时不处理
                    if (inEndpoint != null && usbConnection.bulkTransfer(inEndpoint, inputBuffer, inputBuffer.length, 100) > 0) {
                        // The message uses what = 2, which passes the handler's what > -1 test;
                        // decryption happens later on the main thread.
                        replyHandler.obtainMessage(2, inputBuffer.clone()).sendToTarget();
                    }

                    // Because running starts true, this write also runs before any session has
                    // started, once an OUT endpoint exists; it shares usbConnection with the sends
                    // made on the main thread.
                    if (outEndpoint != null && running) {//发送心跳数据
                        byte[] packet = encoder.encrypt(new byte[8]);
                        usbConnection.bulkTransfer(outEndpoint, packet, packet.length, 100);
                    }
                } catch (InterruptedException e) {
                    // An interrupt is only logged; the loop keeps going until keepRunning is
                    // false.
                    e.printStackTrace();
                }
            }
        }
    });

    /**
     * Created on the main thread, so this Handler is bound to the main looper and handleMessage
     * runs where state and the views are updated.
     */
    Handler replyHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what > -1) {
                // Only byte 1 of the decrypted reply is used; in state 2 a value of 2 pauses the
                // session locally, without sending the all-zero packet that the pause button
                // sends.
                int data = encoder.decrypt((byte[]) msg.obj)[1];
                if (state == 2 && data == 2) {
                    pauseTreatment();
                }
            }
        }
    };

    /**
     * 发送按摩模式数据
     */
    private void sendModePacket(int modeSelect) {
        // Every branch builds the same layout: byte 0 the command code, byte 1 levelValue, bytes 2
        // to 5 zero, byte 6 offset and byte 7 a checksum. The checksum is complementHex of the hex
        // of code + levelValue + offset - 1, which for two hex digits equals 255 minus that sum,
        // so all eight plain bytes add up to 256 before encryption.
        byte[] packet;

        // modeSelect 1 maps modeNames[1] to [5] to codes 1, 3, 4, 2 and 15; 2 maps [1] to [3] to
        // 5, 6 and 7; 3 maps [1] to [6] to 8, 9, 14, 10, 11 and 12, with 14 also for any other
        // name; 4 sends 13 for anything but the prompt; other values and unmatched names send
        // nothing.
        switch (modeSelect) {
            case 1:

                if (modeNames[1].equals(treatMode)) {
                    // Example with code 1, levelValue 1 and offset 0x5A: 1 + 1 + 90 - 1 = 91 =
                    // 0x5B, "5B" complements to "A4", so byte 7 is 0xA4 and 0x01 + 0x01 + 0x5A +
                    // 0xA4 = 0x100.
                    long timeHex_H = (levelValue + 1 + offset - 1);
                    String hexStr = Long.toHexString(timeHex_H);

                    hexStr = hexStr.toUpperCase();

                    String s = complementHex(hexStr);

                    // parseInt of the two-digit string gives a value in 0 to 255, and the byte
                    // cast keeps its low 8 bits, so 0xA4 becomes -92 as a Java byte while still
                    // sending the same bits.
                    byte verify = (byte) Integer.parseInt(s, 16);
                    // levelValue stays within 1 to 31, so this cast never drops any bits.
                    byte fistByte = (byte) levelValue;
                    byte offsetByte = (byte) offset;
                    packet = new byte[]{1, 0, 0, 0, 0, 0, 0, 0};
                    packet[1] = fistByte;
                    packet[6] = offsetByte;
                    packet[7] = verify;

                    sendPacket(packet);

                } else if (modeNames[2].equals(treatMode)) {
                    // Same layout as the branch above with code 3; between branches only the code,
                    // and with it the checksum, differs.
                    long timeHex_H = (levelValue + 3 + offset - 1);
                    String hexStr = Long.toHexString(timeHex_H);

                    hexStr = hexStr.toUpperCase();

                    String s = complementHex(hexStr);

                    byte verify = (byte) Integer.parseInt(s, 16);
                    byte fistByte = (byte) levelValue;
                    byte offsetByte = (byte) offset;
                    packet = new byte[]{3, 0, 0, 0, 0, 0, 0, 0};
                    packet[1] = fistByte;
                    packet[6] = offsetByte;
                    packet[7] = verify;

                    sendPacket(packet);

                } else if (modeNames[3].equals(treatMode)) {
                    long timeHex_H = (levelValue + 4 + offset - 1);
                    String hexStr = Long.toHexString(timeHex_H);

                    hexStr = hexStr.toUpperCase();

                    String s = complementHex(hexStr);

                    byte verify = (byte) Integer.parseInt(s, 16);
                    byte fistByte = (byte) levelValue;
                    byte offsetByte = (byte) offset;
                    packet = new byte[]{4, 0, 0, 0, 0, 0, 0, 0};
                    packet[1] = fistByte;
                    packet[6] = offsetByte;
                    packet[7] = verify;

                    sendPacket(packet);

                } else if (modeNames[4].equals(treatMode)) {
                    long timeHex_H = (levelValue + 2 + offset - 1);
                    String hexStr = Long.toHexString(timeHex_H);

                    hexStr = hexStr.toUpperCase();

                    String s = complementHex(hexStr);

                    byte verify = (byte) Integer.parseInt(s, 16);

                    byte fistByte = (byte) levelValue;
                    byte offsetByte = (byte) offset;
                    packet = new byte[]{2, 0, 0, 0, 0, 0, 0, 0};
                    packet[1] = fistByte;
                    packet[6] = offsetByte;
                    packet[7] = verify;

                    sendPacket(packet);
                } else if (modeNames[5].equals(treatMode)) {//组合按摩模式

                    // The largest possible sum is 31 + 15 + 90 - 1 = 135 = 0x87 and the smallest 1
                    // + 1 + 90 - 1 = 91, so Long.toHexString always yields two digits in this
                    // method and the complement stays one byte.
                    long timeHex_H = (levelValue + 15 + offset - 1);
                    String hexStr = Long.toHexString(timeHex_H);
                    hexStr = hexStr.toUpperCase();

                    String s = complementHex(hexStr);
                    byte verify = (byte) Integer.parseInt(s, 16);

                    packet = new byte[]{15, 0, 0, 0, 0, 0, 0, 0};
                    packet[1] = (byte) levelValue;
                    packet[6] = (byte) offset;
                    packet[7] = verify;

                    sendPacket(packet);
                }

                break;
            case 2:

                // Mode 2 has three codes, 5 to 7; the level-plus cap of 5 for this mode keeps
                // levelValue at most 6 here.
                if (modeNames[1].equals(treatMode)) {
                    long timeHex_H = (levelValue + 5 + offset - 1);
                    String hexStr = Long.toHexString(timeHex_H);

                    hexStr = hexStr.toUpperCase();

                    String s = complementHex(hexStr);

                    byte verify = (byte) Integer.parseInt(s, 16);
                    byte fistByte = (byte) levelValue;
                    byte offsetByte = (byte) offset;
                    packet = new byte[]{5, 0, 0, 0, 0, 0, 0, 0};
                    packet[1] = fistByte;
                    packet[6] = offsetByte;
                    packet[7] = verify;
                    sendPacket(packet);

                } else if (modeNames[2].equals(treatMode)) {
                    long timeHex_H = (levelValue + 6 + offset - 1);
                    String hexStr = Long.toHexString(timeHex_H);

                    hexStr = hexStr.toUpperCase();

                    String s = complementHex(hexStr);

                    byte verify = (byte) Integer.parseInt(s, 16);
                    byte fistByte = (byte) levelValue;
                    byte offsetByte = (byte) offset;
                    packet = new byte[]{6, 0, 0, 0, 0, 0, 0, 0};
                    packet[1] = fistByte;
                    packet[6] = offsetByte;
                    packet[7] = verify;
                    sendPacket(packet);

                } else if (modeNames[3].equals(treatMode)) {
                    long timeHex_H = (levelValue + 7 + offset - 1);
                    String hexStr = Long.toHexString(timeHex_H);

                    hexStr = hexStr.toUpperCase();

                    String s = complementHex(hexStr);

                    byte verify = (byte) Integer.parseInt(s, 16);
                    byte fistByte = (byte) levelValue;
                    byte offsetByte = (byte) offset;

                    packet = new byte[]{7, 0, 0, 0, 0, 0, 0, 0};
                    packet[1] = fistByte;
                    packet[6] = offsetByte;
                    packet[7] = verify;

                    sendPacket(packet);
                }

                break;
            case 3:

                // In mode 3 a match on modeNames[3] and the final else both send code 14.
                if (modeNames[1].equals(treatMode)) {
                    long timeHex_H = (levelValue + 8 + offset - 1);
                    String hexStr = Long.toHexString(timeHex_H);
                    hexStr = hexStr.toUpperCase();

                    String s = complementHex(hexStr);

                    byte verify = (byte) Integer.parseInt(s, 16);

                    byte fistByte = (byte) levelValue;
                    byte offsetByte = (byte) offset;

                    packet = new byte[]{8, 0, 0, 0, 0, 0, 0, 0};
                    packet[1] = fistByte;
                    packet[6] = offsetByte;
                    packet[7] = verify;

                    sendPacket(packet);

                } else if (modeNames[2].equals(treatMode)) {
                    long timeHex_H = (levelValue + 9 + offset - 1);
                    String hexStr = Long.toHexString(timeHex_H);
                    hexStr = hexStr.toUpperCase();

                    String s = complementHex(hexStr);

                    byte verify = (byte) Integer.parseInt(s, 16);

                    byte fistByte = (byte) levelValue;
                    byte offsetByte = (byte) offset;

                    packet = new byte[]{9, 0, 0, 0, 0, 0, 0, 0};
                    packet[1] = fistByte;
                    packet[6] = offsetByte;
                    packet[7] = verify;

                    sendPacket(packet);

                } else if (modeNames[3].equals(treatMode)) {
                    long timeHex_H = (levelValue + 14 + offset - 1);
                    String hexStr = Long.toHexString(timeHex_H);
                    hexStr = hexStr.toUpperCase();

                    String s = complementHex(hexStr);

                    byte verify = (byte) Integer.parseInt(s, 16);

                    byte fistByte = (byte) levelValue;
                    byte offsetByte = (byte) offset;

                    packet = new byte[]{14, 0, 0, 0, 0, 0, 0, 0};
                    packet[1] = fistByte;
                    packet[6] = offsetByte;
                    packet[7] = verify;

                    sendPacket(packet);

                } else if (modeNames[4].equals(treatMode)) {
                    long timeHex_H = (levelValue + 10 + offset - 1);
                    String hexStr = Long.toHexString(timeHex_H);
                    hexStr = hexStr.toUpperCase();

                    String s = complementHex(hexStr);

                    byte verify = (byte) Integer.parseInt(s, 16);

                    byte fistByte = (byte) levelValue;
                    byte offsetByte = (byte) offset;

                    packet = new byte[]{10, 0, 0, 0, 0, 0, 0, 0};
                    packet[1] = fistByte;
                    packet[6] = offsetByte;
                    packet[7] = verify;

                    sendPacket(packet);

                } else if (modeNames[5].equals(treatMode)) {
                    long timeHex_H = (levelValue + 11 + offset - 1);
                    String hexStr = Long.toHexString(timeHex_H);
                    hexStr = hexStr.toUpperCase();

                    String s = complementHex(hexStr);

                    byte verify = (byte) Integer.parseInt(s, 16);

                    byte fistByte = (byte) levelValue;
                    byte offsetByte = (byte) offset;

                    packet = new byte[]{11, 0, 0, 0, 0, 0, 0, 0};
                    packet[1] = fistByte;
                    packet[6] = offsetByte;
                    packet[7] = verify;

                    sendPacket(packet);

                } else if (modeNames[6].equals(treatMode)) {
                    long timeHex_H = (levelValue + 12 + offset - 1);
                    String hexStr = Long.toHexString(timeHex_H);
                    hexStr = hexStr.toUpperCase();

                    String s = complementHex(hexStr);

                    byte verify = (byte) Integer.parseInt(s, 16);

                    byte fistByte = (byte) levelValue;
                    byte offsetByte = (byte) offset;

                    packet = new byte[]{12, 0, 0, 0, 0, 0, 0, 0};
                    packet[1] = fistByte;
                    packet[6] = offsetByte;
                    packet[7] = verify;

                    sendPacket(packet);

                } else {
                    // Any type name not matched above falls through to code 14.
                    long timeHex_H = (levelValue + 14 + offset - 1);
                    String hexStr = Long.toHexString(timeHex_H);
                    hexStr = hexStr.toUpperCase();

                    String s = complementHex(hexStr);

                    byte verify = (byte) Integer.parseInt(s, 16);

                    byte fistByte = (byte) levelValue;
                    byte offsetByte = (byte) offset;

                    packet = new byte[]{14, 0, 0, 0, 0, 0, 0, 0};
                    packet[1] = fistByte;
                    packet[6] = offsetByte;
                    packet[7] = verify;

                    sendPacket(packet);
                }

                break;
            case 4:

                // Any type other than the prompt at index 0 sends code 13, so in this mode the
                // selected type does not change the command, only the level does.
                if (modeNames[0].equals(treatMode)) {
                    return;
                }

                long timeHex_H = (levelValue + 13 + offset - 1);
                String hexStr = Long.toHexString(timeHex_H);
                hexStr = hexStr.toUpperCase();

                String s = complementHex(hexStr);

                byte verify = (byte) Integer.parseInt(s, 16);

                byte fistByte = (byte) levelValue;
                byte offsetByte = (byte) offset;

                packet = new byte[]{13, 0, 0, 0, 0, 0, 0, 0};

                packet[1] = fistByte;
                packet[6] = offsetByte;
                packet[7] = verify;

                sendPacket(packet);

                break;
        }
    }

    /**
     * 扫描USB设备
     */
    private void scanUsbDevices() {
        // The PendingIntent carries the same action usbReceiver filters for, so the user's answer
        // to requestPermission comes back to onReceive; it is rebuilt on every scan, including the
        // rescans started by attach events.
        permissionIntent = PendingIntent.getBroadcast(this, 0, new Intent("com.normetia.hc.USB_PERMISSION"), 0);

        // The null check makes registration happen only once, even though attach events call this
        // method repeatedly.
        if (intentFilter == null) {
            intentFilter = new IntentFilter("com.normetia.hc.USB_PERMISSION");
            intentFilter.addAction(UsbManager.ACTION_USB_ACCESSORY_ATTACHED);
            intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);

            registerReceiver(usbReceiver, intentFilter);
        }

        usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);

        if (usbManager == null) {
            return;
        }

        //设备列表 与指定的厂商和产品ID进行比较
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();

        while (deviceIterator.hasNext()) {
            UsbDevice d = deviceIterator.next();
            // Matches a fixed vendor ID and product ID; if several devices match, the last one
            // iterated wins, and with no match usbDevice keeps its previous value, so
            // openUsbConnection returns at once if that is null.
            if (d.getVendorId() == 3141 && d.getProductId() == 65281) {
                usbDevice = d;
            }
        }

        openUsbConnection();
    }

    /**
     * 根据选中的位置显示控件和按摩图片
     */
    private void updateTreatImage(int position) {

        // Position 0 is the prompt entry, so the level, time, countdown and buttons stay hidden
        // until a real choice is made.
        if (position == 0) {
            levelLayout.setVisibility(View.GONE);
            timeLayout.setVisibility(View.GONE);
            countdown.setVisibility(View.GONE);
            startButton.setVisibility(View.GONE);
            stopButton.setVisibility(View.GONE);
        } else {
            levelLayout.setVisibility(View.VISIBLE);
            timeLayout.setVisibility(View.VISIBLE);
            countdown.setVisibility(View.VISIBLE);
            startButton.setVisibility(View.VISIBLE);
            stopButton.setVisibility(View.VISIBLE);
        }

        // The effective mode comes from the favorite in the intent when mode is 5, matching how
        // the level cap and sendTreatment choose it.
        int modeSelect = mode;

        if (mode == 5) {
            FavoriteVo favoriteVo = (FavoriteVo) getIntent().getSerializableExtra("favoriteVo");

            if (favoriteVo != null) {
                modeSelect = favoriteVo.mode_select;
            }
        }
        // Each mode shows the limb image for its listed non-zero positions and a transparent image
        // for 0; positions beyond a mode's listed cases leave the current image in place.
        if (modeSelect == 1) {

            switch (position) {
                case 0:
                    massageImage.setImageResource(R.color.transparent);
                    break;
                case 1:
                    //其他为下肢
                    massageImage.setImageResource(R.drawable.lower_limb_1);
                    break;
                case 2:
                    massageImage.setImageResource(R.drawable.lower_limb_1);
                    break;
                case 3:
                    massageImage.setImageResource(R.drawable.lower_limb_1);
                    break;
                case 4:
                    massageImage.setImageResource(R.drawable.lower_limb_1);
                    break;
                case 5:
                    massageImage.setImageResource(R.drawable.lower_limb_1);
                    break;
            }

        } else if (modeSelect == 2) {
            switch (position) {
                case 0:
                    massageImage.setImageResource(R.color.transparent);
                    break;

                case 1:
                    massageImage.setImageResource(R.drawable.lower_limb_1);
                    break;

                case 2:
                    massageImage.setImageResource(R.drawable.lower_limb_1);
                    break;

                case 3:
                    massageImage.setImageResource(R.drawable.lower_limb_1);
                    break;
            }

        } else if (modeSelect == 3) {

            // For gender 1 the position moves up by one, so their first real entry lands on case
            // 2; their position 0 becomes 1, which shows the transparent image because case 1
            // shows the limb only for gender 2.
            if (MyApplication.instance.currentUser.gender == 1) {
                position++;
            }

            switch (position) {
                case 0:
                    massageImage.setImageResource(R.color.transparent);
                    break;

                case 1:
                    if (MyApplication.instance.currentUser.gender == 2) {
                        massageImage.setImageResource(R.drawable.lower_limb_1);
                    } else {
                        massageImage.setImageResource(R.color.transparent);
                    }
                    break;

                case 2:
                    massageImage.setImageResource(R.drawable.lower_limb_1);
                    break;

                case 3:
                    massageImage.setImageResource(R.drawable.lower_limb_1);
                    break;

                case 4:
                    massageImage.setImageResource(R.drawable.lower_limb_1);
                    break;

                case 5:
                    massageImage.setImageResource(R.drawable.lower_limb_1);
                    break;

                case 6:
                    massageImage.setImageResource(R.drawable.lower_limb_1);
                    break;

            }

        } else if (modeSelect == 4) {

            switch (position) {
                case 0:
                    massageImage.setImageResource(R.color.transparent);
                    break;

                case 1:
                    massageImage.setImageResource(R.drawable.lower_limb_1);
                    break;

                case 2:
                    massageImage.setImageResource(R.drawable.lower_limb_1);
                    break;

                case 3:
                    massageImage.setImageResource(R.drawable.lower_limb_1);
                    break;

                case 4:
                    massageImage.setImageResource(R.drawable.lower_limb_1);
                    break;

                case 5:
                    massageImage.setImageResource(R.drawable.lower_limb_1);
                    break;

                case 6:
                    massageImage.setImageResource(R.drawable.lower_limb_1);
                    break;

            }
        }
    }

    /**
     * 放松模式下初始化标题和下拉框
     *
     * @param modeSelect
     */
    private void setupRelaxMode(int modeSelect, FavoriteVo favoriteVo) {
        // Only modeSelect 1 builds the lists and spinners; for any other value the spinners get no
        // adapter and modeNames stays null.
        if (modeSelect == 1) {
            titleBar.setTitle(getString(R.string.relax));

            // Index 0 of each array is a prompt entry, which the spinner listeners turn into an
            // empty string.
            modeNames = new String[]{getString(R.string.select_mode),
                    getString(R.string.knead), getString(R.string.massage),
                    getString(R.string.press), getString(R.string.thump),
                    "Combine", "Customize"};

            partNames = new String[]{getString(R.string.edit),
                    getString(R.string.shoulder),
                    getString(R.string.back), getString(R.string.waist),
                    getString(R.string.upper_limb),
                    getString(R.string.lower_limb)};
            // Must run after modeNames is filled, because setupTreatSpinner returns at once while
            // it is null.
            setupTreatSpinner();

            ArrayAdapter<String> typePointAdapter = new ArrayAdapter<String>(this, R.layout.my_simple_spinner_self_item, partNames);
            spinner_point = (Spinner) findViewById(R.id.spinner_poiniont);
            spinner_point.setAdapter(typePointAdapter);

            // Stays hidden until the type spinner selects a non-zero position.
            spinner_point.setVisibility(View.GONE);

            spinner_point.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> arg0, View arg1,
                                           int position, long arg3) {

                    // Selections made while running are ignored, keeping bodyPart unchanged for
                    // the session.
                    if (state == 2) {
                        return;
                    }

                    bodyPart = partNames[position];

                    if (position == 0) {
                        bodyPart = "";
                    }

                    // In mode 1 the image follows this body-part spinner, since the type spinner's
                    // listener skips updateTreatImage when mode is 1.
                    updateTreatImage(position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {

                }
            });

        }

    }

    private void setupEndpoints(UsbDeviceConnection connection, UsbInterface usbInterface) {
        UsbEndpoint endpoint;

        // Looks at every endpoint of the interface, keeping the last IN and the last OUT one; a
        // direction this interface lacks leaves the endpoint found on an earlier device in place.
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            endpoint = usbInterface.getEndpoint(i);

            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                inEndpoint = endpoint;
                showToast("");
            }

            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                outEndpoint = endpoint;
            }
        }

        // 线程只能启动一次
        if (pollThread.getState() == Thread.State.NEW) {
            // When a device is already attached at launch, this start inside scanUsbDevices runs
            // before the one in onCreate, which then finds the thread already started.
            pollThread.start();
        }
    }

    /**
     * 初始化视图控件
     */
    private void initViews() {
        // Relies on setContentView having run and on mode already being read from the intent,
        // because it branches on mode to set up the title and spinners.
        titleBar = TitleBar.getTitleBar(MissileLauncherActivity.this);

        stopButton = (Button) findViewById(R.id.but_stop);
        stopButton.setOnClickListener(clickListener);

        startButton = (Button) findViewById(R.id.but_start);
        startButton.setOnClickListener(clickListener);

        //自定义按摩区中的图片
        massageImage = (ImageView) findViewById(R.id.img_treat_massage);

        timeText = (TextView) findViewById(R.id.txt_time);
        levelText = (TextView) findViewById(R.id.txt_level);

        //调节强度
        levelMinusButton = (Button) findViewById(R.id.but_level_minus);
        levelMinusButton.setOnClickListener(clickListener);

        levelPlusButton = (Button) findViewById(R.id.but_level_plus);
        levelPlusButton.setOnClickListener(clickListener);

        //调节时间
        timeMinusButton = (Button) findViewById(R.id.but_time_minus);
        timeMinusButton.setOnClickListener(clickListener);

        timePlusButton = (Button) findViewById(R.id.but_time_plus);
        timePlusButton.setOnClickListener(clickListener);

        levelLayout = (RelativeLayout) findViewById(R.id.rl_level);
        timeLayout = (RelativeLayout) findViewById(R.id.rl_time);

        countdown = (Anticlockwise) findViewById(R.id.chronometer);
        countdown.setOnTimeCompleteListener(
                new Anticlockwise.OnTimeCompleteListener() {
                    @Override
                    public void onTimeComplete() {
                        Toast.makeText(getApplicationContext(), "complete!",
                                Toast.LENGTH_LONG).show();

                        // running is cleared before the stop branch is run, because that branch
                        // does not clear it and the heartbeat would otherwise keep going after the
                        // session ends.
                        running = false;
                        // 时间到, 像停止按钮一样停止设备
                        clickListener.onClick(stopButton);
                    }
                });

        titleBar.setLeftButtonImageResource(R.drawable.base_top_back_selector);
        titleBar.setLeftButtonVisible(View.VISIBLE);

        titleBar.setRightButtonImageResource(R.drawable.but_my_favorite_normal);
        titleBar.setRightButtonVisible(View.VISIBLE);

        titleBar.setRightLeftButtonVisible(View.INVISIBLE);

        titleBar.setOnTitleBarClickListener(new TitleBar.OnTitleBarClickListener() {
            @Override
            public void onMenuLeftClick() {
                finish();
            }

            @Override
            public void onRightClick() {
                // Saving needs a chosen type; the record stores the current user's name, mode, a
                // fixed type of 1, level 1 and the current duration, then goes to FavoriteVoDao.
                if (TextUtils.isEmpty(treatMode)) {
                    ToastUtil.show(MissileLauncherActivity.this, "");
                    return;
                }

                titleBar.setRightButtonImageResource(R.drawable.but_my_favorite_pressed);
                ToastUtil.show(MissileLauncherActivity.this, "");

                FavoriteVo favoriteVo = new FavoriteVo();
                favoriteVo.userName = MyApplication.instance.currentUser.userName;
                // When this screen was opened from a favorite, mode is 5, so a record saved from
                // here stores 5 rather than the favorite's own mode_select.
                favoriteVo.mode_select = mode;
                favoriteVo.mode_treat_type = 1;
                favoriteVo.level = 1;
                favoriteVo.duration = durationMinutes;
                favoriteVo.favorite_date = ToastUtil.getDate(1);

                FavoriteVoDao.getInstance().insert(favoriteVo);
            }

            @Override
            public void onRightLeftClick() {

            }
        });

        // Mode 5 configures the screen from the favorite's mode_select in the intent extra;
        // without that extra only the title and the icon change.
        if (mode == 5) {
            FavoriteVo favoriteVo = (FavoriteVo) getIntent().getSerializableExtra("favoriteVo");

            if (favoriteVo != null) {
                setupRelaxMode(favoriteVo.mode_select, favoriteVo);
            }

            titleBar.setTitle(getResources().getString(R.string.my_favorite));
            titleBar.setRightButtonImageResource(R.drawable.but_my_favorite_pressed);

        } else {
            setupRelaxMode(mode, null);
        }
    }

    /**
     * 初始化按摩类型下拉框
     */
    private void setupTreatSpinner() {
        if (modeNames == null) return;

        ArrayAdapter<String> typeTimeAdapter = new ArrayAdapter<String>(this, R.layout.my_simple_spinner_self_item, modeNames);
        treatTypeSpinner = (Spinner) findViewById(R.id.spinner_treat_type);
        treatTypeSpinner.setAdapter(typeTimeAdapter);
        treatTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
                if (state == 2) {
                    return;
                }

                // Position 0 is the prompt and is stored as empty, so the start check,
                // sendTreatment and the favorite button all reject it.
                treatMode = modeNames[position];

                if (position == 0) {
                    treatMode = "";
                }

                // The body-part spinner appears only once a real type is chosen and hides again
                // when the prompt is reselected.
                if (spinner_point != null)
                    spinner_point.setVisibility(position == 0 ? View.GONE : View.VISIBLE);

                if (mode != 1)
                    updateTreatImage(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
    }

    /**
     * 打开usb设备连接
     */
    private void openUsbConnection() {
        if (usbDevice == null) {
            return;
        }

        // Only interface 0 is used; if the device reports none, whatever interface was stored
        // before, possibly null, is kept.
        if (usbDevice.getInterfaceCount() > 0) {
            usbInterface = usbDevice.getInterface(0);
        }

        if (usbInterface == null) {
            showToast("没有找到接口");
            return;
        }

        // requestPermission returns at once and the answer arrives later as the permission
        // broadcast, whose handler calls this method again; the recheck right after the request
        // opens the device only if permission is already held by then.
        if (usbManager.hasPermission(usbDevice)) {
            openSpecifiedDevice(usbInterface);
        } else {
            usbManager.requestPermission(usbDevice, permissionIntent);

            if (usbManager.hasPermission(usbDevice)) {
                openSpecifiedDevice(usbInterface);
            } else {
                return;
            }
        }
    }

    private void openSpecifiedDevice(UsbInterface usbInterface) {
        // openDevice returns null when the device cannot be opened, and then nothing changes.
        UsbDeviceConnection usbDeviceConnection = usbManager.openDevice(usbDevice);

        if (usbDeviceConnection == null) {
            return;
        }

        // Passing true lets claimInterface disconnect a kernel driver bound to the interface, so
        // this connection can use its endpoints.
        boolean forceClaim = true;//强制声明

        if (usbDeviceConnection.claimInterface(usbInterface, forceClaim)) {
            // 设备重新插入时关闭之前的连接
            if (this.usbConnection != null) {
                this.usbConnection.close();
            }
            // The new connection is stored before setupEndpoints assigns the endpoints, so every
            // non-null endpoint belongs to this connection.
            this.usbConnection = usbDeviceConnection;

            setupEndpoints(usbConnection, usbInterface);
        } else {
            // On a failed claim the just-opened connection is closed and the earlier one, if any,
            // stays in use.
            usbDeviceConnection.close();
        }
    }

    /**
     * 暂停按摩
     */
    private void pauseTreatment() {
        // Local pause used by device detach and by a device reply of 2: the same state and UI
        // changes as the pause button but nothing is written to the device, and it is applied
        // whatever the current state is.
        running = false;

        // 暂停
        countdown.pause();

        state = 3;

        startButton.setText("resume");

        if (treatTypeSpinner != null)
            treatTypeSpinner.setEnabled(true);

        if (spinner_point != null) {
            spinner_point.setEnabled(true);
        }
    }

    /**
     * 最后发送的数据
     */
    private byte[] lastPacket;

    /**
     * Replaces each hex digit d with 15 - d, so for a two-digit value v the result is the hex of
     * 255 - v, for example "5B" gives "A4"; the input is upper-cased first, so lower-case digits
     * from Long.toHexString are accepted, and any non-hex character becomes "0".
     */
    public static String complementHex(String mStr) {

        //转大写

        String mStr_result = "";

        String mStr_a = mStr.toUpperCase();

        char[] mStr_char;

        mStr_char = mStr_a.toCharArray();

        for (int i = 0; i < mStr_char.length; i++) {

            int m = mStr_char[i];

            //如果是字母
            if (m >= 65 && m <= 70) {

                // Letters 'A' to 'F' (65 to 70) become 10 to 15 by subtracting 55, while digits
                // (48 to 57) become 0 to 9 by subtracting 48.
                m = m - 55;

                //反码操作
                m = 15 - m;

                //如果是数字
            } else if (m >= 48 && m <= 57) {

                m = m - 48;
                m = 15 - m;
            }else {

                m = 0;
            }

            //转回十六进制字符
            if (m < 10) {
                // Back to a character: 0 to 9 add 48 to give '0' to '9', and 10 to 15 add 55 to
                // give 'A' to 'F'.
                m = m + 48;
            } else {
                m = m + 55;
            }

            mStr_result += (char) m;

        }


        return mStr_result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_missile_launcher);

        // The mode comes from the intent extra and is 0 when absent; 5 marks a favorite passed in
        // the same intent under "favoriteVo".
        mode = getIntent().getIntExtra("modeSelectNub", 0);

        initViews();

        // Scanning may already open the device and start pollThread before the start check below
        // runs.
        scanUsbDevices();

        // Prepares the cipher used by sendPacket, the poll loop's heartbeat and replyHandler.
        encoder.initKeys();

        // 线程只能启动一次
        if (pollThread.getState() == Thread.State.NEW) {
            pollThread.start();
        }
    }

    public void showToast(CharSequence msg) {
        // Long toast placed at the top, shifted 200 pixels down.
        Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.TOP, 0, 200);
        toast.show();
    }

    @Override
    protected void onDestroy() {
        // The all-zero packet is sent first, while the connection is still open; then the loop
        // flag drops, the receiver is unregistered if it was registered, and the interface is
        // released and the connection closed.
        sendPacket(new byte[8]);
        keepRunning = false;
        if (intentFilter != null) {
            unregisterReceiver(usbReceiver);
        }
        if (usbConnection != null) {
            usbConnection.releaseInterface(usbInterface);
            usbConnection.close();
        }

        super.onDestroy();
    }
}
