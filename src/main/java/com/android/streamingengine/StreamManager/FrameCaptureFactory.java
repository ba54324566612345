/*
 * Chooses and builds the frame capturer for a stream. selectCaptureType turns a requested type
 * into the final one using debug system properties, the board flag and the external capture type.
 * getFrameCapture maps that type to a built-in capturer or to a factory registered through
 * setFrameCapture. Registered factories are keyed by type and handle per-session release, which
 * releaseFrameCapture routes to them. Rotation and the frame capturer type are stored here as
 * process-wide static values for other code to read.
 */
package com.android.streamingengine.StreamManager;

import android.os.SystemProperties;

import com.android.cloudgame.utils.log.ALogUtil;
import com.android.streamingengine.Bytedance.BytedanceFrameCapture;
import com.android.streamingengine.Bytedance.FrameCaptureNative;
import com.android.streamingengine.Bytedance.StreamingSDKCapture;
import com.android.streamingengine.Bytedance.StreamingSDKTextureCapture;
import com.android.streamingengine.Bytedance.SurfaceTexture2DCapture;
import com.android.streamingengine.Bytedance.SurfaceTextureCapture;
import com.android.streamingengine.Bytedance.SurfaceTextureEncoder;
import com.android.streamingengine.Bytedance.SurfaceTextureToYUVCapture;

import java.util.HashMap;
import java.util.Map;

public class FrameCaptureFactory {
    /**
     * Capture type codes used as switch keys in getFrameCapture and selectCaptureType; codes with
     * no built-in branch, such as TYPE_GAME_SURFACE, are served only by a registered factory.
     */
    public static final int TYPE_BYTEDANCE_IMAGE = 1;
    public static final int TYPE_BYTEDANCE_TEXTURE = 2;
    public static final int TYPE_SURFACE_TEXTURE = 3;
    public static final int TYPE_SURFACE_TEXTURE_TO_YUV = 4;
    public static final int TYPE_BYTEDANCE_IMAGE_RGBA = 5;
    public static final int TYPE_NVHWCCLIENT_RGBA = 6;
    public static final int TYPE_SURFACE_TEXTURE_2D = 7;
    public static final int TYPE_SURFACE_TEXTURE_ENCODER = 8;
    public static final int TYPE_GAME_SURFACE = 9;
    public static final int TYPE_STREAMING_SDK = 10;
    public static final int TYPE_STREAMING_SDK_TEXTURE = 11;

    public static final int FRAMETYPE_I420 = 0;
    public static final int FRAMETYPE_TEXTUREID = 1;
    public static final int FRAMETYPE_H264 = 2;


    private static final String TAG = "FrameCaptureFactory";

    private static int mFrameCapturerType = 0;
    public static void setFrameCaptureType(int type) {
        mFrameCapturerType = type;
        ALogUtil.d(TAG, "setFrameCaptureType mFrameCapturerType = " + mFrameCapturerType);
    }
    public static int getFrameCapturerType() { return mFrameCapturerType; }

    /**
     * Used by selectCaptureType on second-generation boards: 1, 2, 3, 10 and 11 pick specific
     * types, and any other value keeps TYPE_SURFACE_TEXTURE_TO_YUV.
     */
    private static int mExCaptureType = 0;

    public static void setExCaptureType(int type) {
        mExCaptureType = type;
    }

    public static int getExCaptureType() {
        return mExCaptureType;
    }

    private static boolean mIsEnableRotation = true;
    public static void enableRotation(boolean b) {
        mIsEnableRotation = b;
    }
    public static boolean isEnableRotation() {
        return mIsEnableRotation;
    }


