package com.android.streamingengine;

import com.android.cloudgame.utils.DeviceUtils.Device;

/**
 * Settings shared by the stream manager, its nodes and the captures in this process.
 */
public class AppConfigManager {
    /**
     * Set for the Japan environment, where the RTC engine is pointed at its overseas hosts.
     */
    public static boolean mIsJPEnv = false;

    /**
     * Made on the first getInstance() call and kept for the life of the process.
     */
    private static AppConfigManager mInstance;

    /**
     * The display a capture mirrors; a capture makes its own Device while this is null.
     */
    public Device mDevice;
    public boolean mEnableCamera = false;
    public boolean mEnableMic = false;
    public boolean mIsEnableRotation = true;
    public boolean mFixedRotation = false;

    /**
     * synchronized so threads racing on the first call still get one instance.
     */
    public static synchronized AppConfigManager getInstance() {
        if (mInstance == null) {
            mInstance = new AppConfigManager();
        }
        return mInstance;
    }
}
