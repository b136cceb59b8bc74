/*
 * The static logging facade of the whole tree. Every line goes to android.util.Log under its tag
 * and is then handed, synchronously and on the calling thread, to each registered LogListener
 * (the hub's log forwarding and the session log rely on that). LogLevel values follow the scale
 * that LogForwardBuffer maps to the hub's level names.
 */
package nl.zendefen.core;

import java.util.concurrent.CopyOnWriteArrayList;

public final class Logger {

    public enum LogLevel {
        Error(0), Fixme(1), Warning(2), Info(3), DebugInfo(4), DebugTrace(5);

        public final int value;

        LogLevel(int value) {
            this.value = value;
        }
    }

    public interface LogListener {
        void onLog(LogLevel level, String tag, String msg, String trace);
    }

    private static final CopyOnWriteArrayList<LogListener> listeners = new CopyOnWriteArrayList<>();

    private Logger() {
    }

    public static void addListener(LogListener listener) {
        if (listener != null)
            listeners.addIfAbsent(listener);
    }

    public static void removeListener(LogListener listener) {
        if (listener != null)
            listeners.remove(listener);
    }

    public static void error(String tag, String msg) {
        writeLog(LogLevel.Error, tag, msg, null);
    }

    public static void error(String tag, String msg, String trace) {
        writeLog(LogLevel.Error, tag, msg, trace);
    }

    public static void warning(String tag, String msg) {
        writeLog(LogLevel.Warning, tag, msg, null);
    }

    public static void info(String tag, String msg) {
        writeLog(LogLevel.Info, tag, msg, null);
    }

    public static void debug(String tag, String msg) {
        writeLog(LogLevel.DebugInfo, tag, msg, null);
    }

    public static void writeLog(LogLevel level, String tag, String msg) {
        writeLog(level, tag, msg, null);
    }

    private static void writeLog(LogLevel level, String tag, String msg, String trace) {
        String text = trace == null ? String.valueOf(msg) : msg + "\n" + trace;
        switch (level) {
            case Error:
                android.util.Log.e(tag, text);
                break;
            case Fixme:
            case Warning:
                android.util.Log.w(tag, text);
                break;
            case Info:
                android.util.Log.i(tag, text);
                break;
            case DebugInfo:
                android.util.Log.d(tag, text);
                break;
            default:
                android.util.Log.v(tag, text);
                break;
        }
        for (LogListener listener : listeners)
            listener.onLog(level, tag, msg, trace);
    }
}
