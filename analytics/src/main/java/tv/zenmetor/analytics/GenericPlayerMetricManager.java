/*
 * Adapts a player that implements IGenericPlayerApi to the shared metric logic in
 * MetricManagerCmn. The player supplies position, duration, bitrate, name and version, and the
 * listener events are mapped onto the base class handlers (session start and end, seek, stall,
 * layer switch, pause and resume). The single instance is created and registered through
 * useMetricManager when the class is first initialized. The player arrives through initPlayer, and
 * until then the getters return 0 or null.
 */
package tv.zenmetor.analytics;

import tv.zenmetor.analytics.model.Metric;
import tv.zenmetor.logger.LoggerManager;

public class GenericPlayerMetricManager extends MetricManagerCmn implements IGenericPlayerEventListener {

    /**
     * The GenericPlayerMetricManager instance
     */
    private static GenericPlayerMetricManager instance;
    /**
     * The IGenericPlayerApi instance
     */
    private IGenericPlayerApi playerApi;
    private static String version = "1.0";

    static {
        // Runs once, during class initialization, so the instance exists and useMetricManager has
        // been called before any outside getInstance call returns.
        getInstance().useMetricManager();
    }

    public static synchronized GenericPlayerMetricManager getInstance() {
        if (instance == null) {
            instance = new GenericPlayerMetricManager();
        }
        return instance;
    }

    /**
     * Private constructor. Not callable!
     */
    private GenericPlayerMetricManager() {
    }

    @Override
    protected void initPlayer(Object player) {
        // A null player and any object that does not implement IGenericPlayerApi are both
        // rejected. In either case playerApi keeps its previous value.
        if (player == null) {
            throw new NullPointerException("player must not be null");
        }
        if (!(player instanceof IGenericPlayerApi)) {
            throw new IllegalArgumentException(
                    "player object must be IGenericPlayerApi type");
        }

        playerApi = (IGenericPlayerApi) player;
    }

    @Override
    protected String getSDKVersion() {
        return "1.2";
    }

    @Override
    protected void initPlayerListener(Object playerListener) {
    }

    @Override
    protected void initSessionPlayerObjects() {

    }

    @Override
    protected void releaseSessionPlayerObjects() {
    }

    @Override
    protected long getPlayerPosition() {
        // Returns 0 until initPlayer has set a player, so an early call does not fail.
        if (playerApi != null) {
            return playerApi.getCurrentPosition();
        }
        return 0;
    }

    @Override
    protected long getPlayerTotalDuration() {
        if (playerApi != null) {
            return playerApi.getTotalDuration();
        }
        return 0;
    }

    @Override
    protected String retrievePlayerVersion() {
        if (playerApi != null) {
            return playerApi.getVersion();
        }
        return null;
    }

    @Override
    protected String retrievePlayerName() {
        if (playerApi != null) {
            return playerApi.getPlayerName();
        }
        return null;
    }

    @Override
    public int getCurrentBitrate() {
        if (playerApi != null) {
            return playerApi.getCurrentBitrate();
        }
        return 0;
    }

    @Override
    public void onPlayerInit() {
    }

    @Override
    public void onSessionStart() {
        onStartup();
    }

    @Override
    public void onSessionEnd() {
        onStop();
    }

    @Override
    public void onSeek(long begin, long end) {
        onJump(begin, end);
    }

    @Override
    public void onSeek(long begin) {
        // The seek end is the player position at the moment of this call. For example,
        // onSeek(5000) with the player at 12000 records a jump from 5000 to 12000. With no player
        // set, the end is 0.
        onJump(begin, getPlayerPosition());
    }

    @Override
    public void onStallStart() {
        onStartBuffering();
    }

    @Override
    public void onStallEnd(boolean isPlaying) {
        onBufferingEnd(isPlaying);
    }

    @Override
    public void onLayerSwitch() {
        // Uses the player's current bitrate, which is 0 when no player is set.
        onLayerChanged(getCurrentBitrate());
    }

    @Override
    public void onLayerSwitch(float bitrate) {
        onLayerChanged(bitrate);
    }

    @Override
    public void onSessionPause() {
        onPause();
    }

    @Override
    public void onSessionResume() {
        onResume();
    }

    @Override
    public void onPlayerError(Metric.BPStatusCode errorCode) {
        // No base-class handler is called for errors. The error is logged and then written
        // straight into mStatusCode, replacing any earlier status.
        LoggerManager.getInstance().saveMetricsLogs("on player error : " + errorCode);
        mStatusCode = errorCode;
    }
}
