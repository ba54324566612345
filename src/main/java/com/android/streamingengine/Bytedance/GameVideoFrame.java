/*
 * Carries one video frame and converts it between the RTC engine's raw and encoded frame types and
 * the llama engine's frame type. The two static factories copy size, rotation, format and
 * per-plane buffers and strides out of incoming frames, filling the plane arrays but leaving
 * buffer, stride and timestamp at their defaults. The outgoing conversions read only the public
 * single-buffer fields (buffer, stride, width, height, format) or the texture fields
 * (eglContext14, textureId, transform). Raw planes are cut out of the one buffer as slices at
 * offsets derived from stride*height. Each conversion moves buffer's position and limit and resets
 * them to the full capacity afterwards, so two threads must not convert the same instance at once.
 */
package com.android.streamingengine.Bytedance;

import android.opengl.EGLContext;
import android.opengl.GLES30;

import com.android.cloudgame.utils.log.ALogUtil;
import com.bytedance.cloudgame.sllamaengine.engine.CapFrameInfo;
import com.bytedance.cloudgame.sllamaengine.engine.LMConstants;
import com.bytedance.cloudgame.sllamaengine.engine.LMVideoFrame;
import com.ss.bytertc.engine.data.VideoCodecType;
import com.ss.bytertc.engine.data.VideoPictureType;
import com.ss.bytertc.engine.data.VideoPixelFormat;
import com.ss.bytertc.engine.data.VideoRotation;
import com.ss.bytertc.engine.mediaio.RTCEncodedVideoFrame;
import com.ss.bytertc.engine.video.VideoFrame;
import com.ss.bytertc.engine.video.builder.CpuBufferVideoFrameBuilder;
import com.ss.bytertc.engine.video.builder.GLTextureVideoFrameBuilder;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

/**
 * Callers create an instance and set the public fields directly, or obtain one from a
 * getGameVideoFrame factory; format picks the branch every conversion takes.
 */
public class GameVideoFrame {
    static final String TAG = "GameVideoFrame";

    /**
     * Local format ids that match neither engine's numbering, so every conversion maps them
     * explicitly; AVC and HEVC mark encoded bitstreams and are handled only by
     * getRtcVideoEncodedFrame.
     */
    public interface PixelFormat {
        int RGBA = 0;
        int I420 = 1;
        int NV12 = 2;
        int NV21 = 3;
        int AVC = 4;
        int HEVC = 5;
        int TEXTURE_2D = 10;
        int TEXTURE_OES = 11;
    }

    public int format;

    /**
     * The rotation enum's value() is stored as-is in rotation, which the outgoing paths later feed
     * back to VideoRotation.fromId.
     */
    public static GameVideoFrame getGameVideoFrame(VideoFrame videoFrame) {
        GameVideoFrame returnFrame = new GameVideoFrame();
        returnFrame.width = videoFrame.getWidth();
        returnFrame.height = videoFrame.getHeight();
        returnFrame.rotation = videoFrame.getRotation().value();
        returnFrame.extentData = videoFrame.getExternalDataInfo();

        VideoPixelFormat frameFormat = videoFrame.getPixelFormat();
        switch (frameFormat) {
            case RGBA:
                returnFrame.format = PixelFormat.RGBA;
                break;
            case I420:
                returnFrame.format = PixelFormat.I420;
                break;
            case NV12:
                returnFrame.format = PixelFormat.NV12;
                break;
            case NV21:
                returnFrame.format = PixelFormat.NV21;
                break;
            // Any other RTC format, including texture formats, is reported as I420, so the plane
            // count and strides may not match an I420 layout.
            default:
                returnFrame.format = PixelFormat.I420;
                break;
        }

        // A frame with zero planes yields empty arrays; the arrays are rebuilt here, replacing the
        // defaults of -1 and null.
        returnFrame.planes = videoFrame.getNumberOfPlanes();
        returnFrame.strideOfPlanes = new int[returnFrame.planes];
        returnFrame.dataOfPlanes = new ByteBuffer[returnFrame.planes];
        int plane;
        for (plane = 0; plane < returnFrame.planes; plane++) {
            returnFrame.dataOfPlanes[plane] = videoFrame.getPlaneData(plane);
            returnFrame.strideOfPlanes[plane] = videoFrame.getPlaneStride(plane);
        }
        return returnFrame;
    }

