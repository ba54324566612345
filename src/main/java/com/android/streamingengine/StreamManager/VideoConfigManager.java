/*
 * Tracks the video encode settings and combines them into the stream description used for capture.
 * A base description, built once from the physical screen size, is copied by getTargetStreamDsp,
 * which then applies the overrides in a fixed order. Most setters ignore non-positive values, so a
 * value once set stays until reset. reset clears fps, bitrate, size, crop flag, codec and
 * orientation, but not the expect size, crop dimensions or encode percentages. The configured fps
 * and bitrate pair is stored apart from the target values and is not read by getTargetStreamDsp.
 */
package com.android.streamingengine.StreamManager;

import com.android.cloudgame.utils.ScreenUtils;
import com.android.cloudgame.utils.log.ALogUtil;
import com.android.streamingengine.CaptureConfigure;

public class VideoConfigManager {

    private static final String TAG = "VideoConfigManager";
    /**
     * The base description. It is assigned only in the constructor and never changed afterwards,
     * because getTargetStreamDsp works on a copy.
     */
    private CaptureConfigure.VideoStreamDescription mStreamDsp;
    /**
     * Zero means unset. setConfigureFpsKbps accepts any value while the field is still zero.
     */
    private int mConfigureFps = 0;
    private int mConfigureBitrate = 0;
    
    private int mTargetWidth = 0;
    private int mTargetHeight = 0;
    private int mExpectWidth = 0;
    private int mExpectHeight = 0;

    private int mTargetFps = 0;
    private int mTargetKbps = 0;
    /**
     * Percentages that stay 0 until setEncodeInfo is called, so before that the minimum bitrate
     * comes out as 0 and no H.265 scaling happens.
     */
    private int mMinKbpsPer;
    private int mH265KbpsPer;
    private boolean mCrop = false;

    /**
     * While this is true, mVideoOrientation has no effect on the width and height.
     */
    private boolean mLockOrientation = true;
    private int mVideoOrientation = 0;

    private int mTargetCropWidth = 0;
    private int mTargetCropHeight = 0;

    private int mCodecType = VideoCodecType.kUnknown;

    public class VideoCodecType {
        public static final int kUnknown = 0;
        public static final int kH264 = 1;
        public static final int kH265 = 2;
    }

    public VideoConfigManager() {
        // The base uses the physical screen width and height, 60 fps, a 6000 kbps maximum and a
        // 4000 kbps minimum. The last three arguments are passed through unchanged.
        mStreamDsp = new CaptureConfigure.VideoStreamDescription(
                ScreenUtils.getPhysicalSize().x, ScreenUtils.getPhysicalSize().y, 60, 6000, 4000, 0, 1,1);
    }

    public void setConfigureFpsKbps(int fps, int kbps, boolean update) {
        // The first call sets the value even when it is 0 or negative. Later calls replace it only
        // when update is true and the new value is positive. For example, (30, 0, false) followed
        // by (60, 5000, false) gives fps 30 and bitrate 5000.
        if (mConfigureBitrate == 0 || (update && kbps > 0)) {
            ALogUtil.i(TAG, "setConfigureFpsKbps bitrate:" + kbps + " update:" + update);
            mConfigureBitrate = kbps;
        }
        if (mConfigureFps == 0 || (update && fps > 0)) {
            ALogUtil.i(TAG, "setConfigureFpsKbps fps:" + fps + " update:" + update);
            mConfigureFps = fps;
        }
    }

    public int getConfigureBitrate() {
        return mConfigureBitrate;
    }

    public int getConfigureFps() {
        return mConfigureFps;
    }

    public void setTargetKbps(int kbps) {
        if (kbps > 0) mTargetKbps = kbps;
    }

    /**
     * Stores the type without checking it. The return value tells the caller whether a rebuild of
     * the description is needed.
     */
    public boolean setVideoCodecType(int type) {
        boolean isChanged = type != mCodecType;
        mCodecType = type;
        return isChanged;
    }

    public void setTargetFps(int fps) {
        if (fps > 0) mTargetFps = fps;
    }

    public int getTargetFps() {
        return mTargetFps;
    }

    public int getTargetKbps() {
        return mTargetKbps;
    }

    public void setTargetResolution(int w, int h) {
        ALogUtil.i(TAG, "setTargetResolution w:" + w + " h:" + h);
        // A non-positive dimension keeps the previous one, so a size can only be cleared by reset.
        if (w > 0) mTargetWidth = w;
        if (h > 0) mTargetHeight = h;
    }

    public void setExpectResolution(int w, int h) {
        ALogUtil.i(TAG, "setExpectResolution w:" + w + " h:" + h);
        // When both expect dimensions are positive they override the target size in
        // getTargetStreamDsp. reset does not clear them.
        if (w > 0) mExpectWidth = w;
        if (h > 0) mExpectHeight = h;
    }

    public int getTargetWidth() {
        return mTargetWidth;
    }

    public int getTargetHeight() {
        return mTargetHeight;
    }

