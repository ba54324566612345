package com.volcengine.cloudgame.utils

import android.content.Context
import android.net.TrafficStats
import android.os.Handler
import android.os.Process
import android.os.SystemClock
import com.android.cloudgame.Monitor.MonitorOSHelper
import com.android.cloudgame.utils.cpu.CpuStat
import com.android.cloudgame.utils.log.ALogUtil
import com.android.cloudgame.utils.mem.MemHelper
import com.android.cloudgame.utils.os.TrafficStatsData
import java.io.PrintWriter
import java.text.DecimalFormat
import org.json.JSONArray

/**
 * Samples this app's network traffic, CPU and memory on the given handler and reports them
 * periodically through MonitorOSHelper; onCreateEngine starts the loop and onDestroyEngine stops
 * it with one final sample.
 */
class TrafficStatsHandler(var context: Context, var handler: Handler) {

    private val TAG = "TrafficStatsHandler"

    /**
     * Reporting period in milliseconds; onCreateEngine may change it, and onDestroyEngine sets it
     * back to 10000.
     */
    private var STATS_INTERVAL: Long = 10000
    private var canGetTop5 = true
    private val MEM_TOP_N: Int = 5

    /**
     * TrafficStats counters are read per uid, so only this app's traffic is counted.
     */
    private val myUid: Int = Process.myUid()
    private var started: Boolean = false
    /**
     * Baseline from the previous sample; each report is the difference between the current
     * counters and these.
     */
    private var rxBytesLast: Long = 0
    private var rxPacketsLast: Long = 0
    private var txBytesLast: Long = 0
    private var txPacketsLast: Long = 0
    private var timestampLast: Long = 0

    /**
     * Elapsed-realtime marks; 0 means "not recorded", so only the first join and first exit after
     * a reset are kept.
     */
    private var userJoinedTimeStamp: Long = 0
    private var userExitTimeStamp: Long = 0

    private var cpuStatLast: CpuStat? = null

    /**
     * Always returns a map; the memory and CPU keys are added only when the matching data is
     * present.
     */
    fun trafficToMap(trafficStatsData: TrafficStatsData): Map<String, Any>? {
        val map = HashMap<String, Any>()
        map["rx_bps"] = trafficStatsData.rxBps
        map["tx_bps"] = trafficStatsData.txBps
        map["rx_bytes"] = trafficStatsData.rxBytes
        map["tx_bytes"] = trafficStatsData.txBytes

        val jTop5 = trafficStatsData.memTopK
        if (jTop5 != null) {
            val pssJson = JSONArray()
            for (pss in jTop5) {
                pssJson.put(pss)
            }
            map["process_pss"] = pssJson
        }

        val jMemInfo = trafficStatsData.memInfo
        // memInfo is read by position as total, free, available, so fewer than three entries means
        // no memory keys are written.
        if (jMemInfo != null && jMemInfo.size >= 3) {
            map["mem_total"] = jMemInfo[0]
            map["mem_free"] = jMemInfo[1]
            map["mem_available"] = jMemInfo[2]
        }

        val jCpuStat = trafficStatsData.cpuStat
        if (jCpuStat != null) {
            // Each CPU field is written as its share of totalTime() with three decimals, e.g. idle
            // 300 of total 1000 gives "0.300".
            val df = DecimalFormat("0.000")
            map["cpu_idle"] = df.format(jCpuStat.idle * 1.0 / jCpuStat.totalTime())
            map["cpu_user"] =
                df.format(jCpuStat.user * 1.0 / jCpuStat.totalTime())
            map["cpu_system"] =
                df.format(jCpuStat.system * 1.0 / jCpuStat.totalTime())
            map["cpu_iowait"] =
                df.format(jCpuStat.ioWait * 1.0 / jCpuStat.totalTime())
            map["cpu_irq"] = df.format(jCpuStat.irq * 1.0 / jCpuStat.totalTime())
            map["cpu_softirq"] =
                df.format(jCpuStat.softIrq * 1.0 / jCpuStat.totalTime())
            map["cpu_nice"] = df.format(jCpuStat.nice * 1.0 / jCpuStat.totalTime())
        }

        return map
    }

    fun onUserJoined() {
        ALogUtil.d(TAG, "onUserJoined started $started")
        if (userJoinedTimeStamp == 0L) {
            userJoinedTimeStamp = SystemClock.elapsedRealtime()
        }
    }

    fun onUserExit() {
        ALogUtil.d(TAG, "onUserExit started $started")
        if (userExitTimeStamp == 0L) {
            userExitTimeStamp = SystemClock.elapsedRealtime()
        }
    }

