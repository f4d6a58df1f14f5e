/*
 * Runs the multipath and nanoCDN manager singletons directly through init and release. Multipath
 * is checked for its URL rewrite, stats JSON, logs, job stats and diversity history. NanoCDN is
 * checked for the start options it builds from the log level, the client's maximum bitrate and the
 * advanced options, read back from the library's init log line.
 */
package tv.zenmetor.analytics;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NativeManagersTest {

    @Test
    public void multipathRunsTheLibraryAndReportsItsStats() throws Exception {
        MultipathManager multipath = MultipathManager.getInstance();
        multipath.init();
        // Once started, multipath moves the host to a local port and keeps the path and query.
        String url = multipath.rewriteUrl("http://localhost:18080/[sess]/live/x.m3u8?bk-ml=1&us=sess");
        assertTrue(url, url.matches("http://localhost:\\d+/\\[sess\\]/live/x\\.m3u8\\?bk-ml=1&us=sess"));
        assertFalse(url.contains(":18080/"));

        // The connection count shows up in the stats and as the last log line.
        multipath.setNbConnection(3);
        JSONObject stats = new JSONObject(multipath.getStats("sess", MultipathManager.MULTIPATH_STATS_SINCE_START));
        assertEquals("sess", stats.getString("session_id"));
        assertEquals(3, stats.getInt("nb_connection"));
        assertTrue(multipath.getLogs().endsWith("player:nbconn:3\n"));
        // Job 7 has seen no traffic, so every figure is zero and the CDN list is empty.
        assertEquals("{\"id\":7,\"Bytes\":0,\"DurationMs\":0,\"Bitratebps\":0,\"ResponseTimeMs\":0,\"Cdn\":[] }",
                multipath.getJobStats("", 7));

        // Each saved entry gets a stamp of the form dd-dd dd:dd:dd and a semicolon, one per line,
        // in the order saved.
        multipath.saveDiversityStats("period 1");
        multipath.saveDiversityStats("period 2");
        assertTrue(multipath.getDiversityStats().matches("(?s).*\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d;period 1\n"
                + "\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d;period 2\n"));

        // After release, rewriteUrl returns its input unchanged.
        multipath.release();
        assertEquals("http://localhost:18080/x?us=sess", multipath.rewriteUrl("http://localhost:18080/x?us=sess"));
        multipath.init();
        // init works again after release. Stats of kind 0 report started as true.
        assertTrue(new JSONObject(multipath.getStats("sess", 0)).getBoolean("started"));
    }

    @Test
    public void multipathRewritesOnlyUrlsCarryingTheSessionParameter() {
        MultipathManager multipath = MultipathManager.getInstance();
        multipath.init();
        // A URL without the us parameter is left unchanged.
        assertEquals("http://localhost:18080/live/x.m3u8?bk-ml=1", multipath.rewriteUrl("http://localhost:18080/live/x.m3u8?bk-ml=1"));
        // A percent-encoded "us%3dsess" still counts as the parameter, so the URL is rewritten.
        assertFalse(multipath.rewriteUrl("http://localhost:18080/live/x.m3u8?a=1&us%3dsess").contains(":18080/"));
    }

    @Test
    public void nanoCdnStartsTheLibraryWithItsOptionsAndReadsItsLogs() {
        NanoCdnManager nanoCdn = NanoCdnManager.getInstance();
        nanoCdn.setLogLevel(NanoCdnManager.NANOCDN_LOG_LEVEL_INFO);
        // The client's maximum bitrate in kbps becomes --max-wanbps in bits per second: 5000 gives
        // 5000000, along with --wanbps-rate-ctrl 1.
        OTTClient.getInstance().setMaxBitrateKbps(5000);
        nanoCdn.setAdvOptions("--extra 1");
        nanoCdn.init();
        String options = lastStartOptions(nanoCdn.getLogs());
        // The INFO log level shows up as --log-level 6.
        assertTrue(options, options.startsWith(" --lan-if lo --log-level 6 --multicast "));
        assertTrue(options, options.contains(" --max-wanbps 5000000 --wanbps-rate-ctrl 1 "));
        // The advanced options come last, after a space, so two spaces precede them.
        assertTrue(options, options.endsWith("  --extra 1"));
        assertFalse(nanoCdn.getVersion().isEmpty());

        nanoCdn.release();
        // release empties both the version and the logs.
        assertEquals("", nanoCdn.getVersion());
        assertEquals("", nanoCdn.getLogs());
        // A zero maximum bitrate leaves out --max-wanbps. With empty advanced options,
        // --dash-obs-factor 2 ends the list.
        OTTClient.getInstance().setMaxBitrateKbps(0);
        nanoCdn.setAdvOptions("");
        nanoCdn.init();
        options = lastStartOptions(nanoCdn.getLogs());
        assertFalse(options, options.contains("--max-wanbps"));
        assertTrue(options, options.endsWith("--dash-obs-factor 2 "));
        nanoCdn.release();
    }

    /**
     * Returns the text between the last init marker in the logs and the next ')'. It fails if the
     * marker is missing.
     */
    private static String lastStartOptions(String logs) {
        String marker = "Init lib nanocdn Successfull (options:";
        int start = logs.lastIndexOf(marker);
        assertTrue(logs, start >= 0);
        return logs.substring(start + marker.length(), logs.indexOf(')', start));
    }
}
