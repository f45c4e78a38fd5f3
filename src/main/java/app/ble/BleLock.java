/*
 * Contract each lock-generation driver fulfils; BleManager.current holds the one used for the
 * ongoing connection.
 */
package app.ble;

/**
 * One lock generation's BLE driver: BleLockImpl (first generation) or BleDoorImpl (second).
 */
public interface BleLock {
    boolean connect(String mac, boolean refreshGatt);

    void disconnect();

    boolean openDoor(String key);

    boolean sendCommand(int command, String data);

    boolean sendCommand(int command, byte[] data);
}