    /**
     * Each run runs on the handler thread, so it is serialized with the start and stop blocks
     * posted to the same handler.
     */
    private val statsRunnable = object : Runnable {
        override fun run() {
            val uidRxBytes = TrafficStats.getUidRxBytes(myUid)
            val uidRxPackets = TrafficStats.getUidRxPackets(myUid)
            val uidTxBytes = TrafficStats.getUidTxBytes(myUid)
            val uidTxPackets = TrafficStats.getUidTxPackets(myUid)
            val cpuStat = CpuStat.getCpuStat()

            val timestamp = SystemClock.elapsedRealtime()
            // Integer seconds, e.g. 10500 ms since the last sample gives 10, and any gap under one
            // second gives 0.
            val timeSpan = (timestamp - timestampLast) / 1000
            // Rescheduling before the report means the time spent sampling does not push back the
            // next tick; when stopped, no next tick is posted.
            if (started) {
                handler.postDelayed(this, STATS_INTERVAL)
            }

            // Only report when at least one second has passed; the last values are updated either way
            if (timeSpan != 0L) {
                var userJoinedDuration:Long = 0
                if (userJoinedTimeStamp != 0L){
                    // With no exit yet, the duration runs up to now; once an exit is recorded, the
                    // joined span is reported once and both marks are cleared, so later reports
                    // show 0 until a new join.
                    if (userExitTimeStamp == 0L){
                        userJoinedDuration = (timestamp - userJoinedTimeStamp) / 1000
                    }else{
                        userJoinedDuration = (userExitTimeStamp - userJoinedTimeStamp) / 1000
                        userJoinedTimeStamp = 0
                        userExitTimeStamp = 0
                    }
                }

                var computedCpuStat: CpuStat? = null
                // A CPU delta needs both the current and the previous sample, so the first tick
                // after a failed CPU read reports no CPU data.
                if (cpuStat != null && cpuStatLast != null) {
                    computedCpuStat = cpuStat.computeDeltaCpuStat(cpuStatLast!!)
                }

                // Bits per second over the whole-second span, e.g. 1,250,000 bytes over 10 s gives
                // 1,000,000.
                val bps = TrafficStatsData((uidRxBytes - rxBytesLast) * 8 / timeSpan,
                    (uidTxBytes - txBytesLast) * 8 / timeSpan,
                    uidRxBytes - rxBytesLast,
                    uidRxPackets,
                    uidTxBytes - txBytesLast,
                    uidTxPackets,
                    userJoinedDuration,
                    if (canGetTop5) MemHelper.getMemTop(context, MEM_TOP_N) else null,
                    MemHelper.getMemoryInfo(),
                    computedCpuStat,
                    null,
                    0.0,
                    0.0,
                    null,
                    null,
                    false,
                    null
                )


                MonitorOSHelper.report(trafficToMap(bps))
            }

            // While running, the current sample becomes the next baseline; after a stop,
            // everything is zeroed so the next start begins clean.
            if (started) {
                rxBytesLast = uidRxBytes
                rxPacketsLast = uidRxPackets
                txBytesLast = uidTxBytes
                txPacketsLast = uidTxPackets
                cpuStatLast = cpuStat
                timestampLast = timestamp
            } else {
                rxBytesLast = 0
                rxPacketsLast = 0
                txBytesLast = 0
                txPacketsLast = 0
                timestampLast = 0
                cpuStatLast = null

                userJoinedTimeStamp = 0
                userExitTimeStamp = 0
            }
        }
    }

    /**
     * 启动流量统计
     */
    fun onCreateEngine(interval: Long, getTop: Boolean = true) {
        // Values below 5 seconds are ignored and the current interval is kept, e.g. 3 keeps 10000
        // ms while 8 sets 8000 ms.
        if (interval >= 5){
            STATS_INTERVAL = interval * 1000
        }
        canGetTop5 = getTop
        ALogUtil.i(TAG, "onCreateEngine rxBytesLast $rxBytesLast interval $STATS_INTERVAL getTop5 $canGetTop5")

        userJoinedTimeStamp = 0
        userExitTimeStamp = 0

        // The baseline is taken on the handler thread, so the first report covers the first full
        // interval and not all traffic since the process started.
        handler.post {
            rxBytesLast = TrafficStats.getUidRxBytes(myUid)
            rxPacketsLast = TrafficStats.getUidRxPackets(myUid)
            txBytesLast = TrafficStats.getUidTxBytes(myUid)
            txPacketsLast = TrafficStats.getUidTxPackets(myUid)
            cpuStatLast = CpuStat.getCpuStat()

            started = true
            timestampLast = SystemClock.elapsedRealtime()
            // Removing first stops a second onCreateEngine call from running two loops at once.
            handler.removeCallbacks(statsRunnable)
            handler.postDelayed(statsRunnable, STATS_INTERVAL)
        }
    }

    fun onDestroyEngine() {
        ALogUtil.d(TAG, "onDestroyEngine started $started")
        // Posted, so a start block still pending on the handler runs first and is stopped here.
        handler.post {
            if (started) {
                // The pending tick is cancelled, and then one last run reports the final partial
                // interval; with started false, that run does not reschedule and it clears the
                // baselines.
                handler.removeCallbacks(statsRunnable)

                started = false

                statsRunnable.run()
            }
        }
        // This runs right away on the calling thread, before the posted stop block runs.
        STATS_INTERVAL = 10000
    }

    fun dump(pw: PrintWriter) {
        pw.println("TrafficStatsHandler:")
        pw.println("    started $started")
        pw.println("    myUid $myUid")
        pw.println("    timestampLast $timestampLast")
        pw.println("    rxBytesLast $rxBytesLast")
        pw.println("    rxPacketsLast $rxPacketsLast")
        pw.println("    txBytesLast $txBytesLast")
        pw.println("    txPacketsLast $txPacketsLast")
        pw.println("    userJoinedTimeStamp $userJoinedTimeStamp")
        pw.println("    userExitTimeStamp $userExitTimeStamp")
    }
}
