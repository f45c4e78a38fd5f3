/*
 * Error codes for lock scanning and for opening a lock.
 */
package com.dranoto.smartlife.sdk.lock;

public class Const {
    public static final int ERROR_SCAN_FAIL = 1;//扫描失败
    public static final int ERROR_SCAN_BT_NOT_OPEN = 2;//未开启蓝牙
    public static final int ERROR_SCAN_TIMEOUT = 3;//扫描锁具超时
    public static final int ERROR_SCAN_NOT_SUPPORT_BLE = 4;//不支持BLE
    public static final int ERROR_SCAN_LACK_LOCATION_PERMISSION = 5;//缺少定位权限

    /**
     * The open codes reuse the scan codes' numbers 1–6, so a code's meaning depends on whether it
     * came from a scan or an open.
     */
    public static final int ERROR_OPEN_FAIL = 1;//开锁失败
    public static final int ERROR_OPEN_INVALID_PASSWORD = 2;//密码错误
    public static final int ERROR_OPEN_NO_AUTH = 3;//无锁权限
    public static final int ERROR_OPEN_PULL_LOCK_FAIL = 4;//拉杆失败
    public static final int ERROR_OPEN_TIMEOUT = 5;//开锁超时
    public static final int ERROR_OPEN_BT_NOT_OPEN = 6;//未开启蓝牙
}
