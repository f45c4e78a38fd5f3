/*
 * Static routes that send a command or an open-door key to BleManager's current driver. Both
 * return false when no driver is current.
 */
package app.ble;

/**
 * Commands to the lock in use, through BleManager.
 */
public final class BleCommand {

    public static boolean send(int command) {
        // Passes null as the data, so only the command value reaches the driver.
        return BleManager.getInstance().setParam(command, null);
    }

    public static boolean openDoor(String key) {
        BleLock current = BleManager.getInstance().current;
        return current != null && current.openDoor(key);
    }
}
