/*
 * Tests that LoggerManager, a shared singleton, buffers every line whatever the log level, echoes
 * lines to logcat only when the level allows, and hands the whole buffer to its listener on
 * release. Because state persists across tests, the first test drains and resets it.
 */
package tv.zenmetor.logger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoggerManagerTest {

    @Test
    public void buffersEveryLineEchoesItByLevelAndHandsTheBufferOnRelease() {
        LoggerManager logger = LoggerManager.getInstance();
        final List<String> handed = new ArrayList<>();
        logger.setLoggerManagerListener(handed::add);
        // Releasing first hands off lines left by earlier use, so the listener and ShadowLog can
        // then be cleared to start from nothing.
        logger.releaseLoggerManager();
        handed.clear();
        ShadowLog.clear();

        // At -1 the line is still buffered but not echoed; at 0 debug is echoed but verbose is
        // not; at 1 verbose is echoed.
        logger.setLogLevel(-1);
        logger.printMetricsErrorLogs("error at none");
        logger.setLogLevel(0);
        logger.printRedirectorDebugLogs("debug at basic");
        logger.printMetricsVerboseLogs("verbose at basic");
        logger.setLogLevel(1);
        logger.printMetricsVerboseLogs("verbose at verbose");

        List<String> echoed = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            echoed.add(item.type + " " + item.tag + " " + item.msg.trim());
        }
        // Types are Android priorities: 3 is DEBUG and 2 is VERBOSE.
        assertEquals(Arrays.asList("3 RedirectorCDNManager debug at basic", "2 MetricManager verbose at verbose"), echoed);

        logger.releaseLoggerManager();
        assertEquals(1, handed.size());
        for (String line : new String[] {"[MetricManager] : error at none", "[RedirectorCDNManager] : debug at basic",
                "[MetricManager] : verbose at basic", "[MetricManager] : verbose at verbose"}) {
            assertTrue(line, handed.get(0).contains(line));
        }
        // Release also empties the buffer.
        assertEquals("", logger.getLogs());
        // Restores the singleton's listener and level for other tests.
        logger.setLoggerManagerListener(null);
        logger.setLogLevel(0);
    }

    @Test
    public void linesLoggedFromTwoThreadsAtOnceAreAllBuffered() throws Exception {
        LoggerManager logger = LoggerManager.getInstance();
        Runnable writer = () -> {
            for (int i = 0; i < 2000; i++) {
                logger.saveMetricsLogs("concurrent line");
            }
        };
        Thread first = new Thread(writer);
        Thread second = new Thread(writer);
        first.start();
        second.start();
        first.join();
        second.join();
        // A limit of -1 keeps trailing empty parts, so the part count minus one equals
        // occurrences: 2 threads × 2000 = 4000.
        assertEquals(4000, logger.getLogs().split("concurrent line", -1).length - 1);
    }
}
