/*
 * Reads device identifiers and screen size from Android system services and caches most results in
 * static fields, so later calls skip the service lookup. init stores the application context that
 * every lookup uses. getMacAddress and getImei throw without that context; getSubscriberId returns
 * "null" instead, and the Bluetooth lookup needs no context. Apart from that check, each lookup
 * catches its own exceptions and falls back to an empty string, the string "null" or zero.
 */
package com.dranoto.smartlife.sdk.device;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * Static, process-wide cache. init must run before getMacAddress or getImei, which otherwise
 * throw a RuntimeException.
 */
public final class DeviceInfo {
    private static Context appContext = null;
    private static boolean contextReady = false;

    public static void init(Context context) {
        if (context != null) {
            // Keeps the application context rather than the caller's, so the static field holds no
            // Activity; a null argument leaves any earlier context in place.
            appContext = context.getApplicationContext();
        }
    }

    private static void checkInitialized() {
        if (appContext == null) {
            throw new RuntimeException(
                    "context has not been initialized! You MUST call this only after initialize() is invoked.");
        }
    }

    private static String deviceIdCache = "";

    private static boolean macLoaded = false;
    private static String macAddress = "";

    /**
     * Caches only once a non-empty MAC has been read, so an empty or failed read is tried again on
     * the next call; a null result is turned into "".
     */
    public static String getMacAddress() {
        checkInitialized();
        if (macLoaded || appContext == null)
            return macAddress;
        try {
            macAddress = ((WifiManager) appContext.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (macAddress == null) {
            macAddress = "";
        } else {
            if (!TextUtils.isEmpty(macAddress)) {
                macLoaded = true;
            }
        }
        return macAddress;
    }

    /**
     * Needs no init; returns "" when there is no default adapter (the call on null throws and is
     * caught) or when the read fails.
     */
    public static String getBluetoothAddress() {
        String bltid = "";
        try {
            bltid = BluetoothAdapter.getDefaultAdapter().getAddress();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bltid;
    }

    private static boolean imeiLoaded = false;
    private static String imei = "";

    /**
     * Unlike getMacAddress, caches after the first attempt whatever it returned: an empty or
     * failed read becomes the string "null" and is never retried.
     */
    public static String getImei() {
        checkInitialized();
        if (imeiLoaded || appContext == null)
            return imei;
        imei = readImei();
        if (TextUtils.isEmpty(imei)) {
            imei = "null";
        }
        imeiLoaded = true;
        return imei;
    }

    /**
     * Returns null when the service lookup or getDeviceId throws, and the caller maps that to
     * "null".
     */
    private static String readImei() {
        String imei = null;
        try {
            imei = ((TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return imei;
    }

    private static boolean simLoaded = false;
    private static int scaleFactor = 1;
    private static boolean subscriberLoaded = false;
    private static int subscriberRetries = 0;
    private static String subscriberId = null;
    private static boolean pixelsLoaded = false;
    private static long lastTimestamp = 0;
    private static boolean batteryLoaded = false;
    private static double batteryLevel = 0.0;

    /**
     * Not cached and needs no init: each call queries the telephony service again and returns the
     * string "null" when there is no context, no service, an exception or an empty id.
     */
    public static String getSubscriberId() {
        if (appContext == null) {
            return "null";
        }
        String result = "null";

        String subscriberId = null;
        try {
            TelephonyManager telephonyManager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                subscriberId = telephonyManager.getSubscriberId();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!TextUtils.isEmpty(subscriberId)) {
            result = subscriberId;
        }

        return result;
    }

    private static boolean sensorLoaded = false;
    private static String carrierName = "";
    private static String locale = "";
    private static String timezone = "";

    /**
     * screenWidth and screenHeight also act as the cache flag for loadScreenMetrics, so any
     * nonzero pair written here stops the lookup.
     */
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    public static int screenDensityX = 0;
    public static int screenDensityY = 0;
    public static float screenDensity = 1.0f;

    private final static Object lock = new Object();

    /**
     * Loads once: cached width and height end later calls early, but if the lookup fails (no init,
     * no window service) both stay 0 and the next call tries again.
     */
    private static void loadScreenMetrics() {
        if (screenWidth != 0 && screenHeight != 0)
            return;
        try {
            WindowManager wm = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics dm = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(dm);
            screenWidth = dm.widthPixels;
            screenHeight = dm.heightPixels;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Example: a 1080x2340 display gives 1080 here and 2340 from getLongSide in either
     * orientation; without a successful metrics lookup both return 0.
     */
    public static int getShortSide() {
        loadScreenMetrics();
        return screenWidth < screenHeight ? screenWidth : screenHeight;
    }

    public static int getLongSide() {
        loadScreenMetrics();
        return screenWidth > screenHeight ? screenWidth : screenHeight;
    }
}
