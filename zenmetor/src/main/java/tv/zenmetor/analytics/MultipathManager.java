package tv.zenmetor.analytics;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

import tv.zenmetor.Diversity;

/**
 * This class runs the multipath library, aggregates stats to add them into the InternalSessionKPI request
 */
public class MultipathManager {

    /** app parameter for statistics */
    public static final int MULTIPATH_STATS_PERIODIC = 0;
    /**
     * Passed as the type argument of getStats: 0 reads the last period, 1 asks the library to
     * reset.
     */
    public static final int MULTIPATH_STATS_SINCE_START = 1;

    /** log level of multipath library */
    public static final int MULTIPATH_LOG_LEVEL_PANIC = 1;
    public static final int MULTIPATH_LOG_LEVEL_FATAL = 2;
    public static final int MULTIPATH_LOG_LEVEL_ERROR = 3;
    public static final int MULTIPATH_LOG_LEVEL_WARN = 4;
    public static final int MULTIPATH_LOG_LEVEL_NOTICE = 5;
    public static final int MULTIPATH_LOG_LEVEL_INFO = 6;
    public static final int MULTIPATH_LOG_LEVEL_DEBUG = 7;
    public static final String LOGCAT_TAG = "Multipath";
    /**
     * instance of the manager
     */
    private static MultipathManager instance;

    /**
     * instance of the multipath library
     */
    private static Diversity diversity = null;

    /**
     * port reserved to communicate with multipath library
     */
    private static int port = 0;

    /**
     * log level of the multipath library
     */
    private static int logLevel = MULTIPATH_LOG_LEVEL_ERROR;

    /**
     * max number of connections to open simultaneously
     */
    private static int nbConnection = 0;

    /**
     * session id between brackets used by multipath
     */
    private static String bracketedSessionId;

    /**
     * to keep an order of diversity statistics throughout a movie session
     */
    private String statsLog = "";


    /**
     * Private so that getInstance is the only way to obtain the manager.
     */
    private MultipathManager() {
    }

    /**
     * To change the log level of multipath
     * @param iLevel log level of multipath
     */
    public void setLogLevel(int iLevel) {
        // Only read by init, so a change after the library started does not reach it.
        logLevel = iLevel;

    }

    /**
     * To get the instance of the multipath lib manager
     * @return Singleton instance
     */
    public static synchronized MultipathManager getInstance() {
        if (instance == null)
            instance = new MultipathManager();

        return instance;
    }


    /**
     * Initialize the multipathlib if needed with the given log level and nb connection
     */
    public synchronized void init() {
        // A port of zero or less means the library is not running, so a failed start is retried on
        // the next call with a new Diversity.
        if (port <= 0) {
            diversity = new Diversity();

            //test if the library is correctly loaded
            String sVersion = diversity.getVersion();
            if (sVersion == null)
                sVersion = "multipath get version not working";

            //set the number of access simultaneously opened
            diversity.setNbConnection(nbConnection);

            // Info lines are only printed when the configured level is at least INFO, matching the
            // level given to the library.
            if (logLevel >= MULTIPATH_LOG_LEVEL_INFO) {
                diversity.printMultipathLog(MULTIPATH_LOG_LEVEL_INFO, "player", sVersion);
                diversity.printMultipathLog(MULTIPATH_LOG_LEVEL_INFO, "player", "nbconn:"+nbConnection);
            }

            //start the multipath library
            port = diversity.startLib("--lan-if lo --blacklist_timeout_cdn 50 --nb_err_for_exclusion 10000 --log-level " + logLevel);
            // startLib returns the listening port on success; zero or a negative status means
            // failure.
            if (port <= 0) {
                if (logLevel >= MULTIPATH_LOG_LEVEL_ERROR)
                    diversity.printMultipathLog(MULTIPATH_LOG_LEVEL_ERROR, "player", "Init lib multipath failed, status:"+port);
            } else {
                if (logLevel >= MULTIPATH_LOG_LEVEL_INFO)
                    diversity.printMultipathLog(MULTIPATH_LOG_LEVEL_INFO, "player", "Init lib multipath Successfull, port:"+port);
            }
        }
    }

    /**
     * To get the multipath library logs
     * @return multipath library logs
     */
    public String getLogs() {
        // Empty until init has created the library wrapper.
        if (diversity != null)
            return diversity.getLastLogs();
        else
            return "";
    }

    /**
     * Get the version of multipath
     * @return multipath interface version
     */
    public String getVersion() {
        if (diversity != null)
            return diversity.getVersion();
        else
            return "";
    }

