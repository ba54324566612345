/*
 * Holds network byte and packet counts and rates, plus optional memory, CPU, GPU, NFS, data-usage
 * and load readings, in one mutable record.
 */
package com.android.cloudgame.utils.os

import com.android.cloudgame.utils.AdrenoGpu.AdrenoGpuStat
import com.android.cloudgame.utils.cpu.CpuStat

/**
 * Only the six traffic fields and isDataRo have no default; array fields start zero-filled, and
 * the generated equals compares them by reference.
 */
data class TrafficStatsData(
    var rxBps: Long,
    var txBps: Long,
    var rxBytes: Long,
    var rxPackets: Long,
    var txBytes: Long,
    var txPackets: Long,
    var userDuration:Long = 0,
    var memTopK: List<String>? = null,
    var memInfo: IntArray? = null,
    var cpuStat: CpuStat? = null,
    var adrenoGPUStat: AdrenoGpuStat? = null,
    var gsCpuUsage: Double = 0.0,
    var gameCpuUsage: Double = 0.0,
    var nfsStat: LongArray? = LongArray(4),
    var dataUsage: DoubleArray? = DoubleArray(2),
    var isDataRo: Boolean,
    var loadAvg : DoubleArray? = DoubleArray(3)
)
