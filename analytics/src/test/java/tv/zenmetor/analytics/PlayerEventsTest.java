/*
 * Opens a session with getURL, drives the singleton event listener through player callbacks, and
 * then checks the Metric left by stopStreamingSession or the JSON posted to the stub platform. The
 * tests cover the playing, buffering and started flags, how buffering splits into stalls and
 * rebuffering around seeks, the watched ratio, time-weighted bitrates, periodic posts driven by
 * the main looper, and teardown mode with its keep-alives.
 */
package tv.zenmetor.analytics;

import org.json.JSONObject;
import org.junit.Test;

import java.time.Duration;

import tv.zenmetor.analytics.model.Metric;
import tv.zenmetor.stubs.StubHttpServer;

import android.os.Looper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PlayerEventsTest extends SessionTestBase {

    @Test
    public void playerEventsDriveTheSessionAndItsMetric() throws Exception {
        client.init(player, null, ADDRESS, false);
        client.getURL(CONTENT);
        // onSessionStart sets both started and playing.
        events.onSessionStart();
        assertTrue(events.isStarted());
        assertTrue(events.isPlaying());
        // Without an argument, onLayerSwitch reads the player's bitrate: first 800, then 1500. The
        // first call only sets the starting layer, so a single switch is counted.
        events.onLayerSwitch();
        Thread.sleep(20);
        player.bitrate = 1500;
        events.onLayerSwitch();
        // A stall that comes right after a seek counts as rebuffering, not as a stall.
        events.onSeek(10, 100);
        events.onStallStart();
        assertTrue(events.isBuffering());
        events.onStallEnd(true);
        assertFalse(events.isBuffering());
        events.onSessionPause();
        assertFalse(events.isPlaying());
        events.onSessionResume();
        assertTrue(events.isPlaying());
        // The player error replaces the normal end status and is posted as code 3003.
        events.onPlayerError(Metric.BPStatusCode.BPNetworkingError);
        events.onSessionEnd();
        assertFalse(events.isStarted());
        client.stopStreamingSession();

        Metric metric = manager().getLastSession();
        assertEquals(Metric.BPStatusCode.BPNetworkingError, metric.getStatusCode());
        assertEquals(1, metric.getNumberOfRebuffering());
        assertEquals(0, metric.getNumberOfStalls());
        assertEquals(1, metric.getNumberOfSwitch());
        assertEquals(1500, (int) metric.getMaxBitrate());
        assertEquals(3003, posted("/fservices/metricsReceiver").getInt("status_code"));
    }

    @Test
    public void bufferingCountsAsAStallOnceASeekIsOverOneSecondOld() throws Exception {
        client.init(player, null, ADDRESS, false);
        client.getURL(CONTENT);
        events.onSessionStart();
        events.onSeek(0, 10);
        // Waiting 1.1 s makes the seek more than a second old, so the buffering that follows is
        // counted as a stall.
        Thread.sleep(1100);
        events.onStallStart();
        events.onStallEnd(true);
        client.stopStreamingSession();

        Metric metric = manager().getLastSession();
        assertEquals(1, metric.getNumberOfStalls());
        assertEquals(0, metric.getNumberOfRebuffering());
    }

    @Test
    public void watchingRatioMergesRangesAndIsClamped() throws Exception {
        client.init(player, null, ADDRESS, false);
        player.duration = 100;
        // The ratio is in thousandths of the duration. The ranges 0–10 and 5–20 merge into 0–20,
        // so 20/100 gives 200.
        assertEquals(200, ratioAfterWatching(0, 10, 5, 20));
        // 0–90 and 50–150 merge into 0–150, which would give 1500; it is clamped to 1000.
        assertEquals(1000, ratioAfterWatching(0, 90, 50, 150));
        // Nothing watched still gives 1, the lowest value.
        assertEquals(1, ratioAfterWatching(0, 0, 0, 0));
        // The range 5–10 lies inside 0–10 and adds nothing, so the result is 100.
        assertEquals(100, ratioAfterWatching(0, 10, 5, 10));
        player.duration = 0;
        // With zero duration the ratio is the top value, 1000.
        assertEquals(1000, ratioAfterWatching(0, 1, 1, 2));
    }

    @Test
    public void playedTimeBeforeAStallIsCountedOnceWhenPausedOrStoppedDuringIt() throws Exception {
        client.init(player, null, ADDRESS, false);
        // The test runs twice: the first run ends during the stall, the second pauses during it
        // first.
        for (boolean pause : new boolean[] {false, true}) {
            client.getURL(CONTENT);
            events.onSessionStart();
            // The 1.1 s played before the stall must come out as 1 in both runs, so a pause during
            // the stall neither adds that time again nor drops it.
            Thread.sleep(1100);
            events.onStallStart();
            if (pause) {
                events.onSessionPause();
            }
            events.onSessionEnd();
            client.stopStreamingSession();
            assertEquals(1, (int) manager().getLastSession().getDurationPlayed());
        }
    }

    /**
     * Plays from "from", seeks from seekAt to seekTo, ends at "until", and returns the watched
     * ratio in thousandths. Each call opens a new session on the shared client.
     */
    private int ratioAfterWatching(long from, long seekAt, long seekTo, long until) {
        player.position = from;
        client.getURL(CONTENT);
        events.onSessionStart();
        events.onSeek(seekAt, seekTo);
        player.position = until;
        client.stopStreamingSession();
        return (int) manager().getLastSession().getDurationWatchedInPercent();
    }

    @Test
    public void bitrateStatsAreWeightedByTimeOnEachLayer() throws Exception {
        client.init(player, null, ADDRESS, false);
        client.getURL(CONTENT);
        events.onSessionStart();
        // The layers get about 50 ms at 1000, 500 ms at 3000 and 50 ms at 1000. Weighted by time,
        // the average is about (1000×100 + 3000×500)/600 ≈ 2667. A plain mean of the three
        // switches would be about 1667.
        events.onLayerSwitch(1000f);
        Thread.sleep(50);
        events.onLayerSwitch(3000f);
        Thread.sleep(500);
        events.onLayerSwitch(1000f);
        Thread.sleep(50);
        client.stopStreamingSession();

        JSONObject json = posted("/fservices/metricsReceiver");
        assertEquals(3000, json.getInt("max_bitrate"));
        assertEquals(1000, json.getInt("min_bitrate"));
        int average = json.getInt("average_bitrate");
        assertTrue("average " + average, average > 2000 && average < 3000);
        assertEquals(2, json.getInt("cnt_layer_switch"));
        // Both stretches at 1000 add up under one key, which gives two layers.
        assertEquals(2, json.getJSONObject("time_spent_per_layer").length());
    }

    @Test
    public void periodicMetricsArePostedEachPeriod() throws Exception {
        // The periodic period is set to 1 before init. In main-looper time, one post arrives after
        // 1000 ms.
        manager().initPeriodicMetrics(1);
        client.init(player, null, ADDRESS, false);
        String url = client.getURL(CONTENT);
        events.onSessionStart();
        events.onLayerSwitch();
        // Periodic posts run on the main looper, which Robolectric holds until it is advanced.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));

        JSONObject periodic = posted("Periodic");
        assertEquals(ticketOf(url), periodic.getString("session_id"));
        assertEquals(800, periodic.getInt("instant_bitrate_prd"));
        client.stopStreamingSession();
        // The test waits for the end-of-session post before advancing the looper further.
        posted("\"start\":\"false\"");
        // Three more seconds of looper time after stop must not bring another periodic post. The
        // sleep lets any late request arrive before the count.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        Thread.sleep(300);
        assertEquals(1, count("Periodic"));
    }

    @Test
    public void teardownModeSendsKeepAlivesThenATeardownInsteadOfThePost() throws Exception {
        // The fifth init argument turns on teardown mode.
        client.init(player, null, ADDRESS, false, true);
        String url = client.getURL(CONTENT);
        // The keep-alive and teardown URLs are the redirected stream path, with the ticket in
        // brackets, plus a trailing slash.
        String base = "/[" + ticketOf(url) + "]/live/channel.m3u8/";
        events.onSessionStart();
        // The first keep-alive can take several seconds, hence the 8 s wait.
        assertNotNull(platform.await("GET", base + "keepalive?metrics=", 8000));
        client.stopStreamingSession();

        StubHttpServer.Request teardown = platform.await("GET", base + "teardown/200?metrics=", 8000);
        assertNotNull(teardown);
        // The teardown carries status 200 in its path and the metric's teardown string as its
        // query. It replaces the metricsReceiver post.
        assertTrue(teardown.uri.endsWith("?metrics=" + manager().getLastSession().getTeardownMetricsString()));
        assertEquals(0, count("metricsReceiver"));
    }

    /**
     * Counts the recorded requests whose text contains part.
     */
    private int count(String part) {
        int count = 0;
        for (StubHttpServer.Request request : platform.requests()) {
            if (request.toString().contains(part)) {
                count++;
            }
        }
        return count;
    }
}
