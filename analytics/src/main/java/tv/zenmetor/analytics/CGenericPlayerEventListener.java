/*
 * Forwards player state queries and playback events to the shared GenericPlayerMetricManager
 * singleton, so callers can report metrics without holding that manager. Each method fetches the
 * manager on every call and passes its arguments through unchanged. The listener keeps no state
 * except its own lazily created instance.
 */
package tv.zenmetor.analytics;

import tv.zenmetor.analytics.model.Metric;

public class CGenericPlayerEventListener {

    /**
     * The CGenericPlayerEventListener instance
     */
    private static CGenericPlayerEventListener instance;

    private CGenericPlayerEventListener() {
    }

    /**
     * Synchronized so that two threads calling this for the first time still create only one
     * instance; every later call returns that same object.
     */
    public static synchronized CGenericPlayerEventListener getInstance() {
        if (instance == null) {
            instance = new CGenericPlayerEventListener();
        }
        return instance;
    }

    public boolean isPlaying() {
        return GenericPlayerMetricManager.getInstance().isPlaying();
    }

    public boolean isBuffering() {
        return GenericPlayerMetricManager.getInstance().isBuffering();
    }

    public boolean isStarted() {
        return GenericPlayerMetricManager.getInstance().isStarted();
    }

    /**
     * Hands the code to the manager's setStatusCode, so it replaces whatever status code the
     * manager currently holds.
     */
    public void setBKStatusCode(Metric.BPStatusCode statusCode) {
        GenericPlayerMetricManager.getInstance().setStatusCode(statusCode);
    }

    public void onPlayerError(Metric.BPStatusCode errorDescr) {
        GenericPlayerMetricManager.getInstance().onPlayerError(errorDescr);
    }

    public void onSessionStart() {
        GenericPlayerMetricManager.getInstance().onSessionStart();
    }

    public void onSessionEnd() {
        GenericPlayerMetricManager.getInstance().onSessionEnd();
    }

    public void onSeek(long begin, long end) {
        GenericPlayerMetricManager.getInstance().onSeek(begin, end);
    }

    /**
     * The one-argument form lets the manager take the seek end from the player's current position.
     */
    public void onSeek(long begin) {
        GenericPlayerMetricManager.getInstance().onSeek(begin);
    }

    public void onStallStart() {
        GenericPlayerMetricManager.getInstance().onStallStart();
    }

    /**
     * The flag goes straight through to the manager's end-of-buffering handling.
     */
    public void onStallEnd(boolean isPlaying) {
        GenericPlayerMetricManager.getInstance().onStallEnd(isPlaying);
    }

    public void onLayerSwitch() {
        GenericPlayerMetricManager.getInstance().onLayerSwitch();
    }

    /**
     * Passing a bitrate means the player is not queried; the no-argument overload reads the
     * current bitrate from the player instead.
     */
    public void onLayerSwitch(float bitrate) {
        GenericPlayerMetricManager.getInstance().onLayerSwitch(bitrate);
    }

    public void onSessionPause() {
        GenericPlayerMetricManager.getInstance().onSessionPause();
    }

    public void onSessionResume() {
        GenericPlayerMetricManager.getInstance().onSessionResume();
    }
}