    /**
     * sessionId is used only by registered factories and node only by the capturers built with it;
     * a type with no match in either place returns null.
     */
    public static IFrameCapture getFrameCapture(int captureType, String sessionId, StreamNode node) {
        IFrameCapture frameCapture = null;
        switch (captureType) {
            case FrameCaptureFactory.TYPE_BYTEDANCE_IMAGE:
                // Image, 2D surface texture and native RGBA types return a shared singleton, so
                // repeated calls for different sessions get the same object; the other built-in
                // types create a new object per call.
                frameCapture = BytedanceFrameCapture.getInstance();
                break;
            case FrameCaptureFactory.TYPE_BYTEDANCE_TEXTURE:
                // No capturer is built here, so this type yields null.
                break;
            case FrameCaptureFactory.TYPE_STREAMING_SDK_TEXTURE:
                frameCapture = new StreamingSDKTextureCapture(node);
                break;
            case FrameCaptureFactory.TYPE_STREAMING_SDK:
                frameCapture = new StreamingSDKCapture(node);
                break;
            case FrameCaptureFactory.TYPE_SURFACE_TEXTURE:
                frameCapture = new SurfaceTextureCapture(node);
                break;
            case FrameCaptureFactory.TYPE_SURFACE_TEXTURE_TO_YUV:
                frameCapture = new SurfaceTextureToYUVCapture(node);
                break;
            case FrameCaptureFactory.TYPE_SURFACE_TEXTURE_2D:
                frameCapture = SurfaceTexture2DCapture.getInstance();
                break;
            case FrameCaptureFactory.TYPE_NVHWCCLIENT_RGBA:
                frameCapture = FrameCaptureNative.getInstance();
                break;
            case FrameCaptureFactory.TYPE_SURFACE_TEXTURE_ENCODER:
                frameCapture = new SurfaceTextureEncoder();
                break;
            // Built-in type codes never reach this branch, so a registered factory cannot override
            // them.
            default:
                // other types come from externally registered factories
                if (!mCaptureFactoryMap.isEmpty()
                    && mCaptureFactoryMap.containsKey(captureType)) {
                    IFactoryFrameCapture frameCaptureFactory = mCaptureFactoryMap.get(captureType);
                    if (frameCaptureFactory != null) {
                        frameCapture = frameCaptureFactory.allocFrameCapture(sessionId);
                    }
                }
        }
        return frameCapture;
    }

    /**
     * Keyed by capture type code, with one factory per code; a later setFrameCapture call for the
     * same code replaces the earlier factory.
     */
    private static Map<Integer, IFactoryFrameCapture> mCaptureFactoryMap = new HashMap<>();

    public interface IFactoryFrameCapture {
        IFrameCapture allocFrameCapture(String sessionId);
        void releaseFrameCapture(String sessionId);
    }


    /**
     * Only capturers from registered factories are released here; for built-in types the call just
     * logs.
     */
    public static void releaseFrameCapture(String sessionId, int type) {
        ALogUtil.d(TAG, "releaseFrameCapture sessionId = " + sessionId + " mapsize = " + mCaptureFactoryMap.size() + "type = " +type);

        if (!mCaptureFactoryMap.isEmpty() && mCaptureFactoryMap.containsKey(type)) {
            IFactoryFrameCapture frameCaptureFactory = mCaptureFactoryMap.get(type);
            if (frameCaptureFactory != null) {
                frameCaptureFactory.releaseFrameCapture(sessionId);
            }
        }
    }

    public static void setFrameCapture(int type, IFactoryFrameCapture instance) {
        mCaptureFactoryMap.put(type, instance);
    }

    /**
     * A positive debug.capture.type property wins outright and skips every other rule, including
     * the container encode override.
     */
    public static int selectCaptureType(int captureType, boolean is2GenBoardCard) {
        String captureTypeStr = SystemProperties.get("debug.capture.type", "0");
        // The property must hold a decimal integer, since parseInt throws NumberFormatException
        // otherwise; the default "0" disables the override.
        int prop = Integer.parseInt(captureTypeStr);

        if (prop > 0 ) {
            captureType = prop;
            ALogUtil.i(TAG, "use property debug.capture.type=" + prop);
            return captureType;
        }else {
            ALogUtil.i(TAG, "type " + captureType + " , we will use  exCaptureType:" + mExCaptureType + " is2GenBoardCard:" + is2GenBoardCard);
            // On a second-generation board the caller's type is discarded: it becomes
            // TYPE_SURFACE_TEXTURE_TO_YUV unless the external type picks another. On other boards
            // the caller's type is kept.
            if (is2GenBoardCard) {
                captureType = FrameCaptureFactory.TYPE_SURFACE_TEXTURE_TO_YUV;
                switch (mExCaptureType) {
                    case 1:
                        captureType = FrameCaptureFactory.TYPE_SURFACE_TEXTURE_2D;
                        break;
                    case 2:
                        captureType = FrameCaptureFactory.TYPE_SURFACE_TEXTURE_ENCODER;
                        break;
                    case 3:
                        captureType = FrameCaptureFactory.TYPE_SURFACE_TEXTURE;
                        break;
                    case 10:
                        captureType = FrameCaptureFactory.TYPE_STREAMING_SDK;
                        break;
                    case 11:
                        captureType = FrameCaptureFactory.TYPE_STREAMING_SDK_TEXTURE;
                        break;
                }
            }

            // Applied last, so it overrides the board choice: with debug.capture.type 0, a
            // second-generation board and external type 2, the type becomes 8, then a
            // container_encode value of "true" or "1" turns it into 6.
            String propRead = SystemProperties.get("debug.capture.container_encode", "false");
            if ("true".equals(propRead) || "1".equals(propRead)) {
                captureType = FrameCaptureFactory.TYPE_NVHWCCLIENT_RGBA;
            }
        }
        ALogUtil.d(TAG, "selectCaptureType captureType = " + captureType);
        return captureType;
    }

}
