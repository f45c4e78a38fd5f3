/*
 * Stand-in for the outside statistics service's agent, which can't be had here: it sends nothing
 * and logs what it is asked to do through EventTracker.
 */
package com.stats.agent;

import android.content.Context;

import com.stats.core.EventTracker;

public final class StatAgent {
    private static String url;

    public static void init(Context context, String url, String key) {
        StatAgent.url = url;
    }

    public static void start() {
        EventTracker.trackLabel(null, "stat_start", url);
    }

    public static void report(Context context) {
        EventTracker.trackLabel(context, "stat_report", url);
    }
}
