/*
 * Records the device's remote-submix audio with an AudioRecord and hands it to a listener in
 * frames of 10 ms of 16-bit PCM. The constructor starts a dedicated handler thread and posts the
 * recorder's creation to it. onAudioDeviceRecordStart posts a read loop that occupies that thread
 * until onAudioDeviceRecordStop clears mRunning. onAudioDeviceRecordRelease then quits and joins
 * the thread before releasing the recorder. The buffer type, set beforehand, selects a byte or
 * short loop, and only the byte loop can copy raw PCM to a file when a system property asks for
 * it.
 */
package com.android.streamingengine.AudioFrameCapture;

import android.content.Context;
import android.icu.text.SimpleDateFormat;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.os.SystemProperties;

import com.android.cloudgame.utils.log.ALogUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Date;

import org.jetbrains.annotations.NotNull;

public class ExtAudioTrackDataFilling {
    private static final String TAG = "ExtAudioTrackDataFilling";

    private Context mContext;
    private HandlerThread mRecordThread;
    private Handler mRecordHandler;
    private AudioRecord mAudioRecord;
    private IOnPushAudioData mPushDataListener;
    private GameAudioFrame mAudioFrame;
    private GameAudioFrame.bufferType mAudioFrameType = GameAudioFrame.bufferType.BYTE;
    /**
     * Written by caller threads and read by the loop on the record thread, so it is volatile and
     * the loop sees a stop without extra locking.
     */
    private volatile boolean mRunning = false;
    private boolean mIsDumpAudio = false;
    /**
     * Opened lazily on the first dumped frame and closed when the loop ends, so each start writes
     * a new file.
     */
    private BufferedOutputStream mCurrentRawDumpOS = null;

    // Assumes 10ms per frame
    private int mFrameNum;
    /**
     * Bytes in one 10 ms frame of 16-bit samples, e.g. 48000 Hz stereo gives 480 * 2 * 2 = 1920.
     */
    private int mDataBufferSize;
    private int mChannelConfig;
    private GameAudioSampleRate mSampleRate;
    private GameAudioChannel mChannel;

    public ExtAudioTrackDataFilling(Context context, int sampleRate, int channel) {
        mContext = context;
        // Priority -10 is above the default of 0, so the blocking reads are scheduled ahead of
        // ordinary threads.
        mRecordThread = new HandlerThread("GameAudioRecord", -10);
        mRecordThread.start();
        mRecordHandler = new Handler(mRecordThread.getLooper());

        // Samples per channel in 10 ms, by integer division: 48000 gives 480 and 44100 gives 441.
        mFrameNum = sampleRate / 100;
        mSampleRate = GameAudioSampleRate.of(sampleRate);

        // Any value other than CHANNEL_MONO, not only CHANNEL_STEREO, selects stereo.
        if(ChannelConfig.CHANNEL_MONO == channel) {
            mChannelConfig = AudioFormat.CHANNEL_IN_MONO;
            mChannel = GameAudioChannel.AUDIO_CHANNEL_MONO;
            mDataBufferSize = mFrameNum * 2;
        } else {
            mChannelConfig = AudioFormat.CHANNEL_IN_STEREO;
            mChannel = GameAudioChannel.AUDIO_CHANNEL_STEREO;
            mDataBufferSize = mFrameNum * 2 * 2;
        }
        // The AudioRecord is created on the record thread.
        mRecordHandler.post(() -> {
            // The internal buffer holds two frames, e.g. 3840 bytes for 48 kHz stereo. Posted
            // runnables run in order, so the recorder exists before a start's loop uses it.
            mAudioRecord =
                    new AudioRecord(MediaRecorder.AudioSource.REMOTE_SUBMIX, sampleRate,
                                    mChannelConfig, AudioFormat.ENCODING_PCM_16BIT,
                                    mDataBufferSize * 2);
        });
    }

    public synchronized void onAudioDeviceRecordStart() {
        ALogUtil.i(TAG, "onAudioDeviceRecordStart:" + mAudioFrameType);
        String audioDump = SystemProperties.get("media.audiotrack.dump", "false");
        // Only "true" or "1" turn dumping on; the property is read again at each start.
        if ("true".equals(audioDump) || "1".equals(audioDump)) {
            mIsDumpAudio = true;
        } else {
            mIsDumpAudio = false;
        }
        // Set before the loop is posted, so the loop's first check sees true and does not exit at
        // once.
        mRunning = true;

        mRecordHandler.post(() -> {
            mAudioRecord.startRecording();
            resetDefaultVolume(mContext);

            // Each loop blocks here until mRunning is false; only after it returns are the
            // recorder stopped and the dump file closed.
            switch (mAudioFrameType) {
                case BYTE:
                    on8BitRecorderLoop();
                    break;
                case SHORT:
                    on16BitRecorderLoop();
                    break;
            }
            mAudioRecord.stop();
            mIsDumpAudio = false;
            dumpData(null, false);
            ALogUtil.i(TAG, "mAudioRecord.stop()");
        });
    }