    /**
     * To rewrite the URL of the diversity proxy to connect to the multipath library
     * @param sUrl URL of the diversity proxy
     * @return URL rewritten to call the multipath library port
     */
    public String rewriteUrl(String sUrl) {
        //here we replace the url(s) If first session param called "us" found : replace the port 18080 with the port opened by the multipath library
        if (port > 0) {
            //here if [sessid] is found in url: extract it to give it later to the multipath library getStats
            int openingBracketIndex = sUrl.indexOf("[");
            // The bracket search is not tied to the same occurrence, so "]" before "[" gives a
            // reversed range for substring.
            int closingBracketIndex = sUrl.indexOf("]");
            // Index zero is excluded, so a URL starting with "[" keeps the previous session ID.
            if (openingBracketIndex > 0 && closingBracketIndex > 0)
                bracketedSessionId = sUrl.substring(openingBracketIndex + 1, closingBracketIndex);

            //test if the session ID (called "us" for the first session) is found in the URL
            if (sUrl.matches("(.*)?(.*)(&*)us=(.*)") || sUrl.matches("(.*)?(.*)(&*)us%3d(.*)")) {
                //set the multipath URL by changing the port
                sUrl = sUrl.replaceFirst(":18080/", ":" + port + "/");
            }
        }
        return sUrl;
    }

    /**
     * To update the max number of connections simultaneously opened
     * @param iNbConnection max number of connections simultaneously opened
     */
    public void setNbConnection(int iNbConnection) {
        // Stored even before init so that init passes it to the library.
        nbConnection = iNbConnection;
        if (diversity != null) {
            diversity.setNbConnection(iNbConnection);
            diversity.printMultipathLog(MULTIPATH_LOG_LEVEL_INFO, "player", "nbconn:"+nbConnection);
        }
    }

    /**
     * To get the max number of connections simultaneously opened
     * @return max number of connections simultaneously opened
     */
    public int getNbConnection() {
        return nbConnection;
    }

    /**
     * Get some stats of multipath library
     * @param sSessId unique session ID for the movie just played
     * @param iStatsType parameter to say if we need to reset the stats on the lib side or not: set 0 when reading stats after a period, 1 when we reset the stats
     * @return string resulting of the statistics
     */
    public String getStats(String sSessId, int iStatsType) {
        String sStats = "";
        // With no running port, no native call is made and an empty string is returned.
        if (diversity != null && port > 0)
            sStats = diversity.getStats(sSessId, iStatsType);
        else if (diversity != null)
            Log.d(LOGCAT_TAG, "player:diversity not detected, don't get diversity stat");
        return sStats;
    }

    /**
     * Get Job Stats of multipath library
     * @param sSessId unique session ID for the movie just played
     * @param iJobId id of the job
     * @return job stats
     */
    public String getJobStats(String sSessId, int iJobId) {
        String sStats = "";
        if (diversity != null && port > 0) {
            // An empty session ID falls back to the one taken from the rewritten URL, e.g. "[abc]"
            // gives "abc".
            if ("".equals(sSessId) && bracketedSessionId != null) {
                sSessId = bracketedSessionId;
            }
            sStats = diversity.getJobStats(sSessId, iJobId);
        }
        // Callers always get a JSON object with zeros and the job id instead of an empty result.
        if (sStats == null || sStats.isEmpty()) {
            sStats = "{\"id\":" + iJobId + ",\"Bytes\":0,\"DurationMs\":0,\"Bitratebps\":0,\"ResponseTimeMs\":0,\"Cdn\":[] }";
        }

        return sStats;
    }

    /**
     * To aggregate the current request of diversity statistics
     * @param sLog diversity statistics
     */
    public void saveDiversityStats(String sLog) {
        // Each line is prefixed like "05-03 14:02:11;", with no year, in the default time zone.
        String timeStamp = new SimpleDateFormat("dd-MM HH:mm:ss").format(new Date());
        String newLog = timeStamp + ";" + sLog + "\n";
        // Grows for the lifetime of the singleton; nothing here clears it.
        statsLog += newLog;
    }

    /**
     * To get the aggregation of the diversity statistics of each period
     * @return all the saved diversity statistics, one timestamped line per period
     */
    public String getDiversityStats() {
        return statsLog;
    }

    /**
     * To release the multipath library
     */
    public void release() {
        // port is reset here, so init starts the library again after release.
        if (diversity != null) {
            diversity.stopLib();
            port = 0;
        }
    }
}
