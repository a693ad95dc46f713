/*
 * Every level method funnels into write, which filters, formats, prints to logcat and, in debug,
 * keeps the message. The kept list is shared across threads and guarded by its own lock; the flags
 * and the dispatcher are volatile fields set from outside. setDispatcher must have been called
 * before submit can send anything, and init empties the kept lines.
 */
package co.garlador.garlador;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The SDK's log. Warnings and errors always go to logcat; with debug on, every message is printed
 * and kept, and submit sends what was kept to the sharing service.
 */
final class Logger {
    private static final String TAG = "Garlador";
    /**
     * The kept list never grows past this count; past it, the oldest line is dropped for each new
     * one.
     */
    private static final int MAX_KEPT = 1000;

    /**
     * Guarded by synchronizing on itself, as write and submit may run on different threads.
     */
    private static final List<String> kept = new ArrayList<>();
    private static volatile boolean debug;
    private static volatile String packageName;
    private static volatile EventDispatcher dispatcher;

    private Logger() {
    }

    static void init() {
        synchronized (kept) {
            kept.clear();
        }
    }

    static void setPackageName(String name) {
        packageName = name;
    }

    static void setDispatcher(EventDispatcher eventDispatcher) {
        dispatcher = eventDispatcher;
    }

    static void setDebug(boolean enabled) {
        debug = enabled;
    }

    /**
     * Sends the kept log, with the tag and the package name, to the sharing service.
     */
    static void submit(String tag) {
        // Without a dispatcher there is nowhere to send the log, so it is only warned about and
        // kept.
        if (dispatcher == null) {
            warn("Debug data can only be submitted after start()");
            return;
        }
        StringBuilder log = new StringBuilder();
        synchronized (kept) {
            for (String line : kept) {
                log.append(line).append('\n');
            }
        }
        dispatcher.submitDebugData(tag, packageName, log.toString());
    }

    static void log(String format, Object... args) {
        write(Log.INFO, format, args);
    }

    static void log(Throwable throwable) {
        // The trace goes in as an argument of "%s", so a % inside it is never read as a format
        // specifier.
        write(Log.INFO, "%s", stackTraceOf(throwable));
    }

    static void debug(String format, Object... args) {
        write(Log.DEBUG, format, args);
    }

    static void warn(String format, Object... args) {
        write(Log.WARN, format, args);
    }

    static void warn(Throwable throwable) {
        write(Log.WARN, "%s", stackTraceOf(throwable));
    }

    static void error(String format, Object... args) {
        write(Log.ERROR, format, args);
    }

    static void error(Throwable throwable) {
        write(Log.ERROR, "%s", stackTraceOf(throwable));
    }

    /**
     * Logs the time passed since startNanos, a System.nanoTime() value.
     */
    static void logTiming(String name, long startNanos) {
        // A start taken 1,500,000 ns earlier logs "took 1.500 ms"; as a debug message it shows
        // only with debug on.
        debug("%s took %.3f ms", name, (System.nanoTime() - startNanos) / 1e6);
    }

    static String stackTraceOf(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    private static void write(int priority, String format, Object... args) {
        // DEBUG and INFO rank below WARN, so without debug they stop here and are neither printed
        // nor kept.
        if (!debug && priority < Log.WARN) {
            return;
        }
        // With no arguments the text is used as it is, so a plain message holding a % does not
        // make String.format throw.
        String message = args.length == 0 ? format : String.format(Locale.ENGLISH, format, args);
        Log.println(priority, TAG, message);
        if (debug) {
            synchronized (kept) {
                // At 1000 lines the head is removed first, so the list keeps the newest 1000.
                if (kept.size() == MAX_KEPT) {
                    kept.remove(0);
                }
                kept.add(message);
            }
        }
    }
}
