package tv.zenmetor.analytics;

import android.content.Context;
import android.os.Build;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

import tv.zenmetor.analytics.model.BitrateRange;
import tv.zenmetor.analytics.model.CreationMetric;
import tv.zenmetor.analytics.model.Metric;
import tv.zenmetor.analytics.model.PeriodicMetric;
import tv.zenmetor.analytics.model.WatchingRange;
import tv.zenmetor.analytics.request.PostMetricsAsyncTask;
import tv.zenmetor.analytics.request.SendKeepAliveAsyncTask;
import tv.zenmetor.analytics.request.SendTeardownAsyncTask;
import tv.zenmetor.analytics.request.Utils;
import tv.zenmetor.logger.LoggerManager;

/**
 * This module manages OTT metrics for {@link OTTClient}.
 * In order to work properly, you need to extend this class to collect correct metric data and attach the player to this manager.
 * <p>
 * The system is based on a list of ranges, each describing a span of time associated with one metric.
 * Depending on player and events, you will have to perform some stuff when some events occur.
 * Details about how to attach your player to this manager are on each method description.
 * <p>
 * Here is how it works :
 * <pre>
 * {@code
 *  //instantiate manager with your custom class and set it as the manager
 *  MetricManagerYouPlayer.useMetricManager();
 *
 *  //Now attach your player and set the player listener to deal with events.
 * }
 * </pre>
 * </p>
 *
 * @see {@link Metric}, {@link BitrateRange}.
 *
 */
public abstract class MetricManagerCmn implements PostMetricsAsyncTask.IListener, SendKeepAliveAsyncTask.IListener, SendTeardownAsyncTask.IListener {

    //VARIABLES
    /**
     * Is session started ?
     */
    protected boolean mIsStarted;

    /**
     * Is player playing ?
     */
    protected boolean mIsPlaying;

    /**
     * Is player buffering ?
     */
    protected boolean mIsBuffering;

    /**
     * Has the player been seeking recently ?
     */
    protected boolean mWasSeeking;

    /**
     * Used with {@link #mWasSeeking} to verify if rebuffering is classical or linked to a jump.
     */
    protected long mLastSeekTime;

    /**
     * Current session ID
     */
    protected String mCurrentSessionID;

    /**
     * Current redirected URL
     */
    protected String mRedirectedURL = null;

    /**
     * Current content URL
     */
    protected String mContentURL = null;

    /**
     * Redirection time
     */
    private int redirectionTime = 0;

    /**
     * Max buffering time
     */
    private int maxBufferingDuration = 0;

    /**
     * Total buffering time
     */
    private int totalBufferingDuration = 0;

    /**
     * Buffering count
     */
    private int bufferingCount = 0;

    /**
     * Max stalling time
     */
    private int maxStallDuration = 0;

    /**
     * Total stalling time
     */
    private int totalStallDuration = 0;

    /**
     * Stalling count
     */
    private int stallCount = 0;

    /**
     * Start time of buffering
     */
    private long bufferingStartTime;

    /**
     * Startup time
     */
    private long startupTime;

    /**
     * Session start time
     */
    private long sessionStartTime;

    /**
     * Current status code
     */
    protected Metric.BPStatusCode mStatusCode;

    /**
     * List of watching ranges
     */
    private List<WatchingRange> watchingRanges = new ArrayList<>();

    /**
     * Playing start date
     */
    protected long mPlayingStartDate;

    /**
     * Total duration played in playing status
     */
    private long playedDuration;

    /**
     * Start time of redirection
     */
    private long redirectStartTime = 0;

    /**
     * Given bitrate range list
     */
    private List<BitrateRange> bitrateRanges = new ArrayList<>();

    /**
     * max reached bitrate
     */
    private int maxBitrate = 0;

    /**
     * min reached bitrate
     */
    private int minBitrate = 0;

    private int averageBitrate = 0;

    /**
     * playback type
     */
    private String playbackType;

    /**
     * current bitrate range
     */
    private BitrateRange currentBitrateRange = null;

    /**
     * current bitrate
     */
    private float currentBitrate = -1.0f;

    /**
     * watching position in seconds
     */
    protected long mBeginWatchingPosition;

    /**
     * stream total duration in seconds.
     */
    protected float mTotalDuration;

    /**
     * session listener
     */
    private OTTClient.Listener sessionListener = null;

    /**
     * true if teardown is activated. False otherwise
     */
    protected boolean mTeardownActivated = false;

    /**
     * true to always send a teardown instead of posting the metrics.
     */
    protected boolean mForceTeardown = false;

    /**
     * defines if the session uses nano cdn.
     */
    protected boolean mAllowNanoCdn = false;


    /**
     * last kept session metrics
     */
    protected Metric mLastSession;

    /**
     * Analytics platform address.
     */
    private String analyticsPlatformAddress = null;

    /**
     * local key-value pair for metrics lib
     */
    public static final String URLPARAMETER_METRICSLIB = "bk-ml";

    /**
     * key-value pair for nanocdn url
     */
    public static final String URLPARAMETER_NANO = "nanocdnhost";

    /**
     * default nano cdn host if not set
     */
    public static final String NANOCDN_HOST_DEFAULT = "localhost";

    /**
     * time max for rebuffering after a seek
     */
    public static final long MAX_TIME_BETWEEN_SEEK_AND_REBUFFERING_ = 1 * 1000; // 1 seconde

    /**
     * nano cdn host address
     */
    private String nanoCdnHost = NANOCDN_HOST_DEFAULT;

    /**
     * metric manager
     */
    private static MetricManagerCmn metricManager;

    /**
     * last given sdk revision
     */
    private static String sdkRevision;

    private Handler periodicHandler;

    /**
     * time frame duration in seconds
     */
    protected int metricsPeriodInSeconds = 0;

    private Runnable periodicRunnable;

    private Context context = null;

    private SendKeepAliveAsyncTask keepAliveTask;

    private boolean sessionActive = false;

    /**
     * load all potential metric managers
     */
    static {
        // Class.forName initializes each class that is present, running its static initializers.
        // Absent classes are skipped.
        loadClass("tv.zenmetor.analytics.ExoPlayerMetricManager");
        loadClass("tv.zenmetor.analytics.NexPlayerMetricManager");
        loadClass("tv.zenmetor.analytics.GenericPlayerMetricManager");
        loadClass("tv.zenmetor.analytics.LabgencyMetricManager");
        loadClass("tv.zenmetor.analytics.SquadeoMetricManager");
        // This value is kept in sdkRevision.
        sdkRevision = "$Revision: 4459 $";
    }