    /**
     * Same copy as the RTC overload, except that strides come from getPlaneLineSize and rotation
     * ids are turned into degrees.
     */
    public static GameVideoFrame getGameVideoFrame(LMVideoFrame videoFrame) {
        GameVideoFrame returnFrame = new GameVideoFrame();
        returnFrame.width = videoFrame.getWidth();
        returnFrame.height = videoFrame.getHeight();
        // llama rotation ids (LMConstants.VIDEO_ROTATION_*) mapped to degrees
        if (videoFrame.getRotation() == LMConstants.VIDEO_ROTATION_0) {
            returnFrame.rotation = 0;
        } else if (videoFrame.getRotation() == LMConstants.VIDEO_ROTATION_90) {
            returnFrame.rotation = 90;
        } else if (videoFrame.getRotation() == LMConstants.VIDEO_ROTATION_180) {
            returnFrame.rotation = 180;
        } else if (videoFrame.getRotation() == LMConstants.VIDEO_ROTATION_270) {
            returnFrame.rotation = 270;
        } else {
            // Unknown rotation ids become 0 degrees rather than failing.
            returnFrame.rotation = 0;
        }

        returnFrame.extentData = videoFrame.getExternalDataInfo();
        int frameFormat = videoFrame.getPixelFormat();
        // llama pixel format ids mapped to local formats
        switch (frameFormat) {
            case LMConstants.VIDEO_PIXEL_FORMAT_RGBA:
                returnFrame.format = PixelFormat.RGBA;
                break;
            case LMConstants.VIDEO_PIXEL_FORMAT_I420:
                returnFrame.format = PixelFormat.I420;
                break;
            case LMConstants.VIDEO_PIXEL_FORMAT_NV12:
                returnFrame.format = PixelFormat.NV12;
                break;
            case LMConstants.VIDEO_PIXEL_FORMAT_NV21:
                returnFrame.format = PixelFormat.NV21;
                break;
            // Unknown llama formats, such as textures, fall back to I420 as in the RTC overload.
            default:
                returnFrame.format = PixelFormat.I420;
                break;
        }

        returnFrame.planes = videoFrame.getNumberOfPlanes();
        returnFrame.dataOfPlanes = new ByteBuffer[returnFrame.planes];
        returnFrame.strideOfPlanes = new int[returnFrame.planes];
        int plane;
        for (plane = 0; plane < returnFrame.planes; plane++) {
            returnFrame.dataOfPlanes[plane] = videoFrame.getPlaneData(plane);
            returnFrame.strideOfPlanes[plane] = videoFrame.getPlaneLineSize(plane);
        }
        return returnFrame;
    }

    /**
     * Stays -1 unless a factory has filled the plane arrays.
     */
    public int planes = -1;

    public ByteBuffer[] dataOfPlanes = null;

    /**
     * Parallel to dataOfPlanes: entry i is the row length reported for plane i.
     */
    public int strideOfPlanes[] = null;

