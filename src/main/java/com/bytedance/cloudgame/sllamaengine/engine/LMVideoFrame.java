/*
 * Describes one video frame, either as raw planes in memory or as a GPU texture, together with the
 * metadata that travels with it: size, pixel format, buffer type, rotation, mirroring, timestamp,
 * a GL sync value and capture info. The constructor sizes the plane and stride arrays from the
 * pixel format. Callers then fill planes through setPlaneData and setPlaneStride, or, for texture
 * formats, set a texture id, matrix and EGL context. Heap buffers passed to setPlaneData or
 * setExternalDataInfo are copied into direct buffers, so every non-null stored buffer is direct.
 * Getters return the stored objects themselves, not copies.
 */
package com.bytedance.cloudgame.sllamaengine.engine;

import android.opengl.EGLContext;
import android.os.Build;

import java.nio.ByteBuffer;

public class LMVideoFrame {

    final String TAG = "VideoFrame";

    /**
     * One slot per plane, sized by the constructor; stays null for texture formats, whose plane
     * count is zero.
     */
    private ByteBuffer[]        mDataOfPlanes = null;
    private int[]               mStrideOfPlanes = null;
    private EGLContext          mEglContext = null;
    /**
     * Raw handle read from the context in setEGLContext; stays 0 if no context was set or the
     * platform is below API 17.
     */
    private long                mEglContextNativeHandle = 0;
    private int                 mTextureID = 0;
    /**
     * Always 16 floats (a 4x4 matrix), allocated in the constructor and filled in place by
     * setTextureMatrix.
     */
    private float[]             mTextureMatrix = null;
    private ByteBuffer          mExternalDataInfo = null;

    private int                 mWidth = 0;
    private int                 mHeight = 0;
    private int                 mPixelFormat = LMConstants.VIDEO_PIXEL_FORMAT_I420;
    private int                 mBufferType = LMConstants.VIDEO_FRAME_BUFFER_TYPE_RAW_MEMORY;
    private int                 mRotation = LMConstants.VIDEO_ROTATION_0;
    private boolean             mMirror = false;
    private long                mTimestampMs = 0;
    /**
     * Equals the array length after construction, but setNumberOfPlanes can change it without
     * resizing the arrays.
     */
    private int                 mNumberOfPlanes = 0;

    private long                mGlSync = 0;

    private CapFrameInfo        mCapInfo = null;

    /*
     * @brief   sdk帧定义
     *
     * @param pixelFormat: 帧像素格式
     *
     * @param bufferType: 帧BufferType
     *
     * @exception 像素格式不匹配的异常情况
     */
    public LMVideoFrame(int pixelFormat, int bufferType) throws IllegalArgumentException {
        try {

            // An unsupported format throws IllegalArgumentException here, before the format and
            // buffer type are stored, so no frame is created. For example, NV21 gives 2 planes and
            // two-element data and stride arrays.
            int numberOfPlanes = getPlaneCountByFormat(pixelFormat);
            if (numberOfPlanes > 0) {
                mDataOfPlanes = new ByteBuffer[numberOfPlanes];
                mStrideOfPlanes = new int[numberOfPlanes];
                mNumberOfPlanes = numberOfPlanes;
            }

            mTextureMatrix = new float[16];

            mPixelFormat = pixelFormat;
            mBufferType  = bufferType;
        } catch (IllegalArgumentException ex) {
            throw ex;
        }
    }

