/*
 * Holds the string event names and payload keys used with MonitorEvent by MonitoAppHelper and
 * MonitorCaptureVideoHelper. The values are the field names as reported, so changing one renames
 * that field in every later event. Because these are compile-time String constants, Java copies
 * their values into each class that uses them, and a changed value only takes effect there after
 * recompiling. Events and their keys are grouped by area: stream setup, platform start and stop,
 * app lifecycle, network, GPU, CPU, memory and storage figures.
 */
package com.android.cloudgame.Monitor;

public final class MonitorConstant {

    /**
     * EVENT_CAPTURE_STATISTICS names the periodic per-stream event from
     * MonitorCaptureVideoHelper.report().
     */
    public static final String EVENT_CAPTURE_STATISTICS = "stream_capture_statistics";
    public static final String EVENT_SDK_ERROR = "stream_sdk_error";
    public static final String EVENT_POD_STATISTICS = "pod_statistics";

    /**
     * Generic keys shared across events. KEY_MESSAGE holds preheat, prelaunch and crash messages,
     * and also reportAppError's longMessage. KEY_ERROR holds the restore-failure code and the app
     * error code. KEY_TIME_STAMP holds the crash time passed by the caller.
     */
    public static final String KEY_EVENT_TIME = "event_time";
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_ERROR = "error";
    public static final String KEY_TYPE = "type";
    public static final String KEY_TIME_STAMP = "time_stamp_ms";
    public static final String KEY_LONG_MSG = "long_message";
    public static final String KEY_URL = "url";

    /**
     * Descriptive keys for session, device and deployment context. Of this group, MonitoAppHelper
     * and MonitorCaptureVideoHelper use only KEY_TOTOL_ELAESPED and KEY_GAME_IMAGEID directly.
     */
    public static final String KEY_STREAM_SDK_VERSION = "stream_sdk_version";
    public static final String KEY_STREAM_ENGINE_TYPE = "stream_engine_type";
    public static final String KEY_STREAM_ENGINE_VERSION = "stream_engine_version";
    public static final String KEY_OS = "os";
    public static final String KEY_LOG_ID = "log_id";
    public static final String KEY_POD_ID = "pod_id";
    public static final String KEY_DEVICE_SN = "device_sn";
    public static final String KEY_VENDOR_ID = "vendor_id";
    public static final String KEY_GPU_INFO = "gpuinfo";
    public static final String KEY_SUPPLIER_NAME = "supplier_name";
    public static final String KEY_GAME_ID = "game_id";
    public static final String KEY_GAME_NAME = "game_name";
    public static final String KEY_ENV = "env";
    /**
     * Holds the milliseconds from the stored init time to the moment the event is built, in both
     * helpers. When no init time is set, that difference equals the current epoch time.
     */
    public static final String KEY_TOTOL_ELAESPED = "totol_elaesped";
    public static final String KEY_ACCOUNT_ID = "account_id";
    /**
     * Used by reportAppPreheat for the caller's imageid.
     */
    public static final String KEY_GAME_IMAGEID = "game_image";
    public static final String KEY_PACKAGE_ID = "package_id";
    public static final String KEY_RID = "reserve_id";
    public static final String KEY_POD_DC = "pod_dc";
    public static final String KEY_GS_VERSION = "gs_version";
    public static final String KEY_OS_VERSION = "build_incremental";
    public static final String KEY_DEVICE_MODEL = "device_model";
    public static final String KEY_ROOM_ID = "room_id";
    public static final String KEY_APP_ID = "app_id";
    public static final String KEY_GAMECP_TRACE_ID = "gamecp_trace_id";
    public static final String KEY_NODE_ID = "node_id";
    public static final String KEY_ANDROID_ID = "android_id";
    public static final String KEY_POD_EIP = "pod_eip";
    public static final String KEY_POD_UPTIME = "pod_uptime";

    /**
     * Stream setup events and the keys that go with them.
     */
    public static final String EVENT_STREAM_CREATE = "stream_create";
    public static final String KEY_CAPTURE_VIDEO_TYPE = "capture_video_type";
    public static final String KEY_CAPTURE_AUDIO_TYPE = "capture_audio_type";
    public static final String KEY_EXTRA = "extra";

    public static final String EVENT_STREAM_START = "stream_start";

    public static final String EVENT_CREATE_ENGINE = "stream_create_engine";
    public static final String EVENT_JOIN_ROOM = "stream_join_room";

