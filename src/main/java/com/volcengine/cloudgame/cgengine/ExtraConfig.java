/*
 * Holds a cloud-game session's settings as public fields with defaults and fills them from one
 * JSON string passed to parseExtraConfig. That method reads the keys in turn. It converts numeric
 * settings from strings, treats "1" strings as true flags, maps an ISP name to an ICEInfo.ISP
 * value, and turns nested JSON strings (logConfig, cloud_game_open_info, pod_ab_label, PropConfig,
 * ProfileInner) into derived fields or objects. Other code reads the fields directly, and toString
 * logs most of them after each parse. Calling parseExtraConfig again layers the new keys over the
 * current values rather than resetting them to defaults.
 */
package com.volcengine.cloudgame.cgengine;

import android.text.TextUtils;
import android.util.Log;

import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ExtraConfig {

    /**
     * Used only for the Log.i line in the logConfig branch; other logging goes through Logger with
     * its own tag.
     */
    private static String TAG = "ExtraConfig";

    /**
     * Keeps the last string passed to parseExtraConfig, assigned before parsing, so it holds the
     * input even when parsing fails.
     */
    public String mConfigStr = ""; //原始配置字符串
    public boolean mSupportPB = false; //是否使用pb协议
    public int mUserJoinTimeout = 30; //用户加入超时时间
    public int mNoActionTimeout = 300; //无操作退出超时时间
    public int mQpMin = 18; //编码最小qp值
    public int mQpMax = 36; //编码最大qp值
    public String mGameId = ""; //游戏id
    public String mGameName = ""; //游戏名称
    public String mBusinessId = ""; //游戏businessid
    /**
     * Can also be overwritten by a positive min_bit_rate in pod_ab_label as 100 minus that value,
     * e.g. 30 gives 70.
     */
    public int mAdaptivePercentage = 50; // 自适应码率百分比 默认50
    public int mHevcPercentage = 0; // HEVC 的百分比 默认0

    public int mKeepAliveTimeout = 10; // keeplive 保活间隔 默认10

    /**
     * Stays null unless rtc_ab_label holds text that parses as a JSON object.
     */
    public String mAbRtcConfig ; //ab测试rtc config
    public String mLogConfig = null; //日志配置
    /**
     * Set together with mLogConfig; both include "schema":"btd_tos" and stay null without a
     * logConfig key.
     */
    public JSONObject mLogConfigJson = null; //日志配置
    public String mPicConfig = null; //图片配置
    /**
     * A copy of the log config whose config.bucket is replaced by "cg-picture"; stays null if
     * logConfig is absent or has no "config" object.
     */
    public JSONObject mPicConfigJson = null; //图片配置
    /**
     * True only when local_picture_picker_enable reads as the string "1"; any other value,
     * including "true", sets it false.
     */
    public boolean mAlbumSupport = false; //相册是否支持
    public boolean mPicUploadSupport = false; //游戏图片上传是否支持
    /**
     * Filled from CallingId, then calling_id, and from cloud_game_open_info.log_id only if it is
     * still empty.
     */
    public String mLogid = ""; //日志id

    public String mSupplierName = ""; //supplier name

    public String mEnv = ""; //env

    public int mLogType = 0; //log上报type

    /**
     * Changed only by a positive fps inside pod_ab_label.
     */
    public int mFps = 0; //0 表示不设置
    public String mRoomId = ""; //room_id
    public int mSupportTop = 0; //是否支持置顶
    public String mEngineProvider = "bytertc";//引擎类型

    /**
     * Stays ALL unless the isp value names a mobile, unicom or telecom carrier.
     */
    public ICEInfo.ISP mIsp = ICEInfo.ISP.ALL ;

    /**
     * Stays null unless ProfileInner is present; the raw string goes to the StreamingProfile
     * constructor.
     */
    public StreamingProfile mStreamingProfile ;

    public String mAccountId = "douyin";

    public String mProductId = "xf";

    /**
     * Stays null unless PropConfig is present and parses; a failed parse is logged and leaves the
     * previous list.
     */
    public List<PropConfig> mPropLists ;

    public String mIp = "";
    public boolean mPushblackFrame = false;

    public String mIDC = "";
    public boolean mIsBoe = false;

    public int mGameOrientation = 0; // 1 portrait, 2 landscape
    public boolean mIsFixRotation = false;


    /**
     * Unlike the other flags this defaults to true, but a present msgSdk value other than "1"
     * turns it false.
     */
    public boolean mIsSupportMsgsdk = true;


    /**
     * Fields are filled in the order the keys are checked below, so a later key wins over an
     * earlier one for the same field. Any JSONException, or a number that does not parse, stops
     * parsing at that point: fields set before it keep their new values, the rest keep their old
     * ones. A malformed extra throws JSONException at construction and changes nothing but
     * mConfigStr; a null one throws NullPointerException there, which leaves this method.
     */
    public void parseExtraConfig(String extra) {
        mConfigStr = extra;
        Logger.i("ByteStreamingSDK", "extra " + extra);
        try {
            JSONObject data = new JSONObject(extra);
            // getBoolean also accepts the strings "true" and "false"; any other value throws and
            // ends parsing here.
            if (data.has("support_pb") && !data.isNull("support_pb")) {
                mSupportPB = data.getBoolean("support_pb");
            }
            if (data.has("userJoinTimeout") && !data.isNull("userJoinTimeout")) {
                // Numeric settings are read as strings and parsed, so both 30 and "30" work; a
                // non-numeric value throws NumberFormatException, caught with JSONException below.
                String userJoinTimeoutStr = data.getString("userJoinTimeout");
                mUserJoinTimeout = Integer.parseInt(userJoinTimeoutStr);
            }
            if (data.has("noActionTimeout") && !data.isNull("noActionTimeout")) {
                String noActionTimeoutStr = data.getString("noActionTimeout");
                mNoActionTimeout = Integer.parseInt(noActionTimeoutStr);
            }
            if (data.has("qpMin") && !data.isNull("qpMin")) {
                String qpMinStr = data.getString("qpMin");
                mQpMin = Integer.parseInt(qpMinStr);
            }
            if (data.has("qpMax") && !data.isNull("qpMax")) {
                String qpMaxStr = data.getString("qpMax");
                mQpMax = Integer.parseInt(qpMaxStr);
            }
            if (data.has("gameId") && !data.isNull("gameId")) {
                mGameId = data.getString("gameId");
            }
            if (data.has("gameName") && !data.isNull("gameName")) {
                mGameName = data.getString("gameName");
            }
            // Checked after gameName, so game_name wins when both are given; cloud_game_open_info
            // can still replace it below.
            if (data.has("game_name") && !data.isNull("game_name")) {
                mGameName = data.getString("game_name");
            }
            if (data.has("businessId") && !data.isNull("businessId")) {
                mBusinessId = data.getString("businessId");
            }
            if (data.has("adaptivePercentage") && !data.isNull("adaptivePercentage")) {
                String adaptivePercentageStr = data.getString("adaptivePercentage");
                mAdaptivePercentage = Integer.parseInt(adaptivePercentageStr);
            }
            if (data.has("hevcPercentage") && !data.isNull("hevcPercentage")) {
                String hevcPercentageStr = data.getString("hevcPercentage");
                mHevcPercentage = Integer.parseInt(hevcPercentageStr);
            }
            if (data.has("keepAliveTimeout") && !data.isNull("keepAliveTimeout")) {
                String keepAliveTimeoutStr = data.getString("keepAliveTimeout");
                mKeepAliveTimeout = Integer.parseInt(keepAliveTimeoutStr);
            }
            if (data.has("rtc_ab_label") && !data.isNull("rtc_ab_label")) {
                // 仅校验是否为合法 JSON
               new JSONObject(data.getString("rtc_ab_label"));
                mAbRtcConfig = data.optString("rtc_ab_label");
            }
            if (data.has("logConfig") && !data.isNull("logConfig")) {
                // logConfig must be the text of a JSON object. If it lacks a "config" object,
                // getJSONObject below throws after mLogConfig and mLogConfigJson are already set,
                // so only the picture config is left unchanged.
                JSONObject jsonObject = new JSONObject(data.getString("logConfig"));
                jsonObject.put("schema","btd_tos");
                mLogConfig = jsonObject.toString();
                mLogConfigJson = jsonObject;
                // mPicConfigJson is a copy, so the bucket put below changes mPicConfig only;
                // mLogConfig and mLogConfigJson keep the original bucket.
                mPicConfigJson = new JSONObject(mLogConfig);
                JSONObject tosConfig = mPicConfigJson.getJSONObject("config");
                tosConfig.put("bucket", "cg-picture");
                mPicConfigJson.put("config",tosConfig);
                mPicConfigJson.put("schema","btd_tos");
                mPicConfig = mPicConfigJson.toString();
                Log.i(TAG, "mPicConfig "+mPicConfig +" mPicConfigJson>" +  mPicConfigJson.toString());
            }

            if (data.has("local_picture_picker_enable") && !data.isNull("local_picture_picker_enable")) {
                String localPicturePickerEnable = data.getString("local_picture_picker_enable");
                // A value that reads as "1" enables the album; "true" or "yes" disables it.
                mAlbumSupport = localPicturePickerEnable.equals("1");
            }
            if (data.has("game_picture_listener_enable") && !data.isNull("game_picture_listener_enable")) {
                String gamePictureListenerEnable = data.getString("game_picture_listener_enable");
                mPicUploadSupport = gamePictureListenerEnable.equals("1");
            }

            if (data.has("supplier_name") && !data.isNull("supplier_name")) {
                mSupplierName = data.getString("supplier_name");
            }

            if (data.has("env") && !data.isNull("env")) {
                mEnv = data.getString("env");
            }

            if (data.has("CallingId") && !data.isNull("CallingId")) {
                mLogid = data.getString("CallingId");
            }

            // Checked after CallingId, so calling_id wins when both are given.
            if (data.has("calling_id") && !data.isNull("calling_id")) {
                mLogid = data.getString("calling_id");
            }

            if (data.has("logType") && !data.isNull("logType")) {
                String logTypeStr = data.getString("logType");
                mLogType = Integer.parseInt(logTypeStr);
            }

            if (data.has("room_id") && !data.isNull("room_id")) {
                mRoomId = data.getString("room_id");
            }

            if (data.has("support_top") && !data.isNull("support_top")) {
                String supportTopStr = data.getString("support_top");
                mSupportTop = Integer.parseInt(supportTopStr);
            }

            if (data.has("engineProvider") && !data.isNull("engineProvider")) {
                mEngineProvider = data.getString("engineProvider");
            }
            if (data.has("accountId") && !data.isNull("accountId")) {
                mAccountId = data.getString("accountId");
            }
            if (data.has("productId") && !data.isNull("productId")) {
                mProductId = data.getString("productId");
            }
            // An empty isp string leaves mIsp unchanged rather than resetting it to ALL.
            if (data.has("isp") && !data.isNull("isp")) {
                String ispStr = data.getString("isp");
                if (!TextUtils.isEmpty(ispStr)) {
                    // Carriers are tested in the order mobile, unicom, telecom, by Chinese name or
                    // case-insensitive English name, so a string naming two gets the first match.
                    // A string naming none leaves the current value.
                    if (ispStr.contains("移动") || ispStr.toLowerCase().contains("mobile")) {
                        mIsp = ICEInfo.ISP.MOBILE ;
                    } else if (ispStr.contains("联通") || ispStr.toLowerCase().contains("unicom")) {
                        mIsp = ICEInfo.ISP.UNICOM ;
                    } else if (ispStr.contains("电信") || ispStr.toLowerCase().contains("telecom")) {
                        mIsp = ICEInfo.ISP.TELECOM ;
                    }
                }
            }

            if (data.has("cloud_game_open_info") && !data.isNull("cloud_game_open_info")) {
                String openInfoStr = data.getString("cloud_game_open_info");
                JSONObject openInfoJson = new JSONObject(openInfoStr);
                if (openInfoJson.has("game_id") && !openInfoJson.isNull("game_id")) {
                    String gameid = openInfoJson.optString("game_id", "");
                    String subChannel = openInfoJson.optString("sub_channel", "");
                    // The name is skipped only when both parts are empty; game_id "123" with no
                    // sub_channel gives "123##".
                    if (!TextUtils.isEmpty(gameid + subChannel)) {
                        mGameName = gameid + "##" + subChannel;
                    }
                }
                if (openInfoJson.has("log_id") && !openInfoJson.isNull("log_id")) {
                    String logId = openInfoJson.optString("log_id", "");
                    // Only fills an empty id, so CallingId, calling_id or a value from an earlier
                    // call takes precedence over log_id.
                    if (TextUtils.isEmpty(mLogid)) {
                        mLogid = logId;
                    }
                }
            }
            if (data.has("pod_ab_label") && !data.isNull("pod_ab_label")) {
                String podLabelStr = data.getString("pod_ab_label");
                JSONObject podLabel = new JSONObject(podLabelStr);
                // Every key must map to a JSON object, or getJSONObject throws and stops parsing.
                // When several labels exist, the last one iterated with a positive value wins for
                // each field. Zero or missing values keep what the top-level keys set, e.g.
                // min_bit_rate 30 and h265_bit_rate 80 give 70 and 20.
                Iterator<String> keys = podLabel.keys();
                while(keys.hasNext()){
                    String key = keys.next();
                    JSONObject value = podLabel.getJSONObject(key);
                    int min_bit_rate = value.optInt("min_bit_rate", 0);
                    int h265_bit_rate = value.optInt("h265_bit_rate", 0);
                    if (min_bit_rate > 0) {
                        mAdaptivePercentage = 100 - min_bit_rate;
                    }
                    if (h265_bit_rate > 0) {
                        mHevcPercentage = 100 - h265_bit_rate;
                    }
                    int maxQp = value.optInt("max_qp", 0);
                    int minQp = value.optInt("min_qp", 0);
                    if(maxQp > 0){
                        mQpMax = maxQp;
                    }
                    if(minQp > 0){
                        mQpMin = minQp;
                    }

                    int fps = value.optInt("fps", 0);
                    if (fps > 0) {
                        mFps = fps;
                    }
                }
            }

            if (data.has("PropConfig") && !data.isNull("PropConfig")) {
                String propConfig = data.optString("PropConfig","");
                 // This inner catch takes any Exception, so a bad PropConfig is logged and the
                 // keys after it are still read.
                 try {
                     mPropLists =PropConfig.parse(propConfig);
                 } catch (Exception e) {
                     Logger.e("ByteStreamingSDK", "parse prop config error " + e.toString());
                 }
            }
            if (data.has("ip") && !data.isNull("ip")) {
                mIp = data.optString("ip","");
            }
            if(data.has("pushBlack") && !data.isNull("pushBlack")){
                String tmp = data.optString("pushBlack","");
                // Like the flags below, only the exact string "1" sets this true; a present key
                // with any other value sets it false.
                mPushblackFrame = "1".equals(tmp);
            }

            if (data.has("IDC") && !data.isNull("IDC")) {
                mIDC = data.optString("IDC","");
            }
            if(data.has("isBoe") && !data.isNull("isBoe")){
                String tmp = data.optString("isBoe","");
                mIsBoe = "1".equals(tmp);
            }

            if (data.has("fixRotation") && !data.isNull("fixRotation")) {
                String tmp = data.optString("fixRotation","");
                mIsFixRotation = "1".equals(tmp);
            }
            if(data.has("orientation") && !data.isNull("orientation")){
                String orientationStr = data.optString("orientation");
                // Values other than "landscape" or "portrait" leave the orientation as it was, 0
                // by default.
                if(orientationStr.equals("landscape")){
                    mGameOrientation = 2;
                }else if(orientationStr.equals("portrait")){
                    mGameOrientation = 1;
                }
            }
            if (data.has("msgSdk") && !data.isNull("msgSdk")) {
                String tmp = data.optString("msgSdk","");
                mIsSupportMsgsdk = "1".equals(tmp);
            }
            if (data.has("ProfileInner") && !data.isNull("ProfileInner")) {
                String profileInnerStr = data.optString("ProfileInner");
                mStreamingProfile = new StreamingProfile(profileInnerStr);
            }
        } catch (JSONException | NumberFormatException e) {
            Logger.e("ByteStreamingSDK", "parseExtraConfig  error > " + e.toString());
        }
        Logger.i("ByteStreamingSDK", "parseExtraConfig " + this );
    }


    @Override
    public String toString() {
        // Leaves out mConfigStr, mRoomId, mEngineProvider, mIsp, mAccountId, mProductId,
        // mPropLists, mIDC, mGameOrientation, mIsSupportMsgsdk and the JSON objects, so logs do
        // not show them.
        return "ExtraConfig{" +
                "mSupportPB=" + mSupportPB +
                ", mUserJoinTimeout=" + mUserJoinTimeout +
                ", mNoActionTimeout=" + mNoActionTimeout +
                ", mQpMin=" + mQpMin +
                ", mQpMax=" + mQpMax +
                ", mGameId='" + mGameId + '\'' +
                ", mGameName='" + mGameName + '\'' +
                ", mBusinessId='" + mBusinessId + '\'' +
                ", mAdaptivePercentage=" + mAdaptivePercentage +
                ", mHevcPercentage=" + mHevcPercentage +
                ", mKeepAliveTimeout=" + mKeepAliveTimeout +
                ", mAbRtcConfig='" + mAbRtcConfig + '\'' +
                ", mLogConfig='" + mLogConfig + '\'' +
                ", mPicConfig='" + mPicConfig + '\'' +
                ", mLogid='" + mLogid + '\'' +
                ", mSupplierName='" + mSupplierName + '\'' +
                ", mEnv='" + mEnv + '\'' +
                ", mAlbumSupport='" + mAlbumSupport + '\'' +
                ", mPicUploadSupport='" + mPicUploadSupport + '\'' +
                ", mLogType=" + mLogType +
                ", mFps=" + mFps +
                ", mStreamingProfile=" + mStreamingProfile +
                ", mSupportTop=" + mSupportTop +
                ", mIp='" + mIp + '\'' +
                ", mIsBoe='" + mIsBoe + '\'' +
                ", mIsFixRotation='" + mIsFixRotation + '\'' +
                ", mPushblackFrame='" + mPushblackFrame + '\'' +
                '}';
    }
}
