/*
 * Declares the contract for every frame capturer that FrameCaptureFactory hands out. It covers
 * setup with a context and a frame listener, start and stop, rotation, resolution and oversize
 * changes, sharpening and encoder settings, black-frame checks, statistics and release. Depending
 * on the factory branch, an implementation may be a shared singleton or a per-session object.
 */
package com.android.streamingengine.StreamManager;

import android.content.Context;

import com.android.cloudgame.statistics.StreamStatistics;
import com.android.streamingengine.Bytedance.EncoderSetting;
import com.android.streamingengine.Bytedance.GameVideoFrame;
import com.android.streamingengine.Bytedance.HWDeviceContext;

public interface IFrameCapture {
    public boolean init(Context context, IFrameAvailableListener listener);
    public void start();
    public void getHwContext(HWDeviceContext hwDeviceContext);
    public void stop();
    public void enableRotation(boolean isRotation);
    public void changeOversize(int channelId, int assignedWidth, int assignedHeight, boolean isOversize);
    public boolean updateResolution(int orientation, int mode);
    public boolean isEnableRotation();
    public void enableSharpen(boolean enableSharpen, String sharpenLevel);
    public void setEncoderParameter(EncoderSetting encoderSetting);
    public void release();

    public boolean isBlackFrame(GameVideoFrame frame);
    public void fixedRotation(boolean isFixed);

    void setStreamStatistics(StreamStatistics statistics);
}
