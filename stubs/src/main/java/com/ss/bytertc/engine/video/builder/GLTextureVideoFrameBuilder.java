package com.ss.bytertc.engine.video.builder;

import android.opengl.EGLContext;

import com.ss.bytertc.engine.data.VideoPixelFormat;
import com.ss.bytertc.engine.data.VideoRotation;
import com.ss.bytertc.engine.video.VideoFrame;

import java.nio.ByteBuffer;

/** Stand-in for the RTC SDK's builder of a frame held in a GL texture. */
public class GLTextureVideoFrameBuilder extends VideoFrame {

    public GLTextureVideoFrameBuilder(VideoPixelFormat pixelFormat) {
        super(pixelFormat);
    }

    public GLTextureVideoFrameBuilder setEGLContext(EGLContext eglContext) {
        this.eglContext = eglContext;
        return this;
    }

    public GLTextureVideoFrameBuilder setTextureID(int textureId) {
        this.textureId = textureId;
        return this;
    }

    public GLTextureVideoFrameBuilder setTextureMatrix(float[] textureMatrix) {
        this.textureMatrix = textureMatrix;
        return this;
    }

    public GLTextureVideoFrameBuilder setExternalDataInfo(ByteBuffer externalDataInfo) {
        this.externalDataInfo = externalDataInfo;
        return this;
    }

    public GLTextureVideoFrameBuilder setWidth(int width) {
        this.width = width;
        return this;
    }

    public GLTextureVideoFrameBuilder setHeight(int height) {
        this.height = height;
        return this;
    }

    public GLTextureVideoFrameBuilder setRotation(VideoRotation rotation) {
        this.rotation = rotation;
        return this;
    }

    public GLTextureVideoFrameBuilder setTimeStampUs(long timeStampUs) {
        this.timeStampUs = timeStampUs;
        return this;
    }

    public GLTextureVideoFrameBuilder setGLSync(long glSync) {
        this.glSync = glSync;
        return this;
    }

    public VideoFrame build() {
        return this;
    }
}
