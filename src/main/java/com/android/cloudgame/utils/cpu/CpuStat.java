package com.android.cloudgame.utils.cpu;

import com.android.cloudgame.utils.log.ALogUtil;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * CPU time of all cores per state, in clock ticks, from the first ("cpu") line of /proc/stat.
 */
public class CpuStat {
    private static final String TAG = "CpuStat";
    private static final String PROC_STAT_PATH = "/proc/stat";

    /**
     * The counts are cumulative since boot; only the difference between two samples shows usage.
     */
    public long user;
    public long nice;
    public long system;
    public long idle;
    public long ioWait;
    public long irq;
    public long softIrq;

    /**
     * Returns null when /proc/stat can't be read or its first line isn't the cpu totals.
     */
    public static CpuStat getCpuStat() {
        try (BufferedReader br = new BufferedReader(new FileReader(PROC_STAT_PATH))) {
            // cpu  user nice system idle iowait irq softirq ...
            String[] fields = br.readLine().trim().split("\\s+");
            CpuStat stat = new CpuStat();
            stat.user = Long.parseLong(fields[1]);
            stat.nice = Long.parseLong(fields[2]);
            stat.system = Long.parseLong(fields[3]);
            stat.idle = Long.parseLong(fields[4]);
            stat.ioWait = Long.parseLong(fields[5]);
            stat.irq = Long.parseLong(fields[6]);
            stat.softIrq = Long.parseLong(fields[7]);
            return stat;
        } catch (Exception e) {
            ALogUtil.w(TAG, "read " + PROC_STAT_PATH + " failed: " + e);
            return null;
        }
    }

    /**
     * The time spent in each state between last, an earlier sample, and this one.
     */
    public CpuStat computeDeltaCpuStat(CpuStat last) {
        // last must not be null.
        CpuStat delta = new CpuStat();
        delta.user = user - last.user;
        delta.nice = nice - last.nice;
        delta.system = system - last.system;
        delta.idle = idle - last.idle;
        delta.ioWait = ioWait - last.ioWait;
        delta.irq = irq - last.irq;
        delta.softIrq = softIrq - last.softIrq;
        return delta;
    }

    /**
     * Sum of the seven states read; columns after softirq are not counted. E.g. a delta with 300
     * idle in 1000 total is 70% busy.
     */
    public long totalTime() {
        return user + nice + system + idle + ioWait + irq + softIrq;
    }
}