    /**
     * Maps a pixel format to its plane count: 3 for I420 (separate Y, U and V), 2 for NV12 and
     * NV21 (Y plus interleaved chroma), 1 for the packed RGBA, ARGB and BGRA layouts, and 0 for
     * texture formats that carry no CPU memory. Any other value throws.
     */
    public int getPlaneCountByFormat(int pixelFormat) throws IllegalArgumentException {
        int numberOfPlanes = -1;
        switch (pixelFormat) {
            case LMConstants.VIDEO_PIXEL_FORMAT_I420:
                numberOfPlanes = 3;
                break;
            case LMConstants.VIDEO_PIXEL_FORMAT_NV12:
            case LMConstants.VIDEO_PIXEL_FORMAT_NV21:
                numberOfPlanes = 2;
                break;
            case LMConstants.VIDEO_PIXEL_FORMAT_RGBA:
            case LMConstants.VIDEO_PIXEL_FORMAT_ARGB:
            case LMConstants.VIDEO_PIXEL_FORMAT_BGRA:
                numberOfPlanes = 1;
                break;
            case LMConstants.VIDEO_PIXEL_FORMAT_TEXTURE_2D:
            case LMConstants.VIDEO_PIXEL_FORMAT_TEXTURE_OES:
                numberOfPlanes = 0;
                break;
            default:
                throw new IllegalArgumentException("not support frame pixel format : " + pixelFormat);
        }

        return numberOfPlanes;
    }

    /*
     * @brief   设置plane数据, 非direct buffer会拷贝转换为direct buffer形式
     *
     * @param planeIndex: 设置的plane索引号
     *
     * @param data: 视频帧Plane数据
     */
    public void setPlaneData(int planeIndex, ByteBuffer data) {
        // Indexes at or past the array length are dropped without error.
        if (planeIndex < mDataOfPlanes.length) {
            mDataOfPlanes[planeIndex] = convert2DirectBuffer(data);
        }
    }

    /*
     * @brief   设置对应plane的stride数据
     *
     * @param planeIndex: 设置的plane索引号
     *
     * @param stride: 视频帧的Plane数据对应的Stride数据
     */
    public void setPlaneStride(int planeIndex, int stride) {
        // Same bound as setPlaneData: an index at or past the array length is ignored.
        if (planeIndex < mStrideOfPlanes.length) {
            mStrideOfPlanes[planeIndex] = stride;
        }
    }

    /*
     * @brief   设置EGLContext数据
     *
     * @param eglContext: 设置EGL上下文信息
     */
    public void setEGLContext(EGLContext eglContext) {
        // A null context is ignored and leaves any earlier context and handle in place.
        if (eglContext == null) {
            return;
        }

        mEglContext = eglContext;
        // API 21 and later expose the handle as a long through getNativeHandle. API 17 to 20 only
        // have getHandle, whose int result is widened into the long field.
        if (Build.VERSION.SDK_INT >= 21) {
            mEglContextNativeHandle = eglContext.getNativeHandle();
        } else if (Build.VERSION.SDK_INT >= 17) {
            mEglContextNativeHandle = eglContext.getHandle();
        }
    }

    /*
     * @brief   设置纹理Id
     *
     * @param textureId
     */
    public void setTextureId(int textureId) {
        mTextureID = textureId;
    }

    /*
     * @brief   设置纹理变换矩阵, 按照开发者定义格式赋值
     *
     * @param textureMatrix: 纹理变换矩阵
     */
    public void setTextureMatrix(float[] textureMatrix) {
        // Copies element by element into the frame's own array, so later changes to the caller's
        // array don't reach the frame. The source needs at least 16 entries, and any entries
        // beyond 16 are ignored.
        for (int index = 0; index < 16; index++) {
            mTextureMatrix[index] = textureMatrix[index];
        }
    }

    /*
     * @brief   设置视频帧的时间戳
     *
     * @param timestampMs: 视频帧时间戳
     */
    public void setTimeStampMs(long timestampMs) {
        mTimestampMs = timestampMs;
    }

    /*
     * @brief   设置帧的宽
     *
     * @param   width
     */
    public void setWidth(int width) {
        mWidth = width;
    }

    /*
     * @brief   设置帧的高
     *
     * @param   height
     */
    public void setHeight(int height) {
        mHeight = height;
    }

    /*
     * @brief   设置帧的显示方向
     *
     * @param   rotation
     */
    public void setRotation(int rotation) {
        mRotation = rotation;
    }

    /*
     * @brief   设置帧的镜像
     *
     * @param   mirror
     */
    public void setMirror(boolean mirror) {
        mMirror = mirror;
    }

    /*
     * @brief   设置帧的扩展信息buffer
     *
     * @param   ByteBuffer externalDataInfo
     */
    public void setExternalDataInfo(ByteBuffer externalDataInfo) {
        mExternalDataInfo = convert2DirectBuffer(externalDataInfo);
    }

