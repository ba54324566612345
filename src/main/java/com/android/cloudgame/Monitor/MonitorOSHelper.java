package com.android.cloudgame.Monitor;

import static com.android.cloudgame.Monitor.MonitorConstant.EVENT_POD_STATISTICS;

import java.util.Map;

/**
 * Sends the pod's OS statistics (traffic, memory, CPU) that TrafficStatsHandler samples.
 */
public class MonitorOSHelper {

    /**
     * One event per sample; a null map sends the event with no fields.
     */
    public static void report(Map<String, Object> data) {
        // Each call builds a new event, so no field from an earlier sample carries over.
        MonitorEvent.create(EVENT_POD_STATISTICS)
                .putExtra(data)
                .flush();
    }
}
