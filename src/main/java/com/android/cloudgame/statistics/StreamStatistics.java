/*
 * Collects per-room capture, convert, push and audio frame statistics and turns them into one
 * report map per time window. The capture, convert, push and audio callbacks post their updates to
 * mHandler, so those counters, interval lists and jank calculators change on the handler's thread.
 * getReport reads them from the caller's thread, computes rates over the time since the last
 * report, then posts clear and starts a new window. Interval samples are wall-clock gaps between
 * consecutive posted runs, and each sample list is emptied once it exceeds kMaxListSize, so it
 * never holds more than kMaxListSize + 1 entries.
 */
package com.android.cloudgame.statistics;

import android.os.Handler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class StreamStatistics {
    /**
     * Room id, written into each report as capture_room_id.
     */
    public final String mRoomId;
    private Handler mHandler;
    private int mCaptureType;

    /**
     * Overwritten on each captured frame, so the report shows the latest size.
     */
    int mCaptureWidth;
    int mCaptureHeight;
    /**
     * Frame counters are reset by clear and divided by the window length in getReport.
     */
    int mCaptureFrames = 0;
    
    int mPushWidth;
    int mPushHeight;
    int mPushFrames = 0;
    /**
     * Changed directly on the calling thread by onDuplicateFrame, unlike the counters updated
     * through the handler.
     */
    int mDuplicatedFrames = 0;

    int mInputMessages = 0;

    /**
     * A timestamp of 0 means no frame seen yet, so the first frame records a time but adds no
     * interval.
     */
    long mCaptureFrameTs = 0;
    long mPushFrameTs = 0;
    long mConvertFrameTs = 0;
    long mReportTs =0;
    
    int mAudioFrames = 0;
    long mCaptureAudioFrameTs = 0;

    /**
     * Set only by setTargetInfo and reported as stored; 0 until then.
     */
    int mTargetWidth;
    int mTargetHeight;
    int mTargetBitrate;
    int mTargetMinBitrate;
    int mTargetFps;

    /**
     * Given every frame's timestamp; its jank, stall and stutter figures go into a report only
     * when the matching interval list is non-empty.
     */
    JankCalculator mCaptureJankCalculator = new JankCalculator();
    JankCalculator mPushJankCalculator = new JankCalculator();
    public StreamStatistics(String roomid, int capture_type, Handler handler) {
        mRoomId = roomid;
        mCaptureType = capture_type;
        mHandler = handler;
        // The first report window starts here, so its rates aren't taken over the whole epoch.
        mReportTs = System.currentTimeMillis();
    }

    /**
     * Also restarts the report window, so rates are measured from here rather than from the
     * constructor.
     */
    public void init(int capture_type, int width, int height) {
        mCaptureType = capture_type;
        mCaptureWidth = width;
        mCaptureHeight = height;
        mReportTs =  System.currentTimeMillis();
    }

    /**
     * Size threshold read by clearList for every sample list.
     */
    public static int kMaxListSize = 512;
    ArrayList<Long> mCaptureIntervalList = new ArrayList<Long>();
    ArrayList<Long> mCaptureElapsedList = new ArrayList<Long>();
    ArrayList<Long> mConvertElapsedList = new ArrayList<Long>();
    /**
     * capture_elapsed is stored as given, but the interval uses the clock read inside the posted
     * task, so it reflects when the handler runs it rather than when the frame arrived.
     */
    public void onCaptureFrame(long capture_elapsed, int width, int height) {
        mHandler.post(() -> {
            clearList(mCaptureElapsedList);
            clearList(mCaptureIntervalList);
            mCaptureWidth = width;
            mCaptureHeight = height;
            mCaptureElapsedList.add(capture_elapsed);
            long now = System.currentTimeMillis();
            // Timestamps survive clear, so the first frame after a report adds an interval
            // spanning the report boundary.
            if(mCaptureFrameTs != 0) {
                long interval = now - mCaptureFrameTs;
                mCaptureIntervalList.add(interval);
            }       
            mCaptureJankCalculator.onFrame(now);
            mCaptureFrameTs = now;
            mCaptureFrames++; 
        });
    }

    public void onConvertFrame(long convert_elapsed) {
        mHandler.post(() -> {
            clearList(mConvertElapsedList);
            mConvertElapsedList.add(convert_elapsed);
        });
    }

    ArrayList<Long> mPushIntervalList = new ArrayList<Long>();
    /**
     * Same pattern as onCaptureFrame, with no elapsed sample.
     */
    public void onPushFrame(int width, int height) {
        mHandler.post(() -> {
            clearList(mPushIntervalList);
            mPushWidth = width;
            mPushHeight = height;
            long now = System.currentTimeMillis();
            if (mPushFrameTs != 0) {
                long interval = now - mPushFrameTs;
                mPushIntervalList.add(interval);
            }
            mPushJankCalculator.onFrame(now);
            mPushFrameTs = now;
            mPushFrames++;
        });
    }

    public void onDuplicateFrame() {
        mDuplicatedFrames++;
    }

    public void onInputMessage() {
        mInputMessages++;
    }

    ArrayList<Long> mAudioIntervalList = new ArrayList<Long>();
    /**
     * Audio frames feed interval statistics only; there is no jank calculator for audio.
     */
    public void onCaptureAudioFrame() {
        mHandler.post(() -> {
            clearList(mAudioIntervalList);
            long now = System.currentTimeMillis();
            if (mCaptureAudioFrameTs != 0) {
                long interval = now - mCaptureAudioFrameTs;
                mAudioIntervalList.add(interval);
            }
            mCaptureAudioFrameTs = now;
            mAudioFrames++;
        });
    }

    public void onStreamInfo() {

    }
    
    /**
     * Timestamps, last sizes and target values are kept; only counts, jank state and sample lists
     * reset.
     */
    public void clear() {
        mHandler.postAtFrontOfQueue(() -> {
            mCaptureFrames = 0;
            mPushFrames = 0;
            mDuplicatedFrames = 0;
            mInputMessages   = 0;
            mAudioFrames = 0;
            
            mCaptureJankCalculator.clear();
            mPushJankCalculator.clear();
            
            mCaptureIntervalList.clear();
            mCaptureElapsedList.clear();
            mConvertElapsedList.clear();
            mPushIntervalList.clear();
            mAudioIntervalList.clear();
        });
    }

     /**
      * ts_elapsed is the milliseconds since construction, init or the previous report, at least 1
      * so two reports in one millisecond don't divide by zero; 120 captured frames over 2000 ms
      * give capture_fps 120 * 1000 / 2000 = 60.
      */
     public Map<String, Object> getReport() {
        long ts_now = System.currentTimeMillis();
        long ts_elapsed = Math.max(1, ts_now - mReportTs);
        int  capture_fps = (int)(mCaptureFrames * 1000L / ts_elapsed);
        int  push_fps = (int)(mPushFrames * 1000L  / ts_elapsed);
        int  audio_fps = (int)(mAudioFrames * 1000L / ts_elapsed);
        Map<String, Object> report = new HashMap<String, Object>(); 
        report.put("capture_type", mCaptureType);
        report.put("capture_room_id", mRoomId);
        // Added only when input arrived, as a long; e.g. 30 messages over 2000 ms gives 30 * 1000
        // / 2000 = 15.
        if(mInputMessages != 0) { 
           report.put("message_qps", (mInputMessages * 1000L / ts_elapsed));  
        }
        report.put("capture_width", mCaptureWidth);
        report.put("capture_height", mCaptureHeight);   
        report.put("push_width", mPushWidth);
        report.put("push_height", mPushHeight);
        report.put("target_width", mTargetWidth);
        report.put("target_height", mTargetHeight);
        report.put("target_bitrate", mTargetBitrate);
        report.put("target_min_bitrate", mTargetMinBitrate);
        report.put("target_fps", mTargetFps);
        report.put("capture_fps", capture_fps);
        report.put("push_fps", push_fps);
        report.put("duplicate_frames", mDuplicatedFrames);
        report.put("audio_fps", audio_fps);
        
        // Each statistics group is added only if its list has samples, so the set of keys varies
        // between reports.
        if(!mCaptureElapsedList.isEmpty()) {
            report.put("capture_elapsed_avg", calculateAverage(mCaptureElapsedList));
            report.put("capture_elapsed_min", calculateMinimum(mCaptureElapsedList));
            report.put("capture_elapsed_max", calculateMaximum(mCaptureElapsedList));
        }

         if(!mCaptureIntervalList.isEmpty()) {
            report.put("capture_interval_avg", calculateAverage(mCaptureIntervalList));
            report.put("capture_interval_min", calculateMinimum(mCaptureIntervalList));
            report.put("capture_interval_max", calculateMaximum(mCaptureIntervalList));
            report.put("capture_smooth", calculateStandardDeviation(mCaptureIntervalList));
            report.put("capture_jank_times", mCaptureJankCalculator.getJankTimes());
            report.put("capture_jank_duration", mCaptureJankCalculator.getJankDuration());
            // Stall and stutter take the window length, while jank times and duration do not.
            report.put("capture_stall_count", mCaptureJankCalculator.getStall(ts_elapsed));
            report.put("capture_stutter", mCaptureJankCalculator.getStutter(ts_elapsed));
        }

        if(!mConvertElapsedList.isEmpty()) {
            report.put("convert_elapsed_avg", calculateAverage(mConvertElapsedList));
            report.put("convert_elapsed_min", calculateMinimum(mConvertElapsedList));
            report.put("convert_elapsed_max", calculateMaximum(mConvertElapsedList));
        }

        if(!mPushIntervalList.isEmpty()) {
            report.put("push_interval_avg", calculateAverage(mPushIntervalList));
            report.put("push_interval_min", calculateMinimum(mPushIntervalList));
            report.put("push_interval_max", calculateMaximum(mPushIntervalList));
            report.put("push_smooth", calculateStandardDeviation(mPushIntervalList));
            report.put("push_jank_times", mPushJankCalculator.getJankTimes());
            report.put("push_jank_duration", mPushJankCalculator.getJankDuration());
            report.put("push_stall_count", mPushJankCalculator.getStall(ts_elapsed));
            report.put("push_stutter", mPushJankCalculator.getStutter(ts_elapsed));
        }

        if(!mAudioIntervalList.isEmpty()) {
            report.put("audio_interval_avg", calculateAverage(mAudioIntervalList));
            report.put("audio_interval_min", calculateMinimum(mAudioIntervalList));
            report.put("audio_interval_max", calculateMaximum(mAudioIntervalList));
            report.put("audio_smooth", calculateStandardDeviation(mAudioIntervalList));
        }
        // clear() is posted at the front of the handler's queue, so counters and lists reset on the
        // handler thread before frame updates still queued, which count in the next report, while
        // mReportTs moves to ts_now at once.
        clear();
        mReportTs  = ts_now;
        return report;
    }
    
    /**
     * Returns 0 for a null or empty list; getReport only calls these helpers on non-empty lists.
     */
    public long calculateMaximum(ArrayList<Long> list) {
        if(list == null || list.isEmpty()) {
           return 0;
        }
        return Collections.max(list);
    }

    public long calculateMinimum(ArrayList<Long> list) {
        if(list == null || list.isEmpty()) {
           return 0;
        }
        return Collections.min(list);
    }

    public double calculateAverage(ArrayList<Long> list) {
         if(list == null || list.isEmpty()) {
           return 0;
        }
        return list.stream().mapToDouble(Long::doubleValue).average().orElse(0.0);
    }

    /**
     * Population variance as the mean of squares minus the square of the mean; e.g. intervals 10
     * and 20 give squaresum 500, mean 15, so 500 / 2 - 225 = 25 and a standard deviation of 5.
     */
    public double calculateVariance(ArrayList<Long> list) {
        if(list == null || list.isEmpty()) {
           return 0;
        }
        int n = list.size();
        double sum = 0;
        double squaresum = 0;
        for (Long num : list) {
            sum += num;
            squaresum += num * num;
        }
        double mean = sum / n;

        return (squaresum / n) - (mean * mean);
    }

    /**
     * Reported as the *_smooth keys; evenly spaced intervals give 0, and larger values mean more
     * uneven timing.
     */
    public double calculateStandardDeviation(ArrayList<Long> list) {
        return Math.sqrt(calculateVariance(list));
    }

    /**
     * Written on the caller's thread; the values appear in every later report until changed.
     */
    public void setTargetInfo(int width, int height, int bitrate, int minbitrate, int fps) {
        mTargetWidth = width;
        mTargetHeight = height;
        mTargetBitrate = bitrate;
        mTargetMinBitrate = minbitrate;
        mTargetFps = fps;
    }

    // Drops all samples once a list grows past kMaxListSize.
    private void clearList(ArrayList<Long> list) {
        if(list.size() > kMaxListSize) {
            list.clear();
        }
    }
}
