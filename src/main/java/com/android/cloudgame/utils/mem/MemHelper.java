package com.android.cloudgame.utils.mem;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;

import com.android.cloudgame.utils.log.ALogUtil;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Memory figures of the pod: system totals from /proc/meminfo and per-process PSS from
 * ActivityManager.
 */
public class MemHelper {
    private static final String TAG = "MemHelper";
    private static final String MEMINFO_PATH = "/proc/meminfo";
    /**
     * Each key keeps its colon so it matches a line's first field exactly.
     */
    private static final String[] MEMINFO_KEYS = {"MemTotal:", "MemFree:", "MemAvailable:"};

    /**
     * The n running processes with the largest PSS, largest first, each as "name:pss_kb"; null when
     * ActivityManager lists no processes or gives no memory info for them.
     */
    public static List<String> getMemTop(Context context, int n) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes == null || processes.isEmpty()) {
            return null;
        }
        int[] pids = new int[processes.size()];
        for (int i = 0; i < pids.length; i++) {
            pids[i] = processes.get(i).pid;
        }
        Debug.MemoryInfo[] infos = am.getProcessMemoryInfo(pids);
        // infos[i] must belong to pids[i]; a result of another length can't be paired, so nothing
        // is returned.
        if (infos == null || infos.length != pids.length) {
            return null;
        }
        // Sorting indices instead of infos keeps each process paired with its name and memory
        // info.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < infos.length; i++) {
            order.add(i);
        }
        // Comparing b with a puts the largest PSS first; Integer.compare cannot overflow the way
        // subtracting can.
        order.sort((a, b) -> Integer.compare(infos[b].getTotalPss(), infos[a].getTotalPss()));
        List<String> top = new ArrayList<>();
        // An n above the list size gives every process; n of zero or less gives an empty list.
        for (int i = 0; i < Math.min(n, order.size()); i++) {
            int index = order.get(i);
            top.add(processes.get(index).processName + ":" + infos[index].getTotalPss());
        }
        return top;
    }

    /**
     * MemTotal, MemFree and MemAvailable in kB, in that order; null when /proc/meminfo can't be
     * read or lacks one of them.
     */
    public static int[] getMemoryInfo() {
        int[] values = new int[MEMINFO_KEYS.length];
        int found = 0;
        try (BufferedReader br = new BufferedReader(new FileReader(MEMINFO_PATH))) {
            String line;
            while ((line = br.readLine()) != null) {
                // "MemTotal:       16303888 kB"
                String[] fields = line.trim().split("\\s+");
                for (int i = 0; i < MEMINFO_KEYS.length; i++) {
                    if (fields[0].equals(MEMINFO_KEYS[i])) {
                        // fields[1] is read only after a key matches.
                        values[i] = Integer.parseInt(fields[1]);
                        found++;
                    }
                }
            }
        } catch (Exception e) {
            ALogUtil.w(TAG, "read " + MEMINFO_PATH + " failed: " + e);
            return null;
        }
        // All three keys must be found; a partial result is null rather than zeros.
        return found == MEMINFO_KEYS.length ? values : null;
    }
}
