/*
 * Stand-in for the outside logging library the SDK was built against, which can't be had here.
 * A small replacement: tagged loggers writing through android.util.Log at or above the level that
 * LopeAPI.create() sets.
 */
package com.util.log;

import android.util.Log;

public final class Logger {
    /** Lowest android.util.Log priority written; create() sets 4 (debug) or 100 (silent). */
    public static int level = Log.VERBOSE;

    private final String tag;

    private Logger(String tag) {
        this.tag = tag;
    }

    public static Logger tag(String tag) {
        return new Logger(tag);
    }

    public void verbose(Object message, Object... args) {
        write(Log.VERBOSE, message, args);
    }

    public void debug(Object message, Object... args) {
        write(Log.DEBUG, message, args);
    }

    public void info(Object message, Object... args) {
        write(Log.INFO, message, args);
    }

    public void warn(Object message, Object... args) {
        write(Log.WARN, message, args);
    }

    public void error(Object message, Object... args) {
        write(Log.ERROR, message, args);
    }

    public void infoFormat(String format, Object... args) {
        write(Log.INFO, format, args);
    }

    public void errorFormat(String format, Object... args) {
        write(Log.ERROR, format, args);
    }

    public void exception(Throwable e, Object message, Object... args) {
        write(Log.ERROR, message + "\n" + Log.getStackTraceString(e), args);
    }

    private void write(int priority, Object message, Object... args) {
        if (priority < level) {
            return;
        }
        String text = String.valueOf(message);
        if (args.length > 0) {
            text = String.format(text, args);
        }
        Log.println(priority, tag, text);
    }
}
