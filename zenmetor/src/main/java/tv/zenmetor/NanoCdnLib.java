/*
 * Loads the "nanocdn" native library when the class is initialized and declares its native entry
 * points. printNanoCdnLog maps a library log level to a logcat priority under the NanoCdnManager
 * tag. Unlike the multipath wrapper, it keeps no log history.
 */
package tv.zenmetor;

import android.util.Log;

import tv.zenmetor.analytics.NanoCdnManager;

/**
 * Native interface of the nanoCDN library
 */
public class NanoCdnLib {

    static {
        System.loadLibrary("nanocdn");
    }

    public native String getVersion();

    public native int startLib(String args);

    public native int stopLib();

    public native int setLogLevel(int logLevel);

    /**
     * Static, so it is read from NanoCdnManager once, when this class is initialized.
     */
    static String logTag = NanoCdnManager.LOGCAT_TAG;

    public synchronized void printNanoCdnLog(int iLevel, String sTag, String sMess) {
        switch (iLevel) {
            case NanoCdnManager.NANOCDN_LOG_LEVEL_PANIC:
            case NanoCdnManager.NANOCDN_LOG_LEVEL_FATAL:
            case NanoCdnManager.NANOCDN_LOG_LEVEL_ERROR:
                Log.e(logTag, sTag + ":" + sMess);
                break;
            case NanoCdnManager.NANOCDN_LOG_LEVEL_WARN:
                Log.w(logTag, sTag + ":" + sMess);
                break;
            case NanoCdnManager.NANOCDN_LOG_LEVEL_NOTICE:
            case NanoCdnManager.NANOCDN_LOG_LEVEL_INFO:
                Log.i(logTag, sTag + ":" + sMess);
                break;
            // Debug messages go to verbose priority; unlisted levels are dropped.
            case NanoCdnManager.NANOCDN_LOG_LEVEL_DEBUG:
                Log.v(logTag, sTag + ":" + sMess);
                break;
        }

    }
}
