/*
 * Collects log messages from two sources, tagged as redirector or metrics, into one in-memory text
 * buffer and can echo them to Android logcat, filtered by a numeric level. Every print method
 * first appends a timestamped, tagged line to the buffer whatever the level, then compares the
 * shared logLevel with a BPLogLevel value to decide whether to call logcat under the matching tag.
 * The single shared object comes from getInstance. releaseLoggerManager hands the buffer to the
 * registered listener and then empties it, so a listener must be set before release or the buffer
 * keeps growing.
 */
package tv.zenmetor.logger;

import android.os.Handler;
import android.util.Log;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LoggerManager {

    /**
     * Created lazily in getInstance, which is synchronized on the class, so concurrent first calls
     * still yield one object.
     */
    private static LoggerManager instance = null;

    /**
     * Grows by string concatenation on each append and is reset to empty only inside
     * releaseLoggerManager.
     */
    private String logs = "";
    /**
     * Defaults to 0, which equals BPLogLevelBasic, so before setLogLevel is called debug, info,
     * warn and error reach logcat but verbose does not.
     */
    private int logLevel;
    private LoggerManager.Listener listener;

    public static synchronized LoggerManager getInstance() {
        if (instance == null) {
            instance = new LoggerManager();
        }
        return instance;
    }

    private LoggerManager() {
    }

    public interface Listener {
        void onSessionFinishedWithLogs(String sessionLogs);
    }

    public synchronized void releaseLoggerManager() {
        if (null == this.listener) {
            return;
        }
        // If the reflective lookup throws, the stack trace is printed and the listener is not
        // called, but the buffer is still reset below.
        try {
            Method m = listener.getClass().getMethod("onSessionFinishedWithLogs", String.class);

            if (m != null) {
                listener.onSessionFinishedWithLogs(this.logs);
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        this.logs = "";
    }

    public void setLogLevel(int logLevel) {
        this.logLevel = logLevel;
    }

    public int getLogLevel() {
        return this.logLevel;
    }

    public void setLoggerManagerListener(LoggerManager.Listener listener) {
        this.listener = listener;
    }

    public String getLogs() {
        return this.logs;
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that first loads this class, and
     * that thread must have one.
     */
    public static final Handler mHandler = new Handler();

    private static String redirectorLogTag = "RedirectorCDNManager";
    private static String metricsLogTag = "MetricManager";

    // appends a timestamped, tagged line to the log buffer
    // that is handed to the listener on release
    private synchronized void appendLog(String log, String logTag) {
        // With this pattern a call at 14:05:09 on 7 March with message "hello" under the metrics
        // tag appends "07-03 14:05:09 : [MetricManager] : hello" plus a newline; no year is
        // recorded.
        SimpleDateFormat format = new SimpleDateFormat("dd-MM HH:mm:ss", Locale.FRANCE);
        final String date = format.format(new Date());

        String line = date + " : [" + logTag + "] : " + log + "\n";
        this.logs += line;
    }

    protected void saveRedirectorLogs(String logs) {
        this.appendLog(logs, LoggerManager.redirectorLogTag);
    }

    public void saveMetricsLogs(String logs) {
        this.appendLog(logs, LoggerManager.metricsLogTag);
    }

    /**
     * Only used to choose the logcat priority in logToLogcat and logMetricsToLogcat.
     */
    public enum BPLogType {
        BPVerbose(0),
        BPDebug(1),
        BPInfo(2),
        BPWarn(3),
        BPError(4);

        private int value;

        BPLogType(int i) {
            this.value = i;
        }

        public int getValue() {
            return this.value;
        }

        public String getStringValue() {
            return "" + this.value;
        }
    }

    /**
     * Thresholds used by the print methods: verbose needs logLevel of at least 1, debug at least
     * 0, and info, warn and error anything above -1. With -1 nothing reaches logcat, but the
     * buffer still fills.
     */
    public enum BPLogLevel {
        BPLogLevelVerbose(1),  // with Verbose logs
        BPLogLevelBasic(0),   //  with Debug logs
        BPLogLevelNone(-1);   // Nothing

        private int value;

        BPLogLevel(int i) {
            this.value = i;
        }

        public int getValue() {
            return this.value;
        }

        public String getStringValue() {
            return "" + this.value;
        }
    }

    /**
     * Every redirector message goes to logcat under the same tag, with a newline appended, at the
     * priority chosen by type.
     */
    private void logToLogcat(String log, LoggerManager.BPLogType type) {
        switch (type) {
            case BPVerbose:
                Log.v(LoggerManager.redirectorLogTag, log + "\n");
                break;
            case BPDebug:
                Log.d(LoggerManager.redirectorLogTag, log + "\n");
                break;
            case BPInfo:
                Log.i(LoggerManager.redirectorLogTag, log + "\n");
                break;
            case BPWarn:
                Log.w(LoggerManager.redirectorLogTag, log + "\n");
                break;
            case BPError:
                Log.e(LoggerManager.redirectorLogTag, log + "\n");
                break;

            default:
                break;
        }
    }

    /**
     * Saving comes before the level check, so the session buffer holds messages that logcat
     * filters out.
     */
    public void printRedirectorDebugLogs(String log) {

        this.saveRedirectorLogs(log);

        if (this.logLevel < LoggerManager.BPLogLevel.BPLogLevelBasic.value) {
            return;
        }

        this.logToLogcat(log, LoggerManager.BPLogType.BPDebug);
    }

    public void printRedirectorErrorLogs(String log) {

        this.saveRedirectorLogs(log);

        // Passes for levels 0 and 1, unlike verbose, which needs 1.
        if (this.logLevel <= LoggerManager.BPLogLevel.BPLogLevelNone.value) {
            return;
        }

        this.logToLogcat(log, LoggerManager.BPLogType.BPError);

    }

    public void printRedirectorInfoLogs(String log) {

        this.saveRedirectorLogs(log);

        if (this.logLevel <= LoggerManager.BPLogLevel.BPLogLevelNone.value) {
            return;
        }

        this.logToLogcat(log, LoggerManager.BPLogType.BPInfo);

    }

    public void printRedirectorWarnLogs(String log) {

        this.saveRedirectorLogs(log);

        if (this.logLevel <= LoggerManager.BPLogLevel.BPLogLevelNone.value) {
            return;
        }

        this.logToLogcat(log, LoggerManager.BPLogType.BPWarn);

    }

    public void printRedirectorVerboseLogs(String log) {

        this.saveRedirectorLogs(log);

        // Example: with logLevel 0 the test 0 < 1 holds, so the message is buffered but not
        // printed.
        if (this.logLevel < LoggerManager.BPLogLevel.BPLogLevelVerbose.value) { // verbose
            return;
        }

        this.logToLogcat(log, LoggerManager.BPLogType.BPVerbose);

    }

    /**
     * Same mapping as logToLogcat, but under the metrics tag.
     */
    private void logMetricsToLogcat(String log, LoggerManager.BPLogType type) {
        switch (type) {
            case BPVerbose:
                Log.v(LoggerManager.metricsLogTag, log + "\n");
                break;
            case BPDebug:
                Log.d(LoggerManager.metricsLogTag, log + "\n");
                break;
            case BPInfo:
                Log.i(LoggerManager.metricsLogTag, log + "\n");
                break;
            case BPWarn:
                Log.w(LoggerManager.metricsLogTag, log + "\n");
                break;
            case BPError:
                Log.e(LoggerManager.metricsLogTag, log + "\n");
                break;

            default:
                break;
        }
    }

    public void printMetricsDebugLogs(String log) {

        this.saveMetricsLogs(log);

        // With logLevel -1 the test -1 < 0 holds and only the buffer receives the message.
        if (this.logLevel < LoggerManager.BPLogLevel.BPLogLevelBasic.value) {
            return;
        }

        this.logMetricsToLogcat(log, LoggerManager.BPLogType.BPDebug);
    }

    public void printMetricsErrorLogs(String log) {

        this.saveMetricsLogs(log);

        // Any level above -1 lets errors through to logcat.
        if (this.logLevel <= LoggerManager.BPLogLevel.BPLogLevelNone.value) {
            return;
        }

        this.logMetricsToLogcat(log, LoggerManager.BPLogType.BPError);

    }

    public void printMetricsInfoLogs(String log) {

        this.saveMetricsLogs(log);

        if (this.logLevel <= LoggerManager.BPLogLevel.BPLogLevelNone.value) {
            return;
        }

        this.logMetricsToLogcat(log, LoggerManager.BPLogType.BPInfo);

    }

    public void printMetricsWarnLogs(String log) {

        this.saveMetricsLogs(log);

        if (this.logLevel <= LoggerManager.BPLogLevel.BPLogLevelNone.value) {
            return;
        }

        this.logMetricsToLogcat(log, LoggerManager.BPLogType.BPWarn);

    }

    public void printMetricsVerboseLogs(String log) {

        this.saveMetricsLogs(log);

        // Verbose metrics reach logcat only when logLevel is at least 1, BPLogLevelVerbose.
        if (this.logLevel < LoggerManager.BPLogLevel.BPLogLevelVerbose.value) { // verbose
            return;
        }

        this.logMetricsToLogcat(log, LoggerManager.BPLogType.BPVerbose);

    }

}