    public synchronized void onAudioDeviceRecordStop() {
        ALogUtil.i(TAG, "onAudioDeviceRecordStop");
        // Only clears the flag; the loop notices at its next check, and the posted runnable then
        // stops the recorder.
        mRunning = false;
        mIsDumpAudio = false;
    }

    public synchronized void onAudioDeviceRecordRelease() {
        ALogUtil.i(TAG, "onAudioDeviceRecordRelease");
        try {
            onAudioDeviceRecordStop();
            mIsDumpAudio = false;
            // quitSafely lets the running loop finish, and join waits for it, so release happens
            // after the recorder has been stopped.
            mRecordThread.quitSafely();
            mRecordThread.join();
            mRecordThread = null;
            mAudioRecord.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        ALogUtil.i(TAG, "onAudioDeviceRecordRelease end");
    }

    public void onAudioDevicePlayoutStart() {
        ALogUtil.i(TAG, "onAudioDevicePlayoutStart");
    }

    public void onAudioDevicePlayoutStop() {
        ALogUtil.i(TAG, "onAudioDevicePlayoutStop");
    }

    public void setOnPushAudioDataListener(IOnPushAudioData dataListener) {
        mPushDataListener = dataListener;
    }

    /**
     * Read when the posted start runnable runs, so a change affects the next start, not a loop
     * already running.
     */
    public void setFrameBufferType(GameAudioFrame.bufferType type) {
        mAudioFrameType = type;
    }

    private void createDumpFileOS() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // Rebuilt from mFrameNum, so a rate that is not a multiple of 100 is rounded down, e.g.
        // 22050 becomes 22000.
        int sampleRate = mFrameNum * 100;
        int channel = (mChannelConfig ==  AudioFormat.CHANNEL_IN_STEREO)? 2 : 1;
        // A 48 kHz stereo dump is named timestamp_48000_2 plus the random temp-file part and
        // ".pcm".
        String dumpFileName = timeStamp + "_" + sampleRate + "_" + channel;
        File storageDir = new File("/sdcard/tmp");
        File rawfile = File.createTempFile(
                dumpFileName,  /* prefix */
                ".pcm",         /* suffix */
                storageDir      /* directory */
        );
        if(mCurrentRawDumpOS == null) {
            ALogUtil.i(TAG, "createDumpFileOS:" + rawfile.getAbsolutePath());
            mCurrentRawDumpOS = new BufferedOutputStream(new FileOutputStream(rawfile));
        }
    }

