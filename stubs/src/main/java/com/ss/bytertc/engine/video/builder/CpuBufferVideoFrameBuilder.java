package com.ss.bytertc.engine.video.builder;

import com.ss.bytertc.engine.data.VideoPixelFormat;
import com.ss.bytertc.engine.data.VideoRotation;
import com.ss.bytertc.engine.video.VideoFrame;

import java.nio.ByteBuffer;

/** Stand-in for the RTC SDK's builder of a frame held in CPU memory (up to three planes). */
public class CpuBufferVideoFrameBuilder extends VideoFrame {

    public CpuBufferVideoFrameBuilder(VideoPixelFormat pixelFormat) {
        super(pixelFormat);
    }

    public CpuBufferVideoFrameBuilder setWidth(int width) {
        this.width = width;
        return this;
    }

    public CpuBufferVideoFrameBuilder setHeight(int height) {
        this.height = height;
        return this;
    }

    public CpuBufferVideoFrameBuilder setRotation(VideoRotation rotation) {
        this.rotation = rotation;
        return this;
    }

    public CpuBufferVideoFrameBuilder setTimeStampUs(long timeStampUs) {
        this.timeStampUs = timeStampUs;
        return this;
    }

    public CpuBufferVideoFrameBuilder setExternalDataInfo(ByteBuffer externalDataInfo) {
        this.externalDataInfo = externalDataInfo;
        return this;
    }

    public CpuBufferVideoFrameBuilder setPlaneData(int plane, ByteBuffer data) {
        setPlane(plane, data);
        return this;
    }

    public CpuBufferVideoFrameBuilder setPlaneStride(int plane, int stride) {
        planeStride[plane] = stride;
        return this;
    }

    public CpuBufferVideoFrameBuilder setReleaseCallback(Runnable releaseCallback) {
        this.releaseCallback = releaseCallback;
        return this;
    }

    public VideoFrame build() {
        return this;
    }
}
