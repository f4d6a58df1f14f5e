/*
 * Unit tests for the request Utils singleton. They cover ticket extraction from stream URLs, the
 * teardown and session-created flags read from the query, and the JSON built for creation,
 * end-of-session and periodic metrics. They also cover the merging and per-layer summing of
 * bitrate ranges, and the field order of the teardown metrics string.
 */
package tv.zenmetor.analytics.request;

import android.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tv.zenmetor.analytics.model.BitrateRange;
import tv.zenmetor.analytics.model.CreationMetric;
import tv.zenmetor.analytics.model.Metric;
import tv.zenmetor.analytics.model.PeriodicMetric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RequestUtilsTest {

    private final Utils utils = Utils.getInstance();

    @Test
    public void ticketComesFromSessionIdThenBracketsThenIpv4HostThenIsGenerated() {
        String hostTicket = "abcdefghij0123450123abcdefghij01";
        // bk-session_id wins over both the brackets and the path segment.
        assertEquals("sid", utils.getTicket("http://127.0.0.2/[br]/" + hostTicket + "/x.m3u8?bk-session_id=sid"));
        // Only the part of the bracket text before the dot is kept: [br.1] gives br.
        assertEquals("br", utils.getTicket("http://127.0.0.2:80/[br.1]/" + hostTicket + "/x.m3u8"));
        // With no brackets, the path segment after the IPv4 host is taken as the ticket.
        assertEquals(hostTicket, utils.getTicket("http://127.0.0.2:80/" + hostTicket + "/x.m3u8"));

        // When no ticket is found, one is generated: Base64 of digits, a '|', and more text.
        String generated = utils.getTicket("http://127.0.0.2/not-a-ticket/x.m3u8");
        assertTrue(new String(Base64.decode(generated, Base64.DEFAULT)).matches("\\d+\\|.+"));
    }

    @Test
    public void teardownAndSessionCreatedFlagsComeFromTheQuery() {
        // true and 1 both turn teardown on.
        assertTrue(utils.getTeardown("http://h/x?bk-teardown=true"));
        assertTrue(utils.getTeardown("http://h/x?a=1&bk-teardown=1"));
        assertFalse(utils.getTeardown("http://h/x?bk-teardown=false"));
        // Only the query counts; the same text in the path is ignored.
        assertFalse(utils.getTeardown("http://h/bk-teardown=true"));

        // A bk-session_id alone marks the session as created, even next to bk-session=false.
        assertTrue(utils.getSessionCreated("http://h/x?bk-session_id=abc&bk-session=false"));
        // The value is compared without regard to case.
        assertTrue(utils.getSessionCreated("http://h/x?bk-session=True"));
        assertFalse(utils.getSessionCreated("http://h/x?bk-session=0"));
        assertFalse(utils.getSessionCreated("http://h/x"));
    }

    @Test
    public void jsonBuildersLeaveOutNegativeOrEmptyValuesAndNeedASessionId() throws Exception {
        Metric metric = new Metric();
        metric.setSessionID("s1");
        // A normal end is posted as status 200.
        metric.setStatusCode(Metric.BPStatusCode.BPSessionEndsNormally);
        // A zero count is kept in the JSON, while unset or empty values are left out.
        metric.setNumberOfStalls(0);
        metric.setAdaptivePath(new ArrayList<BitrateRange>());
        JSONObject json = utils.paramsJsonFromEndSessionMetrics(metric);
        assertEquals("s1", json.getString("session_id"));
        assertEquals(200, json.getInt("status_code"));
        assertEquals("false", json.getString("start"));
        assertEquals(0, json.getInt("cnt_stall"));
        assertFalse(json.has("startup_time"));
        assertFalse(json.has("content_url"));
        assertFalse(json.has("time_spent_per_layer"));

        metric.setSessionID("");
        // An empty or null session ID makes each builder return null.
        assertNull(utils.paramsJsonFromEndSessionMetrics(metric));
        assertNull(utils.paramsJsonFromCreationMetrics(new CreationMetric(null, 10, true)));
        assertNull(utils.paramsJsonFromPeriodicMetrics(new PeriodicMetric("", 0, 0, 0, 0, 0, 0, 0)));

        // The startup time is posted as a string. start is "true" even though the last argument is
        // false.
        JSONObject creation = utils.paramsJsonFromCreationMetrics(new CreationMetric("s2", 120, false));
        assertEquals("120", creation.getString("startup_time"));
        assertEquals("true", creation.getString("start"));

        // The periodic kind is marked by start "Periodic". The -1 argument, here the instant
        // bitrate, is left out.
        JSONObject periodic = utils.paramsJsonFromPeriodicMetrics(new PeriodicMetric("s3", 1, 200, 0, 0, -1, 2, 3));
        assertEquals("Periodic", periodic.getString("start"));
        assertEquals(200, periodic.getInt("total_stall_time_prd"));
        assertFalse(periodic.has("instant_bitrate_prd"));
    }

    @Test
    public void adaptivePathMergesNeighboursWhileTimePerLayerSumsEachBitrate() throws Exception {
        // Each range is start, end and bitrate, so the durations are 2000, 1000, 3000 and 4000.
        List<BitrateRange> ranges = Arrays.asList(new BitrateRange(0, 2000, 500), new BitrateRange(2000, 3000, 500),
                new BitrateRange(3000, 6000, 800), new BitrateRange(6000, 10000, 500));

        // The two neighbouring 500 ranges merge into 3000. The last 500 range is not next to them
        // and stays apart.
        assertEquals("500:3000.0,800:3000.0,500:4000.0", simple(utils.mergeDuplicateBitrateRange(ranges)));
        List<BitrateRange> perLayer = utils.timeSpentPerLayerFromAdaptivePath(ranges);
        // Per layer, every 500 range is summed: 2000 + 1000 + 4000 = 7000.
        assertEquals("500:7000.0,800:3000.0", simple(perLayer));
        // Merging and summing leave the input ranges untouched.
        assertEquals(2000f, ranges.get(0).getDuration(), 0f);

        Metric metric = new Metric();
        metric.setSessionID("s1");
        metric.setStatusCode(Metric.BPStatusCode.BPSessionEndsNormally);
        metric.setAdaptivePath(perLayer);
        // The per-layer list becomes time_spent_per_layer, keyed by bitrate.
        JSONObject layers = utils.paramsJsonFromEndSessionMetrics(metric).getJSONObject("time_spent_per_layer");
        assertEquals(7000, layers.getInt("500"));
        assertEquals(3000, layers.getInt("800"));
    }

    @Test
    public void teardownMetricsStringKeepsItsFieldOrder() {
        // The numbered arguments make the field order visible in the output string.
        Metric metric = new Metric("s1", Metric.BPStatusCode.BPNetworkingError, 1, 2, "VOD", 3, 4, 5L, 6, 7, 8, 9, 10, 11,
                "http://c", "http://r", 12, 13, 14, 15, Arrays.asList(new BitrateRange(0, 1500, 800)), -1L,
                "player", "v1", "android", "15", "tablet");
        // The session ID, the status code, both URLs and the -1L value do not appear. The 5L value
        // comes after 15, and the path ends the string as bitrate:duration.
        assertEquals("1+player+v1+android+15+tablet+2+3+4+VOD+6+7+8+9+10+11+12+13+14+15+5+800:1500.0",
                metric.getTeardownMetricsString());
    }

    /**
     * Renders ranges as comma-separated bitrate:duration pairs through a Metric.
     */
    private static String simple(List<BitrateRange> ranges) {
        Metric metric = new Metric();
        metric.setAdaptivePath(ranges);
        return metric.getAdaptivePathSimpleString();
    }
}
