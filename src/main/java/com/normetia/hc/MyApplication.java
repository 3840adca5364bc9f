/*
 * Holds app-wide state in one object that other screens read through the static instance. That
 * state covers the signed-in user, the connection mode, the display metrics, the database helper
 * and the Bluetooth controller. onCreate sets instance first, then creates the private users
 * directory, registers the USB receiver, opens the database and sizes a bitmap cache from the VM
 * heap, so instance is already valid for anything those steps trigger. When a USB device is
 * attached, the receiver brings this app's tasks to the front. When one is detached, it broadcasts
 * the action that FavoriteActivity listens for in order to close itself.
 */
package com.normetia.hc;

import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.support.v4.util.LruCache;
import android.util.DisplayMetrics;
import android.util.Log;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.normetia.hc.activity.bluetooth.BluetoothController;
import com.normetia.hc.databases.DatabaseHelper;
import com.normetia.hc.model.UserVo;
import com.normetia.hc.util.AppConstants;
import com.normetia.hc.util.ToastUtil;

import java.io.File;
import java.util.List;

public class MyApplication extends Application {

    /**
     * Assigned in onCreate before any other setup step, so the USB receiver and the helpers below
     * can read it.
     */
    public static MyApplication instance;

    public BluetoothController bluetoothManager;

    /**
     * 当前用户
     */
    public UserVo currentUser;

    /**
     * The leading slash is stripped in onCreate before the value is used as a directory name.
     */
    public String usersPath = "/users";
    public File usersDir;

    /**
     * These defaults apply until onCreate replaces them with the real display metrics.
     */
    public int screenWidth = 720;
    public int screenHeight = 1280;
    public float density = 1.5f;

    public volatile DatabaseHelper databaseHelper;

    public long startTime = 0;
    public String language = "CN";

    /**
     * Decides whether a favorite opens TreatActivity (true) or TreatBluetoothActivity (false).
     */
    public boolean wiredMode = true;

    /**
     * Reset to 0 on every attach or detach, then incremented once for each running task whose top
     * activity belongs to this package.
     */
    public int usbTaskCount = 0;
    public long lastUsbTime = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        usersPath = "/users";
        // The substring turns "/users" into "users"; getDir creates that private directory if it
        // is absent and returns it.
        usersDir = getApplicationContext().getDir(usersPath.substring(1), MODE_PRIVATE);
        registerUsbReceiver();

        // help create database
        this.getDatabaseHelper();

        DisplayMetrics dm = getResources().getDisplayMetrics();
        density = dm.density;
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;

        // Get max available VM memory, exceeding this amount will throw an
        // OutOfMemory exception. Stored in kilobytes as LruCache takes an
        // int in its constructor.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

        // Use 1/12th of the available memory for this memory cache.
        final int cacheSize = maxMemory / 12;

        // Capacity is in kilobytes: with a 192 MB heap, maxMemory is 196608 KB, and a twelfth of
        // that lets the cache hold 16384 KB of bitmaps.
        bitmapCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Entries are weighed in kilobytes to match the capacity unit; a 1000 x 1000
                // ARGB_8888 bitmap is 4,000,000 bytes, which counts as 3906.
                return bitmap.getByteCount() / 1024;
            }

        };
    }

    private static LruCache<String, Bitmap> bitmapCache;

    /**
     * USB链接接口
     */
    private IntentFilter usbFilter;

    /**
     * Reacts to the actions added in registerUsbReceiver; any action other than device attach or
     * detach falls through both branches and does nothing.
     */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The | operator evaluates both equals calls; a match on either one enters the attach
            // branch.
            if ((action.equals(Intent.ACTION_INSERT))
                    | (action.equals(UsbManager.ACTION_USB_DEVICE_ATTACHED))) {
                usbTaskCount = 0;
                instance.lastUsbTime = System.currentTimeMillis();
                ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                // Examines up to 100 running tasks; each task topped by this package's activity is
                // counted and moved to the front.
                List<ActivityManager.RunningTaskInfo> list = activityManager.getRunningTasks(100);
                for (ActivityManager.RunningTaskInfo it : list) {
                    if (it.topActivity.getPackageName().equals(context.getPackageName())) {
                        usbTaskCount++;
                        activityManager.moveTaskToFront(it.id, 0);
                    }
                }
                ToastUtil.showToast(MyApplication.this, MyApplication.this.getString(R.string.toast_usb_inserted_device));
            } else if (action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
                usbTaskCount = 0;
                try {
                    // The action set here is the one FavoriteActivity registers for, so an open
                    // favorites screen finishes when the device is removed.
                    Intent Bluetoothintent = new Intent();
                    Bluetoothintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Bluetoothintent.setAction("ACTION_BLUE_CONNET_SUCCESS");
                    sendBroadcast(Bluetoothintent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                ToastUtil.showToast(MyApplication.this, MyApplication.this.getString(R.string.toast_usb_device_pulled_out));
            }
        }
    };

    private void registerUsbReceiver() {
        // The null check keeps the receiver from being registered twice if this method runs again.
        if (this.usbFilter == null) {
            this.usbFilter = new IntentFilter("com.normetia.hc.USB_PERMISSION2");
            this.usbFilter.addAction(UsbManager.ACTION_USB_ACCESSORY_ATTACHED);
            this.usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            this.usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            registerReceiver(usbReceiver, usbFilter);
        }
    }

    /**
     * sqlite数据库的获取
     * Returns the database helper manager once it has created it.
     */
    public DatabaseHelper getDatabaseHelper() {
        // Lazily creates the helper through OpenHelperManager; if the result is still null, an
        // IllegalStateException is thrown rather than returning null.
        if (databaseHelper == null) {
            databaseHelper = createDatabaseHelper(this);
        }
        if (databaseHelper == null) {
            throw new IllegalStateException("A call has not been made to onCreate() yet so the helper is null");
        } else {
            return databaseHelper;
        }
    }

    /**
     * 创建数据库帮助类
     */
    protected DatabaseHelper createDatabaseHelper(Context context) {
        return OpenHelperManager.getHelper(context, DatabaseHelper.class);
    }


    /**
     * The first call creates a controller and starts a scan. On later calls it returns early while
     * the existing controller reports connected, and otherwise scans again with the same
     * controller.
     */
    public void initBluetooth(Handler mHandler, Context context) {
        if (bluetoothManager == null) {
            if (AppConstants.debug) {
                Log.e("ddddd", "ddd blueManage  :  null ");
            }

            bluetoothManager = new BluetoothController();
        } else {

            if (bluetoothManager.connected) {
                return;
            }
            if (AppConstants.debug) {
                Log.e("ddddd", "ddd blueManage  : not  null ");
            }
        }

        bluetoothManager.startScan(context);
    }


    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }
}
