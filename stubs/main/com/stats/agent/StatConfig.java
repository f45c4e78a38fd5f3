/*
 * Stand-in for the outside statistics service's settings, which can't be had here: keeps the
 * version it is given.
 */
package com.stats.agent;

public final class StatConfig {
    public static String version;

    public static void setVersion(String version) {
        StatConfig.version = version;
    }
}