    //METHODS


    //SINGLETON METHODS.

    /**
     * Define the current used metric manager.
     * @param metricManagerCmn Metric manager object.
     *
     */
    public static void setMetricManager(MetricManagerCmn metricManagerCmn) {
        metricManager = metricManagerCmn;
    }


    /**
     * Get the current used metric manager.
     * @return Metric manager.
     *
     */
    public static MetricManagerCmn getMetricManager() {
        return metricManager;
    }


    //LOAD CLASS
    private static void loadClass(String clazz) {
        try {
            Class.forName(clazz);
        } catch (ClassNotFoundException e) {
            //silently ignore
        }
    }


    /**
     * Use this metric manager as the current manager.
     * It is useful to use this method to switch between several managers.
     *
     */
    public void useMetricManager() {
        setMetricManager(this);
    }

    //RESET
    private void resetSessionState()
    {
        sessionStartTime=System.currentTimeMillis();
        mPlayingStartDate = System.currentTimeMillis();
        mCurrentSessionID = null;
        mContentURL = null;
        mRedirectedURL = null;
        playbackType = null;
        playedDuration = 0;
        currentBitrateRange = null;
        mBeginWatchingPosition = 0;
        mTotalDuration = 0;
        mIsPlaying = false;
        currentBitrate = -1.0f;
        maxBufferingDuration = 0;
        totalBufferingDuration = 0;
        bufferingCount = 0;
        mWasSeeking = false;
        maxStallDuration = 0;
        totalStallDuration = 0;
        stallCount = 0;
        startupTime = 0L;
        mStatusCode = Metric.BPStatusCode.BPSessionEndsNormally;
        mIsBuffering = false;
        mIsStarted = false;
        watchingRanges = new ArrayList<>();
        bitrateRanges = new ArrayList<>();
        minBitrate = 0;
        maxBitrate = 0;
        averageBitrate = 0;
        mTeardownActivated = false;

        // only if period is correct
        if (metricsPeriodInSeconds > 0)
            initPeriodicTimer();
    }


    /**
     * Get host nanocdn.
     *
     * @return String containing the actual host.
     */
    public String getNanoCdnHost(){
        return nanoCdnHost;
    }

    /**
     * Set host nanocdn.
     *
     * @param nanoHost nano cdn host.
     */
    public void setNanoCdnHost(String nanoHost){
        nanoCdnHost = nanoHost;
    }

    //PLAYER RELATED METHODS
    /**
     * Initialize player and listener for the metric manager.
     *
     * @param player         Player associated to the metric manager.
     * @param playerListener Player listener associated to this player.
     */
    protected void init(Object player, Object playerListener, String metricsPlatformAddress, boolean sendTeardownInBackground, boolean useNanoCdn) {
        LoggerManager.getInstance().printMetricsDebugLogs("Init metrics manager...");
        LoggerManager.getInstance().printMetricsDebugLogs("version : " + getVersion());
        setAnalyticsPlatformAddress(metricsPlatformAddress);
        mForceTeardown = sendTeardownInBackground;
        mAllowNanoCdn = useNanoCdn;
        initPlayer(player);
        initPlayerListener(playerListener);
        LoggerManager.getInstance().printMetricsInfoLogs("Metric manager initiated sucessfully");
    }

    /** 
     * Set application context.
     *
     * */
    protected void setContext(Context ctx)
    {
        context = ctx;
    }


    /**
     * start periodic metrics
     *
     * @param metricsPeriod period of the periodic metrics, ignored if not positive
     */
    public void initPeriodicMetrics(int metricsPeriod){
        // Zero or negative periods leave the current period unchanged.
        if(metricsPeriod>0)
            metricsPeriodInSeconds = metricsPeriod;
    }

    /**
     * Internal method to get the metrics lib version.
     *
     * @return the metric lib version.
     */
    protected abstract String getSDKVersion();

    /**
     * Gets the Metric Manager version.
     *
     * @return a string identifying the metric manager revision + metric library revision.
     */
    public String getVersion() {
        return getSDKVersion();
    }

    /**
     * Set content redirection URL.
     * @param redirectURL The redirected content URL.
     */
    protected void setRedirectUrl(String redirectURL) {
        mRedirectedURL = redirectURL;
    }

    /**
     * Get playing session status.
     *
     * @return {@code true} if started, false otherwise.
     */
    public boolean isStarted() {
        return mIsStarted;
    }

    /**
     * Get playing status.
     *
     * @return {@code true} if player is currently playing, false otherwise.
     */
    public boolean isPlaying() {
        return mIsPlaying;
    }

    /**
     * Get player buffering status.
     *
     * @return {@code true} if player is currently buffering, false otherwise.
     */
    public boolean isBuffering() {
        return mIsBuffering;
    }

    /**
     * set status code.
     *
     * @param statusCode code
     */
    public void setStatusCode(Metric.BPStatusCode statusCode) {
        mStatusCode = statusCode;
    }

    /**
     * Release the manager.
     */
    protected void release() {
    }

    /**
     * start streaming session
     *
     * @param contentURL content url of the session
     */
    protected void startStreamingSession(String contentURL) {
        LoggerManager.getInstance().printMetricsInfoLogs("Starting streaming session...");
        sessionActive = true;

        // Reset must come first because it clears the session ID and the URLs that are filled in
        // just below.
        resetSessionState();
        //Create a new player object in the manager.
        initSessionPlayerObjects();
        mCurrentSessionID = Utils.getInstance().getTicket(contentURL);
        mTeardownActivated =  Utils.getInstance().getTeardown(contentURL);
        final boolean sessionCreated = Utils.getInstance().getSessionCreated(contentURL);

        mContentURL = contentURL;
        mRedirectedURL = contentURL;
        // A direct session has no redirection, so redirection time is zero.
        redirectionTime = 0;

        //Send creation metrics
        if (!mTeardownActivated && !sessionCreated) {
            sendCreationMetrics();
        }
    }

    /**
     * start streaming session.
     *
     * @param contentURL  original content url
     * @param redirectURL redirected content URL
     */
    protected void startStreamingSession(String contentURL, String redirectURL) {
        LoggerManager.getInstance().printMetricsInfoLogs("Starting streaming session...");

        //Compute redirectionTime
        if (redirectStartTime > 0) {
            // redirectStartTime is set by getQuery or a previous redirect and is never cleared by
            // resetSessionState. If it was never set, redirectionTime keeps its previous value.
            redirectionTime = (int) (System.currentTimeMillis() - redirectStartTime);
        }

        //Reset and create objects..
        resetSessionState();
        initSessionPlayerObjects();

        sessionActive = true;

        mCurrentSessionID = Utils.getInstance().getTicket(redirectURL);
        mTeardownActivated =  Utils.getInstance().getTeardown(redirectURL);

        mRedirectedURL = redirectURL;
        mContentURL = contentURL;
    }

