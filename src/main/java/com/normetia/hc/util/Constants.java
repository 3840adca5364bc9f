/*
 * Holds the log tag used by the Bluetooth code.
 */
package com.normetia.hc.util;

public class Constants {
    /** 蓝牙日志标签 */
    public static final String TAG = "BlueManage";
}
