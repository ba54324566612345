/*
 * Collects the integer codes and one string used by the cloud-game utilities into a class with no
 * logic: event-type codes, command codes, two bit flags for the navigation and status bars, and
 * three response codes. Every field is a public static final compile-time constant, so a class
 * that uses one copies its value when it is built and must be rebuilt if that value changes.
 */
package com.android.cloudgame.utils;

public class Constants {
    public static final String TAG                           = "CloudDevice";

    // Constants for Engine
    public static final int  EVENT_TYPE_TOUCH                = 0;
    /**
     * Each event code in this group is distinct, but the numbering has holes: 18, 19, 34 and 37
     * are unused, and after 40 it jumps to 50 and 60. A new code must be checked against every
     * value already taken here, not simply given the next number.
     */
    public static final int  EVENT_TYPE_KEY                  = 1;
    public static final int  EVENT_TYPE_SENSORS              = 2;
    public static final int  EVENT_TYPE_INPUTMETHOD          = 3;
    public static final int  EVENT_TYPE_ORIENTATION          = 4; // 屏幕旋转
    public static final int  EVENT_TYPE_MSGSDK               = 5;
    public static final int  EVENT_TYPE_APP_MANAGER          = 6;
    public static final int  EVENT_TYPE_USEROFFLINE          = 7;
    public static final int  EVENT_TYPE_USERPAUSE            = 8;
    public static final int  EVENT_TYPE_USERRESUME           = 9;
    public static final int  EVENT_TYPE_GDAP_JOYSTICK        = 10;
    public static final int  EVENT_TYPE_STARTUP              = 11;
    public static final int  EVENT_TYPE_LOCATION             = 12;
    public static final int  EVENT_TYPE_KEYBOARD             = 13;
    public static final int  EVENT_TYPE_MOUSE                = 14;
    public static final int  EVENT_TYPE_CAMERA               = 15;
    public static final int  EVENT_TYPE_CONTACTS             = 16;
    public static final int  EVENT_TYPE_CLIPBOARD            = 17;
    public static final int  EVENT_TYPE_CLARITY_INDEX        = 20; // 码率档位
    public static final int  EVENT_TYPE_MSG_CHANNEL          = 21; // reliable/unreliable message
    public static final int  EVENT_TYPE_USERSTATUS           = 22;
    public static final int  EVENT_TYPE_KEEP_ALIVE_TIME      = 23; // 保活时长
    public static final int  EVENT_TYPE_AUTO_RECYCLE_TIME    = 24; // 自动回收时长
    public static final int  EVENT_TYPE_SET_PROFILE_PATH     = 25;
    public static final int  EVENT_TYPE_GET_PROFILE_PATH     = 26;
    public static final int  EVENT_TYPE_FIX_LOCATION         = 27; // 上报拾取的地理坐标
    public static final int  EVENT_TYPE_BRING_BACK_APP       = 28; // 前后台切换
    public static final int  EVENT_TYPE_GET_BACKGROUND_APPS  = 29; // 后台应用列表
    public static final int  EVENT_TYPE_CAMERA_RENDER_MODE   = 30; // 相机显示模式
    public static final int  EVENT_TYPE_SCREENSHOT           = 31; // 截屏
    public static final int  EVENT_TYPE_SIGNAL_SYNC          = 32; // 信号同步
    public static final int  EVENT_TYPE_INPUTMETHOD_DIRECT_TEXT = 33;
    public static final int  EVENT_TYPE_GET_FOCUSED_WINDOW   = 35;
    public static final int  EVENT_TYPE_SHAKE                = 36; // 摇一摇功能
    public static final int  EVENT_TYPE_SCREENRECORD         = 38; // 录屏
    public static final int  EVENT_TYPE_FILE_CHANNEL         = 39; // FileChannel
    public static final int  EVENT_TYPE_KEYBOARD_ENABLE      = 40; // 设置是否使用键鼠
    public static final int  EVENT_TYPE_STREAMING_PARAMETER  = 50; // streaming parameter
    public static final int  EVENT_TYPE_GALLERY              = 60; // 打开相册
    /**
     * From here the codes are written in hex: 0xFE is 254, 0xFF is 255, 0x100 is 256, 0x101 is
     * 257, 0x102 is 258 and 0x200 is 512, all above the decimal codes. From 0x100 up they no
     * longer fit in one unsigned byte.
     */
    public static final int  EVENT_TYPE_HOSTSTATISTICS      = 0xFE;
    public static final int  EVENT_TEST_DELAY                = 0xFF; // 测试延时的消息
    public static final int  EVENT_TEST_NET                  = 0x100; // 测试网络的消息
    public static final int  EVENT_TYPE_HOSTEVENTINFO        = 0x101;
    public static final int  EVENT_TYPE_POD_CONTROL          = 0x102; // 单个pod的状态控制
    public static final int  EVENT_TYPE_GENERAL_PURPOSE      = 0x200; // 云侧通用消息