    /**
     * Start streaming session with redirection request.
     *
     * @param contentURL The content URL to be redirected.
     * @return the redirected url retrieved from redirection statistics server.
     */
    protected String startStreamingSessionWithRedirect(String contentURL) {
        LoggerManager.getInstance().printMetricsInfoLogs("Starting streaming session with redirect...");

        //Reset and create objects..
        resetSessionState();
        initSessionPlayerObjects();
        // Redirection time covers the redirect request only. mPlayingStartDate is reset after the
        // request, so startupTime excludes it, and getStartupTime adds the two back together.
        redirectStartTime = System.currentTimeMillis();
        String redirectedUrl = RedirectorCDNManager.getInstance().getRedirectedUrl(contentURL, mAllowNanoCdn);
        mPlayingStartDate = System.currentTimeMillis();
        redirectionTime = (int) (System.currentTimeMillis() - redirectStartTime);

        // The session becomes active only if the redirector returned a non-empty URL. Otherwise a
        // later stop sends nothing.
        if (redirectedUrl != null && redirectedUrl.length() > 0) {
            sessionActive = true;
        }

        mCurrentSessionID = Utils.getInstance().getTicket(redirectedUrl);
        mTeardownActivated =  Utils.getInstance().getTeardown(redirectedUrl);

        mRedirectedURL = redirectedUrl;
        mContentURL = contentURL;
        return redirectedUrl;
    }

    /**
     * stop streaming session
     */
    protected synchronized void stopStreamingSession() {
        // The order matters. onStop closes the watching, bitrate and played-time spans before
        // endSession builds the metrics from them.
        LoggerManager.getInstance().printMetricsDebugLogs("Stopping the streaming session...");
        onStop();
        releaseSessionPlayerObjects();
        endSession();
        stopKeepAlive();
    }

    /**
     * Get query infos.
     *
     * @return A String containing optional parameters.
     */
    public String getQuery() {
        // Calling getQuery marks the start of redirection timing, which
        // startStreamingSession(contentURL, redirectURL) later measures.
        redirectStartTime = System.currentTimeMillis();
        String query = URLPARAMETER_METRICSLIB + "=1";

        // The nanocdn host parameter is added only when nano CDN is allowed and the redirector
        // reports it exists.
        if (mAllowNanoCdn && RedirectorCDNManager.getInstance().checkNanoCDNExists()) { //Call nanocdn
            query = query + "&" + URLPARAMETER_NANO + "=" + nanoCdnHost;
        }

        return query;
    }

    /**
     * Set analytics platform address.
     *
     * @param metricsPlatformAddress metrics platform address. If mTeardownActivated is false, it can be null otherwise the metrics lib will do nothing.
     */
    protected void setAnalyticsPlatformAddress(String metricsPlatformAddress) {
        // A null or empty address keeps the previous value. The getter then falls back to its
        // default. The warning is skipped when teardown is forced, because no post happens in that
        // mode.
        if (metricsPlatformAddress == null || metricsPlatformAddress.isEmpty()) {
            if (!mForceTeardown) {
                LoggerManager.getInstance().printMetricsWarnLogs("metrics platform URL is null... metrics won't be posted anywhere !");
            }
            return;
        }

        // A trailing slash is guaranteed so that "fservices/metricsReceiver" can be appended
        // directly.
        if (metricsPlatformAddress.endsWith("/")) {
            analyticsPlatformAddress = metricsPlatformAddress;
        } else {
            analyticsPlatformAddress = metricsPlatformAddress + "/";
        }
    }

    /**
     * Get the current analytics platfom address
     *
     * @return The current analytics platform address.
     */
    public String getAnalyticsPlatformAddress() {
        if (analyticsPlatformAddress == null || analyticsPlatformAddress.isEmpty()) {
            return "http://analytics-players.example/";
        }
        return analyticsPlatformAddress;
    }

    /**
     * Initialize the player for manipulation in this module.
     * Can be used to set specific stuff for the player needed by this module.
     *
     * @param player Player object.
     */
    protected abstract void initPlayer(Object player);

    /**
     * Initialize the player listener for this module.
     * You can also use it to set specific stuff for the player listener needed by this module.
     *
     * @param playerListener Player listener object.
     */
    protected abstract void initPlayerListener(Object playerListener);

    /**
     * Create a new player object and initialize it for manipulation by this module.
     * Is called at the beginning of each streaming session for a new player object.
     */
    protected abstract void initSessionPlayerObjects();

    /**
     * Release all player objects for this session.
     * Is called at the end of each streaming session.
     */
    protected abstract void releaseSessionPlayerObjects();

    /**
     * Get player current position.
     *
     * @return current player position.
     */
    protected abstract long getPlayerPosition();


    /**
     * Get the player total duration.
     *
     * @return total duration in seconds.
     */
    protected abstract long getPlayerTotalDuration();

    //SESSION LISTENER METHODS

    /**
     * Set the listener notified when the session ends.
     *
     * @param sessionListener to listen
     */
    protected void setSessionListener(OTTClient.Listener sessionListener) {
        this.sessionListener = sessionListener;
    }

    /**
     * Called when an event stopping temporarily or definitively the session occurs.
     *
     * @param closeType status code ending the session
     */
    protected void onSessionEndsWithStatusCode(Metric.BPStatusCode closeType) {
        LoggerManager.getInstance().printMetricsDebugLogs("Session ends with status code : " + closeType);
        // Keep-alive stops before the teardown or post is sent, so no keep-alive follows the final
        // report.
        stopKeepAlive();
        mStatusCode = closeType;

        // An open buffering is closed as not playing, so its duration reaches the stall or
        // buffering counters before the metrics are built.
        if (mIsBuffering) {
            onBufferingEnd(false);
        }

        Metric metric = retrieveMetrics();
        String metricString = "";
        //if metrics are not retrieved, do nothing
        if (metric != null) {
            // Teardown replaces the metrics post whenever teardown is forced or the ticket URL
            // activated it. Only one of the two is ever sent.
            if (mForceTeardown || mTeardownActivated) {
                sendTeardown(metric);
            } else {
                //post the metric
                postMetrics(metric);
            }
        }

        //Notifiy session listener
        if (sessionListener != null  && metric != null ) {
            metricString = metric.toString();
            sessionListener.onSessionEndsWithMetric(metricString);
        }

        //Release the metric manager
        releaseManager();
    }

