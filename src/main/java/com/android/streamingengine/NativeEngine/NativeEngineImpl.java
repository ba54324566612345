/*
 * Wraps a native streaming library behind the IStreamingEngine interface. init merges three
 * sources into one JSON fragment list: the rtcExtendInfo map, system properties and
 * StreamingConfig. It then optionally hands native code a separate engine config. Last, it calls
 * native init with that list and the event handler built in the constructor. Every later method
 * forwards directly to the matching static NativeFunctions call. The exceptions are a few no-op
 * methods, callFun's command filter and sendMessage's choice between text and binary. sendMessage
 * reads the config stored by init, so it depends on init having run.
 */
package com.android.streamingengine.NativeEngine;

import android.content.Context;
import android.os.SystemProperties;
import android.text.TextUtils;

import com.android.cloudgame.utils.log.ALogUtil;
import com.android.streamingengine.AppConfigManager;
import com.android.streamingengine.AudioFrameCapture.GameAudioChannel;
import com.android.streamingengine.AudioFrameCapture.GameAudioFrame;
import com.android.streamingengine.AudioFrameCapture.GameAudioSampleRate;
import com.android.streamingengine.Bytedance.GameVideoFrame;
import com.android.streamingengine.Bytedance.HWDeviceContext;
import com.android.streamingengine.CaptureConfigure;
import com.android.streamingengine.StreamManager.AbParse;
import com.android.streamingengine.StreamManager.EngineFactory;
import com.android.streamingengine.StreamManager.IStreamNodeEventHandler;
import com.android.streamingengine.StreamManager.IStreamingEngine;
import com.android.streamingengine.StreamManager.RTCAudioEventListener;
import com.android.streamingengine.StreamManager.RTCVideoEventListener;
import com.android.streamingengine.StreamManager.StreamingConfig;
import com.bytedance.cloudgame.sllamaengine.engine.LMEngine;
import com.bytedance.datachannelpb.MessageData;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeEngineImpl implements IStreamingEngine {
    private final static String TAG = "NativeEngineImpl";

    /**
     * Created once in the constructor and handed to native init, so callbacks from native code
     * arrive through this object.
     */
    private NativeEngineEventHandler mEngineEventHandler;
    /**
     * Held weakly so this engine does not keep the caller's handler alive. getNativeEngineHandler
     * returns null once the handler has been collected.
     */
    private WeakReference<IStreamNodeEventHandler> mStreamingEngineEventHandler;
    /**
     * Stored by init. sendMessage reads it to choose between binary and text sending, and init's
     * engine-config block also reads it.
     */
    private StreamingConfig mStreamingConfig;
    private EngineFactory.EngineType mType;
    /**
     * Kept from init for its files directory, which goes into the engine config.
     */
    private Context mContext;

    public NativeEngineImpl(EngineFactory.EngineType type) {
        mType = type;
        ALogUtil.i(TAG, "llama version:" + LMEngine.getSDKVersion());
        mEngineEventHandler = new NativeEngineEventHandler(this);
    }

    public IStreamNodeEventHandler getNativeEngineHandler() {
        return mStreamingEngineEventHandler.get();
    }

    /**
     * Always returns 0, whatever native init reports. Most settings come from the extension map
     * first, then system properties, then built-in defaults. The QP bounds are the exception:
     * valid properties override the map.
     */
    public int init(Context context, String appid, HWDeviceContext hwDeviceContext, IStreamNodeEventHandler handler,
                    Map<String, Object> rtcExtendInfo, StreamingConfig streamingConfig) {
        ALogUtil.d(TAG, "init");
        mContext = context;
        mStreamingEngineEventHandler = new WeakReference<>(handler);
        mStreamingConfig = streamingConfig;
        // Default QP window of 18 to 36. Map values replace it only if the pair passes the check
        // below.
        int min_qp = 18;
        int max_qp = 36;
        String code_name = "auto";
        String expected_idc = null;
        String business_id = "";
        String device_id = "";
        String rtcAbConfig = "";
        if ((null != rtcExtendInfo) && (rtcExtendInfo.size() > 0)) {
            if (rtcExtendInfo.containsKey("min_qp")) {
                // The cast unboxes an Integer. A map value of another boxed type throws
                // ClassCastException, and a null value throws NullPointerException.
                min_qp = (int) rtcExtendInfo.get("min_qp");
            }
            if (rtcExtendInfo.containsKey("max_qp")) {
                max_qp = (int) rtcExtendInfo.get("max_qp");
            }

            // An invalid pair resets both bounds together. For example, min 20 with max 60 fails
            // the max > 55 test and yields 18 to 36, not 20 to 36.
            if ((min_qp <= 0) || (min_qp > max_qp) || (max_qp > 55)) {
                min_qp = 18;
                max_qp = 36;
            }
            if (rtcExtendInfo.containsKey("expected_idc")) {
                expected_idc = (String) rtcExtendInfo.get("expected_idc");
            }
            if (rtcExtendInfo.containsKey("business_id")) {
                business_id = (String) rtcExtendInfo.get("business_id");
            }
            if (rtcExtendInfo.containsKey("device_id")) {
                device_id = (String) rtcExtendInfo.get("device_id");
            }
            if (rtcExtendInfo.containsKey("rtcab_config")) {
                rtcAbConfig = (String) rtcExtendInfo.get("rtcab_config");
            }
        }
        ALogUtil.i(TAG, "rtcAbConfig " + rtcAbConfig);
        // A property value of 0 means unset, and then the earlier bounds are kept. Unlike the map
        // values, these are not capped at 55: properties 10 and 60 force a window of 10 to 60.
        int minQp = SystemProperties.getInt("persist.sys.miniqp", 0);
        int maxQp = SystemProperties.getInt("persist.sys.maxqp", 0);
        if (minQp > 0 && maxQp > 0 && maxQp >= minQp) {
            min_qp = minQp;
            max_qp = maxQp;
            ALogUtil.i(TAG, "rtc create force qp " + minQp + "-" + maxQp);
        }
        // Builds the body of a JSON object without its braces. Each later entry is prefixed with a
        // comma, which relies on this first entry being appended unconditionally.
        StringBuilder rtcParamsBuilder = new StringBuilder();
        //本地缓存;
        rtcParamsBuilder.append("\"rtc.persistent_cache_config\":{\"enable_file_cache\":true}");
        // When the environment flag is set, fixed access, config and log host entries are added.
        if (AppConfigManager.mIsJPEnv) {
            rtcParamsBuilder.append(",");
            rtcParamsBuilder.append("\"access_hosts\":[\"rtcpcg-access-sg.bytevcloud.com\", \"rtcpcg-access-va.bytevcloud.com\",\"rtcg-access.bytevcloud.com\"],\"config_hosts\":[\"rtcg.bytevcloud.com\"], \"rtc.log_sdk_websocket_url\":\"wss://rtc-logger.bytevcloud.com/report\"");
        }
        // An empty or missing map value falls back to the property. If that is empty too, the key
        // is omitted.
        if (TextUtils.isEmpty(expected_idc)) {
            expected_idc = SystemProperties.get("persist.sys.expected_idc", "");
        }
        if (!TextUtils.isEmpty(expected_idc)) {
            rtcParamsBuilder.append(",");
            rtcParamsBuilder.append(String.format("\"rtc.expected_idc\":\"%s\"", expected_idc));
            ALogUtil.i(TAG, "expected_idc >>> " + expected_idc);
        }

        // The property defaults to true, so the QP window with CBR mode is sent unless the
        // property is explicitly set to false.
        boolean qpconfig = SystemProperties.getBoolean("debug.host.qpconfig", true);
        if (qpconfig) {
            String video_encode_config = String.format("\"rtc.video_encode_config\":{\"max_qp\":%d,\"min_qp\":%d,\"bitrate_mode\":\"%s\",\"preset_mode\":\"medium\"}", max_qp, min_qp, "CBR");
            rtcParamsBuilder.append(",");
            rtcParamsBuilder.append(video_encode_config);
            ALogUtil.i(TAG, "video_encode_config >>> " + video_encode_config);
        }
        int ice_port_start = 0;
        int ice_port_end = 0;
        //1.首选：从程序获取
        if (streamingConfig.mIceStartPort > 0 && streamingConfig.mIceEndPort >= streamingConfig.mIceStartPort) {
            ice_port_start = streamingConfig.mIceStartPort;
            ice_port_end = streamingConfig.mIceEndPort;
        }
        //2.其次：从系统属性获取
        else {
            ice_port_start = SystemProperties.getInt("debug.host.port", 7778);
            ice_port_end = ice_port_start;
        }
        // A property value of 0 or below fails this test and drops the ICE port-range key.
        if (ice_port_start > 0 && ice_port_end >= ice_port_start) {
            String iceconnection_localportrange = String.format("\"rtc.iceconnection_localportrange\":{\"start_port\":%d,\"end_port\":%d}", ice_port_start, ice_port_end);
            rtcParamsBuilder.append(",");
            rtcParamsBuilder.append(iceconnection_localportrange);
            ALogUtil.i(TAG, "iceconnection_localportrange >>> " + iceconnection_localportrange);
        }

        int p2s_port_start = 0;
        int p2s_port_end = 0;
        String p2s_ip = "";

        //1.首选：从程序获取
        if (streamingConfig.mP2sStartPort > 0 && streamingConfig.mP2sEndPort >= streamingConfig.mP2sStartPort) {
            p2s_port_start = streamingConfig.mP2sStartPort;
            p2s_port_end = streamingConfig.mP2sEndPort;
        }
        //2.其次：从系统属性获取
        else {
            p2s_port_start = SystemProperties.getInt("debug.host.port_p2s", 0);
            p2s_port_end = ice_port_start;
        }
        if (p2s_port_start > 0 && p2s_port_end >= p2s_port_start) {
            if (TextUtils.isEmpty(streamingConfig.mP2sIp)) {
                p2s_ip = "0.0.0.0";
            } else {
                p2s_ip = streamingConfig.mP2sIp;
            }

            String iceconnection_p2s_portrange = String.format("\"rtc.iceconnection_p2sportrange\":{\"start_port\":%d,\"end_port\":%d,\"ip\":\"%s\"}", p2s_port_start, p2s_port_end, p2s_ip);
            rtcParamsBuilder.append(",");
            rtcParamsBuilder.append(iceconnection_p2s_portrange);
            ALogUtil.i(TAG, "iceconnection_p2sportrange >>> " + iceconnection_p2s_portrange);
        }

        // The log path key is added only when a path is configured.
        if (!TextUtils.isEmpty(streamingConfig.mEngineLogPath)) {
            String log_path = String.format("\"rtc.log_path\":\"%s\"", streamingConfig.mEngineLogPath);
            rtcParamsBuilder.append(",");
            rtcParamsBuilder.append(log_path);
            ALogUtil.i(TAG, "log_path >>> " + log_path);
        }

        // Without a map value, the id is derived from the pod id, so pod 12 gives game-12. The
        // same id is later passed to native init as the user id.
        if (TextUtils.isEmpty(device_id)) {
            device_id = "game-" + streamingConfig.mPodId;
        }

        String device_id_param = String.format("\"rtc.device_id\":\"%s\"", device_id);
        rtcParamsBuilder.append(",");
        rtcParamsBuilder.append(device_id_param);
        ALogUtil.i(TAG, "device_id >>> " + device_id_param);

        // A non-empty property replaces the auto default. Only bytevc1, h264 or auto produce an
        // encoder entry; any other value sends no codec key.
        String codecName = SystemProperties.get("persist.sys.codec_name", "");
        if (!TextUtils.isEmpty(codecName)) {
            code_name = codecName;
        }

        if (!TextUtils.isEmpty(code_name) && ("bytevc1".equals(code_name) || "h264".equals(code_name) || "auto".equals(code_name))) {
            String video_codec_param =
                    String.format("\"rtc.video_encoder\":{\"codec_name\":\"%s\",\"codec_mode\":\"hardware\"}", code_name);
            rtcParamsBuilder.append(",");
            rtcParamsBuilder.append(video_codec_param);
            ALogUtil.i(TAG, "video_encoder >>> " + video_codec_param);
        }
        // The string is parsed first only to confirm it has a non-null rtc.ab_label. AbParse then
        // extracts the RTC part, which is JSON-escaped and embedded as a string value, not a
        // nested object. On a JSONException the label is logged and skipped, and init continues.
        if (!TextUtils.isEmpty(rtcAbConfig)) {
            try {
                JSONObject conf = new JSONObject(rtcAbConfig);
                if (conf.has("rtc.ab_label") && !conf.isNull("rtc.ab_label")) {
                    JSONObject lab = (JSONObject) conf.get("rtc.ab_label");
                    AbParse abParse = new AbParse();
                    abParse.parse(rtcAbConfig);
                    ALogUtil.i(TAG, "abConfig " + abParse);
                    if (abParse.hasRtc) {
                        String rtcab = String.format("\"rtc.ab_label\":\"%s\"", StringEscapeUtils.escapeJson(abParse.byteRtcJson.toString()));
                        rtcParamsBuilder.append(",");
                        rtcParamsBuilder.append(rtcab);
                        ALogUtil.i(TAG, "ab_label :  >>> " + rtcab + " lab:" + lab);
                    }
                } else {
                    ALogUtil.i(TAG, "ab_label rtcAbConfig error:  >>> " + rtcAbConfig);
                }
            } catch (JSONException e) {
                ALogUtil.i(TAG, "ab_label JSONException:  >>> " + e.toString());
                e.printStackTrace();
            }
        }
        // Built before the engine-config block, which adds nothing to it.
        String rtcParams = rtcParamsBuilder.toString();

        // The engine config goes to native code before native init. Any exception while building
        // it is only printed, and init proceeds without it.
        if (streamingConfig.mLlamaIdcName != null) {
            try {
                AbParse abParse = new AbParse();
                // Parses the label held in the stored config, not the rtcab_config map entry used
                // above.
                abParse.parse(mStreamingConfig.mRtcAbLabel);
                JSONObject cfg = new JSONObject();
                cfg.put("llamaIdcName", streamingConfig.mLlamaIdcName);
                cfg.put("llamaIp", streamingConfig.mLlamaIp);
                cfg.put("llamaPort", streamingConfig.mLlamaPort);
                cfg.put("llamaLocalPort", streamingConfig.mInnerLlamaPort);
                cfg.put("filesDir", mContext.getFilesDir());
                cfg.put("rtcAbLabel", abParse.llamaJson.toString());
                cfg.put("isBoeEnv", mStreamingConfig.mIsBoeEnv);
                // Account and product ids are included only when a biz config exists.
                if (mStreamingConfig.getBizConfig() != null) {
                    cfg.put("accountId", mStreamingConfig.getBizConfig().mAccountId);
                    cfg.put("productId", mStreamingConfig.getBizConfig().mProductId);
                }
                cfg.put("bussinessId", mStreamingConfig.mRtcBusiness);
                cfg.put("idcName", mStreamingConfig.mLlamaIdcName);
                cfg.put("qpMin", mStreamingConfig.mMinQP);
                cfg.put("qpMax", mStreamingConfig.mMaxQP);
                cfg.put("clientIp", mStreamingConfig.mClientIp);
                if (mStreamingConfig.mLlamaPreJoinRoomInfo != null) {
                    cfg.put("preJoinRoomInfo", mStreamingConfig.mLlamaPreJoinRoomInfo);
                }

                String engine_cfg = cfg.toString();
                ALogUtil.i(TAG, "setEngineConfig " + engine_cfg);
                NativeFunctions.setEngineConfig(engine_cfg);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // hwDeviceContext is dereferenced here, so it must not be null. Its cuCtx is the device
        // handle. The native return value is ignored.
        NativeFunctions.init(context, hwDeviceContext.cuCtx, appid, device_id, mEngineEventHandler, rtcParams);
        // The business id is set only after native init, and only when the map supplied one.
        if (!TextUtils.isEmpty(business_id)) {
            ALogUtil.i(TAG, "create: call setBusinessId = " + business_id);
            NativeFunctions.setBusinessId(business_id);
        }
        return 0;
    }

    /**
     * Returns the native result unchanged.
     */
    public int unint() {
        ALogUtil.d(TAG, "unint");
        return NativeFunctions.unint();
    }

    /**
     * Only the first four arguments reach native code; exVideoEncoder has no effect here.
     */
    public int joinRoom(String roomID, String token, String userId, boolean publish, boolean exVideoEncoder) {
        ALogUtil.d(TAG, "joinRoom");
        return NativeFunctions.joinRoom(roomID, token, userId, publish);
    }

    public int leaveRoom() {
        ALogUtil.d(TAG, "leaveRoom");
        return NativeFunctions.leaveRoom();
    }

    public boolean pushVideoFrame(GameVideoFrame gameVideoFrame) {
        return NativeFunctions.pushVideoFrame(gameVideoFrame);
    }

    public boolean pushAudioFrame(GameAudioFrame audioFrame) {
        return NativeFunctions.pushAudioFrame(audioFrame);
    }

    public void setSeiInfo(String seiInfo) {
    }

    /**
     * When the biz config enables protobuf, the JSON text is converted to bytes and sent as
     * binary, dropping seq. A failed conversion logs an error, sends nothing and returns 0.
     * Otherwise the text is sent with seq.
     */
    public long sendMessage(String messageID, String message, long seq) {
        if (mStreamingConfig.getBizConfig().mIsSupportPb) {
            byte[] data = MessageData.fromJson(message);
            if (data != null) {
                return NativeFunctions.sendBinaryMessage(messageID, data);
            } else {
                ALogUtil.e(TAG, "fromJson failed." );
                return  0;
            }
        } else {
            return NativeFunctions.sendMessage(messageID, message, seq);
        }
    }

    public int muteLocalVideoStream(boolean muted) {
        ALogUtil.d(TAG, "muteLocalVideoStream " + muted);
        return NativeFunctions.muteLocalVideoStream(muted);
    }

    public int muteLocalAudioStream(boolean muted) {
        ALogUtil.d(TAG, "muteLocalAudioStream " + muted);
        return NativeFunctions.muteLocalAudioStream(muted);
    }

    public int muteRemoteVideoStream(boolean muted) {
        ALogUtil.d(TAG, "muteRemoteVideoStream " + muted);
        return NativeFunctions.muteRemoteVideoStream(muted);
    }

    public int muteRemoteAudioStream(boolean muted) {
        ALogUtil.d(TAG, "muteRemoteAudioStream " + muted);
        return NativeFunctions.muteRemoteAudioStream(muted);
    }

    public int setVideoEncodeConfigure(List<CaptureConfigure.VideoStreamDescription> videoConfig) {
        ALogUtil.d(TAG, "setVideoEncodeConfigure " + videoConfig.toString());
        return NativeFunctions.setVideoEncodeConfigure(videoConfig);
    }

    public int renewToken(String token) {
        ALogUtil.d(TAG, "renewToken");
        return NativeFunctions.renewToken(token);
    }

    public void setMinRenderFps(int minRenderFps) {
        ALogUtil.d(TAG, "setMinRenderFps " + minRenderFps);
        NativeFunctions.setMinRenderFps(minRenderFps);
    }

    public void changeRotation(int rotation) {
        ALogUtil.d(TAG, "changeRotation " + rotation);
        NativeFunctions.changeRotation(rotation);
    }

    public void publish(boolean isPush) {
        ALogUtil.d(TAG, "publish do nothing " + isPush);
    }

    public void setRTCAudioEventListener(RTCAudioEventListener listener, GameAudioChannel channel, GameAudioSampleRate sampleRate) {
        // Channel and sample rate are passed to native code as their numeric values.
        ALogUtil.d(TAG, "setRTCAudioEventListener " + " channel:" + channel + " sampleRate:" + sampleRate.value());
        NativeFunctions.setRTCAudioEventListener(listener, channel.value(), sampleRate.value());
    }

    public void setRTCVideoEventListener(RTCVideoEventListener listener) {

    }

    public void enableAutoSubscribe(boolean enable) {
        ALogUtil.d(TAG, "enableAutoSubscribe " + enable);
        NativeFunctions.enableAutoSubscribe(enable);
    }

    /**
     * Only remoteCameraMicCtl is forwarded. Any other command returns -1 without reaching native
     * code.
     */
    public long callFun(String cmd, Object[] args) {
        long rtc = -1;
        switch (cmd) {
            case "remoteCameraMicCtl":
                rtc = NativeFunctions.callFun(cmd, args);
                break;
            default:
                break;
        }
        return rtc;
    }

    /**
     * The native int result is widened to long.
     */
    public long sendBinaryMessage(String messageId, byte[] msg) {
        return NativeFunctions.sendBinaryMessage(messageId, msg);
    }

    public void setRuntimeParameters(JSONObject runtimeparams) {
        // Serialized because the native side takes the parameters as JSON text.
        NativeFunctions.setRuntimeParameters(runtimeparams.toString());
    }
}
