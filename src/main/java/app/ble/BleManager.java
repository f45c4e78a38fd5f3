/*
 * Singleton created on the first getInstance call. It holds both generation drivers and the one in
 * current use; setParam forwards a command to that driver.
 */
package app.ble;

/**
 * Holds both generations' drivers and the one in use for the current connection.
 */
public final class BleManager {
    private static BleManager instance;

    public static boolean initialized = false;

    public BleLockImpl implV1x;
    public BleDoorImpl implV2x;
    public BleLock current;

    public static BleManager getInstance() {
        if (instance == null) {
            instance = new BleManager();
        }
        return instance;
    }

    /**
     * Returns false without sending when no driver has been chosen.
     */
    public boolean setParam(int command, String data) {
        return current != null && current.sendCommand(command, data);
    }
}
