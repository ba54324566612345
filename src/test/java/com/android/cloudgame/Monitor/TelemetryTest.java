/*
 * Robolectric tests of the monitoring layer, each checking the JSON events written under the log
 * tag MonitorEvent. A shared helper parses those log lines back and filters them by event name, so
 * every assertion reads what was actually logged. The tests cover engine extras attached to stream
 * events and dropped after destroy, capture frame-rate and jank counting, a stream added while a
 * statistics round is being logged, traffic rates worked out from two counter samples, and how the
 * pod id follows the device serial properties.
 */
package com.android.cloudgame.Monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.TrafficStats;
import android.os.Handler;
import android.os.Looper;

import com.android.cloudgame.statistics.StreamStatistics;
import com.volcengine.cloudgame.cgengine.AudioCaptureType;
import com.volcengine.cloudgame.cgengine.PodInfo;
import com.volcengine.cloudgame.cgengine.StreamingEngine;
import com.volcengine.cloudgame.cgengine.VideoCaptureType;
import com.volcengine.cloudgame.device.DeviceInfo;
import com.volcengine.cloudgame.utils.SystemUtils;
import com.volcengine.cloudgame.utils.TrafficStatsHandler;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class TelemetryTest {

    /** The uid's traffic counters, which Robolectric doesn't let a test set. */
    @Implements(TrafficStats.class)
    public static class ShadowUidTraffic {
        /**
         * Static because the shadowed methods are static; the traffic test sets and bumps them
         * between its two samples.
         */
        static long rxBytes;
        static long txBytes;

        @Implementation
        protected static long getUidRxBytes(int uid) { return rxBytes; }

        @Implementation
        protected static long getUidTxBytes(int uid) { return txBytes; }

        /**
         * Packet counts stay at zero, so only the byte counters drive the rates checked below.
         */
        @Implementation
        protected static long getUidRxPackets(int uid) { return 0; }

        @Implementation
        protected static long getUidTxPackets(int uid) { return 0; }
    }

    /**
     * Parses every message logged under MonitorEvent as a JSON object and keeps those whose event
     * field equals name, in log order; a message that isn't JSON makes it throw. ShadowLog keeps
     * the whole test's log, so later calls still return earlier events.
     */
    private static List<JSONObject> events(String name) throws Exception {
        List<JSONObject> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MonitorEvent")) {
            JSONObject event = new JSONObject(item.msg);
            if (event.getString("event").equals(name)) {
                events.add(event);
            }
        }
        return events;
    }

    @Test
    public void engineEventCarriesTheEngineExtrasUntilDestroy() throws Exception {
        // The extras string carries gameId and CallingId, which each event's extra is expected to
        // show as game_id and log_id.
        StreamingEngine.create(RuntimeEnvironment.getApplication(), new PodInfo(), null,
                "{\"gameId\":\"g1\",\"CallingId\":\"log-1\"}",
                VideoCaptureType.VIDEO_CAPTURE_INNER, AudioCaptureType.AUDIO_CAPTURE_INNER);
        // Registers the room, which the next event is expected to carry in its metric as
        // engine_room_id; that event is the first stream_user_joined entry, hence index 0.
        MonitorEngineHelper.initStreamEngine("app", "room1", "pod");
        MonitorEngineHelper.reportStreamClientUserJoined("room1", "u1");
        JSONObject event = events("stream_user_joined").get(0);
        JSONObject extra = event.getJSONObject("extra");
        assertEquals(StreamingEngine.version(), extra.getString("stream_sdk_version"));
        assertEquals("g1", extra.getString("game_id"));
        assertEquals("log-1", extra.getString("log_id"));
        // pod_id must be exactly eighteen digits.
        assertTrue(extra.getString("pod_id").matches("\\d{18}"));
        assertTrue(extra.getLong("totol_elaesped") >= 0);
        JSONObject metric = event.getJSONObject("metric");
        assertEquals("room1", metric.getString("engine_room_id"));
        assertEquals("u1", metric.getString("client_user_id"));

        // After destroy the same report is expected to lose both the engine extras and the room
        // id; it is the second stream_user_joined entry in the log, so index 1.
        StreamingEngine.destroy();
        MonitorEngineHelper.reportStreamClientUserJoined("room1", "u1");
        JSONObject after = events("stream_user_joined").get(1);
        assertFalse(after.getJSONObject("extra").has("game_id"));
        assertFalse(after.getJSONObject("metric").has("engine_room_id"));
    }

    @Test
    public void streamStatisticsReportsFpsAndJank() throws Exception {
        StreamStatistics stats = new StreamStatistics("room", 1, new Handler(Looper.getMainLooper()));
        // Four even gaps, then one long enough to be both a jank and a stall.
        for (long gap : new long[] {0, 20, 20, 20, 20, 250}) {
            // Real sleeps give real gaps: the four 20 ms gaps set a frame rate, and the 250 ms gap
            // is expected to count once as a jank and once as a stall, so both counters read 1.
            // Idling the main looper after each frame runs whatever the statistics posted to its
            // handler.
            Thread.sleep(gap);
            stats.onCaptureFrame(3, 720, 1280);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Map<String, Object> report = stats.getReport();
        assertTrue((int) report.get("capture_fps") > 0);
        assertEquals(1, report.get("capture_jank_times"));
        assertEquals(1, report.get("capture_stall_count"));
        // A second report at once may fall in the same millisecond.
        assertNotNull(stats.getReport().get("capture_fps"));
    }

    @Test
    public void streamAddedDuringAReportLeavesTheRoundWhole() throws Exception {
        // The helper is a process-wide singleton whose report loop Robolectric drops between tests;
        // build a fresh one.
        Field instance = MonitorCaptureVideoHelper.class.getDeclaredField("instance");
        // Nulling the private static instance makes getInstance build a new helper with its own
        // report handler.
        instance.setAccessible(true);
        instance.set(null, null);
        MonitorCaptureVideoHelper helper = MonitorCaptureVideoHelper.getInstance();
        helper.createStreamStatistics("r1", 1);
        helper.createStreamStatistics("r2", 1);
        // A stream thread adding its stream while the report thread walks the list.
        ShadowLog.stream = new PrintStream(OutputStream.nullOutputStream()) {
            @Override
            public void println(String line) {
                // ShadowLog echoes each log line to this stream, so r3 is added at the moment r1's
                // statistics line is written, in the middle of the round.
                if (line.contains("capture_room_id=r1")) {
                    helper.createStreamStatistics("r3", 1);
                }
            }
        };
        Field handler = MonitorCaptureVideoHelper.class.getDeclaredField("mHandler");
        handler.setAccessible(true);
        // The report handler's looper is read by reflection so its queue can be run directly.
        Looper reportLooper = ((Handler) handler.get(helper)).getLooper();
        try {
            // Two seconds of looper time runs the report loop; this round is expected to log r1
            // and r2 only, with r3 neither reported nor breaking the walk over the list.
            shadowOf(reportLooper).idleFor(Duration.ofSeconds(2));
        } finally {
            // Reset in finally so a failing assertion still removes the echo stream and empties
            // the helper.
            ShadowLog.stream = null;
            helper.clear();
        }
        List<String> rooms = events(MonitorConstant.EVENT_CAPTURE_STATISTICS).stream()
                .map(e -> e.optJSONObject("extra").optString("capture_room_id")).collect(Collectors.toList());
        assertEquals(List.of("r1", "r2"), rooms);
    }

    @Test
    @Config(shadows = ShadowUidTraffic.class)
    public void trafficRatesComeFromTwoSamples() throws Exception {
        // The traffic handler is given the main looper, so its sampling runs only as the test
        // idles that looper.
        TrafficStatsHandler traffic = new TrafficStatsHandler(RuntimeEnvironment.getApplication(),
                new Handler(Looper.getMainLooper()));
        ShadowUidTraffic.rxBytes = 1000;
        ShadowUidTraffic.txBytes = 500;
        // The first sample, 1000 received and 500 sent, is taken when the looper is idled right
        // after.
        traffic.onCreateEngine(5, true);
        shadowOf(Looper.getMainLooper()).idle();
        // Adding 250000 and 5000 bytes before five seconds of looper time gives the second sample:
        // 250000 times 8 over 5 is 400000 rx_bps, and 5000 times 8 over 5 is 8000 tx_bps; rx_bytes
        // is the 250000 delta, not the running total.
        ShadowUidTraffic.rxBytes += 250000;
        ShadowUidTraffic.txBytes += 5000;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        JSONObject extra = events(MonitorConstant.EVENT_POD_STATISTICS).get(0).getJSONObject("extra");
        assertEquals(400000, extra.getLong("rx_bps"));
        assertEquals(8000, extra.getLong("tx_bps"));
        assertEquals(250000, extra.getLong("rx_bytes"));
        // Memory and cpu fields come from the device, so only their presence or sign is checked.
        assertTrue(extra.getLong("mem_total") > 0);
        assertTrue(extra.has("cpu_idle"));
        traffic.onDestroyEngine();
    }

    @Test
    public void podIdFollowsTheSerialFallbacks() {
        // With only ro.bd.serialno set, getPodid is expected to give an eighteen-digit id.
        SystemUtils.setProperty("ro.bd.serialno", "serial-3");
        String bySerial = DeviceInfo.getPodid("v");
        assertTrue(bySerial.matches("\\d{18}"));
        // Once ro.boot.avd.name is set, getSn returns it ahead of the serial and the pod id
        // changes with it; the id repeats on a second call with the same argument and differs for
        // another argument.
        SystemUtils.setProperty("ro.boot.avd.name", "avd-2");
        assertEquals("avd-2", DeviceInfo.getSn());
        String byAvd = DeviceInfo.getPodid("v");
        assertNotEquals(bySerial, byAvd);
        assertEquals(byAvd, DeviceInfo.getPodid("v"));
        assertNotEquals(byAvd, DeviceInfo.getPodid("w"));
    }
}
