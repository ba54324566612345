package com.ss.bytertc.engine.video;

import android.opengl.EGLContext;

import com.ss.bytertc.engine.data.VideoPixelFormat;
import com.ss.bytertc.engine.data.VideoRotation;

import java.nio.ByteBuffer;

/**
 * Stand-in for the RTC SDK's video frame: CPU planes or a GL texture. The builders in
 * video.builder fill it; the in-process rooms hand the same frame to the remote sinks.
 */
public class VideoFrame {
    protected final VideoPixelFormat pixelFormat;
    protected int width;
    protected int height;
    protected VideoRotation rotation = VideoRotation.VIDEO_ROTATION_0;
    protected long timeStampUs;
    protected ByteBuffer externalDataInfo;
    protected final ByteBuffer[] planeData = new ByteBuffer[3];
    protected final int[] planeStride = new int[3];
    protected int numberOfPlanes;
    protected EGLContext eglContext;
    protected int textureId;
    protected float[] textureMatrix;
    protected long glSync;
    protected Runnable releaseCallback;

    protected VideoFrame(VideoPixelFormat pixelFormat) {
        this.pixelFormat = pixelFormat;
    }

    protected void setPlane(int plane, ByteBuffer data) {
        planeData[plane] = data;
        numberOfPlanes = Math.max(numberOfPlanes, plane + 1);
    }

    public VideoPixelFormat getPixelFormat() {
        return pixelFormat;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public VideoRotation getRotation() {
        return rotation;
    }

    public ByteBuffer getExternalDataInfo() {
        return externalDataInfo;
    }

    public int getNumberOfPlanes() {
        return numberOfPlanes;
    }

    public ByteBuffer getPlaneData(int plane) {
        return planeData[plane];
    }

    public int getPlaneStride(int plane) {
        return planeStride[plane];
    }

    public long getGLSync() {
        return glSync;
    }
}
