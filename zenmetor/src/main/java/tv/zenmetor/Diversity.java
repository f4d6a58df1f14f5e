/*
 * Loads the "multipath" native library when the class is initialized and exposes its entry points
 * as native methods. printMultipathLog sends each message to logcat at a priority chosen from its
 * level and also keeps it in an in-memory history. getLastLogs joins that history into one string.
 * Both methods synchronize on the same instance, so the shared list is never read while it is
 * being changed.
 */
package tv.zenmetor;

import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import tv.zenmetor.analytics.MultipathManager;

/**
 * Native interface of the multipath library
 */
public class Diversity {
    static {
        System.loadLibrary("multipath");
    }

    /**
     * Shared by printMultipathLog, which appends, and getLastLogs, which reads.
     */
    private List<String> logHistory = new ArrayList<String>();

    public native String getVersion();

    public native String getStats(String allSessionId, int type);

    public native String getJobStats(String allSessionId, int jobId);

    public native int startLib(String args);

    public native int stopLib();

    public native int setNbConnection(int nbConnection);


    public synchronized void printMultipathLog(int iLevel, String sTag, String sMess) {
        // A level outside the listed cases writes nothing to logcat, but the message is still
        // added to the history.
        switch (iLevel) {
            case MultipathManager.MULTIPATH_LOG_LEVEL_PANIC:
            case MultipathManager.MULTIPATH_LOG_LEVEL_FATAL:
            case MultipathManager.MULTIPATH_LOG_LEVEL_ERROR:
                Log.e(MultipathManager.LOGCAT_TAG, sTag + ":" + sMess);
                break;
            case MultipathManager.MULTIPATH_LOG_LEVEL_WARN:
                Log.w(MultipathManager.LOGCAT_TAG, sTag + ":" + sMess);
                break;
            case MultipathManager.MULTIPATH_LOG_LEVEL_NOTICE:
            case MultipathManager.MULTIPATH_LOG_LEVEL_INFO:
                Log.i(MultipathManager.LOGCAT_TAG, sTag + ":" + sMess);
                break;
            case MultipathManager.MULTIPATH_LOG_LEVEL_DEBUG:
                Log.v(MultipathManager.LOGCAT_TAG, sTag + ":" + sMess);
                break;
        }

        // keep only the last 1000 log lines
        logHistory.add(sTag + ":" + sMess);
        // The check follows the add, so the 1001st line evicts the oldest and the size returns to
        // 1000.
        if (logHistory.size() > 1000){
            logHistory.remove(0);
        }
    }

    public synchronized String getLastLogs(){
        String sRet = "";
        // Each entry ends with "\n"; an empty history gives "".
        for (String sLine:logHistory
             ) {
            sRet += sLine+"\n";
        }
        return sRet;
    }
}