    /**
     * Send creation metrics.
     */
    private void sendCreationMetrics() {
        //creation metric

        LoggerManager.getInstance().printMetricsDebugLogs("sending creation metrics to platform...");
        CreationMetric creationMetrics = new CreationMetric(mCurrentSessionID, (int) startupTime, true);
        postCreationMetric(creationMetrics);
    }

    /**
     * Stop the entire session, then retrieve metrics.
     */
    private void endSession() {
        LoggerManager.getInstance().printMetricsDebugLogs("Stopping metrics manager.");
        // sessionActive allows a single end report per session. It is set by the start methods and
        // cleared here, so a second stop only logs an error.
        if (sessionActive) {
            onSessionEndsWithStatusCode(mStatusCode);
            sessionActive = false;
        } else {
            LoggerManager.getInstance().printMetricsErrorLogs("can't send metrics twice in a session");
        }
    }

    //CALL FROM USER

    /**
     * this can be used to set a session ID manually.
     *
     * @param sessionID sessionID to set
     */
    public void setSessionID(String sessionID) {
        mCurrentSessionID = sessionID;
    }

    /**
     * @param contentURL content url to set
     */
    public void setContentURL(String contentURL) {
        mContentURL = contentURL;
    }

    /**
     * set log level
     *
     * @param logLevel Log level
     */
    public void setLogLevel(int logLevel) {
        // Only -1, 0 and 1 are passed through. Any other level becomes 0.
        switch (logLevel) {
            case -1:
            case 0:
            case 1:
                LoggerManager.getInstance().setLogLevel(logLevel);
                break;

            default:
                LoggerManager.getInstance().setLogLevel(0);
                break;
        }
    }

    /**
     * retrieve ticket from url
     *
     * @param url contentURL
     */
    protected void retrieveTicketFromURL(String url) {
        String ticket = Utils.getInstance().getTicket(url);
        LoggerManager.getInstance().printMetricsInfoLogs("ticket : " + ticket);
        mCurrentSessionID = ticket;
    }


    /**
     * Try to release the metric manager if needed.
     */
    private void releaseManager() {
        LoggerManager.getInstance().printMetricsDebugLogs("Releasing metric manager...");
        // Only the periodic timer is stopped here. Session state stays until the next
        // resetSessionState.
        if (periodicHandler != null) {
            periodicHandler.removeCallbacks(periodicRunnable);
        }

    }

    //METRICS
    private int getStartupTime() {
        LoggerManager.getInstance().printMetricsDebugLogs("Retrieving start up time...");
        // Reported startup time includes redirection time. For example, 800 ms to first frame plus
        // 200 ms of redirection gives 1000. A zero or negative sum is reported as -1.
        int tmp = (int) startupTime + redirectionTime;
        if (tmp <= 0) {
            LoggerManager.getInstance().printMetricsDebugLogs("error while retrieving startup time...");
            tmp = -1;
        }
        return tmp;
    }

    private String getPlaybackType() {
        LoggerManager.getInstance().printMetricsDebugLogs("Retrieving playback type.");

        // A zero or negative total duration is treated as LIVE.
        if (mTotalDuration <= 0.0f) {
            playbackType = Metric.PLAYBACK_TYPE_LIVE;
        } else {
            playbackType = Metric.PLAYBACK_TYPE_VOD;
        }

        LoggerManager.getInstance().printMetricsDebugLogs("playback type : " + playbackType);

        return playbackType;
    }

    /**
     * get device type
     *
     * @return device type
     */
    private String getDeviceType() {
        // Without a context the device type is always smartphone.
        String deviceType = Metric.DeviceType.smartphone.toString();

        if (context != null) {
            if (tv.zenmetor.analytics.model.Utils.getInstance().isTablet(context))
                deviceType = Metric.DeviceType.tablet.toString();
            else
                deviceType = Metric.DeviceType.smartphone.toString();
        }

        return deviceType;
    }


    //-----------
    private int getRedirectionTime() {
        LoggerManager.getInstance().printMetricsDebugLogs("Retrieving redirection time...");
        int tmp = redirectionTime;
        // Zero is valid and means no redirection. Only negative values become -1.
        if (tmp < 0) {
            LoggerManager.getInstance().printMetricsDebugLogs("error while retrieving redirection time...");
            tmp = -1;
        }

        return tmp;

    }

    //----------

    /**
     * Get the buffering count
     *
     * @return number of bufferings following a seek
     */
    private int getBufferingCount() {
        return bufferingCount;
    }

    private int getMaxBufferingDuration() {
        return maxBufferingDuration;
    }

    private int getTotalBufferingDuration() {
        return totalBufferingDuration;
    }

    /**
     * Compute total watching duration
     *
     * @param watchingList watching lsit
     *
     * @return total duration
     */
    private int computeWatchingDuration(List<WatchingRange> watchingList) {
        int total = 0;
        for (WatchingRange wRange : watchingList) {
            total += (int) wRange.getDuration();
        }

        return total;
    }


    private int getWatchingRatio() {
        // LIVE sessions always report the full ratio of 1000.
        if (playbackType.equals(Metric.PLAYBACK_TYPE_LIVE)) {
            return 1000;
        }

        int ratio;

        boolean isRepeat = true;
        List<WatchingRange> mergeList = new ArrayList<WatchingRange>();
        List<WatchingRange> oldList = tv.zenmetor.analytics.model.Utils.getInstance().copyWatchingRanges(watchingRanges);

        while (isRepeat) {
            mergeList = tv.zenmetor.analytics.model.Utils.getInstance().mergeWatchingRanges(oldList);
            //if the merge list unchanged stop merging
            if (mergeList.equals(tv.zenmetor.analytics.model.Utils.getInstance().mergeWatchingRanges(oldList))) {
                isRepeat = false;
            }
        }

        // The merged ranges replace the stored list, so later calls start from the merged set.
        watchingRanges = mergeList;
        float watchingDuration = computeWatchingDuration(mergeList);

        // A VOD session with a zero total duration reports 0 and never divides.
        if (mTotalDuration == 0.0f) {
            return 0;
        }

        // The ratio is expressed in per-mille of the total duration. For example, 90 s watched out
        // of 120 s gives 90*100/120*10 = 750. The result is clamped to 1..1000.
        ratio = Math.round(watchingDuration * 100 / mTotalDuration * 10);

        if (ratio > 1000) {
            ratio = 1000;
        } else if (ratio < 1) {
            ratio = 1;
        }

        return ratio;
    }