    /**
     * I420 expects buffer to hold Y (stride*height bytes) followed by U and V of a quarter of that
     * each. Example: stride 1920, height 1080 gives Y at 0..2,073,600, U at 2,073,600..2,592,000,
     * V from 2,592,000 to capacity, chroma stride 960. Formats other than I420, NV12 and the two
     * textures throw IllegalArgumentException.
     */
    public VideoFrame getRtcVideoFrame() throws IllegalArgumentException {
        VideoFrame mRtcVideoFrame = null;
        if (format == PixelFormat.I420) {
            // buffer must be non-null here; the full range is set so the first getBuffer call
            // starts from a known state.
            buffer.position(0);
            buffer.limit(buffer.capacity());
            CpuBufferVideoFrameBuilder videoFrameBuilder = new CpuBufferVideoFrameBuilder(VideoPixelFormat.I420);
            int ystride = stride * height;
            int ufrom = ystride;
            int vfrom = ystride + ystride / 4;
            // Slices must be taken in ascending order: getBuffer sets the position before the
            // limit, and each new position equals the limit left by the previous slice, which
            // keeps it within the allowed range.
            ByteBuffer y = getBuffer(0, 0, ufrom);
            ByteBuffer u = getBuffer(ufrom, ufrom, vfrom);
            ByteBuffer v = getBuffer(vfrom, vfrom, buffer.capacity());
            // The slices keep their own bounds, so the shared buffer can be reset to its whole
            // range for later conversions.
            buffer.position(0);
            buffer.limit(buffer.capacity());
            videoFrameBuilder.setWidth(width)
                    .setHeight(height)
                    .setRotation(VideoRotation.fromId(rotation))
                    .setTimeStampUs(TimeUnit.NANOSECONDS.toMicros(timestamp))
                    .setExternalDataInfo(extentData)
                    .setPlaneData(0, y)
                    .setPlaneStride(0, stride)
                    .setPlaneData(1, u)
                    .setPlaneStride(1, stride / 2)
                    .setPlaneData(2, v)
                    .setPlaneStride(2, stride / 2)
                    .setReleaseCallback(new Runnable() {
                        @Override
                        public void run() {
                        }

                    });
            mRtcVideoFrame = videoFrameBuilder.build();

        } else if (format == PixelFormat.NV12) {
            CpuBufferVideoFrameBuilder videoFrameBuilder = new CpuBufferVideoFrameBuilder(VideoPixelFormat.NV12);
            int yfrom = stride * height;
            ByteBuffer y = getBuffer(0, 0, yfrom);
            ByteBuffer u = getBuffer(yfrom, yfrom, buffer.capacity());

            buffer.position(0);
            buffer.limit(buffer.capacity());

            videoFrameBuilder.setWidth(width)
                    .setHeight(height)
                    .setRotation(VideoRotation.fromId(rotation))
                    .setTimeStampUs(TimeUnit.NANOSECONDS.toMicros(timestamp))
                    .setExternalDataInfo(extentData)
                    .setPlaneData(0, y)
                    .setPlaneStride(0, stride)
                    .setPlaneData(1, u)
                    .setPlaneStride(1, stride)
                    .setReleaseCallback(new Runnable() {
                        @Override
                        public void run() {
                            // Runs only when the release callback is invoked; the I420 callback
                            // above does nothing.
                            ALogUtil.i(TAG, "release buffer");
                        }
                    });

            mRtcVideoFrame = videoFrameBuilder.build();

        } else if (format == PixelFormat.TEXTURE_OES) {
            // The fence is issued on the calling thread's current GL context, so the consumer can
            // wait until GPU commands already queued against the texture have completed before it
            // reads the texture.
            long syncId = GLES30.glFenceSync(GLES30.GL_SYNC_GPU_COMMANDS_COMPLETE, 0);

            GLTextureVideoFrameBuilder glTextureVideoFrameBuilder = new GLTextureVideoFrameBuilder(VideoPixelFormat.TEXTURE_OES)
                    .setEGLContext(eglContext14)
                    .setTextureID(textureId)
                    .setTextureMatrix(transform)
                    .setExternalDataInfo(extentData)
                    .setWidth(width)
                    .setHeight(height)
                    .setRotation(VideoRotation.fromId(rotation))
                    .setTimeStampUs(TimeUnit.NANOSECONDS.toMicros(timestamp))
                    .setGLSync(syncId);

            mRtcVideoFrame = glTextureVideoFrameBuilder.build();

        } else if (format == PixelFormat.TEXTURE_2D) {
            GLTextureVideoFrameBuilder glTextureVideoFrameBuilder = new GLTextureVideoFrameBuilder(VideoPixelFormat.TEXTURE_2D)
                    .setEGLContext(eglContext14)
                    .setTextureID(textureId)
                    .setTextureMatrix(transform)
                    .setExternalDataInfo(extentData)
                    .setWidth(width)
                    .setHeight(height)
                    .setRotation(VideoRotation.fromId(rotation))
                    .setTimeStampUs(TimeUnit.NANOSECONDS.toMicros(timestamp));

            mRtcVideoFrame = glTextureVideoFrameBuilder.build();
        } else {
            // RGBA, NV21, AVC and HEVC all end here.
            throw new IllegalArgumentException("not support pixel format");
        }

        return mRtcVideoFrame;
    }

