package tv.zenmetor.analytics;

import android.content.Context;

/**
 * Here the interface to start the collection service to collect live or on-demand statistics on a movie with any player.
 */
public class OTTClient {

    /**
     * instance of OTTClient Manager
     */
    private static OTTClient instance;

    /** true to run the multipath library **/
    private boolean allowMultipath;

    /**
     * no args constructor
     */
    private OTTClient() {
    }

    /**
     * Access method to the Singleton instance of the manager
     * @return Singleton instance
     */
    public static synchronized OTTClient getInstance() {
        // Singleton creation is synchronized so two threads cannot each build an instance.
        if (instance == null)
            instance = new OTTClient();

        return instance;
    }

    /**
     * Initialize the collection service.
     * @param player player adapter to give the collection service the mechanism to get asset's info and playing status (ie position, bitrate, total duration, status)
     * @param playerListener player listener to give the collection service the mechanism to get playing events(ie start, pause, resume, stop, error, stall, bitrate changes, seek)
     * @param analyticsAddress address of the collection service
     * @param allowMultipath true to allow multipath when running a VOD session
     */
    public synchronized void init(Object player, Object playerListener, String analyticsAddress, boolean allowMultipath) {
        // Same as the six-argument form with no forced teardown and nanoCDN disabled.
        init(player, playerListener, analyticsAddress,  allowMultipath, false, false);
    }

    /**
     * Initialize the collection service.
     * @param player player adapter to give the collection service the mechanism to get asset's info and playing status (ie position, bitrate, total duration, status)
     * @param playerListener player listener to give the collection service the mechanism to get playing events(ie start, pause, resume, stop, error, stall, bitrate changes, seek)
     * @param analyticsAddress address of the collection service
     * @param allowMultipath true to allow multipath when running a VOD session
     * @param forceTeardown teardown flag given to the metric manager
     */
    public synchronized void init(Object player, Object playerListener, String analyticsAddress, boolean allowMultipath, boolean forceTeardown) {
        // Same as the six-argument form with nanoCDN disabled.
        init(player, playerListener, analyticsAddress,  allowMultipath, forceTeardown, false);
    }

    /**
     * Initialize the collection service.
     * @param player player adapter to give the collection service the mechanism to get asset's info and playing status (ie position, bitrate, total duration, status)
     * @param playerListener player listener to give the collection service the mechanism to get playing events(ie start, pause, resume, stop, error, stall, bitrate changes, seek)
     * @param analyticsAddress address of the collection service
     * @param allowMultipath true to allow multipath when running a VOD session
     * @param forceTeardown teardown flag given to the metric manager
     * @param allowNanoCdn true to allow the use of nanoCDN
     */
    public synchronized void init(Object player, Object playerListener, String analyticsAddress, boolean allowMultipath, boolean forceTeardown, boolean allowNanoCdn) {
        // Stored so that getURL and release act on multipath only when init allowed it.
        this.allowMultipath = allowMultipath;

        //start the collection service
        MetricManagerCmn.getMetricManager().init(player, playerListener, analyticsAddress, forceTeardown, allowNanoCdn);
        //start the multipath service
        if (allowMultipath) {
            // The metric manager is started first so it is ready before multipath begins.
            MultipathManager.getInstance().init();
        }
    }

    /**
     * Rewrite the stream content URL into a proxy URL adapted to the collection service
     *
     * @param contentURL stream content url
     * @return proxy URL recognized by the analytics collection service
     */
    public String getURL(String contentURL) {
        String sRet = MetricManagerCmn.getMetricManager().startStreamingSessionWithRedirect(contentURL);
        // A null or empty result is given back unchanged.
        if (allowMultipath && sRet != null && !sRet.isEmpty()) {
            // The rewritten URL is given back to the metric manager so stats refer to the
            // multipath port.
            sRet = MultipathManager.getInstance().rewriteUrl(sRet);
            MetricManagerCmn.getMetricManager().setRedirectUrl(sRet);
        }
        return sRet;
    }

    /**
     * To get the query string on a live M3U8 content
     * @return query string on MPD request
     */
    public String getQuery() {
        return MetricManagerCmn.getMetricManager().getQuery();
    }

    /**
     * To set the redirected & the content url manually for stats collecting
     *
     * @param contentURL   content url of the steaming asset
     * @param redirectURL redirected url with the session id
     */
    public void startStreamingSession(String contentURL, String redirectURL) {
        MetricManagerCmn.getMetricManager().startStreamingSession(contentURL, redirectURL);
    }

    /**
     * To set only the streaming url manually for stats collecting
     *
     * @param streamingURL streaming url of the asset
     */
    public void startStreamingSession(String streamingURL) {
        MetricManagerCmn.getMetricManager().startStreamingSession(streamingURL);
    }

    /**
     * To inform the collection service that a session has ended (ie. a movie stops)
     */
    public void stopStreamingSession() {
        MetricManagerCmn.getMetricManager().stopStreamingSession();
    }

    /**
     * To stop the collection service
     */
    public void release() {
        MetricManagerCmn.getMetricManager().release();
        // Uses the flag from the last init; with no init it stays false and multipath is not
        // stopped.
        if (allowMultipath) {
            MultipathManager.getInstance().release();
        }
    }

    /**
     * Get the version of the interface
     *
     * @return Interface version
     */
    public String getVersion() {
        return MetricManagerCmn.getMetricManager().getVersion();
    }

    /**
     * to register the listener to get display statistics, and to know when the stats session is over
     *
     * @param debugListener listener notified with the session statistics
     */
    public void registerOSDstatistics(Listener debugListener) {
        MetricManagerCmn.getMetricManager().setSessionListener(debugListener);
    }

    /**
     * To get the listener instance to add it to the player's listener
     *
     * @return interface listener
     */
    public Object getListener() {
        return MetricManagerCmn.getMetricManager();
    }

    /**
     * To give the context application to the Singleton
     *
     * @param ctx Application context
     */
    public void setContext(Context ctx) {
        MetricManagerCmn.getMetricManager().setContext(ctx);
    }

    /**
     * To set the client max bitrate
     *
     * @param bitrateKbps max bitrate in kb/s
     */
    public void setMaxBitrateKbps(int bitrateKbps) {
        // Takes effect only at the next nanoCDN init, since the value is read when building start
        // options.
        NanoCdnManager.getInstance().setMaxBitrate(bitrateKbps);
    }

    /**
     * Interface to get the json statistics to display it on some OSD
     */
    public interface Listener {
        /**
         * Receives the session statistics as a JSON string when a session ends.
         */
        public void onSessionEndsWithMetric(String internalSessionKPI);
    }
}