    /*
     * @brief   设置帧数据的plane的个数
     *
     * @param numberOfPlanes: plane的数目
     */
    public void setNumberOfPlanes(int numberOfPlanes) {
        // Changes only the reported count; the plane and stride arrays keep the size the
        // constructor chose.
        mNumberOfPlanes = numberOfPlanes;
    }

    /*
     * @brief   获取指定plane的数据buffer
     *
     * @param planeIndex: 指定获取的plane索引号
     */
    public ByteBuffer getPlaneData(int planeIndex) {
        return mDataOfPlanes[planeIndex];
    }

    /*
     * @brief   获取指定plane数据buffer的line stride信息
     *
     * @param planeIndex: plane索引号
     */
    public int getPlaneStride(int planeIndex) {
        return mStrideOfPlanes[planeIndex];
    }

    /*
     * @brief   获取指定plane数据buffer的line stride信息（同getPlaneStride函数）
     *
     * @param planeIndex: plane索引号
     */
    public int getPlaneLineSize(int planeIndex) {
        // Reads the same stride array as getPlaneStride, so the two always return the same value.
        return mStrideOfPlanes[planeIndex];
    }

    /*
     * @brief   获取当前帧的纹理id
     */
    public int getTextureID() {
        return mTextureID;
    }

    /*
     * @brief   获取当前帧的纹理变换矩阵
     */
    public float[] getTextureMatrix() {
        // Returns the internal array, so writing into it changes this frame's matrix.
        return mTextureMatrix;
    }

    /*
     * @brief   获取当前纹理的EGL上下文信息
     */
    public EGLContext getEGLContext() {
        return mEglContext;
    }

    /*
     * @brief   获取当前帧的像素格式
     */
    public int getPixelFormat() {
        return mPixelFormat;
    }

    /*
     * @brief   获取当前帧buffer的类型
     */
    public int getBufferType() {
        return mBufferType;
    }

    /*
     * @brief   获取当前帧的时间戳
     */
    public long getTimeStampMs() {
        return mTimestampMs;
    }

    /*
     * @brief   获取当前帧的宽
     */
    public int getWidth() {
        return mWidth;
    }

    /*
     * @brief   获取当前帧的高
     */
    public int getHeight() {
        return mHeight;
    }

    /*
     * @brief   获取当前帧的显示的旋转方向
     */
    public int getRotation() {
        return mRotation;
    }

    /*
     * @brief   获取当前帧的镜像方向
     */
    public boolean getMirror() {
        return mMirror;
    }

    /*
     * @brief   获取当前帧的plane的数目
     */
    public int getNumberOfPlanes() {
        return mNumberOfPlanes;
    }

    /*
     * @brief   获取当前帧的扩展信息buffer
     */
    public ByteBuffer getExternalDataInfo() {
        return mExternalDataInfo;
    }

    /*
     * @brief   设置当前帧gl同步信息
     */
    public void setGLSync(long sync){
        mGlSync = sync;
    }

    /*
     * @brief   获取当前帧的gl同步信息
     */
    public long getGLSync() {
        return mGlSync;
    }

    public CapFrameInfo getCapInfo() {
        return mCapInfo;
    }

    public void setCapInfo(CapFrameInfo info) {
        mCapInfo = info;
    }

    /**
     * Stores a direct buffer by reference. A heap buffer is copied from its position to its limit
     * into a new direct buffer. For example, a heap buffer with position 2 and limit 10 yields an
     * 8-byte direct buffer, and the put call moves the source's position to 10.
     */
    private ByteBuffer convert2DirectBuffer(ByteBuffer data) {
        if (data == null) {
            return null;
        }

        ByteBuffer realBuffer;

        if (data.isDirect()) {
            realBuffer = data;
        } else {

            realBuffer = ByteBuffer.allocateDirect(data.remaining());
            realBuffer.position(0);
            realBuffer.put(data);
            // Needed because put leaves the new buffer's position at its end, where a reader would
            // find no remaining bytes.
            realBuffer.rewind();
        }

        return realBuffer;
    }
}
