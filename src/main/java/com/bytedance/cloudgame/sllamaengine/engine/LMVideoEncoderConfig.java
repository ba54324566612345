/*
 * Holds the settings for a video encoder as public mutable fields, each with a default, so callers
 * can read or change any of them after construction. Each constructor overwrites only the fields
 * its parameters name and leaves the rest at their defaults. The no-argument constructor keeps
 * every default, and only the two constructors that take a listener set mEncoderMode and
 * mEncoderSurfaceLister.
 */
package com.bytedance.cloudgame.sllamaengine.engine;

public class LMVideoEncoderConfig {
    public int mWidth      = 720;     ///< Width of encoded video.
    public int mHeight     = 1280;     ///< Height of encoded video.
    public int mMaxBitRate = 3000;    ///< The target encoded bitrate.
    public int mMinBitRate = 200;    ///< The lowest bitrate of encoded video.
    public int mFps        = 30;      ///< The frame rate of the video.
    public int mMaxQp      = 36;   ///< Video maxQp
    public int mMinQp      = 22;   ///< Video minQp
    public int mCodecMode  = 2;   ///< Video codecMode, default 2
    public int mCodecId    = 1;   ///< Video codecId, default 1
    public int mEncoderMode = 0;
    /**
     * Stays null unless one of the two listener-taking constructors supplies it or a caller
     * assigns the field directly.
     */
    public ILMEncoderSurfaceListener mEncoderSurfaceLister = null;

    public LMVideoEncoderConfig() {
    }

    /**
     * Sets both bitrate bounds to the one value, so max and min match. For example, (1080, 1920,
     * 60, 5000) gives 5000 for both and keeps QP 36 and 22, codec mode 2, codec id 1, encoder mode
     * 0 and no listener from the defaults.
     */
    public LMVideoEncoderConfig(int width, int height, int fps, int bitrate) {
        mWidth = width;
        mHeight = height;
        mMaxBitRate = bitrate;
        mMinBitRate = bitrate;
        mFps = fps;
    }

    /**
     * As in the four-argument form, one bitrate fills both bounds. This form also replaces the QP
     * range, while codec mode and id keep 2 and 1.
     */
    public LMVideoEncoderConfig(int width, int height, int fps, int bitrate, int maxQp, int minQp) {
        mWidth = width;
        mHeight = height;
        mMaxBitRate = bitrate;
        mMinBitRate = bitrate;
        mFps = fps;
        mMaxQp = maxQp;
        mMinQp = minQp;
    }

    public LMVideoEncoderConfig(int width, int height, int fps, int maxBitRate, int minBitRate, int codecMode, int codecId) {
        mWidth = width;
        mHeight = height;
        mMaxBitRate = maxBitRate;
        mMinBitRate = minBitRate;
        mFps = fps;
        mCodecMode = codecMode;
        mCodecId = codecId;
    }

    public LMVideoEncoderConfig(int width, int height, int fps, int maxBitRate, int minBitRate, int codecMode, int codecId, int encoderMode, ILMEncoderSurfaceListener encoderSurfaceListener) {
        mWidth = width;
        mHeight = height;
        mMaxBitRate = maxBitRate;
        mMinBitRate = minBitRate;
        mFps = fps;
        mCodecMode = codecMode;
        mCodecId = codecId;
        mEncoderMode = encoderMode;
        mEncoderSurfaceLister = encoderSurfaceListener;
    }
		
	public LMVideoEncoderConfig(int width, int height, int fps, int maxBitRate, int minBitRate, int codecMode, int codecId, int maxQp, int minQp) {
        mWidth = width;
        mHeight = height;
        mMaxBitRate = maxBitRate;
        mMinBitRate = minBitRate;
        mFps = fps;
        mCodecMode = codecMode;
        mCodecId = codecId;
        mMaxQp = maxQp;
        mMinQp = minQp;
    }

	public LMVideoEncoderConfig(int width, int height, int fps, int maxBitRate, int minBitRate, int codecMode, int codecId, int maxQp, int minQp, int encoderMode, ILMEncoderSurfaceListener encoderSurfaceListener) {
        mWidth = width;
        mHeight = height;
        mMaxBitRate = maxBitRate;
        mMinBitRate = minBitRate;
        mFps = fps;
        mCodecMode = codecMode;
        mCodecId = codecId;
        mMaxQp = maxQp;
        mMinQp = minQp;
        mEncoderMode = encoderMode;
        mEncoderSurfaceLister = encoderSurfaceListener;
    }
}
