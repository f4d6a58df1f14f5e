/*
 * Plays one full session the way an app would. It opens stub servers for the platform on 18080 and
 * the nanoCDN status page on 18081, then sets up the client with multipath and the nanoCDN lookup.
 * It gets the query and the redirected URL, plays through layer switches, a seek, a stall and a
 * pause, then stops. It asserts nothing: it prints what the OSD listener and both servers
 * received.
 */
package tv.zenmetor.example;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import tv.zenmetor.analytics.CGenericPlayerEventListener;
import tv.zenmetor.analytics.IGenericPlayerApi;
import tv.zenmetor.analytics.OTTClient;
import tv.zenmetor.stubs.StubHttpServer;

/**
 * The app's part of one session: a small player, zenmetor set up on it, the player's events, and
 * what reached the platform. Robolectric is its Android host.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ExampleApp {

    /** The app's player: it moves its position and bitrate along as the example plays. */
    static class Player implements IGenericPlayerApi {
        long position;
        int bitrate = 800;

        public String getPlayerName() { return "ExamplePlayer"; }
        public String getVersion() { return "1.0"; }
        public long getTotalDuration() { return 600; }
        public long getCurrentPosition() { return position; }
        public int getCurrentBitrate() { return bitrate; }
        public int getStatuscode() { return 0; }
    }

    @Test
    public void run() throws Exception {
        StubHttpServer platform = new StubHttpServer(18080);
        StubHttpServer nanoCdn = new StubHttpServer(18081);
        Player player = new Player();
        StringBuilder osd = new StringBuilder();

        OTTClient client = OTTClient.getInstance();
        // Multipath is on and the nanoCDN lookup is allowed.
        client.init(player, null, "http://localhost:18080", true, false, true);
        client.registerOSDstatistics(osd::append);
        // The query is taken while 18081 is answering, so it should name the nanoCDN host.
        String query = client.getQuery();
        String url = client.getURL("http://localhost:18080/live/channel.m3u8");

        CGenericPlayerEventListener events = CGenericPlayerEventListener.getInstance();
        events.onSessionStart();
        play(player, 300);
        events.onLayerSwitch();
        play(player, 300);
        // The next onLayerSwitch reads 1500 from the player.
        player.bitrate = 1500;
        events.onLayerSwitch();
        play(player, 300);
        // Java evaluates the arguments left to right, so the old position is passed first and the
        // assignment then makes 120 the seek target.
        events.onSeek(player.position, player.position = 120);
        // 1200 ms of play puts the seek more than a second in the past, so the buffering that
        // follows counts as a stall.
        play(player, 1200);
        events.onStallStart();
        Thread.sleep(200);
        events.onStallEnd(true);
        play(player, 300);
        events.onSessionPause();
        Thread.sleep(200);
        events.onSessionResume();
        play(player, 300);
        events.onSessionEnd();
        client.stopStreamingSession();

        // Waits up to 10 s. When no post arrives, the null is printed, not failed.
        StubHttpServer.Request metrics = platform.await("POST", "/fservices/metricsReceiver", 10000);
        System.out.println("query: " + query);
        System.out.println("redirected URL: " + url);
        System.out.println("OSD statistics:\n" + osd);
        System.out.println("requests received by the platform:");
        for (StubHttpServer.Request request : platform.requests()) {
            System.out.println("  " + request);
        }
        System.out.println("requests received by the nanoCDN status page:");
        for (StubHttpServer.Request request : nanoCdn.requests()) {
            System.out.println("  " + request);
        }
        System.out.println(metrics == null ? "no metric post arrived" : "metric post arrived");
        // The client is released before the servers it talks to are closed.
        client.release();
        platform.stop();
        nanoCdn.stop();
    }

    /**
     * Sleeps for millis, then moves the position on by whole seconds plus one: 300 ms adds 1, and
     * 1200 ms adds 2.
     */
    private static void play(Player player, long millis) throws InterruptedException {
        Thread.sleep(millis);
        player.position += millis / 1000 + 1;
    }
}
