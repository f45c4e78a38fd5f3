/*
 * Stand-in for the outside statistics service, which can't be had here: it reports nothing and
 * only logs each event it is given.
 */
package com.stats.core;

import android.content.Context;

import com.util.log.Logger;

public final class EventTracker {

    public static void track(Context context, String event) {
        Logger.tag("EventTracker").debug("event: " + event);
    }

    public static void trackLabel(Context context, String event, String label) {
        Logger.tag("EventTracker").debug("event: " + event + ", label: " + label);
    }

    public static void trackJson(Context context, String event, String json) {
        Logger.tag("EventTracker").debug("event: " + event + ", data: " + json);
    }
}