    // Command for Engine
    public static final int  CMD_INPUT_START                 = 0;
    /**
     * Command codes are numbered apart from the event codes, and each value in this group is also
     * distinct. Some topics share a value (screenshot 31, screen record 38, file channel 39,
     * keyboard enable 40) while others do not (orientation event 4 against command 3, shake 36
     * against 37), so a code only has meaning together with the group it belongs to.
     */
    public static final int  CMD_INPUT_SHOW                  = 1;
    public static final int  CMD_INPUT_DESTROY               = 2;
    public static final int  CMD_ORIENTATION_IND             = 3; // 自动旋转信令
    public static final int  CMD_MSGSDK                      = 5;
    public static final int  CMD_VIBRATOR_START              = 6;
    public static final int  CMD_VIBRATOR_STOP               = 7;
    public static final int  CMD_GAME_OVERDUE                = 8;
    public static final int  CMD_START_LOCATION_REQUEST      = 9;
    public static final int  CMD_STOP_LOCATION_REQUEST       = 10;
    public static final int  CMD_OPEN_CAMERA                 = 11;
    public static final int  CMD_AUD_UPSTREAM                = 12;
    public static final int  CMD_MOUSE_STATE                 = 13;
    public static final int  CMD_KEYBOARD_STATE              = 14;
    public static final int  CMD_CONTACT                     = 15;
    public static final int  CMD_CLIPBOARD                   = 16;
    public static final int  CMD_DEVICE_STATUS               = 18;
    public static final int  CMD_CLARITY_INDEX               = 20;
    public static final int  CMD_MSG_CHANNEL                 = 21;
    public static final int  CMD_CAMERA_UPSTREAM             = 22;
    public static final int  CMD_USERSTATUS                  = 23;
    public static final int  CMD_AUTO_RECYCLE_TIME           = 24;
    public static final int  CMD_PROFILE_STATUS              = 25;
    public static final int  CMD_PROFILE_PATH                = 26;
    public static final int  CMD_LOCATION_UPDATE             = 28;
    public static final int  CMD_FOREGROUND_CHANGE_STATUS    = 29;
    public static final int  CMD_BACKGROUND_APP_LIST         = 30;
    public static final int  CMD_SCREENSHOT_RESPONSE         = 31;
    public static final int  CMD_RETURN_FOCUSED_WINDOW       = 34;
    public static final int  CMD_SHAKE_RESPONSE              = 37;
    public static final int  CMD_SCREENRECORD_RESPONSE       = 38;
    public static final int  CMD_FILE_CHANNEL                = 39;
    public static final int  CMD_KEYBOARD_ENABLE_RESULT      = 40;
    public static final int  CMD_STREAMING_PARAMETER         = 50;
    public static final int  CMD_OPEN_GALLERY                = 60;
    public static final int  CMD_LOCAL_PICTURE               = 61;
    /**
     * 0x102 (258) and 0x200 (512) match EVENT_TYPE_POD_CONTROL and EVENT_TYPE_GENERAL_PURPOSE
     * exactly; they are the only hex codes that appear in both groups.
     */
    public static final int  CMD_POD_CONTROL                 = 0x102;

    public static final int  CMD_GENERAL_PURPOSE             = 0x200;

    // 导航栏、状态栏状态位：
    public static final int STATUS_NAVIGATIONBAR = 1; // 0000 0000 0000 0001
    /**
     * Bar flags are single bits, so they combine with bitwise OR: both bars give 1 | 2 = 3, and a
     * bit is tested with (status & STATUS_STATUSBAR) != 0. The next free bit would be 1 << 2 = 4.
     */
    public static final int STATUS_STATUSBAR     = 1 << 1; // 0000 0000 0000 0010

    // 响应码。
    public static final int RES_NONE_FOR_FOCUSED_PKG = 0;
    /**
     * Response codes are the consecutive plain values 0 to 2, not bits like the bar flags, so they
     * are compared with == and cannot be combined.
     */
    public static final int RES_WRONG_UID_FOR_FOCUSED_PKG = 1;
    public static final int RES_WRONG_PKG_FOR_FOCUSED_PKG = 2;
}
