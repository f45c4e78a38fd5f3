/*
 * Clears SDK singletons between tests by reflection. For each listed class it nulls every static
 * non-final field whose type is that class itself, and sets static non-final boolean fields to
 * false. All other static fields keep their values. Class.forName throws ClassNotFoundException
 * for a listed name that no longer exists, so renaming one of these classes means updating the
 * list.
 */
package com.dranoto.smartlife.sdk;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Robolectric keeps one class loader for every test, so the SDK's singletons outlive a test. This
 * drops them, as a fresh process would.
 */
public final class SdkReset {
    /**
     * Order does not matter, since each class is cleared on its own.
     */
    private static final String[] SINGLETONS = {
            "com.dranoto.smartlife.sdk.LopeAPI",
            "com.dranoto.smartlife.sdk.controller.LopeManager",
            "com.dranoto.smartlife.sdk.database2.DbHelper",
            "com.dranoto.smartlife.sdk.database.LockCache",
            "com.dranoto.smartlife.sdk.database.AccessCache",
            "com.dranoto.smartlife.sdk.database.BlackCardCache",
            "com.dranoto.smartlife.sdk.database.AppInfoCache",
            "com.dranoto.smartlife.sdk.database.SdkSettings",
            "com.dranoto.smartlife.sdk.service.LockService",
            "com.dranoto.smartlife.sdk.service.ConnectionManager",
            "app.ble.BleManager",
    };

    public static void reset() throws Exception {
        for (String name : SINGLETONS) {
            Class<?> c = Class.forName(name);
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                // Final fields can't be reset this way, so static finals keep their first value
                // across tests.
                if (Modifier.isStatic(m) && !Modifier.isFinal(m)) {
                    // Needed because the instance fields may be private.
                    f.setAccessible(true);
                    // Only a field of the class's own type counts as the instance; for example, a
                    // static LopeAPI field in LopeAPI is nulled, while a static field of another
                    // type is left.
                    if (f.getType() == c) {
                        f.set(null, null);
                    } else if (f.getType() == boolean.class) {
                        f.set(null, false);
                    }
                }
            }
        }
    }
}