    /**
     * For AVC or HEVC with extentData, SeiUtils combines it with the bitstream and the returned
     * buffer is sent; otherwise buffer is sent unchanged. Non-encoded formats reach the fallback
     * with a null codec type.
     */
    public RTCEncodedVideoFrame getRtcVideoEncodedFrame() {
        // Truncating conversion, e.g. 33,333,333 ns becomes 33,333 µs; the same value is passed
        // for both timestamp arguments below.
        long mts = TimeUnit.NANOSECONDS.toMicros(timestamp);
        RTCEncodedVideoFrame mRtcVideoEncodedFrame = null;
        VideoCodecType codecType = null;
        switch (format) {
            case PixelFormat.AVC:
                codecType = VideoCodecType.VIDEO_CODEC_TYPE_H264;
                if(extentData != null) {
                    ByteBuffer extBuffer = SeiUtils.getAVCSei(extentData,buffer);
                    mRtcVideoEncodedFrame = new RTCEncodedVideoFrame(extBuffer,
                            mts,
                            mts,
                            width,
                            height,
                            codecType,
                            VideoPictureType.fromId(frameType),
                            VideoRotation.fromId(rotation)); //h264 encoder output
                }
                break;
            case PixelFormat.HEVC:
                // HEVC is sent under the engine's BYTEVC1 codec type.
                codecType = VideoCodecType.VIDEO_CODEC_TYPE_BYTEVC1;
                if(extentData != null) {
                    ByteBuffer extBuffer = SeiUtils.getHEVCSei(extentData,buffer);
                    mRtcVideoEncodedFrame = new RTCEncodedVideoFrame(extBuffer,
                            mts,
                            mts,
                            width,
                            height,
                            codecType,
                            VideoPictureType.fromId(frameType),
                            VideoRotation.fromId(rotation)); //h265 encoder output
                }
                break;
            // codecType stays null here.
            default: //other
                break;
        }

        // no SEI attached: send the raw encoder output
        if (mRtcVideoEncodedFrame == null) {
            mRtcVideoEncodedFrame = new RTCEncodedVideoFrame(buffer,
                    mts,
                    mts,
                    width,
                    height,
                    codecType,
                    VideoPictureType.fromId(frameType),
                    VideoRotation.fromId(rotation));
        }

        return mRtcVideoEncodedFrame;
    }

