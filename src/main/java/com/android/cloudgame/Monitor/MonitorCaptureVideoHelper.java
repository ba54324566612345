/*
 * Periodically reports per-stream capture statistics as one monitoring event per registered
 * stream. A lazily created singleton owns a background HandlerThread, and its report runnable
 * reposts itself at the current interval. Stream objects are created and removed through this
 * class and also receive its handler. Network figures pushed through updateStreamInfo are reduced
 * to worst values over one report window, attached to every stream's event, and then reset. Init
 * time and common extras are static and shared across uses.
 */
package com.android.cloudgame.Monitor;

import static com.android.cloudgame.Monitor.MonitorConstant.EVENT_CAPTURE_STATISTICS;
import static com.android.cloudgame.Monitor.MonitorConstant.KEY_TOTOL_ELAESPED;

import android.os.Handler;
import android.os.HandlerThread;

import com.android.cloudgame.statistics.StreamStatistics;
import com.android.cloudgame.utils.log.ALogUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

public class MonitorCaptureVideoHelper {
    private String TAG = "MonitorCaptureVideoHelper";

    /**
     * Created on first getInstance and kept for the life of the process.
     */
    private static MonitorCaptureVideoHelper instance;

    private Handler mHandler;
    private final HandlerThread mHandlerThread;
    // Copy-on-write: stream threads add and remove entries while the report thread iterates.
    private final CopyOnWriteArrayList<StreamStatistics> mStreamStatisticsList =
            new CopyOnWriteArrayList<>();
    /**
     * Held in one field so that removeCallbacks and postDelayed refer to the same runnable, which
     * keeps at most one report pending.
     */
    private final Runnable reportTask = this::report;
    private static long sInitStartTime;
    // Synchronized: engines add extras from their own threads while report() copies them.
    private static final Map<String, Object> sCommonExtra = Collections.synchronizedMap(new HashMap<>());
    /**
     * Worst values since the last sent report; updateStreamInfo raises them and report() zeroes
     * them.
     */
    private int mRtt = 0;
    private double mLostRate = 0.0;
    private boolean mPsnr = false;
    /**
     * Report period in milliseconds; the default is 2000 and clear() restores it.
     */
    private long mReportInterval = 2000;

    /**
     * Starting the thread before building the Handler is required, because getLooper waits for a
     * started thread. The first report fires one interval after construction.
     */
    private MonitorCaptureVideoHelper() {
        mHandlerThread = new HandlerThread("MonitorCaptureVideoHelperThread");
        if (mHandler == null) {
            mHandlerThread.start();
            mHandler = new Handler(mHandlerThread.getLooper());
        }
        mHandler.postDelayed(reportTask, mReportInterval);
    }

    public static MonitorCaptureVideoHelper getInstance() {
        if (instance == null) {
            instance = new MonitorCaptureVideoHelper();
        }
        return instance;
    }

    /**
     * The argument is in seconds. For example, 5 gives 5000 ms, while 1 leaves the previous value
     * in place. The new period applies from the next reschedule, because the pending report keeps
     * its old delay.
     */
    public void setCaptureReportInterval(int interval){
        if(interval >= 2) {
            mReportInterval = interval * 1000;
        }
        ALogUtil.i(TAG, "setCaptureReportInterval config:" + interval + " actual:" + mReportInterval);
    }

    /**
     * Same rules as MonitoAppHelper.initAppSDK, but it writes this class's separate start time and
     * extras.
     */
    public static void initCaptureReport(Map<String, Object> extra,long starttime)
    {
        if (starttime > 0) {
            sInitStartTime = starttime;
        }else {
            sInitStartTime = System.currentTimeMillis();
        }

        for (Map.Entry<String, Object> entry : extra.entrySet()) {
            sCommonExtra.put(entry.getKey(), entry.getValue());
        }
    }

    public static void addExtraParams(String key,String value)
    {
        sCommonExtra.put(key,value);
    }

    /**
     * Only cancels the pending report. Because report() reposts itself, this stops the cycle until
     * something posts reportTask again.
     */
    public void ShutDown()
    {
        mHandler.removeCallbacks(reportTask);
    }

    /**
     * The new object shares this helper's handler and is included from the next report on.
     */
    public StreamStatistics createStreamStatistics(String roomId, int captureType)
    {
        StreamStatistics data = new StreamStatistics(roomId,captureType,mHandler);
        mStreamStatisticsList.add(data);
        return data;
    }

    /**
     * Removes every entry whose room id equals roomId, including null; duplicate room ids all go.
     */
    public void destroyStreamStatistics(String roomId)
    {
        mStreamStatisticsList.removeIf(data -> Objects.equals(data.mRoomId, roomId));
    }

    /**
     * Keeps the maximum rtt and loss rate and a sticky psnr flag. For example, calls with rtt 30,
     * 80 and 50 report 80. Values are not reset while no stream is registered, because report()
     * returns before the reset.
     */
    public void updateStreamInfo(int rtt,double lostRate,boolean psnr)
    {
        if (rtt > mRtt) {
            mRtt = rtt;
        }
        if (lostRate > mLostRate) {
            mLostRate = lostRate;
        }
        if (psnr) {
            mPsnr = true;
        }
    }

    private void report()
    {
        // The next run is scheduled first, so the early return and a caught exception still leave
        // the loop running.
        mHandler.removeCallbacks(reportTask);
        mHandler.postDelayed(reportTask,mReportInterval);

        if (mStreamStatisticsList.isEmpty()) {
            return;
        }

        try {
            Map<String,Object> commonExtra;
            // A synchronizedMap must be locked by hand while it is copied, because the copy
            // iterates it. The copy is then read outside the lock.
            synchronized (sCommonExtra) {
                commonExtra = new HashMap<>(sCommonExtra);
            }
            // Each stream gets its own event, but all of them carry the same rtt, loss and psnr
            // values for this window.
            for (StreamStatistics data : mStreamStatisticsList) {
                Map<String,Object> reportMap = data.getReport();
                ALogUtil.i(TAG, "Report:" + reportMap);
                long datetime = System.currentTimeMillis();
                MonitorEvent.create(EVENT_CAPTURE_STATISTICS)
                        .putExtra(KEY_TOTOL_ELAESPED, datetime - sInitStartTime)
                        .putExtra(commonExtra)
                        .putExtra(reportMap)
                        .putExtra("rtt_video",mRtt)
                        .putExtra("lost_rate",mLostRate)
                        .putExtra("psnr",mPsnr)
                        .flush();
            }
        }catch (Exception e)
        {
            e.printStackTrace();
        }
        // Reached after a failure too, so one bad window does not carry its values into the next.
        mRtt = 0;
        mLostRate = 0;
        mPsnr = false;
    }

    /**
     * Keeps the report loop, the init time and the common extras. It only drops the streams and
     * restores the 2000 ms interval.
     */
    public void clear() {
        for (StreamStatistics data : mStreamStatisticsList) {
            data.clear();
        }
        mStreamStatisticsList.clear();
        mReportInterval = 2000;
    }
}
