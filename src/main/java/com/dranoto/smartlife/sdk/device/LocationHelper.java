/*
 * Gives build details, the SIM serial and the last network-based location through static helpers
 * and a shared instance. init stores the context that getSimSerial, getLastNetworkLocation, the
 * listener and the handler all read, so it has to run before them; unlike DeviceInfo, it keeps the
 * context exactly as passed. locationInfo holds the latest location and the provider whose updates
 * count as active. When a provider is set, the listener on its first fix and the main-thread
 * handler on message 1 each unregister the listener and clear the provider.
 */
package com.dranoto.smartlife.sdk.device;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;

final public class LocationHelper {
    private static LocationHelper instance = new LocationHelper();
    private static Context appContext = null;
    private LocationHandler handler = new LocationHandler(Looper.getMainLooper());
    private static boolean locationRequested = false;
    private static boolean updatesActive = false;

    private LocationHelper() {
    }

    public static LocationHelper getInstance() {
        if (instance == null) {
            instance = new LocationHelper();
        }
        return instance;
    }

    public static void init(Context context) {
        // Stored as given, not as the application context; with a null context, later lookups
        // throw inside their try blocks and fall back to their defaults.
        appContext = context;
    }

    /**
     * Returns the string "null" when the serial is null or the lookup throws, since simSerial
     * keeps its starting value if the assignment never completes.
     */
    public static String getSimSerial() {
        String simSerial = "null";
        try {
            simSerial = ((TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE)).getSimSerialNumber();
            if (simSerial == null) {
                return "null";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return simSerial;
    }

    /**
     * A non-null provider means the listener is treated as registered and has to be removed;
     * location keeps the last fix read by getLastNetworkLocation.
     */
    public final class LocationInfo {
        String provider = null;
        Location location = null;
        int status = 0;
    }

    private LocationInfo locationInfo = new LocationInfo();

    /**
     * Returns {latitude, longitude} from the network provider's cached last fix, or null when that
     * provider is disabled, has no cached fix, or the lookup throws (as before init). No new fix
     * is requested.
     */
    public final double[] getLastNetworkLocation() {
        double[] arr = null;
        try {
            LocationManager locationManager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                this.locationInfo.location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (this.locationInfo.location != null) {
                    arr = new double[]{0.0, 0.0};
                    arr[0] = this.locationInfo.location.getLatitude();
                    arr[1] = this.locationInfo.location.getLongitude();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return arr;
    }

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public final void onLocationChanged(Location location) {
            // Stops after the first fix: updates are removed and provider cleared, so a later
            // message 1 finds nothing to remove.
            if (LocationHelper.this.locationInfo.provider != null) {
                ((LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
                LocationHelper.this.locationInfo.provider = null;
            }
        }

        @Override
        public final void onProviderDisabled(String provider) {

        }

        @Override
        public final void onProviderEnabled(String provider) {

        }

        @Override
        public final void onStatusChanged(String provider, int status, Bundle extras) {

        }
    };

    final class LocationHandler extends Handler {
        public LocationHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
                // Runs on the main looper; what == 1 cancels any outstanding updates, and other
                // codes are ignored.
                case 1:
                    LocationManager locationManager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
                    if (LocationHelper.this.locationInfo.provider != null) {
                        locationManager.removeUpdates(LocationHelper.this.locationListener);
                    }
                    // Cleared even when it was already null, so after this message the listener
                    // always counts as unregistered.
                    LocationHelper.this.locationInfo.provider = null;
                    break;
                default:
                    break;
            }
        }
    }

    public static String getModel() {
        return Build.MODEL;
    }

    /**
     * Release string of the OS, unlike the integer API level from getSdkVersion.
     */
    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }
}