    private int getDurationPlayed(boolean isPeriodicMetrics) {
        LoggerManager.getInstance().printMetricsDebugLogs("Retrieving duration played...");
        long tmp = playedDuration;

        if (tmp < 0) {
            LoggerManager.getInstance().printMetricsErrorLogs("error while retrieving duration watched");
            tmp = -1;
        }

        // Milliseconds are converted to whole seconds by truncation, so 2999 ms gives 2.
        return (int) (tmp / 1000);
    }

    private long getSessionDuration(){
        // This is the number of seconds since resetSessionState, truncated.
        return (System.currentTimeMillis() - sessionStartTime) / 1000;
    }

    private int getStallCount() {
        return stallCount;
    }

    private int getSwitchCount(List<BitrateRange> list) {
        if (list == null) {
            return 0;
        }
        // There is one switch between each pair of consecutive entries, so 3 entries give 2
        // switches.
        return list.size() - 1;
    }

    private String getRedirectedUrl() {
        //log an error if the redirected URL is null or empty
        if (mRedirectedURL == null || mRedirectedURL.isEmpty()) {
            LoggerManager.getInstance().printMetricsDebugLogs("error while retrieving redirected URL");
        }

        return mRedirectedURL;
    }

    private String getContentUrl() {
        if (mContentURL == null || mContentURL.isEmpty()) {
            LoggerManager.getInstance().printMetricsDebugLogs("error while retrieving content URL");
        }

        return mContentURL;
    }

    private void computeBitrateStats(List<BitrateRange> bitrateRanges)
    {
        //initialise
        averageBitrate = 0;
        maxBitrate = 0;
        minBitrate = 0;

        // With no bitrate ranges, min, max and average all stay 0.
        if (bitrateRanges.size() == 0) {
            LoggerManager.getInstance().printMetricsDebugLogs("no switching bitrate");
            return;
        }
        // The minimum is seeded from the first entry so it is not stuck at the initial 0.
        minBitrate = bitrateRanges.get(0).getBitrate();
        float sum = 0.0f;
        int duration = 0;

        for (BitrateRange layer : bitrateRanges) {
            if (layer.getBitrate() < minBitrate) {
                minBitrate = layer.getBitrate();
            }

            if (layer.getBitrate() > maxBitrate) {
                maxBitrate = layer.getBitrate();
            }

            // The average is weighted by duration. For example, 1000 for 2 units and 3000 for 6
            // units gives (2000+18000)/8 = 2500. An average outside the range 0..max or below min
            // is reported as -1.
            sum += layer.getBitrate() * layer.getDuration();
            duration += layer.getDuration();
        }

        float avg = sum / duration;
        //check if input is correct
        if (avg < 0) {
            LoggerManager.getInstance().printMetricsErrorLogs("failed retrieving average bitrate");
            avg = -1;
        } else if (avg > maxBitrate) {
            LoggerManager.getInstance().printMetricsErrorLogs("average bitrate can't be greater than max bitrate");
            avg = -1;
        } else if (avg < minBitrate) {
            LoggerManager.getInstance().printMetricsErrorLogs("average bitrate can't be less than min bitrate");
            avg = -1;
        }
        LoggerManager.getInstance().printMetricsDebugLogs("average bitrate : " + avg);
        averageBitrate = (int)avg;
    }

    private List<BitrateRange> getAdaptivePath() {
        LoggerManager.getInstance().printMetricsDebugLogs("retrieving adaptive path...");
        if (bitrateRanges == null) {
            return new ArrayList<BitrateRange>();
        }

        return Utils.getInstance().mergeDuplicateBitrateRange(bitrateRanges);
    }

    private List<BitrateRange> getTimeSpentPerLayer() {
        LoggerManager.getInstance().printMetricsDebugLogs("retrieving adaptive path...");
        if (bitrateRanges == null) {
            return new ArrayList<BitrateRange>();
        }
        return Utils.getInstance().timeSpentPerLayerFromAdaptivePath(bitrateRanges);
    }

    private int getMaxStallDuration() {
        return maxStallDuration;
    }

    private int getTotalStallDuration() {
        return totalStallDuration;
    }

    //=======================================================================
    //
    //  Player information
    //
    //=======================================================================

    /*
    We need to implement these methods in Extended classes based on each player
 */
    /**
     * Retrieve player version.
     * Implemented by the extended manager.
     *
     * @return Player version.
     */
    protected abstract String retrievePlayerVersion();

    /**
     * Retrieve the player name.
     * Implemented by the extended manager.
     *
     * @return Player name.
     */
    protected abstract String retrievePlayerName();

    /**
     * Retrieve the player current bitrate.
     * Implemented by the extended manager.
     *
     * @return Player current bitrate.
     */
    protected abstract int getCurrentBitrate();

    /**
     * Get a metric from the metrics into a {@link Metric} object.
     *
     * @return Metrics into a Metric object.
     */
    public Metric retrieveMetrics() {
        LoggerManager.getInstance().printMetricsDebugLogs("Retrieving metrics...");
        // The open bitrate range is closed at the current time first, so the adaptive path and the
        // averages include the time up to now.
        updateLastBitrateRange();
        //stop watching, cut the watching range
        addWatchingRange(mBeginWatchingPosition, getPlayerPosition());
        // The open playing span is added only while playing and not buffering. The start date is
        // then moved to now, so a later onStop or onPause does not count the same span again.
        if(mIsPlaying && !mIsBuffering)
        {
            long playedTime = (System.currentTimeMillis() - mPlayingStartDate);
            playedDuration += playedTime;
            mPlayingStartDate = System.currentTimeMillis();
        }

        //compute distribution of watching ratio and buffering ratio
        int redirectionTime = getRedirectionTime();
        int startupTime = getStartupTime();
        // getPlaybackType must run before getWatchingRatio, which reads playbackType.
        String playbackType = getPlaybackType();
        String contentURL = getContentUrl();
        String redirectedUrl = getRedirectedUrl();
        int watchingRatio = getWatchingRatio();
        int durationPlayed = getDurationPlayed(false);
        long sessionDuration = getSessionDuration();
        
        int stallCount = getStallCount();
        int maxStallDuration = getMaxStallDuration();
        int totalStallDuration = getTotalStallDuration();

        int bufferingCount = getBufferingCount();
        int maxBufferingDuration = getMaxBufferingDuration();
        int totalBufferingDuration = getTotalBufferingDuration();

        List<BitrateRange> list = getAdaptivePath();
        computeBitrateStats(list);
        int bitrateMax = maxBitrate;
        int bitrateMin = minBitrate;
        int bitrateAverage = averageBitrate;
        int switchCount = getSwitchCount(list);
        List<BitrateRange> adaptivePath = getTimeSpentPerLayer();

        String playerName = retrievePlayerName();
        String playerVersion = retrievePlayerVersion();
        String platform = "android";
        String osVersion = Build.VERSION.RELEASE;

        String deviceType = getDeviceType();

        Metric metric = new Metric(mCurrentSessionID, mStatusCode, redirectionTime, startupTime, playbackType, watchingRatio,
                durationPlayed, sessionDuration, stallCount, maxStallDuration, totalStallDuration, bufferingCount, maxBufferingDuration, totalBufferingDuration,
                contentURL, redirectedUrl, bitrateMax, bitrateMin, bitrateAverage, switchCount, adaptivePath, -1L, playerName, playerVersion,
                platform, osVersion, deviceType);

        LoggerManager.getInstance().printMetricsDebugLogs(metric.toString());

        LoggerManager.getInstance().printMetricsDebugLogs("Metrics are retrieved. Ready to be sent.");

        // The metric is kept so getLastSession can return it after the session ends.
        mLastSession = metric;

        return metric;
    }

