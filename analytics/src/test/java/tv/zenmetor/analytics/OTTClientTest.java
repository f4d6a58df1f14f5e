/*
 * Runs the client facade end to end against the stub platform on port 18080 that SessionTestBase
 * starts. It covers init argument checks, the redirector round trip and multipath rewrite done by
 * getURL, the nanoCDN host in the query, creation posts for directly started sessions, the
 * end-of-session post and its OSD text, the umbrella CDN call, and the device type. The client,
 * event listener and metric manager are singletons shared by every test, so each test calls init
 * before anything else.
 */
package tv.zenmetor.analytics;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import tv.zenmetor.analytics.model.Metric;
import tv.zenmetor.stubs.StubHttpServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class OTTClientTest extends SessionTestBase {

    @Test
    public void initTakesOnlyAGenericPlayer() throws Exception {
        try {
            // An Object is not an IGenericPlayerApi, so init must throw IllegalArgumentException.
            // The next init on the real player then goes ahead as usual.
            client.init(new Object(), null, ADDRESS, false);
            fail("a player that is not an IGenericPlayerApi is refused");
        } catch (IllegalArgumentException expected) {
            // refused by the generic metric manager
        }
        client.init(player, null, ADDRESS, true);
        assertEquals("1.2", client.getVersion());
        // The listener must be the very singleton that manages metrics for generic players.
        assertSame(GenericPlayerMetricManager.getInstance(), client.getListener());
        client.release();
        // Once the client is released, the multipath stats come back as an empty string.
        assertEquals("", MultipathManager.getInstance().getStats("s", 1));
    }

    @Test
    public void getUrlAsksTheRedirectorAndRewritesForMultipath() throws Exception {
        client.init(player, null, ADDRESS, true);
        // Multipath is on here, because the last init argument is true. getURL sends the content
        // path, with bk-ml=1 added, to the stub, which answers 302 to a path holding a new ticket
        // in brackets.
        String url = client.getURL(CONTENT);

        assertEquals("GET /live/channel.m3u8?bk-ml=1", platform.requests().get(0).toString());
        String ticket = ticketOf(url);
        // Multipath keeps the path, the query and the ticket, in both the brackets and the us
        // parameter, but moves the host to a local port other than 18080.
        assertTrue(url, url.matches("http://localhost:\\d+/\\[" + ticket + "\\]/live/channel\\.m3u8\\?bk-ml=1&us=" + ticket));
        assertFalse(url, url.contains(":18080/"));
        // The ticket from the redirect becomes the session ID of the current metric.
        assertEquals(ticket, manager().retrieveMetrics().getSessionID());
        client.release();
    }

    @Test
    public void queryNamesTheNanoCdnHostOnlyWhenAllowedAndAnswering() throws Exception {
        // The extra init flags allow the nanoCDN host lookup. Nothing listens on 18081 yet, so the
        // query holds only bk-ml=1.
        client.init(player, null, ADDRESS, false, false, true);
        assertEquals("bk-ml=1", client.getQuery());
        StubHttpServer nanoCdn = new StubHttpServer(18081);
        try {
            // Once a server answers on 18081, getQuery fetches /nanocdnstatus.xml from it and adds
            // nanocdnhost=localhost.
            assertEquals("bk-ml=1&nanocdnhost=localhost", client.getQuery());
            assertEquals("GET /nanocdnstatus.xml", nanoCdn.requests().get(0).toString());
            // The short init does not allow the lookup, so the host is dropped even though 18081
            // still answers.
            client.init(player, null, ADDRESS, false);
            assertEquals("bk-ml=1", client.getQuery());
        } finally {
            nanoCdn.stop();
        }
    }

    @Test
    public void directSessionPostsTheCreationMetricUnlessTheUrlSaysOtherwise() throws Exception {
        client.init(player, null, ADDRESS, false);
        // The URL already holds a ticket, so no redirector call is made. The session ID t1 is read
        // from the brackets, and a creation metric is posted with start "true" and a startup time.
        client.startStreamingSession("http://localhost:18080/[t1]/live/x.m3u8");
        JSONObject creation = posted("\"t1\"");
        assertEquals("true", creation.getString("start"));
        assertTrue(creation.has("startup_time"));

        // bk-session=true, bk-teardown=true and a bk-session_id parameter each suppress the
        // creation post, as the request count below shows.
        client.startStreamingSession("http://localhost:18080/[t2]/live/x.m3u8?bk-session=true");
        client.startStreamingSession("http://localhost:18080/[t3]/live/x.m3u8?bk-teardown=true");
        client.startStreamingSession("http://localhost:18080/[t4]/live/x.m3u8?bk-session_id=t5");
        client.startStreamingSession("http://localhost:18080/[t6]/live/x.m3u8");
        posted("\"t6\"");
        // Only the posts for t1 and t6 reached the platform.
        assertEquals(2, platform.requests().size());

        // The two-argument form records both the content URL and the redirected URL, takes t7 as
        // the session ID, and posts no creation metric either, since the count stays at 2.
        client.startStreamingSession(CONTENT, "http://localhost:18080/[t7]/live/channel.m3u8?us=t7");
        Metric metric = manager().retrieveMetrics();
        assertEquals("t7", metric.getSessionID());
        assertEquals(CONTENT, metric.getContentURL());
        assertEquals("http://localhost:18080/[t7]/live/channel.m3u8?us=t7", metric.getRedirectedURL());
        assertEquals(2, platform.requests().size());
    }

    @Test
    public void stopPostsTheSessionMetricOnceAndHandsItsTextToTheListener() throws Exception {
        final List<String> osd = new ArrayList<>();
        client.init(player, null, ADDRESS, false);
        client.registerOSDstatistics(osd::add);
        String url = client.getURL(CONTENT);
        // This gives one layer at 800 from the switch onward, plus one stall lasting at least 50
        // ms.
        events.onSessionStart();
        events.onLayerSwitch();
        Thread.sleep(50);
        events.onStallStart();
        Thread.sleep(50);
        events.onStallEnd(true);
        // Position 30 of the player's 600 duration is reported as completion 50, i.e. thousandths
        // of the duration (30/600 × 1000).
        player.position = 30;
        client.stopStreamingSession();

        JSONObject json = posted("/fservices/metricsReceiver");
        assertEquals(ticketOf(url), json.getString("session_id"));
        assertEquals("false", json.getString("start"));
        // A session that ends without an error reports status 200.
        assertEquals(200, json.getInt("status_code"));
        assertEquals(url, json.getString("redirect_url"));
        assertEquals(CONTENT, json.getString("content_url"));
        assertEquals("VOD", json.getString("playback_type"));
        assertEquals(50, json.getInt("completion"));
        assertEquals(1, json.getInt("cnt_stall"));
        // The 50 ms sleep between stall start and stall end bounds the total stall time from
        // below.
        assertTrue(json.getInt("total_stall_time") >= 50);
        assertEquals(800, json.getInt("max_bitrate"));
        // The 800 layer runs from the switch through both 50 ms sleeps, so it gets at least 100
        // ms.
        assertTrue(json.getJSONObject("time_spent_per_layer").getInt("800") >= 100);
        assertEquals("TestPlayer", json.getString("player_name"));
        assertEquals("smartphone", json.getString("device_type"));
        // The OSD listener gets the text of the last session metric.
        assertEquals(manager().getLastSession().toString(), osd.get(0));

        // A second stop must neither post nor call the listener again. The 300 ms wait gives a
        // late request time to land. The two requests are the redirect GET and the single metric
        // post.
        client.stopStreamingSession();
        Thread.sleep(300);
        assertEquals(2, platform.requests().size());
        assertEquals(1, osd.size());
    }

    @Test
    public void umbrellaCdnGivesTheRedirectUrlAndSetsTheSessionId() throws Exception {
        client.init(player, null, ADDRESS, false);
        // The umbrella CDN API is reached at localhost port 80 here, so the stub listens there.
        StubHttpServer umbrella = new StubHttpServer(80);
        try {
            // The content URL is posted as JSON to /api/v1/redirector. redirect_url and session_id
            // are read from the reply.
            String url = RedirectorCDNManager.getInstance().getRedirectedUrlFromUCDN("http://localhost:18080/vod/movie.mpd");
            StubHttpServer.Request request = umbrella.requests().get(0);
            assertEquals("POST /api/v1/redirector", request.method + " " + request.uri);
            assertEquals("http://localhost:18080/vod/movie.mpd", new JSONObject(request.body).getString("url"));
            String ticket = ticketOf(url);
            assertEquals("http://localhost:18080/[" + ticket + "]/vod/movie.mpd?us=" + ticket, url);
            assertEquals(ticket, manager().retrieveMetrics().getSessionID());
        } finally {
            umbrella.stop();
        }
    }

    @Test
    public void deviceTypeFollowsTheScreenSize() {
        client.init(player, null, ADDRESS, false);
        // With a context set, the device type follows the screen configuration: the default
        // qualifiers give smartphone, and an xlarge landscape screen gives tablet.
        client.setContext(RuntimeEnvironment.getApplication());
        try {
            assertEquals("smartphone", manager().retrieveMetrics().getDeviceType());
            RuntimeEnvironment.setQualifiers("w1280dp-h800dp-xlarge-land-mdpi");
            assertEquals("tablet", manager().retrieveMetrics().getDeviceType());
        } finally {
            // The context is cleared again so that later tests on the singleton see no screen.
            client.setContext(null);
        }
    }
}
