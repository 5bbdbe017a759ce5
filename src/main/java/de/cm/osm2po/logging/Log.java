/*
 * Writes messages as "[PREFIX] text" lines to a PrintStream, printing only those at or above the
 * current level, while counting every message by level whether it is printed or not. The
 * convenience methods each pass a fixed level to the synchronized log method. logWarnCounters
 * reports the tallies of warnings, errors and fatals (fatal plus alert) at info level. A log from
 * empty() has no stream and prints nothing, but it still counts.
 */
package de.cm.osm2po.logging;

import java.io.PrintStream;

/**
 * Levelled logging to a console stream, counting the messages of each level.
 */
public class Log {

    /**
     * Levels rise with severity. Each value is also the index into LEVEL_PREFIX_ARR and counters,
     * so a new level needs a prefix at the same index.
     */
    public static final int LEVEL_DATA = 1;
    public static final int LEVEL_DEBUG = 2;
    public static final int LEVEL_PROGRESS = 3;
    public static final int LEVEL_INFO = 4;
    public static final int LEVEL_NOTE = 5;
    public static final int LEVEL_MESSAGE = 6;
    public static final int LEVEL_WARN = 7;
    public static final int LEVEL_ERROR = 8;
    public static final int LEVEL_FATAL = 9;
    public static final int LEVEL_ALERT = 10;

    /**
     * One prefix a level, index = level.
     */
    public static final String[] LEVEL_PREFIX_ARR = {"", "DATA", "DEBUG", "PROGRESS", "INFO", "NOTE",
            "MESSAGE", "WARN", "ERROR", "FATAL", "ALERT"};

    private final PrintStream out;
    /**
     * Messages below this threshold are counted but not printed. The default is INFO, so DATA,
     * DEBUG and PROGRESS stay hidden until setLevel lowers it.
     */
    private int level = LEVEL_INFO;
    private final long[] counters = new long[LEVEL_PREFIX_ARR.length];

    /**
     * A console log.
     */
    public Log() {
        this(System.out);
    }

    private Log(PrintStream out) {
        this.out = out;
    }

    /**
     * A log that writes nothing.
     */
    public static Log empty() {
        return new Log(null);
    }

    public static Log stderr() {
        return new Log(System.err);
    }

    /**
     * @param levelName data, debug, progress, info, note, message, warn, error or fatal
     */
    public void setLevel(String levelName) {
        // The loop starts at 1, so the empty prefix at index 0 never matches. The match ignores
        // case and surrounding spaces, e.g. " Warn " sets level 7, and ALERT is accepted too. A
        // null name throws NullPointerException from trim.
        for (int i = 1; i < LEVEL_PREFIX_ARR.length; i++) {
            if (LEVEL_PREFIX_ARR[i].equalsIgnoreCase(levelName.trim())) {
                level = i;
                return;
            }
        }
        throw new IllegalArgumentException("Unknown log.level " + levelName);
    }

    public boolean isEnabled(int level) {
        // A null stream, as built by empty(), disables every level.
        return out != null && level >= this.level;
    }

    public synchronized void log(String msg, int level, Throwable t) {
        // The count happens before the level check, so hidden messages are tallied too. A level
        // outside 0 to 10 throws ArrayIndexOutOfBoundsException here.
        counters[level]++;
        if (isEnabled(level)) {
            out.println("[" + LEVEL_PREFIX_ARR[level] + "] " + msg);
            if (t != null) {
                t.printStackTrace(out);
            }
        }
    }

    public void data(String msg) {
        log(msg, LEVEL_DATA, null);
    }

    public void debug(String msg) {
        log(msg, LEVEL_DEBUG, null);
    }

    public void progress(String msg) {
        log(msg, LEVEL_PROGRESS, null);
    }

    public void info(String msg) {
        log(msg, LEVEL_INFO, null);
    }

    public void note(String msg) {
        log(msg, LEVEL_NOTE, null);
    }

    public void message(String msg) {
        log(msg, LEVEL_MESSAGE, null);
    }

    public void warn(String msg) {
        log(msg, LEVEL_WARN, null);
    }

    public void error(String msg) {
        log(msg, LEVEL_ERROR, null);
    }

    public void error(Throwable t) {
        log(String.valueOf(t), LEVEL_ERROR, t);
    }

    public void fatal(String msg) {
        log(msg, LEVEL_FATAL, null);
    }

    public void fatal(Throwable t) {
        log(String.valueOf(t), LEVEL_FATAL, t);
    }

    /**
     * @return the number of messages of each level, index = level
     */
    public long[] getCounters() {
        // This is the live array, so later messages keep changing what the caller holds.
        return counters;
    }

    public void logWarnCounters() {
        logWarnCounters(counters);
    }

    public void logWarnCounters(long[] counters) {
        // ALERT is added to the fatal count. The report goes through info, so it is hidden when
        // the level is above INFO, and it adds one to the INFO counter itself.
        info("Warnings: " + counters[LEVEL_WARN] + ", Errors: " + counters[LEVEL_ERROR]
                + ", Fatals: " + (counters[LEVEL_FATAL] + counters[LEVEL_ALERT]));
    }

    public void closeAllWriters() {
        // The stream is flushed, not closed.
        if (out != null) {
            out.flush();
        }
    }
}
