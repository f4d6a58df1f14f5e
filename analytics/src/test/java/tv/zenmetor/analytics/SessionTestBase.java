/*
 * Base for the client tests. It runs them under Robolectric, opens a stub HTTP server on port
 * 18080 before each test and closes it after, and gives them a player whose fields they set. It
 * also offers helpers that wait for a posted metric and cut the ticket out of a redirected URL.
 */
package tv.zenmetor.analytics;

import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.zenmetor.stubs.StubHttpServer;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Starts the stand-in platform on localhost:18080 around each test, and plays the app's part. */
@RunWith(RobolectricTestRunner.class)
public abstract class SessionTestBase {

    static final String ADDRESS = "http://localhost:18080";
    static final String CONTENT = "http://localhost:18080/live/channel.m3u8";

    /**
     * The tests set position, duration and bitrate directly. The status code is always 0.
     */
    static class TestPlayer implements IGenericPlayerApi {
        long position;
        long duration = 600;
        int bitrate = 800;

        public String getPlayerName() { return "TestPlayer"; }
        public String getVersion() { return "2.0"; }
        public long getTotalDuration() { return duration; }
        public long getCurrentPosition() { return position; }
        public int getCurrentBitrate() { return bitrate; }
        public int getStatuscode() { return 0; }
    }

    final OTTClient client = OTTClient.getInstance();
    final CGenericPlayerEventListener events = CGenericPlayerEventListener.getInstance();
    final TestPlayer player = new TestPlayer();
    StubHttpServer platform;

    @Before
    public void startPlatform() throws Exception {
        platform = new StubHttpServer(18080);
        // Clears any OSD listener that an earlier test left on the singleton client.
        client.registerOSDstatistics(null);
    }

    @After
    public void stopPlatform() throws Exception {
        // Runs the tasks queued on the main looper while the server still listens.
        shadowOf(Looper.getMainLooper()).idle();
        platform.stop();
    }

    MetricManagerCmn manager() {
        return MetricManagerCmn.getMetricManager();
    }

    /** The body of the first metric post that contains part, waited for at most 5 s. */
    JSONObject posted(String part) throws Exception {
        StubHttpServer.Request request = platform.await("POST", part, 5000);
        assertNotNull("no metric post with " + part, request);
        return new JSONObject(request.body);
    }

    static String ticketOf(String url) {
        return url.substring(url.indexOf('[') + 1, url.indexOf(']'));
    }
}