    /**
     * This returns a new description worked out from mStreamDsp, which it leaves unchanged, so
     * repeated calls give the same result. Bitrate is worked out first, then size, then crop,
     * then orientation.
     */
    public CaptureConfigure.VideoStreamDescription getTargetStreamDsp() {
        CaptureConfigure.VideoStreamDescription dsp = new CaptureConfigure.VideoStreamDescription(mStreamDsp.width,
                mStreamDsp.height, mStreamDsp.frameRate, mStreamDsp.maxKbps, mStreamDsp.minKbps,
                mStreamDsp.scaleMode, mStreamDsp.encoderPreference, mStreamDsp.orientationMode);
        if (mTargetKbps > 0) dsp.maxKbps = mTargetKbps;
        // The minimum is taken from the maximum after the target override, so 6000 at 30 percent
        // gives 1800. A percentage outside 0 to 100 makes the minimum 0.
        if (mMinKbpsPer >= 0 && mMinKbpsPer <= 100) dsp.minKbps = dsp.maxKbps * mMinKbpsPer / 100;
        else dsp.minKbps = 0;
        // For H.265 both bounds are scaled, so 1800/6000 at 70 percent becomes 1260/4200.
        if (mCodecType == VideoCodecType.kH265 && mH265KbpsPer > 0 && mH265KbpsPer < 100) {
            // Integer division truncates, so odd products lose their fraction.
            dsp.minKbps = dsp.minKbps * mH265KbpsPer / 100;
            dsp.maxKbps = dsp.maxKbps * mH265KbpsPer / 100;
        }

        if (mTargetFps > 0) dsp.frameRate = mTargetFps;
        if (mTargetWidth > 0) dsp.width = mTargetWidth;
        if (mTargetHeight > 0) dsp.height = mTargetHeight;

        // The expect size wins only when both sides are set. A single positive expect dimension is
        // ignored, and the target size applies.
        if (mExpectWidth > 0 && mExpectHeight > 0) {
            dsp.width = mExpectWidth;
            dsp.height = mExpectHeight;
        }
        // Crops one side so the size matches the crop aspect ratio. For 1920x1080 with a 4x3 crop,
        // 1920*3=5760 is greater than 4*1080=4320, so the width becomes 1080*4/3=1440 and the
        // height stays 1080.
        if (mCrop && mTargetCropHeight > 0 && mTargetCropWidth > 0) {
            int nTargetWidth = dsp.width;
            int nTargetHeight = dsp.height;
            int nAlign = 2;//对齐到2的倍数
            // Cross-multiplying compares the two ratios without floating point. When the ratios
            // are equal, only the even rounding below applies.
            if ((nTargetWidth * mTargetCropHeight) > (mTargetCropWidth * nTargetHeight)) {
                nTargetWidth = ((nTargetHeight * mTargetCropWidth) / mTargetCropHeight);
            } else if ((nTargetWidth * mTargetCropHeight) < (mTargetCropWidth * nTargetHeight)) {
                nTargetHeight = ((nTargetWidth * mTargetCropHeight) / mTargetCropWidth);
            }
            // Clearing the low bit rounds each side down to an even number, so 1441 becomes 1440.
            nTargetWidth &= (~(nAlign - 1));
            nTargetHeight &= (~(nAlign - 1));
            dsp.width = nTargetWidth;
            dsp.height = nTargetHeight;
        }
        
        // The swap runs after cropping, so the crop works on the unswapped size. Any non-zero
        // orientation triggers the swap.
        if (!mLockOrientation && mVideoOrientation != 0) {
            int m = dsp.width;
            dsp.width = dsp.height;
            dsp.height = m;
        }
        ALogUtil.i(TAG, "getTargetStreamDsp: " + dsp.toString()
            + " mLockOrientation " + mLockOrientation + " mVideoOrientation " + mVideoOrientation
            + " mH265KbpsPer " + mH265KbpsPer + " mCrop " + mCrop);
        return dsp;
    }

    public void setEncodeInfo(int minPer, int h265Per) {
        // No range check is done here. getTargetStreamDsp checks the bounds each time it uses
        // these values.
        mMinKbpsPer = minPer;
        mH265KbpsPer = h265Per;
    }

    public boolean getCrop() {
        return  mCrop;
    }
    public void setVideoCropInfo(int width, int height, boolean crop) {
        ALogUtil.i(TAG, "setVideoCropInfo w:" + width + " h:" + height + " crop:" + crop);
        // A non-positive crop dimension keeps the old one, but the crop flag is always
        // overwritten.
        if (width > 0) mTargetCropWidth = width;
        if (height > 0) mTargetCropHeight = height;
        mCrop = crop;
    }

    public void setVideoOrientation(int orientation) {
        ALogUtil.i(TAG, "setVideoOrientation old:" + mVideoOrientation + " new:" + orientation);
        mVideoOrientation = orientation;
    }

    public void setLockOrientation(boolean lock) {
        ALogUtil.i(TAG, "setLockOrientation old:" + mLockOrientation + " new:" + lock);
        mLockOrientation = lock;
    }

    public boolean getLockOrientation() {
        return mLockOrientation;
    }

    /**
     * Leaves mStreamDsp, the expect size, the crop dimensions and the encode percentages
     * untouched, so those carry over into the next session.
     */
    public void reset() {
        ALogUtil.i(TAG, "reset");
        mConfigureFps = 0;
        mConfigureBitrate = 0;
        mTargetWidth = 0;
        mTargetHeight = 0;
        mTargetFps = 0;
        mTargetKbps = 0;
        mCrop = false;
        mCodecType = VideoCodecType.kUnknown;
        mVideoOrientation = 0;
        mLockOrientation = true;
    }

    @Override
    public String toString() {
        // Leaves out the expect size, crop, orientation and codec state.
        return "VideoConfigManager{" +
                "mStreamDsp=" + mStreamDsp +
                ", mConfigureFps=" + mConfigureFps +
                ", mConfigureBitrate=" + mConfigureBitrate +
                ", mTargetWidth=" + mTargetWidth +
                ", mTargetHeight=" + mTargetHeight +
                ", mTargetFps=" + mTargetFps +
                ", mTargetKbps=" + mTargetKbps +
                '}';
    }
}