    /**
     * With dump true, the frame is appended and the file is created on first use. With false, the
     * stream is closed and cleared, so a later dump starts a new file.
     */
    private void dumpData(byte[] buffer, boolean dump) {
        if(dump) {
            try {
                if(mCurrentRawDumpOS == null) {
                    createDumpFileOS();
                }
                mCurrentRawDumpOS.write(buffer);
            }catch(Exception e) {
                e.printStackTrace();
            }
        }
        else {
            try {
                closeDumpFileOS();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Reads one frame at a time and pushes it to the listener, at most every 10ms.
    private void on8BitRecorderLoop() {
        // One array is reused for every frame, and each read overwrites it.
        byte[] audioDataBuffer = new byte[mDataBufferSize];
        mAudioFrame = new GameAudioFrame(
                audioDataBuffer, mFrameNum,
                mSampleRate, mChannel);
        long pushInterval = 10;
        // Starting one interval in the past lets the first frame be pushed without a pacing sleep.
        long lastPushFrame = SystemClock.uptimeMillis() - pushInterval;

        while (mRunning) {
            // Without a listener nothing is read, and the loop keeps re-checking mRunning.
            if(mPushDataListener != null)
            {
                long pushDelayinMs = SystemClock.uptimeMillis();
                // read may return fewer bytes than asked, so reads accumulate until the frame is
                // full. An error or a stop breaks out, and the partly filled frame is still
                // pushed.
                for (int i = 0; i < mDataBufferSize && mRunning;) {
                    int ret = mAudioRecord.read(audioDataBuffer, i, mDataBufferSize - i);
                    if(ret <= 0) {
                        ALogUtil.i(TAG, "read frame err:" + ret);
                        break;
                    }
                    i += ret;
                }
                long currentTime = SystemClock.uptimeMillis();
                long timeDiff = currentTime - lastPushFrame;
                // Paces pushes to about 9 ms apart: with 3 ms since the last push, the loop sleeps
                // 10 - 3 - 1 = 6 ms.
                if(timeDiff < pushInterval -1)
                {
                    try {
                        Thread.sleep(pushInterval - timeDiff - 1);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }
                }
                // Covers both the blocking read and the pacing sleep since this iteration began.
                long pushDelay = SystemClock.uptimeMillis() - pushDelayinMs;
                mPushDataListener.pushExternalAudioFrame(mAudioFrame, pushDelay);
                dumpData(audioDataBuffer, mIsDumpAudio);
                lastPushFrame =  SystemClock.uptimeMillis();
            }
        }
    }

    private void on16BitRecorderLoop() {
        // Counts shorts, not bytes, e.g. 1920 bytes becomes 960 samples.
        int buffer_len = mDataBufferSize / 2;
        short[] audioDataBuffer16B = new short[buffer_len];
        mAudioFrame = new GameAudioFrame(
                audioDataBuffer16B, mFrameNum,
                mSampleRate, mChannel);

        long pushInterval = 10;
        long lastPushFrame = SystemClock.uptimeMillis() - pushInterval;
        while (mRunning) {
            if(mPushDataListener != null) {
                long pushDelayinMs = SystemClock.uptimeMillis();
                for (int i = 0; i < buffer_len && mRunning;) {
                    int ret = mAudioRecord.read(audioDataBuffer16B, i, buffer_len - i);
                    if(ret <= 0) {
                        ALogUtil.i(TAG, "read frame err:" + ret);
                        break;
                    }
                    i += ret;
                }
                long currentTime = SystemClock.uptimeMillis();
                long timeDiff = currentTime - lastPushFrame;
                if(timeDiff < pushInterval -1)
                {
                    try {
                        Thread.sleep(pushInterval - timeDiff - 1);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }
                }
                long pushDelay = SystemClock.uptimeMillis() - pushDelayinMs;
                mPushDataListener.pushExternalAudioFrame(mAudioFrame, pushDelay);
                lastPushFrame =  SystemClock.uptimeMillis();
            }
        }
    }

    private void closeDumpFileOS() throws IOException {
        if (mCurrentRawDumpOS == null) {
            return;
        }
        mCurrentRawDumpOS.flush();
        // Flushed before closing, and nulled so the next dumped frame opens a fresh file.
        mCurrentRawDumpOS.close();
        mCurrentRawDumpOS = null;
    }

    // Unmutes the stream and sets it to its maximum volume.
    private static void setMaxVolume(@NotNull AudioManager am, int streamType) {
        // ADJUST_UNMUTE unmutes the stream before the volume is set to its maximum.
        am.adjustStreamVolume(streamType, AudioManager.ADJUST_UNMUTE, 0);
        am.setStreamVolume(
                streamType,
                am.getStreamMaxVolume(streamType),
                0);
    }

    /**
     * Runs on the record thread at every start and sets the system, ring, music and voice-call
     * streams to maximum. It does nothing if the context or the AudioManager is null.
     */
    public static void resetDefaultVolume(final Context context) {
        if (context == null) {
            return;
        }
        AudioManager am = context.getSystemService(AudioManager.class);
        if (am == null) {
            return;
        }
        setMaxVolume(am, AudioManager.STREAM_SYSTEM);
        setMaxVolume(am, AudioManager.STREAM_RING);
        setMaxVolume(am, AudioManager.STREAM_MUSIC);
        setMaxVolume(am, AudioManager.STREAM_VOICE_CALL);
    }

    public interface IOnPushAudioData {
        /**
         * Both loops ignore the returned boolean; pushElapse is the read-plus-sleep time in
         * milliseconds.
         */
        boolean pushExternalAudioFrame(GameAudioFrame frame, long pushElapse);
    }

    /**
     * Source retention only; the constants are used as plain ints, and the constructor compares
     * only against CHANNEL_MONO.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ChannelConfig {
        int CHANNEL_MONO = 1;
        int CHANNEL_STEREO = 2;
    }
}
