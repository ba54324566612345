/*
 * Bridges a message-service SDK and the cloud-game engine. `init` fetches the SDK singleton and
 * registers a connect listener. Each connection gets a per-user delegate whose handler forwards
 * plain messages to the engine listener wrapped in a JSON envelope, and answers `get_extra` and
 * `get_room_info` commands from the supplied `ExtraConfig` and the screen state. `sendMsg` works
 * only between a connect and a disconnect, because it depends on the delegate held in shared state
 * that `onConnect` sets and `onDisconnect`/`disconnect` clear. `destroy` releases the SDK itself.
 */
package com.volcengine.cloudgame.msgsdk;

import android.content.Context;
import android.graphics.Point;
import android.text.TextUtils;

import com.android.cloudgame.utils.Constants;
import com.android.cloudgame.utils.ScreenUtils;
import com.bytedance.cloudplay.bytemsgsdk.MessageInfo;
import com.bytedance.cloudplay.bytemsgsdk.api.ByteCmd;
import com.bytedance.cloudplay.bytemsgsdk.api.ByteMsgServiceSdk;
import com.bytedance.cloudplay.bytemsgsdk.api.ConnectListener;
import com.bytedance.cloudplay.bytemsgsdk.api.IUserMsgDelegate;
import com.bytedance.cloudplay.bytemsgsdk.api.MessageHandler;
import com.volcengine.cloudgame.cgengine.EngineLister;
import com.volcengine.cloudgame.cgengine.ExtraConfig;
import com.volcengine.cloudgame.cgengine.Logger;
import com.volcengine.cloudgame.cgengine.StreamingProfile;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;

public class ByteMsgServiceSdkManager {

    private final String TAG = "ByteMsgServiceSdkManager";
    private ByteMsgServiceSdk mServiceMsgSdk;
    /**
     * Set in `onConnect` and cleared on disconnect; null means outgoing messages are dropped.
     */
    private IUserMsgDelegate mUserDelegate;
    private String mUserId;
    private boolean mClientInitSuccess = false;
    private EngineLister mEngineLister;
    /**
     * Holds a command name and its payload for the bounded queue below.
     */
    private static class Message {
        String cmd;
        String data;
        Message(String cmd, String data) {
            this.cmd = cmd;
            this.data = data;
        }
    }

    /**
     * Capacity 10; in this class it is only cleared, in `disconnect`.
     */
    private final BlockingQueue<Message> mMessageQueue = new LinkedBlockingQueue<>(10);