    public Metric getLastSession()
    {
        return mLastSession;
    }

    //------------------------------------------------------------

    /**
     * create a PeriodicMetric
     *
     * @return PeriodicMetric
     */
    private PeriodicMetric createPeriodicMetric() {
        LoggerManager.getInstance().printMetricsDebugLogs("Retrieving periodic metrics...");
        List<BitrateRange> adaptivePath = getAdaptivePath();

        int currentBitrate = 0;

        if (currentBitrateRange != null)
        {
            currentBitrate = currentBitrateRange.getBitrate();
        }

        PeriodicMetric periodicMetrics =
                new PeriodicMetric(mCurrentSessionID, getStallCount(), getTotalStallDuration(),
                        getBufferingCount(), getTotalBufferingDuration(), currentBitrate, getSwitchCount(adaptivePath), getDurationPlayed(true));

        LoggerManager.getInstance().printMetricsDebugLogs(periodicMetrics.toString());

        LoggerManager.getInstance().printMetricsDebugLogs("Periodic metrics are retrieved. Ready to be sent.");

        return periodicMetrics;
    }

    /**
     * Create the time frame handler.
     */
    private void initPeriodicTimer() {
        // new Handler() binds to the calling thread's Looper, so this must be called from a thread
        // that has one. The runnable runs on that thread.
        periodicHandler = new Handler();
        periodicRunnable = new Runnable() {
            @Override
            public void run() {
                LoggerManager.getInstance().printMetricsDebugLogs("running time frame handler");
                //Retrieve periodic metrics lists
                PeriodicMetric periodicMetric = createPeriodicMetric();

                if (periodicMetric == null) {
                    LoggerManager.getInstance().printMetricsErrorLogs("Failed to retrieve metrics timeframe");
                    return;
                }

                //Post time frame metrics
                postPeriodicMetric(periodicMetric);

                //Reschedule a new run
                periodicHandler.postDelayed(periodicRunnable, metricsPeriodInSeconds * 1000L);
            }
        };
    }


    //================================================================================
    // Teardown
    //================================================================================

    private void sendTeardown(Metric metric) {
        String postURL = mRedirectedURL;
        int index = postURL.indexOf("?");

        // if teardown URL already has parameters, remove them. Unless we will have duplicated parameters
        if (index > 0)
            postURL = postURL.substring(0, index);

        // if teardown URL is not complete with final '/' add it now
        if (!postURL.endsWith("/"))
            postURL = postURL + "/";

        postURL = postURL + "teardown/";
        postURL = postURL + metric.getStatusCode().getStringValue();
        postURL = postURL + "?metrics=" + metric.getTeardownMetricsString();

        new SendTeardownAsyncTask(postURL, this).execute(metric);
    }


    private void startKeepAlive()
    {
        // Keep-alive runs only in teardown mode (forced or activated), and a new task is not
        // started while one is still active.
        if (!mForceTeardown && !mTeardownActivated)
            return;

        if (keepAliveTask != null && keepAliveTask.isActive())
            return;

        String keepAliveURL = mRedirectedURL;
        int index = keepAliveURL.indexOf("?");

        // if keepalive URL already has parameters, remove them. Unless we will have duplicated parameters
        if (index > 0)
            keepAliveURL = keepAliveURL.substring(0, index);

        // if keepalive URL is not complete with final '/' add it now
        if (!keepAliveURL.endsWith("/"))
            keepAliveURL = keepAliveURL + "/";

        keepAliveURL = keepAliveURL + "keepalive";

        keepAliveTask = new SendKeepAliveAsyncTask(keepAliveURL, this, this);
        keepAliveTask.execute();
    }

    private void stopKeepAlive()
    {
        if (keepAliveTask != null)
            keepAliveTask.stopKeepAlive();
    }

    /**
     * post metric
     *
     * @param metric metric to be sent
     */
    private void postMetrics(Metric metric) {

        String analyticsUrl = getAnalyticsPlatformAddress();
        //Add post path
        analyticsUrl = analyticsUrl + "fservices/metricsReceiver";
        new PostMetricsAsyncTask(analyticsUrl, this).execute(metric);

    }

    /**
     * @param periodMetrics time frame to be sent
     */
    private void postPeriodicMetric(PeriodicMetric periodMetrics) {
        String postURL = getAnalyticsPlatformAddress();

        //Add post path
        postURL = postURL + "fservices/metricsReceiver";

        new PostMetricsAsyncTask(postURL, this).execute(periodMetrics);
    }

    /**
     * @param creationMetric creation metrics to be sent
     */
    private void postCreationMetric(CreationMetric creationMetric) {
        String postURL = getAnalyticsPlatformAddress();

        //Add post path
        postURL = postURL + "fservices/metricsReceiver";

        new PostMetricsAsyncTask(postURL, this).execute(creationMetric);
    }


    //WATCHING RANGES
    private void addWatchingRange(long begin, long end) {
        LoggerManager.getInstance().printMetricsDebugLogs("try to add watching range from " + begin + " to " + end);
        // Watching ranges are recorded only between onStartup and onStop. Empty or backward ranges
        // (begin >= end) are dropped.
        if (watchingRanges == null || !mIsStarted) {
            return;
        }

        if (begin < end) {
            WatchingRange watchingRange = new WatchingRange(begin, end);
            LoggerManager.getInstance().printMetricsDebugLogs("added watching range, duration " + watchingRange.getDuration());
            watchingRanges.add(watchingRange);
        }
    }

