/*
 * Static holder for the host app's context, set by LopeAPI.create, with helpers that describe the
 * host app from it. format turns bytes into space-separated hex. Every method except format needs
 * the context to be set first.
 */
package com.dranoto.smartlife.sdk.device;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.dranoto.smartlife.codec.DigestUtil;

/**
 * Holds the host app's context, set by LopeAPI.create, and describes the host app from it.
 */
public final class ByteHexFormatter {
    public static Context context;

    public static String format(byte[] bytes) {
        // A null array prints as the text null instead of throwing.
        return bytes == null ? "null" : DigestUtil.toHex(bytes, " ");
    }

    public static Context getContext() {
        return context;
    }

    public static String getAppId() {
        return context.getPackageName();
    }

    public static String getAppName() {
        // loadLabel gives the app's label as a CharSequence, and valueOf turns it into a String.
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }

    public static String getAppVersion() {
        try {
            // Flags 0 asks only for basic package information; any failure of the lookup yields
            // null.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        } catch (Exception e) {
            return null;
        }
    }
}