    /**
     * `config` is captured by the handlers and its fields are read when each command arrives, not
     * at init time.
     */
    public void init(Context context, final ExtraConfig config ,EngineLister engineLister) {
        mEngineLister = engineLister;
        mServiceMsgSdk = ByteMsgServiceSdk.inst();
        Logger.i(TAG,"init mServiceMsgSdk:"+mServiceMsgSdk);
        // With no SDK instance no listener is registered, so the delegate stays null and `sendMsg`
        // does nothing.
        if (mServiceMsgSdk == null) {
            return;
        }
        mServiceMsgSdk.init(context, new ConnectListener() {
            @Override
            public void onConnect(String userId, boolean ok) {
                Logger.d(TAG, "onConnect userId=" + userId);
                mUserId = userId;
                mUserDelegate = mServiceMsgSdk.getUserMsgDelegate(userId);

                // Without a delegate no handler is installed, so nothing is received for this
                // user.
                if (mUserDelegate == null) {
                    return;
                }

               mUserDelegate.setMessageHandler(new MessageHandler() {
                    @Override
                    public void onReceive(String msg) {
                        try {
                            String uid = null;
                            // Parsing here also checks the input: a message that is not a JSON
                            // object throws, is logged at the catch below and is not forwarded.
                            JSONObject msgJson  = new JSONObject(msg);
                            if (msgJson.has("user_id") && !msgJson.isNull("user_id")) {
                                uid = msgJson.getString("user_id");
                            }
                            // The raw message is wrapped unchanged as a string under "data" with
                            // command CMD_MSGSDK; user_id is read only for logging and does not filter
                            // anything.
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("command", Constants.CMD_MSGSDK);
                            jsonObject.put("data", msg);
                            Logger.i(TAG,"uid is :"+uid+" msg:"+msg);
                            mEngineLister.onSendMessageToClient(jsonObject.toString());
                            Logger.d(TAG, "sendToClient msg=" + jsonObject);
                        } catch (Exception e) {
                            Logger.e(TAG, "onReceive msg=" + msg);
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onStreamAdd(String streamId) {
                        Logger.d(TAG, "onStreamAdd:" + streamId);
                    }

                    @Override
                    public void onFailed(int errorCode, String msg) {
                        Logger.d(TAG, "onFailed code:" + errorCode + " msg:" + msg);
                    }

                    @Override
                    public void onCommand(MessageInfo<? extends ByteCmd> messageInfo) {
                        Logger.i(TAG, " >>> onCommand, " + messageInfo);
                        // Commands are matched by exact name; names without a branch are only
                        // logged.
                        if ("get_extra".equals(messageInfo.getMessage().cmd)) {
                            Logger.i(TAG, "get_extra, " + config.mConfigStr);
                            // When the config string is empty no reply is sent, so the requester
                            // gets no answer.
                            if (!TextUtils.isEmpty(config.mConfigStr)) {
                                mUserDelegate.sendCmd("get_extra", config.mConfigStr);
                            }
                        }else if ("get_room_info".equals(messageInfo.getMessage().cmd)) {
                            try {
                            JSONObject jsonObject = new JSONObject();
                            // The same overridden screen size fills both the frame and game
                            // fields, so 1080×1920 yields `frame_width` = `game_width` = 1080 and
                            // `frame_height` = `game_height` = 1920.
                            Point point = ScreenUtils.getOverrideSize();
                            jsonObject.put("frame_width", point.x);
                            jsonObject.put("frame_height", point.y);
                            jsonObject.put("game_width", point.x);
                            jsonObject.put("game_height", point.y);
                                jsonObject.put("rotation",ScreenUtils.getRtcRotation());
                            // RTC ids come only from the first media entry, and are left out
                            // entirely when there is no profile or it has no entries.
                            if (config.mStreamingProfile != null && config.mStreamingProfile.getMediaSize() > 0) {
                                StreamingProfile.MediaInfo mediaInfo = config.mStreamingProfile.getMediainfo(0);
                                jsonObject.put("rtc_app_id", mediaInfo.appId);
                                jsonObject.put("rtc_room_id", mediaInfo.roomId);
                                jsonObject.put("pod_user_id", mediaInfo.podUserId);
                            }

                            String json = jsonObject.toString();
                            Logger.i(TAG, "get_room_info, "+json);
                            mUserDelegate.sendCmd("get_room_info", json);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }else if ("set_archive_info".equals(messageInfo.getMessage().cmd)) {
                            if (!TextUtils.isEmpty(messageInfo.getMessage().text)) {
                                try {
                                    JSONObject jsonObject = new JSONObject(messageInfo.getMessage().text);
                                    if (jsonObject.has("archive_url") && !jsonObject.isNull("archive_url")) {
                                        JSONObject data = new JSONObject();
                                        data.put("op_type", Constants.EVENT_TYPE_MSGSDK);
                                        data.put("event_data", jsonObject);
                                    }
                                } catch (JSONException exception) {
                                    exception.printStackTrace();
                                }
                            }
                        }else if ("keep_alive".equals(messageInfo.getMessage().cmd)) {
                            if (!TextUtils.isEmpty(messageInfo.getMessage().text)) {
                                try {
                                    JSONObject jsonObject = new JSONObject(messageInfo.getMessage().text);
                                    if (jsonObject.has("time_interval") && !jsonObject.isNull("time_interval")) {
                                        int seconds = jsonObject.getInt("time_interval");
                                        Logger.i(TAG, "keep_alive time_interval : " + seconds + ", userId : " + mUserId);
                                    } else {
                                        Logger.e(TAG, "time_interval: " + messageInfo.getMessage().text);
                                    }
                                } catch (JSONException exception) {
                                    Logger.i(TAG, "onReceiveCommand: " + exception.getMessage());
                                }
                            } else {
                                Logger.i(TAG, "onReceiveCommand: " + messageInfo.getMessage().text);
                            }
                        }else if ("quit_game".equals(messageInfo.getMessage().cmd)) {
                            Logger.i(TAG, "quit_game");
                        } else if ("set_sei".equals(messageInfo.getMessage().cmd)) {
                            Logger.i(TAG, "set_sei");
                        } else if ("publish_stream".equals(messageInfo.getMessage().cmd)) {
                            Logger.i(TAG, "publish_stream");
                        }else {
                            Logger.i(TAG, messageInfo.getMessage().cmd);
                        }
                    }
                });
            }

            @Override
            public void onDisconnect(String userId) {
                Logger.d(TAG, "onDisconnect userId=" + userId);
                mUserDelegate = null;
            }
        });
    }
    /**
     * Messages sent while disconnected are dropped without queuing or error.
     */
    public void sendMsg(String msg) {
        if (mUserDelegate != null) {
            mUserDelegate.send(msg);
        }
    }
    /**
     * Resets per-connection state so `sendMsg` stays a no-op until the SDK reports a new
     * connection.
     */
    public void disconnect() {
        Logger.d(TAG, "disconnect " + mUserId);
        if (mServiceMsgSdk != null) {
            mServiceMsgSdk.disconnect(mUserId);
        }
        mUserDelegate = null;
        mUserId = null;
        mMessageQueue.clear();
        mClientInitSuccess = false;
    }
    /**
     * Is a no-op when `init` never obtained an SDK instance.
     */
    public void destroy() {
        Logger.d(TAG, "destroy");
        if (mServiceMsgSdk != null) {
            mServiceMsgSdk.destroy();
        }
    }
    /**
     * Maps snake_case field names to CamelCase names; it is filled once when the class loads.
     */
    private static final Map<String, String> mKeyMap = new HashMap<String, String>();
    static {
        mKeyMap.put("node_id", "NodeId");
        mKeyMap.put("firmware_version", "Incremental");
        mKeyMap.put("gs_version", "SoftwareVersion");
        mKeyMap.put("rtc_version", "RTCSDKVersion");
        mKeyMap.put("nv_version", "NvidiaDriverVersion");
        mKeyMap.put("game_script_version", "GameScriptVersion");
        mKeyMap.put("sn", "Sn");
        mKeyMap.put("region", "Region");
        mKeyMap.put("dc", "Dc");
    }
}
