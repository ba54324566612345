/*
 * Mirrors the screen into a hardware video encoder and passes each encoded H.264 or HEVC frame to
 * a listener. start posts a runnable to a worker thread. On that thread streamScreen builds a
 * codec, its input surface and a virtual display that draws onto it, then encode drains output
 * buffers until it is stopped, reaches end of stream or sees a reset request. Setters called from
 * other threads store new sizes, codec type or settings and raise resetEncoder, so the next pass
 * of the outer loop rebuilds everything with those values. Codec config data is cached and put in
 * front of each key frame. Frames reach a caller only after init has supplied a listener.
 */
package com.android.streamingengine.Bytedance;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.view.Surface;

import com.android.cloudgame.statistics.StreamStatistics;
import com.android.cloudgame.utils.ScreenUtils;
import com.android.cloudgame.utils.log.ALogUtil;
import com.android.streamingengine.StreamManager.IFrameAvailableListener;
import com.android.streamingengine.StreamManager.IFrameCapture;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class SurfaceTextureEncoder implements IFrameCapture {
    private static final String TAG = "SurfaceTextureEncoder";
    private static volatile SurfaceTextureEncoder instance;
    /**
     * Priority -10 is on Android's thread priority scale, where lower numbers run ahead of the
     * default of 0.
     */
    private final HandlerThread mRtcHandlerThread = new HandlerThread(TAG, -10);
    private RtcHandler mRtcHandler;
    /**
     * Raised by a codec type change, changeOversize and updateResolution on any thread. encode
     * reads it and clears it on the worker thread, and the atomic makes the flag visible across
     * threads.
     */
    private final AtomicBoolean resetEncoder = new AtomicBoolean();
    /**
     * Set by stop and cleared by start. encode checks it on each loop turn, and streamScreen
     * checks it after a failed pass to decide whether to retry.
     */
    private final AtomicBoolean stopEncoder = new AtomicBoolean();
    /**
     * mStreamRunnable runs on this thread and blocks it for as long as streaming lasts, so later
     * posts wait until streamScreen returns.
     */
    private HandlerThread mHandlerThread = new HandlerThread("VideoEncoder");
    private Handler mHandler;
    /**
     * H264 selects the AVC MIME type, and any other value selects HEVC.
     */
    private VideoEncoderType mVideoCodecType = VideoEncoderType.VIDEO_PICTURE_TYPE_H264;
    private Surface mSurface;
    private IFrameAvailableListener frameAvailableListener;
    /**
     * Target size is the size of the encoded frames. Override size is the size of the screen
     * content drawn into them. Both are kept even.
     */
    private int mTargetWidth;
    private int mTargetHeight;
    private int mOverrideWidth;
    private int mOverrideHeight;
    /**
     * Token of the virtual display. It is kept across passes so that the next pass, or the end of
     * the stream, can destroy it.
     */
    private IBinder mDisplay;
    private MediaCodec mCodec;
    private Context context;
    private EncoderSetting mEncoderSetting;
    // 用于保存缓存的帧配置信息，在输出I帧时与I帧合并后输出
    private ByteBuffer mCodecConfig;
    private boolean mIsEnableRotation = true;
    private StreamStatistics mStreamStatistics = null;

    public SurfaceTextureEncoder() {
        // A new object has no handler yet, so this branch always runs and starts the thread once
        // per instance.
        if (mRtcHandler == null) {
            mRtcHandlerThread.start();
            mRtcHandler = new RtcHandler(mRtcHandlerThread.getLooper());
        }
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
        // Masking with 0xfffe clears bit 0, so every dimension is even; for example 1081 becomes
        // 1080. It also clears every bit above bit 15.
        mOverrideWidth = ScreenUtils.getOverrideSize().x & 0xfffe;
        mOverrideHeight = ScreenUtils.getOverrideSize().y & 0xfffe;
        mTargetWidth = ScreenUtils.getOverrideSize().x & 0xfffe;
        mTargetHeight = ScreenUtils.getOverrideSize().y & 0xfffe;
        mEncoderSetting = new EncoderSetting(true);
        ALogUtil.i(TAG, "SurfaceTextureEncoder");
    }

    /**
     * Double-checked creation of a single shared encoder. The field is volatile, so no thread sees
     * a partly built instance.
     */
    public static SurfaceTextureEncoder getInstance() {
        if (null == instance) {
            synchronized (SurfaceTextureEncoder.class) {
                if (null == instance) {
                    instance = new SurfaceTextureEncoder();
                }
            }
        }
        return instance;
    }

    /**
     * Only quarter turns count. A rotation of 0 or 180 keeps width and height as they are.
     */
    private static boolean isDeviceRotated(int rotation) {
        return rotation == 90 || rotation == 270;
    }

    /**
     * Has no effect in this encoder.
     */
    @Override
    public void getHwContext(HWDeviceContext ctx) {

    }

    @Override
    public void enableSharpen(boolean enable, String parm) {

    }

    /**
     * No frame is ever reported as black.
     */
    @Override
    public boolean isBlackFrame(GameVideoFrame videoFrame) {
        return false;
    }

    /**
     * A null argument keeps the earlier value. The override size set here lasts only until
     * streamScreen reads the override size again at the start of each pass.
     */
    @Override
    public boolean init(Context context, IFrameAvailableListener listener) {
        if (context != null) this.context = context;
        if (listener != null) frameAvailableListener = listener;
        mOverrideWidth = ScreenUtils.getPhysicalSize().x & 0xfffe;
        mOverrideHeight = ScreenUtils.getPhysicalSize().y & 0xfffe;
        return true;
    }

    @Override
    public void start() {
        ALogUtil.i(TAG, "start encoder [" + Thread.currentThread().getName() + "]");
        // Removing a pending post first keeps a repeated start from queuing two runs. The flag is
        // cleared before posting so the new run does not exit at once.
        mHandler.removeCallbacks(mStreamRunnable);
        stopEncoder.set(false);
        mHandler.post(mStreamRunnable);
    }

    @Override
    public void stop() {
        ALogUtil.i(TAG, "stop encoder [" + Thread.currentThread().getName() + "]");
        // removeCallbacks drops only a run that has not started yet. A running encode notices the
        // flag on its next turn, after at most one 100 ms dequeue wait.
        if (mHandler != null) {
            stopEncoder.set(true);
            mHandler.removeCallbacks(mStreamRunnable);
        }
    }

    @Override
    public void setEncoderParameter(EncoderSetting setting) {
        // QP is stored only when 0 < min <= max <= 51. For example 20/40 is kept, while 0/40 or
        // 30/20 is ignored. QP only reaches a codec when the next pass rebuilds the format.
        if (0 < setting.min_qp && setting.min_qp <= setting.max_qp && setting.max_qp <= 51) {
            ALogUtil.i(TAG, "setParameters qp_min:" + setting.min_qp + " qp_max:" + setting.max_qp);
            mEncoderSetting.min_qp = setting.min_qp;
            mEncoderSetting.max_qp = setting.max_qp;
        }
        // Bitrate is in kbps. It is multiplied by 1000 wherever it is passed to the codec. Any
        // positive value is kept, as the running codec takes it below.
        if (setting.bitrate > 0) {
            mEncoderSetting.bitrate = setting.bitrate;
        }
        // Any frame rate other than 30 or 60 is ignored. The rate only takes effect at the next
        // rebuild.
        if (setting.max_fps == 30 || setting.max_fps == 60) {
            mEncoderSetting.max_fps = setting.max_fps;
        }
        // Any known type raises a reset, even when it equals the current type, so the encoder is
        // rebuilt either way.
        if (setting.encoder_type != VideoEncoderType.VIDEO_PICTURE_TYPE_UNKNOWN) {
            mEncoderSetting.encoder_type = setting.encoder_type;
            mVideoCodecType = setting.encoder_type;
            ALogUtil.i(TAG, "MIME:" + mEncoderSetting.encoder_type);
            resetEncoder.set(true);
        }
        if (setting.mVpaasParameter != null) {
            mEncoderSetting.mVpaasParameter = setting.mVpaasParameter;
            ALogUtil.i(TAG, "setParameters vpaas encode par:" + mEncoderSetting.mVpaasParameter);
        }
        // Bitrate and key frame requests are also sent to the running codec. Any exception is
        // logged, and the stored values still apply at the next rebuild.
        if (mCodec != null) {
            try {
                Bundle b = new Bundle();
                if (setting.force_keyframe) {
                    // The presence of this key asks for a sync frame soon, and the platform
                    // expects the value 0.
                    b.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
                }
                if (setting.bitrate > 0) {
                    b.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, setting.bitrate * 1000);
                }
                mCodec.setParameters(b);
                {
                    SurfaceHelper.repaintEverything();
                }
                ALogUtil.i(TAG, "setParameters key:" + setting.force_keyframe + " bitrate:" + setting.bitrate * 1000);
            } catch (Exception e) {
                ALogUtil.e(TAG, "setParameters failed: " + e);
            }
        }
    }

    @Override
    public void changeOversize(int w, int h, int cropMode, boolean lockOrientation) {
        // A zero width or height gives a zero product, and the call is then ignored. Otherwise the
        // new target size is used from the next rebuild onwards.
        if (w * h == 0) return;
        ALogUtil.i(TAG, "changeOversize " + w + "x" + h);
        mTargetWidth = w & 0xfffe;
        mTargetHeight = h & 0xfffe;
        resetEncoder.set(true);
    }

    @Override
    public boolean updateResolution(int width, int height) {
        // For example 1280x721 is stored as 1280x720, and a zero dimension returns false with
        // nothing changed.
        if (width * height == 0) {
            return false;
        }
        ALogUtil.i(TAG, "updateResolution " + width + "x" + height);
        mTargetWidth = width & 0xfffe;
        mTargetHeight = height & 0xfffe;
        resetEncoder.set(true);
        return true;
    }

    @Override
    public boolean isEnableRotation() {
        return mIsEnableRotation;
    }

    @Override
    public void enableRotation(boolean isEnableRotation) {
        mIsEnableRotation = isEnableRotation;
        ALogUtil.i(TAG, "enableRotation " + isEnableRotation);
    }

    @Override
    public void release() {
        ALogUtil.i(TAG, "release video encoder start");
        // stop comes first so the stream loop can finish while the threads are shut down. The RTC
        // thread is joined. The encoder thread gets quitSafely but is not joined, so its running
        // message may still finish afterwards.
        stop();
        if (null != mRtcHandlerThread) {
            try {
                mRtcHandlerThread.quitSafely();
                mRtcHandlerThread.join();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandlerThread.quitSafely();
        }
        ALogUtil.i(TAG, "release video encoder success");
    }

    @Override
    public void fixedRotation(boolean isFixed) {

    }

    @Override
    public void setStreamStatistics(StreamStatistics streamStatistics) {
        mStreamStatistics = streamStatistics;
    }

    private final Runnable mStreamRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                streamScreen();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    };

    private void streamScreen() throws IOException {
        try {
            boolean alive;// keep looping with a new encoder
            // Each pass builds a fresh codec, input surface and virtual display from the current
            // target size and settings. Runtime or IO errors set alive unless stop was asked for, so
            // a failed configure is retried with a new encoder.
            do {
                try {
                    // The override size is read again each pass, so a change in screen size takes
                    // effect at the next rebuild.
                    mOverrideWidth = ScreenUtils.getOverrideSize().x & 0xfffe;
                    mOverrideHeight = ScreenUtils.getOverrideSize().y & 0xfffe;

                    String MIME = MediaFormat.MIMETYPE_VIDEO_HEVC;
                    if (mVideoCodecType == VideoEncoderType.VIDEO_PICTURE_TYPE_H264) {
                        MIME = MediaFormat.MIMETYPE_VIDEO_AVC;
                    }
                    MediaFormat format = MediaFormat.createVideoFormat(MIME, mTargetWidth, mTargetHeight);
                    // The codec runs at constant bitrate. The stored kbps value becomes bps, for
                    // example 8000 becomes 8,000,000.
                    format.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
                    format.setInteger(MediaFormat.KEY_BIT_RATE, mEncoderSetting.bitrate * 1000);
                    format.setInteger(MediaFormat.KEY_FRAME_RATE, mEncoderSetting.max_fps);
                    format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
                    // This interval is in seconds, so key frames come at least every 3 seconds,
                    // for example every 180 frames at 60 fps, besides those asked for through
                    // setParameters.
                    format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 3);
                    // QTI vendor QP range
                    format.setInteger("vendor.qti-ext-enc-qp-range.qp-i-min", mEncoderSetting.min_qp);
                    format.setInteger("vendor.qti-ext-enc-qp-range.qp-i-max", mEncoderSetting.max_qp);
                    format.setInteger("vendor.qti-ext-enc-qp-range.qp-p-min", mEncoderSetting.min_qp);
                    format.setInteger("vendor.qti-ext-enc-qp-range.qp-p-max", mEncoderSetting.max_qp);
                    // One model string makes this method write the parameters to a JSON file
                    // instead of the format. On every other device the pairs are copied into the
                    // format, after the built-in keys, so a pair with the same key replaces them.
                    String model = SystemProperties.get("ro.product.model");
                    if (model.equals("Kbox")) {
                        parseVaEncoderPar(mEncoderSetting.mVpaasParameter);
                    } else {
                        parseEncoderParVpaas(format, mEncoderSetting.mVpaasParameter);
                    }
                    // Passing a null name makes createMediaCodec pick the platform's default
                    // encoder for the MIME type.
                    mCodec = createMediaCodec(MIME, null);
                    // MediaCodec requires configure before createInputSurface. The surface color
                    // format set above is what makes the codec take input from a surface.
                    mCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                    mSurface = mCodec.createInputSurface();
                    if (mDisplay != null) {
                        SurfaceHelper.destroyDisplay(mDisplay);// destroy the display left from the previous pass
                    }
                    // A new display is created each pass, so it always draws into the surface of
                    // the current codec.
                    mDisplay = SurfaceHelper.createDisplay("encoder_capture");
                    Rect contentRect = new Rect();
                    Rect videoRect = new Rect();
                    // contentRect receives the source size and videoRect the target size. Both are
                    // swapped when the device is rotated.
                    getDisplayProjectionArea(contentRect, videoRect, mOverrideWidth, mOverrideHeight, mTargetWidth, mTargetHeight);
                    // The flag passed is 1 when the screen rotation is 90 or 270, and 0 otherwise.
                    SurfaceHelper.setDisplaySurface(mDisplay, mSurface, isDeviceRotated(ScreenUtils.getRotation()) ? 1 : 0, contentRect, videoRect);
                    mCodec.start();
                    // encode blocks this thread until it stops. Its result decides whether the do
                    // loop builds another encoder.
                    alive = encode();
                    mCodec.stop();
                } catch (IllegalStateException | IllegalArgumentException | IOException e) {
                    e.printStackTrace();
                    // A failed pass is retried after the dequeue wait (100 ms), unless stop was
                    // asked for meanwhile.
                    SystemClock.sleep(100);
                    alive = !stopEncoder.get();
                } finally {
                    // Releasing in finally frees the codec whether encode ended normally or threw,
                    // since the next pass creates a new one.
                    try {
                        mCodec.release();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The input surface belongs to the codec of this pass, so it is released along
                    // with that codec.
                    if (mSurface != null) {
                        mSurface.release();
                    }
                }
            } while (alive);// create new encoder, then encode loop
        } finally {
            try {
                mCodec.release();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The display is destroyed here only once the loop has ended. Between passes the next
            // pass destroys it before making a new one.
            if (mDisplay != null) {
                SurfaceHelper.destroyDisplay(mDisplay);
            }
        }
    }

    /**
     * Returns true only when it left the loop because of a reset, which makes streamScreen
     * rebuild. For example: a reset gives eof false and alive true, so the result is true. A stop
     * gives alive false, and end of stream gives eof true, so both return false.
     */
    private boolean encode() throws IOException, IllegalStateException {
        boolean keyframe = false;
        boolean eof = false;
        boolean alive = true;//need create new encoder.
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        while (!eof) {
            if (stopEncoder.get()) {
                alive = false;
                break;
            }
            // A negative id, such as a timeout or a format change, skips reading a buffer but
            // still lets the flags be checked.
            int outputBufferId = mCodec.dequeueOutputBuffer(bufferInfo, 100000);//100ms
            // The reset check runs after the dequeue and breaks before the buffer is read. A
            // buffer dequeued in that pass is not released here, and the caller releases the whole
            // codec right after.
            if (resetEncoder.get()) {
                ALogUtil.i(TAG, "encoder need reset");
                resetEncoder.set(false);
                break;// restart with a new encoder
            }
            eof = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
            if (eof) {
                ALogUtil.i(TAG, "BUFFER_FLAG_END_OF_STREAM");
            }
            try {
                if (outputBufferId >= 0) {
                    ByteBuffer codecBuffer = mCodec.getOutputBuffer(outputBufferId);
                    // The key frame flag is 1 and the config flag is 2, so comparing each masked
                    // value with its constant tests whether that single bit is set.
                    keyframe = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) == 1;
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 2 && codecBuffer != null) {
                        // Saving the frame configuration information
                        mCodecConfig = ByteBuffer.allocateDirect(bufferInfo.size);
                        mCodecConfig.put(codecBuffer);
                        mCodecConfig.rewind();
                        ALogUtil.i(TAG, "CodecBuffer " + mCodecConfig);
                    }

                    // After a config buffer has been copied, it has no bytes left, so config data
                    // is never sent alone. It takes the else branch and is logged there.
                    if (frameAvailableListener != null && codecBuffer != null && codecBuffer.remaining() != 0) {
                        GameVideoFrame frame = new GameVideoFrame();
                        ByteBuffer targetBuffer = null;
                        if (keyframe && mCodecConfig != null) {
                            // I-frame inserts cached configuration information
                            targetBuffer = ByteBuffer.allocateDirect(codecBuffer.remaining() + mCodecConfig.remaining());
                            targetBuffer.put(mCodecConfig);
                            targetBuffer.put(codecBuffer);
                            targetBuffer.rewind();
                            mCodecConfig.rewind();
                            // Difference in microseconds between System.nanoTime divided by 1000
                            // and the presentation time. It is only logged.
                            long timeDelta = System.nanoTime() / 1000 - bufferInfo.presentationTimeUs;
                            ALogUtil.i(TAG, "encode key frame " + targetBuffer + " spend " + timeDelta);
                        } else {
                            targetBuffer = ByteBuffer.allocateDirect(codecBuffer.remaining());
                            targetBuffer.put(codecBuffer);
                            targetBuffer.rewind();
                        }
                        frame.buffer = targetBuffer;
                        frame.stride = mTargetWidth;
                        frame.width = mTargetWidth;
                        frame.height = mTargetHeight;
                        frame.format = (mVideoCodecType == VideoEncoderType.VIDEO_PICTURE_TYPE_H264) ? GameVideoFrame.PixelFormat.AVC : GameVideoFrame.PixelFormat.HEVC;
                        // Frame type 1 marks a key frame and 2 marks any other frame.
                        frame.frameType = (keyframe ? 1 : 2);
                        frame.rotation = mIsEnableRotation ? ScreenUtils.getRtcRotation() : 0;
                        // Presentation time goes from microseconds to nanoseconds, and the next
                        // line divides the gap from nanoTime by 1,000,000 to get milliseconds. For
                        // example a gap of 16,000,000 ns gives 16.
                        frame.timestamp = bufferInfo.presentationTimeUs * 1000;
                        long encoder_elapsed = (System.nanoTime() - frame.timestamp) / 1000000;
                        mStreamStatistics.onCaptureFrame(encoder_elapsed, mTargetWidth, mTargetHeight);
                        frameAvailableListener.onFrameAvailable(frame);
                    } else {
                        ALogUtil.e(TAG, Thread.currentThread().getName() + "-mRecordStateListener is null");
                    }
                }
            } finally {
                // Every buffer read in this turn is released, even if the listener throws. The
                // false argument means it is not rendered, since output goes only to the listener.
                if (outputBufferId >= 0) {
                    mCodec.releaseOutputBuffer(outputBufferId, false);
                }
            }
        }
        ALogUtil.i(TAG, "encode loop done");
        return !eof && alive;
    }

    private void getDisplayProjectionArea(
            Rect layerStackRect, Rect displayRect, int oversizeWidth, int oversizeHeight, int targetWidth, int targetHeight) {
        // With override 1080x2400 and target 720x1600 and no rotation, the layer stack is
        // 1080x2400 and the display 720x1600. When rotated they become 2400x1080 and 1600x720.
        // Rotation here comes from ScreenUtils.isDeviceRotated, not from the angle check in this
        // class.
        int fullWidth = targetWidth;
        int fullHeight = targetHeight;
        int videoWidth = oversizeWidth;
        int videoHeight = oversizeHeight;

        if (ScreenUtils.isDeviceRotated()) {
            // Switch width and height
            fullWidth = targetHeight;
            fullHeight = targetWidth;
            videoWidth = oversizeHeight;
            videoHeight = oversizeWidth;
        }
        layerStackRect.set(new Rect(0, 0, videoWidth, videoHeight));
        displayRect.set(new Rect(0, 0, fullWidth, fullHeight));
    }


    /**
     * 创建编码器：指定名称时按名称创建，否则按 MIME 类型创建默认编码器
     */
    private static MediaCodec createMediaCodec(String mime, String name) throws IOException {
        // Both branches log and then rethrow. An IOException, or the IllegalArgumentException
        // thrown for an unknown type, therefore reaches the catch in streamScreen, which waits and
        // retries.
        if (name != null) {
            ALogUtil.i(TAG, "Creating encoder by name: '" + name + "'");
            try {
                return MediaCodec.createByCodecName(name);
            } catch (IOException e) {
                ALogUtil.i(TAG, "Could not create video encoder '" + name + "' for " + mime + "\n");
                throw e;
            }
        } else {
            try {
                MediaCodec ret = MediaCodec.createEncoderByType(mime);
                ALogUtil.i(TAG, "Using video encoder: '" + ret.getName() + "'");
                return ret;
            } catch (IOException | IllegalArgumentException e) {
                ALogUtil.i(TAG, "Could not create default video encoder for " + mime);
                throw e;
            }
        }
    }


    /**
     * Adds nothing to Handler. It only binds to the looper of mRtcHandlerThread.
     */
    private class RtcHandler extends Handler {
        public RtcHandler(Looper looper) {
            super(looper);
        }


    }

    /**
     * Writes the bytes left in the buffer to the named file. It appends when append is true and
     * overwrites otherwise. Errors are printed and not rethrown.
     */
    private void dumpByteBuffer(ByteBuffer byteBuffer, String filename, boolean append) {
        // Write the ByteBuffer to a file
        File file = new File(filename);
        FileChannel wChannel = null;
        try {
            wChannel = new FileOutputStream(file, append).getChannel();
            wChannel.write(byteBuffer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each inner list is a key at index 0 and a value at index 1. String, Integer and Double
     * values map to setString, setInteger and setFloat, and a Double is narrowed to float. Values
     * of any other type are skipped. An entry with a non-String key or fewer than two items
     * throws, which ends the loop, but the earlier entries stay applied. For example an entry of a
     * key and 2 calls setInteger with 2.
     */
    private void parseEncoderParVpaas(MediaFormat format, List<List<Object>> paramsList) {
        if (format == null || paramsList == null) {
            return;
        }
        try {
            for (List<Object> paramset : paramsList) {
                String key = (String) paramset.get(0);
                Object value = paramset.get(1);
                if (value instanceof String) {
                    String stringValue = (String) value;
                    format.setString(key, stringValue);
                } else if (value instanceof Integer) {
                    int intValue = (int) value;
                    format.setInteger(key, intValue);
                } else if (value instanceof Double) {
                    float floatValue = ((Double) value).floatValue();
                    format.setFloat(key, floatValue);
                }
            }
        } catch (Exception e) {
            ALogUtil.e(TAG, "parseEncoderParVpaas " + e.toString());
        }
    }

    /**
     * Gson names each JSON key after its field, so parseVaEncoderPar depends on names such as
     * qpMinI and qpMaxPB matching the keys it overrides.
     */
    public static class VaEncParam {
        public int gopSize = 1;
        public int lookaheadDepth = 0;
        public int tune = 1;
        public int keyint = 0;
        public int crf = 268435455;
        public int cqp = 0;
        public int llRc = 3;
        public int initQp = 268435455;
        public int vbvBufSize = 0;
        public int vbvMaxRate = 0;
        public int intraQpDelta = -2;
        public int qpMinI = 18;
        public int qpMaxI = 36;
        public int qpMaxPB = 36;
        public int qpMinPB = 18;
        public int aqStrength = 268435455;
        public int qualityMode = 2;
        public int gdrDuration = 0;
        public int P2B = 268435455;
        public int bBPyramid = 1;
        public int maxFrameSizeMultiple = 268435455;
        public int maxFrameSize = 268435455;
        public int maxBFrames = 268435455;
        public int hrd = 0;
        public int pictureSkip = 0;
        public int colorConversionType = 268435455;
        public int vfr = 0;
        public int svcTLayers = 0;
        public int sliceSize = 0;
        public int enableCalcPSNR = 0;
        public int ltrInterval = 0;
        public int ltrQpDelta = 0;
        public int ltrRefGap = 0;
        public int openGop = 0;
        public int smartEnc = 0;
        public int disableMMCO = 0;
        public int inLoopDSRatio = 268435455;
        public int aqMode = 268435455;
        public int psyFactor = 268435455;
        public int rdoLevel = 268435455;
        public int enableRdoQuant = 268435455;
        public int qCompress = 268435455;
        public int bitRateBalanceLevel = 0;
        public int rotation = 0;

        /**
         * Serializes a freshly built instance, so the output always holds the defaults declared
         * above, pretty printed.
         */
        public static String generateDefaultParam() {
            return new GsonBuilder().setPrettyPrinting()
                    .create().toJson(new VaEncParam());
        }
    }

    private void parseVaEncoderPar(List<List<Object>> vpaasPar) {
        ALogUtil.i(TAG, "parseVaEncoderPar " + vpaasPar);

        // The JSON is built in three layers. First come the defaults, then the current QP range,
        // then the parameter pairs. A pair that names a QP key therefore overrides the stored
        // setting.
        String json = VaEncParam.generateDefaultParam();
        JsonObject jsonObject = JsonParser.parseString(json).getAsJsonObject();
        jsonObject.addProperty("qpMinI", mEncoderSetting.min_qp);
        jsonObject.addProperty("qpMaxI", mEncoderSetting.max_qp);
        jsonObject.addProperty("qpMinPB", mEncoderSetting.min_qp);
        jsonObject.addProperty("qpMaxPB", mEncoderSetting.max_qp);

        try {
            if (vpaasPar != null) {
                for (List<Object> paramset : vpaasPar) {
                    String key = (String) paramset.get(0);
                    Object value = paramset.get(1);
                    if (value instanceof String) {
                        String stringValue = (String) value;
                        jsonObject.addProperty(key, stringValue);
                    } else if (value instanceof Integer) {
                        int intValue = (int) value;
                        jsonObject.addProperty(key, intValue);
                    } else if (value instanceof Double) {
                        Double doubleValue = (Double) value;
                        jsonObject.addProperty(key, doubleValue);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The JSON is always written, even when the pairs are null or a bad entry has stopped the
        // loop. The false argument overwrites any earlier file rather than adding to it. Nothing
        // from this method reaches the MediaFormat.
        try (FileWriter file = new FileWriter("/vendor/etc/default_enc_params.json", false)) {
            file.write(jsonObject.toString());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