    /**
     * Stream session events for joins, first pushed audio and video frames, user leave, join
     * failures, inactivity and engine errors, together with their timing and code keys.
     */
    public static final String EVENT_POD_JOINED = "stream_pod_joined";
    public static final String EVENT_USER_JOINED = "stream_user_joined";
    public static final String EVENT_PUSH_FIR_VF = "stream_push_first_video_frame";
    public static final String EVENT_PUSH_FIR_AF = "stream_push_first_audio_frame";
    public static final String EVENT_PUSH_FIR_VS = "stream_push_first_video_success";
    public static final String EVENT_PUSH_FIR_AS = "stream_push_first_audio_success";
    public static final String EVENT_USER_START_UP = "stream_user_start_up";
    public static final String EVENT_USER_LEAVE = "stream_user_leave";
    public static final String EVENT_POD_JOIN_FAILED = "stream_pod_join_failed";
    public static final String EVENT_USER_JOIN_FAILED = "streaming_user_join_failed";
    public static final String EVENT_USER_NO_ACTION = "streaming_user_no_action";
    public static final String EVENT_ENGINE_ERROR = "stream_engine_error";
    public static final String KEY_ENGINE_APP_ID = "engine_appp_id";
    public static final String KEY_ENGINE_ROOM_ID = "engine_room_id";
    public static final String KEY_ENGINE_USER_ID = "pod_user_id";
    public static final String KEY_ENGINE_ELAESPED = "engine_elaesped";
    public static final String KEY_JOINED_ELAESPED = "joined_elaesped";
    /**
     * MonitoAppHelper.reportAppBackUpStatus puts the caller's clientuserid under this key.
     */
    public static final String KEY_CLIENT_USER_ID = "client_user_id";
    public static final String KEY_CLIENT_USER_EXIT_REASON = "client_user_exit_reason";
    public static final String KEY_JOIN_FAILED_CODE = "join_failed_code";
    public static final String KEY_USER_JOIN_TIMEOUT = "user_join_timeout";
    public static final String KEY_USER_NO_ACTION_TIMEOUT = "user_no_action_timeout";
    public static final String KEY_ENGINE_ERROR_CODE = "engine_error_code";

    /**
     * Event and key for stream teardown with its exit reason.
     */
    public static final String EVENT_STREAM_DESTORY = "stream_destory";
    public static final String KEY_STREAM_EXIT = "exit_reason";

    /**
     * Paired events from MonitoAppHelper.reportPaasStart and reportPaasStop. KEY_PAAS_EXTRA
     * carries the caller's string in both.
     */
    public static final String EVENT_PAAS_START = "paas_start";
    public static final String EVENT_PAAS_STOP = "paas_stop";

    public static final String KEY_PAAS_EXTRA = "paas_extra";

    /**
     * App lifecycle events from MonitoAppHelper. The backup success and failure names are picked
     * by reportAppBackUpStatus's isSuccess argument. The restore and backup check names are picked
     * by reportAppRestoreBackUpCheck's isRestore argument.
     */
    public static final String EVENT_APP_PREINSTALL = "app_preinstall";
    public static final String EVENT_APP_START = "app_start";
    public static final String EVENT_APP_PREHEAT = "app_preheat";
    public static final String EVENT_APP_PRELAUNCH = "app_prelaunch";
    public static final String EVENT_APP_LAUNCHED = "app_launched";
    public static final String EVENT_APP_LAUNCH_FAILED = "app_launch_failed";
    public static final String EVENT_RESTORE_SUCCESS = "app_restore_succeed";
    public static final String EVENT_RESTORE_FAILED = "app_restore_failed";
    public static final String EVENT_BACKUP_SUCCESS = "app_backup_succeed";
    public static final String EVENT_BACKUP_FAILED = "app_backup_failed";
    public static final String EVENT_APP_RESTORE_CHECK = "app_restore_check";
    public static final String EVENT_APP_BACKUP_CHECK = "app_backup_check";
    public static final String EVENT_APP_BLACKFRAME = "app_blackframe";
    public static final String EVENT_APP_CRASH = "app_crash";
    public static final String EVENT_APP_NOT_RESPONDING = "app_not_responding";

    /**
     * KEY_APP_ELAPSED is filled either from the caller's argument or, for launched and black-frame
     * reports, from the time since reportAppStart.
     */
    public static final String KEY_APP_ELAPSED = "elapsed";
    public static final String KEY_APP_LAUNCH_FROM = "app_launch_from";
    public static final String KEY_APP_PACKAGE_NAME = "app_package_name";
    public static final String KEY_APP_PID = "app_pid";
    public static final String KEY_APP_INSTANCE_ID = "app_instance_id";
    public static final String KEY_APP_PATH = "app_path";
    public static final String KEY_APP_MD5 = "app_md5";
    /**
     * Holds the isSuccess boolean of reportAppRestoreBackUpCheck, and KEY_APP_MD5 holds that
     * call's app_md5 string.
     */
    public static final String KEY_APP_CHECK_SUCCESS = "app_check_success";
    public static final String KEY_APP_HIT_PRELAUNCH = "app_hit_prelaunch";