    /**
     * Accepts RGBA, I420, NV21, NV12 and TEXTURE_OES; TEXTURE_2D and the encoded formats throw
     * IllegalArgumentException before any frame is built.
     */
    public LMVideoFrame getLlamaVideoFrame() throws IllegalArgumentException {
        int pixelFormat = -1;
        // Raw memory unless the OES branch below switches it to a GL texture.
        int bufType = LMConstants.VIDEO_FRAME_BUFFER_TYPE_RAW_MEMORY;
        // local formats mapped to llama pixel format and buffer type ids
        if (format == PixelFormat.RGBA) {
            pixelFormat = LMConstants.VIDEO_PIXEL_FORMAT_RGBA;
        } else if (format == PixelFormat.I420) {
            pixelFormat = LMConstants.VIDEO_PIXEL_FORMAT_I420;
        } else if (format == PixelFormat.NV21) {
            pixelFormat = LMConstants.VIDEO_PIXEL_FORMAT_NV21;
        } else if (format == PixelFormat.NV12) {
            pixelFormat = LMConstants.VIDEO_PIXEL_FORMAT_NV12;
        } else if (format == PixelFormat.TEXTURE_OES) {
            pixelFormat = LMConstants.VIDEO_PIXEL_FORMAT_TEXTURE_OES;
            bufType = LMConstants.VIDEO_FRAME_BUFFER_TYPE_GL_TEXTURE;
        } else {
            throw new IllegalArgumentException("not support pixel format");
        }
        LMVideoFrame llamaframe = new LMVideoFrame(pixelFormat, bufType);
        llamaframe.setWidth(width);
        llamaframe.setHeight(height);
        // Degrees mapped to the llama rotation ids 1..4 (0, 90, 180, 270), the inverse of
        // getGameVideoFrame; any other angle becomes id 1.
        llamaframe.setRotation((rotation == 90) ? LMConstants.VIDEO_ROTATION_90 : (rotation == 180) ? LMConstants.VIDEO_ROTATION_180 : (rotation == 270) ? LMConstants.VIDEO_ROTATION_270 : LMConstants.VIDEO_ROTATION_0);
        // The llama frame takes milliseconds, truncated: 33,333,333 ns becomes 33 ms.
        llamaframe.setTimeStampMs(TimeUnit.NANOSECONDS.toMillis(timestamp));
        llamaframe.setExternalDataInfo(extentData);
        // Same layout as the RTC I420 path. Example: stride 1280, height 720 gives Y 0..921,600, U
        // 921,600..1,152,000, V from 1,152,000, chroma stride 640.
        if (pixelFormat == LMConstants.VIDEO_PIXEL_FORMAT_I420) {
            buffer.position(0);
            buffer.limit(buffer.capacity());
            int ystride = stride * height;
            int ufrom = ystride;
            int vfrom = ystride + ystride / 4;

            buffer.position(0);
            buffer.limit(ystride);
            llamaframe.setPlaneData(0, buffer.slice());
            llamaframe.setPlaneStride(0, stride);

            // The limit is raised before the position moves, because a position may never exceed
            // the current limit.
            buffer.limit(ufrom + ystride / 4);
            buffer.position(ufrom);
            llamaframe.setPlaneData(1, buffer.slice());
            // The 4:2:0 chroma planes have half the Y row length, as on the RTC path.
            llamaframe.setPlaneStride(1, stride / 2);

            // V runs to the end of the buffer, so any bytes past the three planes end up in it.
            buffer.limit(buffer.capacity());
            buffer.position(vfrom);
            llamaframe.setPlaneData(2, buffer.slice());
            llamaframe.setPlaneStride(2, stride / 2);

            // Restores the whole range for callers and later conversions.
            buffer.position(0);
            buffer.limit(buffer.capacity());

        } else if (pixelFormat == LMConstants.VIDEO_PIXEL_FORMAT_RGBA) {
            // RGBA is one packed plane: the whole buffer, rows stride apart.
            buffer.position(0);
            buffer.limit(buffer.capacity());
            llamaframe.setPlaneData(0, buffer.slice());
            llamaframe.setPlaneStride(0, stride);
        } else if (pixelFormat == LMConstants.VIDEO_PIXEL_FORMAT_NV12 || pixelFormat == LMConstants.VIDEO_PIXEL_FORMAT_NV21) {
            // NV12 and NV21 share one layout: Y, then one interleaved chroma plane.
            int ystride = stride * height;
            int ufrom = ystride;

            buffer.position(0);
            buffer.limit(ystride);
            llamaframe.setPlaneData(0, buffer.slice());
            llamaframe.setPlaneStride(0, stride);

            // The interleaved chroma plane is half the Y size. Example: stride 1280, height 720
            // gives Y 0..921,600 and UV 921,600..1,382,400.
            buffer.limit(ufrom + ystride / 2);
            buffer.position(ufrom);
            llamaframe.setPlaneData(1, buffer.slice());
            llamaframe.setPlaneStride(1, stride);

            buffer.position(0);
            buffer.limit(buffer.capacity());
        } else if (pixelFormat == LMConstants.VIDEO_PIXEL_FORMAT_TEXTURE_OES) {
            // Same fence as the RTC OES path, issued on the calling thread's current context.
            long syncId = GLES30.glFenceSync(GLES30.GL_SYNC_GPU_COMMANDS_COMPLETE, 0);
            llamaframe.setEGLContext(eglContext14);
            llamaframe.setTextureId(textureId);
            llamaframe.setTextureMatrix(transform);
            llamaframe.setGLSync(syncId);
        } else {
            ALogUtil.e(TAG, "not support frame pixel format!");
        }
        // capture timing info, in microseconds
        CapFrameInfo capInfo = new CapFrameInfo(mSeiDetectId,
                mPodRecvDetectNano / 1000,
                mPodCapFrameNano / 1000,
                System.nanoTime() / 1000,
                mPodRgb2YuvBeginNano / 1000,
                mPodRgb2YuvEndNano / 1000,
                mPodCapFrameIndex);
        llamaframe.setCapInfo(capInfo);
        return llamaframe;
    }