    private void addBitrateRange(float newBitrate) {
        currentBitrate = newBitrate;

        // An end of -1 marks the range as open until updateLastBitrateRange closes it.
        BitrateRange newBitrateRange = new BitrateRange(System.currentTimeMillis(), -1L, (int) newBitrate);
        LoggerManager.getInstance().printMetricsDebugLogs("Adding bitrate : " + newBitrateRange.toString());
        bitrateRanges.add(newBitrateRange);

        currentBitrateRange = newBitrateRange;
        currentBitrate = newBitrate;
    }

    private void updateLastBitrateRange() {
        LoggerManager.getInstance().printMetricsVerboseLogs("updating bitrate...");
        // Without a current range the list may be empty. Setting at size()-1 would then fail, so
        // the method returns early.
        if (currentBitrateRange == null) {
            LoggerManager.getInstance().printMetricsDebugLogs("last layer is null, cannot update...");
            return;
        }

        // The range is replaced rather than modified, and its end is set to now. This relies on
        // currentBitrateRange being the last element, which holds because addBitrateRange appends
        // it and sets it together.
        BitrateRange updatedRange = new BitrateRange(currentBitrateRange.getStart(), System.currentTimeMillis(), currentBitrateRange.getBitrate());
        LoggerManager.getInstance().printMetricsDebugLogs("updated bitrate :" + updatedRange);

        int lastIndex = bitrateRanges.size() - 1;

        //replace the bitrate in the range list
        bitrateRanges.set(lastIndex, updatedRange);

    }

    //=======================================================================
    //
    //  Public method to be called by the player listener.
    //
    //=======================================================================

    /**
     * Called by extended {@link MetricManagerCmn} when a seek is requested by the user or an internal processing.
     *
     * @param oldOffset Offset before the seek.
     * @param newOffset Offset after the seek.
     */
    protected void onJump(long oldOffset, long newOffset) {
        // A jump closes the range at the old offset and opens a new one at the new offset. It also
        // starts the seek window used by onStartBuffering.
        addWatchingRange(mBeginWatchingPosition, oldOffset);
        mBeginWatchingPosition = newOffset;
        mWasSeeking = true;
        mLastSeekTime = System.currentTimeMillis();
    }

    /**
     * Called by extended {@link MetricManagerCmn} when bitrate changes.
     *
     * @param newBitratePerSec New bitrate.
     */
    protected void onLayerChanged(float newBitratePerSec) {
        LoggerManager.getInstance().printMetricsDebugLogs("player changed layer");
        // Before startup the bitrate is only remembered in currentBitrate (below). onStartup
        // replays it so the first range starts when playback starts.
        if (mIsStarted) {
            if (bitrateRanges.size() == 0) {
                LoggerManager.getInstance().printMetricsDebugLogs("bitrate updated for the first time, current bandwidth :" + newBitratePerSec + " kbps");

            } else {
                //Check if the player keeps the same level => return
                if (newBitratePerSec == currentBitrate) {
                    return;
                }
                // Update the last layer duration' with corresponding playing duration
                LoggerManager.getInstance().printMetricsDebugLogs("player changed layer, before: " + currentBitrateRange.getBitrate() + "now: " + newBitratePerSec + " kbps");
                updateLastBitrateRange();
            }

            addBitrateRange(newBitratePerSec);
        }

        currentBitrate = newBitratePerSec;
    }

    /**
     * Called by extended {@link MetricManagerCmn} when a buffering starts.
     */
    protected void onStartBuffering() {
        long currentTime = System.currentTimeMillis();
        // A buffering that starts more than MAX_TIME_BETWEEN_SEEK_AND_REBUFFERING_ (1000 ms) after
        // the last jump is no longer tied to that jump. Clearing the flag here makes
        // onBufferingEnd record it as a stall rather than a seek buffering.
        if (mWasSeeking && (currentTime - mLastSeekTime) > MAX_TIME_BETWEEN_SEEK_AND_REBUFFERING_) {
            mWasSeeking = false;
        }

        if (!mIsBuffering && mIsStarted) {
            mIsBuffering = true;
            bufferingStartTime = System.currentTimeMillis();
            // Played time is accumulated up to the moment buffering begins, so buffering time is
            // never included in playedDuration. Playing time restarts when onBufferingEnd runs.
            long playedTime = (System.currentTimeMillis() - mPlayingStartDate);
            playedDuration += playedTime;
        }
    }

    /**
     * Called by extended {@link MetricManagerCmn} when a buffering ends.
     * We need the playing status to update the playing duration list.
     *
     * @param isPlaying If the player is playing when the buffering ends.
     */
    protected void onBufferingEnd(boolean isPlaying) {
        long bufferingStopTime = System.currentTimeMillis();

        // bufferingStartTime is reset to 0 below. A second end without a new start is therefore
        // ignored and is never counted twice.
        if (mIsStarted && bufferingStartTime > 0) {
            mIsBuffering = false;
            long bufferingDuration = bufferingStopTime - bufferingStartTime;

            // mWasSeeking decides the bucket: buffering that follows a jump goes to the buffering
            // counters, and any other buffering goes to the stall counters. The flag is consumed,
            // so only the first buffering after a jump counts as seek buffering.
            if (mWasSeeking) {
                mWasSeeking = false;
                recordBuffering(isPlaying, bufferingDuration);
            } else {
                recordStall(isPlaying, bufferingDuration);
            }

            // Playing time restarts here even when the player is not playing, so a stop that
            // follows adds no time from before or during the buffering. onResume sets it again.
            mPlayingStartDate = System.currentTimeMillis();
            bufferingStartTime = 0;
        }
    }

    /**
     * add buffering duration
     *
     * @param isPlaying if session is playing
     * @param duration  buffering duaration
     */
    private void recordBuffering(boolean isPlaying, long duration) {
        LoggerManager.getInstance().printMetricsDebugLogs("player buffered during " + duration + "secs");
        //increase the buffering count
        bufferingCount++;

        //add buffering duration
        totalBufferingDuration += duration;
        if (duration > maxBufferingDuration) {
            maxBufferingDuration = (int) duration;
        }
    }

