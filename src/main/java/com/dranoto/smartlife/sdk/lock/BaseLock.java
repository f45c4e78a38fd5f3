/*
 * Shared base for lock drivers: it keeps the context and, in initialize, stores the callback and
 * gets the default Bluetooth adapter.
 */
package com.dranoto.smartlife.sdk.lock;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

public abstract class BaseLock implements LockDriver {

    protected BluetoothAdapter bluetoothAdapter;
    protected LockCallback callback;
    protected Context context;

    public BaseLock(Context context) {
        this.context = context;
    }

    @Override
    public boolean initialize(LockCallback callback) {
        // Checked only when assertions are enabled; otherwise a null callback is stored.
        assert callback != null;

        this.callback = callback;
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            // The default adapter is null on devices without Bluetooth.
            return false;
        }
        return true;
    }
}
