/*
 * Holds the settings for one streaming session in mutable public fields, which callers read and
 * write directly. The constructor gives every field its default. Several int fields start at -1,
 * so that an unset value is not confused with a real zero. Fields the constructor does not touch
 * keep Java's defaults: null for strings and lists, 0 for ints. The two nested config objects are
 * created once, in the constructor, and exposed only through getters, so callers change them in
 * place. toString builds a single log line from a subset of the fields.
 */
package com.android.streamingengine.StreamManager;

import java.util.List;

public class StreamingConfig {
    public int mInitFps;
    public int mInitBitrate;
    public boolean mExpectFpsKbps;
    public boolean mExpectResolution;
    public int mExpectWidth;
    public int mExpectHeight;
    public int mExCaptureType;
    public int mTargetMinFps;
    public boolean mDisablePushBlackFrame;
    public boolean mEnableSharpen;
    public String mSharpnessJsonStr;
    public boolean mFullDisplayFlag;
    public String mWebVideoCodec;
    public String mContainerEncode;
    public int mCaptureType;
    /**
     * Both nested objects exist from construction on, so getEngineConfig and getBizConfig never
     * return null, and there is no setter to replace them.
     */
    private EngineConfig mEngineConfig;
    private BizConfig mBizConfig;

    /**
     * Not assigned by the constructor, so this stays null until a caller fills it.
     */
    public List<List<Object>> mEncoderPar;
    /**
     * The constructor sets this to null explicitly, so readers must handle a missing list.
     */
    public List<ClarityInfo> mClarityInfoList;
    public int mInitClarityId;
    public int mMaxBitrate;
    public int mResolution;
    public boolean mIsBTD2;

    /** vpaas config info **/
    public String mVpaasConfig;

    public String mRtcAbLabel;
    public String mRtcExpectIDC;
    public String mRtcBusiness;
    public String mRTCDeviceId;

    public boolean mP2PRender;

    public String mWebTransportEndPointIp;
    public int mWebTransportEndPointPort;
    public int mMinQP;
    public int mMaxQP;
    public String mVideoStandard;
    public String mVideoSimulcast;

    public int mMinBitratePer;
    public int mH265BitratePer;
    public int mPlayoutMinMs;
    public int mPlayoutMaxMs;

    public boolean mCropMode;
    public boolean mIsFusion;
    public boolean mIsBybox;
    public int mWebTsTimeOut;

    public int mLlamaPort;
    public int mInnerLlamaPort;
    public String mLlamaIp;
    public String mLlamaIdcName;
    public String mLlamaPreJoinRoomInfo;
    public boolean mIsBoeEnv;

    public String mPodId;
    public String mMediaProvider;
    public String mPodAbLabel;
    public int mCaptureReportInterval;

    /**
     * A non-static inner class, so an instance needs an enclosing StreamingConfig, which the
     * constructor provides. Its fields start as null because nothing assigns them here.
     */
    public class EngineConfig {
        public String mRoomId;
        public String mPodUserid;
        public String mRtcAppid;
        public String mRtcToken;
        public String mRtcDeviceId;
        public String mRtcBusinessId;

    }
    public boolean mBoardCard2Gen;
    public boolean mIsNvCard;
    public int mIceStartPort;
    public int mIceEndPort;
    public int mP2sStartPort;
    public int mP2sEndPort;
    public String mP2sIp;

    public String mEngineLogPath;

    /**
     * Also a non-static inner class created by the constructor. Its strings start null, its
     * doubles 0.0, its booleans false and mGameId 0L.
     */
    public class BizConfig {
        public String mClientSDKVersion;
        public String mPackageId;
        public boolean mIsSupportPb;
        public String mDeepLink;
        public boolean mRemoteInitedLocation;
        public double mRemoteInitLongitude;
        public double mRemoteInitLatitude;
        public boolean mPreLauncher;
        public String mProductId;
        public String mAccountId;
        public long mGameId;
        public String mPlanId;
        public String mGameCpTraceId;
    }

    public EngineConfig getEngineConfig() {
        return mEngineConfig;
    }

    public BizConfig getBizConfig() {
        return mBizConfig;
    }

    public boolean mAudioInnerCapture;
    public int mMultiRoomPushStreamMode;

    public String mClientIp;
    public boolean mIsDouyin;