    /**
     * Returns a slice over [from, to) of buffer and leaves buffer's position and limit at those
     * bounds, or null when buffer is null; from is clamped to preTo first.
     */
    private ByteBuffer getBuffer(int from, int preTo, int to) {
        if (from > preTo) {
            from = preTo;
        }
        ByteBuffer clip = null;
        if (buffer != null) {
            buffer.position(from);
            buffer.limit(to);
        }

        if (buffer != null) {
            clip = buffer.slice();
        }

        return clip;
    }

    public int width;
    public int height;
    /**
     * Bytes per Y row; every plane offset and chroma stride is derived from it together with
     * height.
     */
    public int stride;
    public int glTarget;
    /**
     * Degrees (0, 90, 180 or 270), turned into engine values by VideoRotation.fromId or the llama
     * rotation mapping.
     */
    public int rotation;
    public ByteBuffer extentData;
    /**
     * Nanoseconds; the conversions truncate it to µs or ms.
     */
    public long timestamp;
    public EGLContext eglContext14 = null;
    public int textureId;
    /**
     * Texture matrix passed unchanged to both engines for texture formats.
     */
    public float[] transform;
    /**
     * Whole frame in one buffer: raw planes laid out back to back, or the encoded bitstream for
     * AVC and HEVC.
     */
    public ByteBuffer buffer;

    public long cuCtx;  /* CUDA context */
    public long cuArray;  /* CUDA array */
    public int frameType = 0; /* picture type id */

    public long captureElapse;
    public long convertElapse;
    /**
     * The timing fields below are nanoseconds and are divided by 1000 when they are copied into
     * CapFrameInfo.
     */
    public long mSeiDetectId = 0;
    public long mPodRecvDetectNano = 0;
    public long mPodCapFrameNano = 0;
    public long mPodPushFrameNano = 0;
    public long mPodRgb2YuvBeginNano = 0;
    public long mPodRgb2YuvEndNano = 0;
    public long mPodCapFrameIndex = 0;

    /**
     * Local codec ids, kept apart from the RTC engine's VideoCodecType.
     */
    public enum GameVideoCodecType{
        VIDEO_CODEC_TYPE_UNKNOWN(0),
        VIDEO_CODEC_TYPE_H264(1),
        VIDEO_CODEC_TYPE_H265(2);

        int value = -1;

        GameVideoCodecType(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }

        /**
         * Linear search over the three constants; any id other than 0, 1 or 2 returns null, so
         * callers must handle null.
         */
        public static GameVideoCodecType fromId(int id) {
            GameVideoCodecType[] videoCodecTypes = values();
            for (GameVideoCodecType videoCodecType : videoCodecTypes) {
                if (videoCodecType.value() == id) {
                    return videoCodecType;

                }
            }
            return null;
        }

    }
}