    /**
     * stalled during duration
     *
     * @param isPlaying if session is playing
     * @param duration  stall duration
     */
    private void recordStall(boolean isPlaying, long duration) {
        LoggerManager.getInstance().printMetricsDebugLogs("player stalled during " + duration + "ms");
        stallCount++;
        totalStallDuration += duration;
        if (duration > maxStallDuration) {
            maxStallDuration = (int) duration;
        }
    }

    //force value of mContentURL, mRedirectURL, sessionID.
    protected void onStartDownload(String url) {
        LoggerManager.getInstance().printMetricsDebugLogs("on start download url : " + url);
        // Each download fills the next missing value. The first URL becomes the content URL, the
        // second the redirected URL, and a later one supplies the ticket if the session ID is
        // still null.
        if (mContentURL == null) {
            mContentURL = url;
        } else if (mContentURL != null && mRedirectedURL == null) {
            mRedirectedURL = url;
        } else if (mContentURL != null && mRedirectedURL != null && mCurrentSessionID == null) {
            retrieveTicketFromURL(url);
        }
    }

    /**
     * Called by extended {@link MetricManagerCmn} when the media streaming starts.
     */
    protected void onStartup() {
        LoggerManager.getInstance().printMetricsDebugLogs("onStartup");
        mIsStarted = true;
        mIsPlaying = true; //player starts playing.

        //Get session content duration.
        mTotalDuration = getPlayerTotalDuration();

        // A negative player position is treated as 0.
        mBeginWatchingPosition = (getPlayerPosition() < 0) ? 0 : getPlayerPosition();

        //Compute startup time.
        startupTime = System.currentTimeMillis() - mPlayingStartDate;
        mPlayingStartDate = System.currentTimeMillis();

        // A value of -1.0 means no bitrate is known yet. Otherwise the remembered bitrate opens
        // the first range.
        if (currentBitrate != -1.0f) {
            onLayerChanged(currentBitrate);
        }

        // The first periodic run is scheduled at startup. The runnable then reschedules itself
        // until releaseManager removes it.
        if (periodicHandler != null && periodicRunnable != null) {
            periodicHandler.postDelayed(periodicRunnable, metricsPeriodInSeconds * 1000L);
        }

        startKeepAlive();
    }


    /**
     * Called by extended {@link MetricManagerCmn} when pause button is pressed.
     */
    protected void onPause() {
        LoggerManager.getInstance().printMetricsDebugLogs("player is paused.");

        mIsPlaying = false;

        // Played time is accumulated and the bitrate range is closed at pause, so paused time
        // counts toward neither. During buffering it was already added when buffering began.
        if (!mIsBuffering) {
            long playedTime = (System.currentTimeMillis() - mPlayingStartDate);
            playedDuration += playedTime;
        }

        updateLastBitrateRange();
    }

    /**
     * Called by extended {@link MetricManagerCmn} when resume button is pressed.
     */
    protected void onResume() {
        // A resume before startup is ignored.
        if (!mIsStarted) {
            return;
        }

        mIsPlaying = true;
        mIsBuffering = false;

        LoggerManager.getInstance().printMetricsDebugLogs("player is resumed.");

        mPlayingStartDate = System.currentTimeMillis();

        // The bitrate is replayed through onLayerChanged. If a range with this bitrate already
        // exists, nothing is added.
        if (currentBitrate != -1.0f) {
            onLayerChanged(currentBitrate);
        }
    }

    protected void onEndOfContent() {
        LoggerManager.getInstance().printMetricsDebugLogs("on end of content");
        // The watching range is closed at the full duration before the normal stop handling runs.
        addWatchingRange(mBeginWatchingPosition, (long) mTotalDuration);
        onStop();
    }


    /**
     * Called by extended {@link MetricManagerCmn} when the media streaming stops.
     */
    protected void onStop() {
        LoggerManager.getInstance().printMetricsDebugLogs("on player stop");
        LoggerManager.getInstance().printMetricsDebugLogs("player start date :" + mPlayingStartDate);

        // Keep-alive is stopped even when the session never started.
        stopKeepAlive();

        if (!mIsStarted)
            return;

        LoggerManager.getInstance().printMetricsDebugLogs("player is stopped while playing. ");
        // Played time is added only while playing, because onPause already added the span that
        // ended at the pause.
        if (mIsPlaying) {
            if (mIsBuffering) {
                //Update the start duration of the player.
                onBufferingEnd(false);
            }
            //Close the current watching range.
            addWatchingRange(mBeginWatchingPosition, getPlayerPosition());

            //Update the bitrate range.
            updateLastBitrateRange();

            //UPDATE DURATION FOR PLAYING MODE.
            long playedTime = (System.currentTimeMillis() - mPlayingStartDate);
            playedDuration += playedTime;
            mIsPlaying = false;
        }

        // After this, addWatchingRange and the buffering handlers ignore events until the next
        // onStartup.
        mIsStarted = false;
    }

    @Override
    public void onPostMetricsRequestBegins(String platformURL) {
        LoggerManager.getInstance().printMetricsDebugLogs("Creation metrics are posting to " + platformURL + "...");
    }

    @Override
    public void onPostMetricsRequestEnds(int statusCode) {
        LoggerManager.getInstance().printMetricsInfoLogs("Creation metrics post ends with status code : " + statusCode);
    }

    @Override
    public void onTeardownRequestBegins(String platformURL) {
        LoggerManager.getInstance().printMetricsDebugLogs("Teardown posting to " + platformURL + "...");
    }

    @Override
    public void onTeardownRequestEnds(int statusCode) {
        LoggerManager.getInstance().printMetricsInfoLogs("Teardown post ends with status code : " + statusCode);
    }

    @Override
    public void onKeepAliveRequestBegin(String platformURL) {
        LoggerManager.getInstance().printMetricsDebugLogs("Keep alive posting to " + platformURL + "...");
    }

    @Override
    public void onKeepAliveRequestRetry(int statusCode) {
        LoggerManager.getInstance().printMetricsInfoLogs("Keep alive post retry with status code : " + statusCode);
    }

    @Override
    public void onKeepAliveRequestsEnds(int statusCode) {
        LoggerManager.getInstance().printMetricsInfoLogs("Keep alive post ends with status code : " + statusCode);
    }

    public void onAppKilled() {
        try {
            // This blocks the calling thread for 5 s. If interrupted, the interrupt status is
            // restored.
            Thread.sleep(5000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /*
     * Called when OS is shutting down
     */
    public void onDeviceOff() {
        LoggerManager.getInstance().printMetricsInfoLogs("device is shutting down");
        try {
            // This blocks the calling thread for 5 s. If interrupted, the interrupt status is
            // restored.
            Thread.sleep(5000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