    public StreamingConfig() {
        mInitFps = 0;
        mInitBitrate = 0;
        mExpectFpsKbps = false;
        mExpectResolution = false;
        mExpectWidth = 0;
        mExpectHeight = 0;
        mExCaptureType = 0;
        mTargetMinFps = 0;

        mDisablePushBlackFrame = false;
        mEnableSharpen = false;
        mSharpnessJsonStr = null;
        mFullDisplayFlag = false;
        mWebVideoCodec = null;
        mContainerEncode = null;
        mClarityInfoList = null;
        // These three use -1 rather than 0, so a real 0 can be told apart from a value that was
        // never set.
        mInitClarityId = -1;
        mResolution = -1;
        mMaxBitrate = -1;
        mIsBTD2 = false;

        mRtcExpectIDC = null;
        mRtcAbLabel = null;
        mRtcBusiness = null;
        mP2PRender = false;
        mMinQP = 0;
        mMaxQP = 0;
        // Set to an empty string rather than null, unlike the other codec-related strings above.
        mVideoStandard = "";
        mMinBitratePer = 0;
        // A percentage. VideoConfigManager scales H.265 bitrate only for values strictly between 0
        // and 100, so 100 leaves the bitrate unscaled.
        mH265BitratePer = 100;
        // Both playout bounds start at -1, meaning no bound has been configured yet.
        mPlayoutMinMs = -1;
        mPlayoutMaxMs = -1;
        mCropMode = false;
        mIsFusion = false;
        mIsBybox = false;
        // This timeout is the only non-zero, non-sentinel int default in this group.
        mWebTsTimeOut = 5;
        // The Llama ports start at -1, but mLlamaIp and mLlamaIdcName stay null because nothing
        // assigns them.
        mLlamaPort = -1;
        mInnerLlamaPort = -1;
        mIsBoeEnv = false;
        mCaptureReportInterval = 0;
        // One of the few fields whose default is true, so callers must clear it explicitly if it
        // does not apply.
        mBoardCard2Gen = true;
        mIsNvCard = false;
        // The ICE and P2S port ranges all start at -1, and mP2sIp starts as an empty string.
        mIceStartPort = -1;
        mIceEndPort = -1;
        mP2sStartPort = -1;
        mP2sEndPort = -1;
        mP2sIp = "";
        mEngineLogPath = "";
        // Also true by default, like mBoardCard2Gen.
        mAudioInnerCapture = true;
        mMultiRoomPushStreamMode = 0;
        mClientIp = "";
        mIsDouyin = false;
        // The default capture type is a fixed non-zero value, so this field differs from
        // mExCaptureType, which starts at 0.
        mCaptureType = 4;

        // Created last, after the scalar defaults. Code that later reads the nested configs
        // through the getters depends on these two assignments.
        mBizConfig = new BizConfig();
        mEngineConfig = new EngineConfig();
    }

    @Override
    public String toString() {
        // Prints the nested configs with their default Object form, because neither inner class
        // overrides toString. Many fields, such as the ports, mMediaProvider and mClientIp, are
        // left out of this line.
        return "StreamingConfig{" +
                "mEngineConfig=" + mEngineConfig +
                ", mBizConfig=" + mBizConfig +
                ", mInitFps=" + mInitFps +
                ", mInitBitrate=" + mInitBitrate +
                ", mExpectFpsKbps=" + mExpectFpsKbps +
                ", mExCaptureType=" + mExCaptureType +
                ", mTargetMinFps=" + mTargetMinFps +
                ", mDisablePushBlackFrame=" + mDisablePushBlackFrame +
                ", mEnableSharpen=" + mEnableSharpen +
                ", mSharpnessJsonStr='" + mSharpnessJsonStr + '\'' +
                ", mFullDisplayFlag=" + mFullDisplayFlag +
                ", mWebVideoCodec='" + mWebVideoCodec + '\'' +
                ", mContainerEncode='" + mContainerEncode + '\'' +
                ", mExpectResolution=" + mExpectResolution +
                ", mExpectWidth=" + mExpectWidth +
                ", mExpectHeight=" + mExpectHeight +
                ", mP2PRender=" + mP2PRender +
                ", mCaptureType=" + mCaptureType +
                ", mInitClarityId=" + mInitClarityId +
                ", mMaxBitrate=" + mMaxBitrate +
                ", mResolution=" + mResolution +
                ", mIsBTD2=" + mIsBTD2 +
                ", mVpaasConfig='" + mVpaasConfig + '\'' +
                ", mRtcAbLabel='" + mRtcAbLabel + '\'' +
                ", mRtcExpectIDC='" + mRtcExpectIDC + '\'' +
                ", mRtcBussiness='" + mRtcBusiness + '\'' +
                ", mRTCDeviceId='" + mRTCDeviceId + '\'' +
                ", mWebTransportEndPointIp='" + mWebTransportEndPointIp + '\'' +
                ", mWebTransportEndPointPort=" + mWebTransportEndPointPort +
                ", mMinQP=" + mMinQP +
                ", mMaxQP=" + mMaxQP +
                ", mVideoStandard='" + mVideoStandard + '\'' +
                ", mMinBitratePer=" + mMinBitratePer +
                ", mH265BitratePer=" + mH265BitratePer +
                ", mPlayoutMinMs=" + mPlayoutMinMs +
                ", mPlayoutMaxMs=" + mPlayoutMaxMs +
                ", mCropMode=" + mCropMode +
                ", mIsFusion=" + mIsFusion +
                ", mIsBybox=" + mIsBybox +
                ", mWebTsTimeOut=" + mWebTsTimeOut +
                ", mPodid='" + mPodId + '\'' +
                ", mLlamaPort=" + mLlamaPort +
                ", mLlamaIp='" + mLlamaIp + '\'' +
                ", mLlamaIdcName='" + mLlamaIdcName + '\'' +
                ", mLlamaPreJoinRoomInfo='" + mLlamaPreJoinRoomInfo + '\'' +
                ", mIsBoeEnv=" + mIsBoeEnv +
                '}';
    }
}