    /**
     * Session timeout and app error events; both carry the common extras but no total elapsed
     * time.
     */
    public static final String EVENT_APP_SESSION_TIMEOUT = "app_session_timeout";
    public static final String EVENT_APP_ERROR = "app_error";

    /**
     * Network throughput and byte count keys.
     */
    public static final String KEY_TX_BPS = "tx_bps";
    public static final String KEY_RX_BPS = "rx_bps";
    public static final String KEY_TX_BYTES = "tx_bytes";
    public static final String KEY_RX_BYTES = "rx_bytes";

    /**
     * GPU metric keys.
     */
    public static final String KEY_GPU_PWR = "gpu_pwr";
    public static final String KEY_GPU_GTEMP = "gpu_gtemp";
    public static final String KEY_GPU_FB = "gpu_fb";
    public static final String KEY_GPU_BAR1 = "gpu_bar1";
    public static final String KEY_GPU_SM = "gpu_sm";
    public static final String KEY_GPU_MEMCOPY = "mgpu_emcopy";
    public static final String KEY_GPU_ENC = "gpu_enc";
    public static final String KEY_GPU_DEC = "gpu_dec";
    public static final String KEY_GPU_FB_TOTAL = "gpu_fb_total";
    public static final String KEY_GPU_PSNR_STATE = "gpu_psnr_state";

    /**
     * CPU time split, frequency and temperature keys.
     */
    public static final String KEY_PAAS_CPU_SYSTEM = "cpu_system";
    public static final String KEY_PAAS_CPU_NICE = "cpu_nice";
    public static final String KEY_PAAS_CPU_USER = "cpu_user";
    public static final String KEY_PAAS_CPU_IRQ = "cpu_irq";

    public static final String KEY_PAAS_CPU_SOFTIRQ = "cpu_softirq";
    public static final String KEY_PAAS_CPU_IDLE = "cpu_idle";
    public static final String KEY_PAAS_CPU_IOWAIT = "cpu_iowait";
    public static final String KEY_PAAS_CPU_FREQ0 = "cpu_freq0";

    public static final String KEY_PAAS_CPU_FREQ4 = "cpu_freq4";
    public static final String KEY_PAAS_CPU_FREQ7 = "cpu_freq7";
    public static final String KEY_PAAS_CPU_TEMP0 = "cpu_temp0";
    public static final String KEY_PAAS_CPU_TEMP4 = "cpu_temp4";
    public static final String KEY_PAAS_CPU_TEMP7 = "cpu_temp7";
    /**
     * Memory keys.
     */
    public static final String KEY_MEM_TOP_N = "process_pss";
    public static final String KEY_MEM_TOTAL = "mem_total";
    public static final String KEY_MEM_FREE = "mem_free";
    public static final String KEY_MEM_AVAILABLE = "mem_available";

    /**
     * A second set of GPU frequency, governor, usage and temperature keys.
     */
    public static final String KEY_GPU_FREQ = "gpu_freq";
    public static final String KEY_GPU_GOVERNOR = "gpu_governor";
    public static final String KEY_GPU_USAGE = "gpu_usage";
    public static final String KEY_GPU_TEMPS0 = "gpu_temps0";
    public static final String KEY_GPU_TEMPS1 = "gpu_temps1";

    /**
     * An event name followed by CPU usage, network file system throughput and error, and data
     * partition capacity keys.
     */
    public static final String EVENT_LLAMA_SERVER = "llama_server";
    public static final String KEY_CPU_GS = "cpu_gs_usage";
    public static final String KEY_CPU_GAME = "cpu_game_usage";
    public static final String KEY_NFS_READ_BPS = "nfs_read_bps";
    public static final String KEY_NFS_WRITE_BPS = "nfs_write_bps";
    public static final String KEY_NFS_READ_ERROR = "nfs_read_error";
    public static final String KEY_NFS_WRITE_ERROR = "nfs_write_error";
    public static final String KEY_DATA_AVAILABLE_RATE = "data_available_rate";
    public static final String KEY_DATA_REMOUNT_RO = "data_remount_ro";
    public static final String KEY_INODE_AVAILABLE_RATE = "inode_available_rate";
}
