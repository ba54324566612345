package com.bytedance.cloudgame.sllamaengine.engine;

/**
 * The enum of the engine interface related constants.
 */
public class LMConstants {
    /**
     * The type of the log.
     */
    public static final int LOG_TYPE_CONSOLE = 0;
    /**
     * The log will be written to the log file
     */
    public static final int LOG_TYPE_FILE = 1;
    /**
     * The identifier of the video codec
     */
    public static final int VIDEO_CODEC_ID_H264 = 1;
    /**
     * The identifier of the video codec
     */
    public static final int VIDEO_CODEC_ID_H265 = 2;
    /**
     * The identifier of the video codec
     */
    public static final int VIDEO_CODEC_ID_AV1 = 3;
    /**
     * The mode of the video codec
     */
    public static final int VIDEO_CODEC_MODE_AUTO = 0;
    /**
     * The mode of the video codec
     */
    public static final int VIDEO_CODEC_MODE_SOFTWARE = 1;
    /**
     * The mode of the video codec
     */
    public static final int VIDEO_CODEC_MODE_HARDWARE = 2;
    /**
     * The type of the video encoder
     */
    public static final int VIDEO_NORMAL_ENCODER = 0;
    /**
     * The type of the video encoder
     */
    public static final int VIDEO_DIRECT_ENCODER = 1;

    // live_video_frame_type

    /**
     * Unknown/Invalid frame buffer type
     */
    public static final int VIDEO_FRAME_BUFFER_TYPE_UNKNOWN = 0;
    /**
     * The frame buffer type is a raw memory buffer.
     */
    public static final int VIDEO_FRAME_BUFFER_TYPE_RAW_MEMORY = 1;
    /**
     * The frame buffer type is a CVPixelBuffer.
     */
    public static final int VIDEO_FRAME_BUFFER_TYPE_CVPIXELBUFFER = 2;
    /**
     * The frame buffer type is an OpenGL texture.
     */
    public static final int VIDEO_FRAME_BUFFER_TYPE_GL_TEXTURE = 3;
    /**
     * The frame buffer type is D3D11.
     */
    public static final int VIDEO_FRAME_BUFFER_TYPE_D3D11 = 4;
    /**
     * The frame buffer type is CUDA.
     */
    public static final int VIDEO_FRAME_BUFFER_TYPE_CUDA = 5;

    // live_video_pixel_format

    /**
     * Unknown video pixel format
     */
    public static final int VIDEO_PIXEL_FORMAT_UNKNOWN = 0;
    /**
     * The pixel format is I420.
     */
    public static final int VIDEO_PIXEL_FORMAT_I420 = 1;
    /**
     * The pixel format is NV12.
     */
    public static final int VIDEO_PIXEL_FORMAT_NV12 = 2;
    /**
     * The pixel format is NV21.
     */
    public static final int VIDEO_PIXEL_FORMAT_NV21 = 3;
    /**
     * The pixel format is RGB24.
     */
    public static final int VIDEO_PIXEL_FORMAT_RGB24 = 4;
    /**
     * The pixel format is RGBA.
     */
    public static final int VIDEO_PIXEL_FORMAT_RGBA = 5;
    /**
     * The pixel format is ARGB.
     */
    public static final int VIDEO_PIXEL_FORMAT_ARGB = 6;
    /**
     * The pixel format is BGRA.
     */
    public static final int VIDEO_PIXEL_FORMAT_BGRA = 7;
    /**
     * The pixel format is texture 2D.
     */
    public static final int VIDEO_PIXEL_FORMAT_TEXTURE_2D = 8;
    /**
     * The pixel format is a texture from the hardware decoder.
     */
    public static final int VIDEO_PIXEL_FORMAT_TEXTURE_OES = 9;

    // live_render_video_rotation

    /**
     * The rotation of remote video rendering is set to 0 degrees.
     */
    public static final int RENDER_ROTATION_0 = 1;
    /**
     * The rotation of remote video rendering is set to 90 degrees.
     */
    public static final int RENDER_ROTATION_90 = 2;
    /**
     * The rotation of remote video rendering is set to 180 degrees.
     */
    public static final int RENDER_ROTATION_180 = 3;
    /**
     * The rotation of remote video rendering is set to 270 degrees.
     */
    public static final int RENDER_ROTATION_270 = 4;

    // live_video_rotation

    /**
     * The rotation of the local video capture and encoding is set to 0 degrees.
     */
    public static final int VIDEO_ROTATION_0 = 1;
    /**
     * The rotation of the local video capture and encoding is set to 90 degrees.
     */
    public static final int VIDEO_ROTATION_90 = 2;
    /**
     * The rotation of the local video capture and encoding is set to 180 degrees.
     */
    public static final int VIDEO_ROTATION_180 = 3;
    /**
     * The rotation of the local video capture and encoding is set to 270 degrees.
     */
    public static final int VIDEO_ROTATION_270 = 4;

    // live_render_mode_type

    /**
     * Stretch the image to fit the display window.
     */
    public static final int RENDER_MODE_SCALE_TO_WINDOW = 1;
    /**
     * Uniformly scale the image to fit the display window.
     */
    public static final int RENDER_MODE_FIT = 2;
    /**
     * Uniformly scale and crop the image to fill the display window.
     */
    public static final int RENDER_MODE_FIT_WITH_CROP = 3;

    // live_audio_codec_id

    /**
     * The identifier of the audio codec.
     */
    public static final int AUDIO_CODEC_ID_OPUS = 1;
    /**
     * The identifier of the audio codec.
     */
    public static final int AUDIO_CODEC_ID_AAC = 2;

    // live_audio_sample_rate

    /**
     * 8kHz sample rate
     */
    public static final int AUDIO_SAMPLE_RATE_8KHZ = 1;
    /**
     * 16kHz sample rate
     */
    public static final int AUDIO_SAMPLE_RATE_16KHZ = 2;
    /**
     * 24kHz sample rate
     */
    public static final int AUDIO_SAMPLE_RATE_24KHZ = 3;
    /**
     * 48kHz sample rate
     */
    public static final int AUDIO_SAMPLE_RATE_48KHZ = 4;
    /**
     * 44.1kHz sample rate
     */
    public static final int AUDIO_SAMPLE_RATE_44KHZ = 5;

    // live_audio_sample_format

    /**
     * The sample format is signed 16bit.
     */
    public static final int AUDIO_SAMPLE_FORMAT_16BIT = 1;

    // live_audio_channels

    /**
     * Mono
     */
    public static final int AUDIO_CHANNELS_MONO = 1;
    /**
     * Stereo. The output streams will be presented in interleaved stereo data, with left/right channels
     * in even/odd indices, respectively
     */
    public static final int AUDIO_CHANNELS_STEREO = 2;

    // live_audio_frame_duration

    /**
     * Audio data packaging time 10ms
     */
    public static final int AUDIO_FRAME_DURATION_10MS = 1;
    /**
     * Audio data packaging time 20ms
     */
    public static final int AUDIO_FRAME_DURATION_20MS = 2;
    /**
     * Audio data packaging time 40ms
     */
    public static final int AUDIO_FRAME_DURATION_40MS = 3;

    // live_camera_id

    /**
     * The camera index for the front camera on the mobile device.
     */
    public static final int CAMERA_ID_FRONT = 0;
    /**
     * The camera index for the back camera on the mobile device.
     */
    public static final int CAMERA_ID_BACK = 1;

    // live_video_mirror_mode

    /**
     * Auto mode. The local preview will be mirrored, while the remote video stream will not be mirrored.
     */
    public static final int MIRROR_MODE_NONE = 0;
    /**
     * Enable mirror mode. The local video preview and the remote video stream will both be mirrored.
     */
    public static final int MIRROR_MODE_RENDER = 1;

    // The following are several enum constants: video and audio stream types, management methods, etc.

    // live_video_render_type

    /**
     * External mode. This means the rendering of the local video and remote video will be handled by an external player,
     * and the engine will not render these videos.
     */
    public static final int VIDEO_RENDER_TYPE_EXTERNAL = 0;
    /**
     * Internal mode. This means the rendering of the local video and remote video will be handled by the engine.
     */
    public static final int VIDEO_RENDER_TYPE_INTERNAL = 1;

    // live_audio_render_type
    /**
     * External mode, which means the decoded PCM audio data from the remote stream needs to be obtained through a
     * callback for external handling.
     */
    public static final int AUDIO_RENDER_TYPE_EXTERNAL = 0;
    /**
     * Internal mode, where the rendering of the remote audio stream is handled by the SDK.
     */
    public static final int AUDIO_RENDER_TYPE_INTERNAL = 1;

    // live_video_source_type

    /**
     * External mode. The video data will be pushed to the engine via pushExternalVideoFrame.
     */
    public static final int VIDEO_SOURCE_TYPE_EXTERNAL = 0;
    /**
     * Internal mode. The video capture will be handled by the engine.
     */
    public static final int VIDEO_SOURCE_TYPE_INTERNAL = 1;

    // live_audio_source_type

    /**
     * External mode. The audio capture will be handled by an external module, and the engine will only push the audio data
     * to the network.
     */
    public static final int AUDIO_SOURCE_TYPE_EXTERNAL = 0;
    /**
     * Internal mode. The audio capture will be handled by the engine.
     */
    public static final int AUDIO_SOURCE_TYPE_INTERNAL = 1;

    // live_media_stream_type

    /**
     * The video stream
     */
    public static final int MEDIA_STREAM_TYPE_VIDEO = 1;
    /**
     * The audio stream
     */
    public static final int MEDIA_STREAM_TYPE_AUDIO = 2;
    /**
     * Both the video and audio streams
     */
    public static final int MEDIA_STREAM_TYPE_BOTH = 3;

    // live_pause_resume_control_media_type

    /**
     * The control for #pauseAllSubscribedStream(String, int) and #resumeAllSubscribedStream(String, int) refers to audio streaming only.
     */
    public static final int PAUSE_RESUME_CONTROL_MEDIA_TYPE_AUDIO = 0;
    /**
     * The control for #pauseAllSubscribedStream(String, int) and #resumeAllSubscribedStream(String, int) refers to video streaming only.
     */
    public static final int PAUSE_RESUME_CONTROL_MEDIA_TYPE_VIDEO = 1;
    /**
     * The control for #pauseAllSubscribedStream(String, int) and #resumeAllSubscribedStream(String, int) refers to both audio and video
     * streaming.
     */
    public static final int PAUSE_RESUME_CONTROL_MEDIA_TYPE_BOTH = 2;

    // live_message_mode

    /**
     * Reliable and ordered message mode
     */
    public static final int MESSAGE_MODE_RELIABLE_ORDERED = 0;

    // live_first_frame_play_state

    /**
     * Start playing video
     */
    public static final int FIRST_FRAME_PLAY_STATE_PLAYING = 0;
    /**
     * Play the first frame
     */
    public static final int FIRST_FRAME_PLAY_STATE_PLAYED = 1;
    /**
     * End of playback
     */
    public static final int FIRST_FRAME_PLAY_STATE_END = 2;

    // live_local_video_stream_state

    /**
     * The local video streaming has stopped or has not started.
     */
    public static final int LOCAL_VIDEO_STREAM_STATE_STOPPED = 0;
    /**
     * The local video is being captured by a video input device.
     */
    public static final int LOCAL_VIDEO_STREAM_STATE_RECORDING = 1;
    /**
     * The local video encoding is successful.
     */
    public static final int LOCAL_VIDEO_STREAM_STATE_ENCODING = 2;
    /**
     * Failed to capture or encode the local video.
     */
    public static final int LOCAL_VIDEO_STREAM_STATE_FAILED = 3;

    // live_local_video_stream_error

    /**
     * Local video normal
     */
    public static final int LOCAL_VIDEO_STREAM_ERROR_OK = 0;
    /**
     * The local video failed with a generic error.
     */
    public static final int LOCAL_VIDEO_STREAM_ERROR_FAILURE = 1;
    /**
     * The user has not granted access to local video devices. Check whether your app has access to the camera/microphone.
     */
    public static final int LOCAL_VIDEO_STREAM_ERROR_DEVICE_NO_PERMISSION = 2;
    /**
     * The local video device is being used by another app, or the system does not have permission to access the local camera.
     */
    public static final int LOCAL_VIDEO_STREAM_ERROR_DEVICE_BUSY = 3;
    /**
     * No local video capture devices were found. Check whether your app has access to the camera.
     */
    public static final int LOCAL_VIDEO_STREAM_ERROR_DEVICE_NOT_FOUND = 4;
    /**
     * The local video capture device failed.
     */
    public static final int LOCAL_VIDEO_STREAM_ERROR_CAPTURE_FAILURE = 5;
    /**
     * The local video encoding device failed.
     */
    public static final int LOCAL_VIDEO_STREAM_ERROR_ENCODE_FAILURE = 6;
    /**
     * The local video device was disconnected. Check whether your app has access to the camera.
     */
    public static final int LOCAL_VIDEO_STREAM_ERROR_DEVICE_DISCONNECTED = 7;

    // live_first_frame_send_state

    /**
     * The SDK is sending the first video frame.
     */
    public static final int FIRST_FRAME_SEND_STATE_SENDING = 0;
    /**
     * The SDK has finished sending the first video frame.
     */
    public static final int FIRST_FRAME_SEND_STATE_SENT = 1;
    /**
     * Sending the first video frame has ended.
     */
    public static final int FIRST_FRAME_SEND_STATE_END = 2;

    // live_audio_route

    /**
     * The default audio route
     */
    public static final int AUDIO_ROUTE_DEFAULT = 0;
    /**
     * Headset (without microphone)
     */
    public static final int AUDIO_ROUTE_HEADSET = 1;
    /**
     * Earpiece
     */
    public static final int AUDIO_ROUTE_EARPIECE = 2;
    /**
     * Speakerphone
     */
    public static final int AUDIO_ROUTE_SPEAKERPHONE = 3;
    /**
     * Bluetooth headset
     */
    public static final int AUDIO_ROUTE_HEADSET_BLUETOOTH = 4;
    /**
     * Headset with USB microphone
     */
    public static final int AUDIO_ROUTE_HEADSET_USB = 5;

    // live_local_audio_stream_state

    /**
     * The local audio streaming has stopped or has not started.
     */
    public static final int LOCAL_AUDIO_STREAM_STATE_STOPPED = 0;
    /**
     * The local audio is being captured by a audio input device.
     */
    public static final int LOCAL_AUDIO_STREAM_STATE_RECORDING = 1;
    /**
     * The local audio encoding is successful.
     */
    public static final int LOCAL_AUDIO_STREAM_STATE_ENCODING = 2;
    /**
     * Failed to capture or encode the local audio.
     */
    public static final int LOCAL_AUDIO_STREAM_STATE_FAILED = 3;

    // live_local_audio_stream_error

    /**
     * Local audio normal
     */
    public static final int LOCAL_AUDIO_STREAM_ERROR_OK = 0;
    /**
     * The local audio failed with a generic error.
     */
    public static final int LOCAL_AUDIO_STREAM_ERROR_FAILURE = 1;
    /**
     * The user has not granted access to local audio devices. Check whether your app has access to the microphone.
     */
    public static final int LOCAL_AUDIO_STREAM_ERROR_DEVICE_NO_PERMISSION = 2;
    /**
     * The local audio device is being used by another app, or the system does not have permission to access the local microphone.
     */
    public static final int LOCAL_AUDIO_STREAM_ERROR_DEVICE_BUSY = 3;
    /**
     * The audio recorder failed.
     */
    public static final int LOCAL_AUDIO_STREAM_ERROR_RECORD_FAILURE = 4;
    /**
     * The audio encoding failed.
     */
    public static final int LOCAL_AUDIO_STREAM_ERROR_ENCODE_FAILURE = 5;
    /**
     * No local recording device was detected. Please check the microphone.
     */
    public static final int LOCAL_AUDIO_STREAM_ERROR_NO_RECORDING_DEVICE = 6;

    // live_user_offline_reason

    /**
     * The user leaves the room.
     */
    public static final int USER_OFFLINE_REASON_QUIT = 0;
    /**
     * The user is disconnected from the room.
     */
    public static final int USER_OFFLINE_REASON_DROPPED = 1;
    /**
     * The user switches to invisible mode.
     */
    public static final int USER_OFFLINE_REASON_SWITCH_TO_INVISIBLE = 2;
    /**
     * The user was kicked out of the room by an admin.
     */
    public static final int USER_OFFLINE_REASON_KICKED_BY_ADMIN = 3;
    /**
     * The user was kicked out of the room for sharing a room id and user id with another user.
     */
    public static final int USER_OFFLINE_REASON_KICKED_BY_SAME_USER = 4;
    /**
     * The user was kicked out of the room because the room reached its user limit.
     */
    public static final int USER_OFFLINE_REASON_KICKED_BY_MAX_COUNT = 5;

    // live_stream_remove_reason

    /**
     * UnPublish the stream
     */
    public static final int STREAM_REMOVE_REASON_UNPUBLISH = 0;
    /**
     * Stream posting failed
     */
    public static final int STREAM_REMOVE_REASON_PUBLISH_FAILED = 1;
    /**
     * Keep-alive failed
     */
    public static final int STREAM_REMOVE_REASON_KEEP_LIVE_FAILED = 2;
    /**
     * Client disconnection
     */
    public static final int STREAM_REMOVE_REASON_CLIENT_DISCONNECTED = 3;
    /**
     * The stream is remove by republish
     */
    public static final int STREAM_REMOVE_REASON_REPUBLISH = 4;
    /**
     * Other reasons
     */
    public static final int STREAM_REMOVE_REASON_OTHER = 5;
    /**
     * The ejection is due to the expiration of the permission token
     */
    public static final int STREAM_REMOVE_REASON_PRIVILEGE_TOKEN_EXPIRED = 6;

    // live_subscribe_state

    /**
     * Stream subscription success
     */
    public static final int SUBSCRIBE_STATE_SUCCESS = 0;
    /**
     * Subscription failed because the user is not in the room
     */
    public static final int SUBSCRIBE_STATE_FAILED_NOT_IN_ROOM = 1;
    /**
     * Subscription failed because the stream does not exist
     */
    public static final int SUBSCRIBE_STATE_FAILED_STREAM_NOT_FOUND = 2;
    /**
     * The number of streams subscribed by a user exceeds the limit
     */
    public static final int SUBSCRIBE_STATE_FAILED_OVER_LIMIT = 3;

    // live_network_type

    /**
     * Unknown
     */
    public static final int NETWORK_TYPE_UNKNOWN = -1;
    /**
     * No connection
     */
    public static final int NETWORK_TYPE_DISCONNECTED = 0;
    /**
     * LAN
     */
    public static final int NETWORK_TYPE_LAN = 1;
    /**
     * Wi-Fi
     */
    public static final int NETWORK_TYPE_WIFI = 2;
    /**
     * 2G Mobile Network
     */
    public static final int NETWORK_TYPE_MOBILE_2G = 3;
    /**
     * 3G Mobile Network
     */
    public static final int NETWORK_TYPE_MOBILE_3G = 4;
    /**
     * 4G Mobile Network
     */
    public static final int NETWORK_TYPE_MOBILE_4G = 5;
    /**
     * 5G Mobile Network
     */
    public static final int NETWORK_TYPE_MOBILE_5G = 6;

    // live_connection_state

    /**
     * The Room is disconnected.
     */
    public static final int CONNECTION_STATE_DISCONNECTED = 1;
    /**
     * The Room is connecting. It represents the first connection before reconnecting.
     */
    public static final int CONNECTION_STATE_CONNECTING = 2;
    /**
     * The engine has joined the room.
     */
    public static final int CONNECTION_STATE_CONNECTED = 3;
    /**
     * The engine is trying to rejoin the room after losing the network connection.
     */
    public static final int CONNECTION_STATE_RECONNECTING = 4;
    /**
     * The engine rejoined the room.
     */
    public static final int CONNECTION_STATE_RECONNECTED = 5;
    /**
     * The engine disconnected from the room.
     */
    public static final int CONNECTION_STATE_LOST = 6;

    // live_connection_state_change_reason

    /**
     * The default value of the state, a value used to indicate that the status has no other meaning
     */
    public static final int CONNECTION_STATE_CHANGE_REASON_DEFAULT = -1;
    /**
     * The state is related to the receiver
     */
    public static final int CONNECTION_STATE_CHANGE_REASON_PEER = 0;
    /**
     * The state is related to the network
     */
    public static final int CONNECTION_STATE_CHANGE_REASON_NETWORK = 1;

    // live_room_state_changed_reason

    /**
     * Successfully entered the room
     */
    public static final int ROOM_STATE_CHANGED_JOIN_ROOM = 0;
    /**
     * Reconnection successful
     */
    public static final int ROOM_STATE_CHANGED_RECONNECT = 1;
    /**
     * Actively call the leaveRoom method to exit the room.
     */
    public static final int ROOM_STATE_CHANGED_REASON_LEAVE_ROOM = 2;
    /**
     * The HTTP request timed out.
     */
    public static final int ROOM_STATE_CHANGED_REASON_HTTP_TIMEOUT = 3;
    /**
     * Authentication failed
     */
    public static final int ROOM_STATE_CHANGED_REASON_VALIDATION_FAILED = 10000;
    /**
     * The room has no publisher.
     */
    public static final int ROOM_STATE_CHANGED_ERROR_NO_PUBLISHER = 10001;
    /**
     * Get config failed
     */
    public static final int ROOM_STATE_CHANGED_ERROR_FETCH_CONFIG_FAILED = 10002;
    /**
     * Lgw unavailable
     */
    public static final int ROOM_STATE_CHANGED_ERROR_NO_LGW = 10003;
    /**
     * Parameter error
     */
    public static final int ROOM_STATE_CHANGED_ERROR_INVALID_PARAMETER = 10005;
    /**
     * Server internal error
     */
    public static final int ROOM_STATE_CHANGED_ERROR_SERVER_INTERNAL_ERROR = 19999;
    /**
     * Unknown error
     */
    public static final int ROOM_STATE_CHANGED_REASON_UNKNOWN = 20000;

    // Error code constants

    /**
     * Authentication error
     */
    public static final int ERROR_CODE_AUTHENTICATION = -1000;
    /**
     * Authentication failed
     */
    public static final int ERROR_CODE_AUTHENTICATION_FAIL = -1001;

    /**
     * Connection error.
     */
    public static final int ERROR_CODE_CONNECTION = -2000;
    /**
     * Connection timeout.
     */
    public static final int ERROR_CODE_CONNECTION_TIMEOUT = -2001;
    /**
     * Server error.
     */
    public static final int ERROR_CODE_CONNECTION_SERVER_ERROR = -2002;
    /**
     * No local network
     */
    public static final int ERROR_CODE_CONNECTION_LOCAL_NETWORK_DISCONNECT = -2003;

    /**
     * Streaming error
     */
    public static final int ERROR_CODE_STREAM = -3000;
    /**
     * Video decoding failed.
     */
    public static final int ERROR_CODE_STREAM_VIDEO_DECODE_FAIL = -3001;
    /**
     * Audio decoding failed.
     */
    public static final int ERROR_CODE_STREAM_AUDIO_DECODE_FAIL = -3002;
    /**
     * Unsupported stream type.
     */
    public static final int ERROR_CODE_STREAM_TYPE_NOT_SUPPORT = -3003;

    /**
     * Parameter error
     */
    public static final int ERROR_CODE_PARAM = -4000;
    /**
     * The connection configuration is empty.
     */
    public static final int ERROR_CODE_PARAM_CONNECTION_CONFIG_IS_NULL = -4001;
    /**
     * The address of the connection configuration is empty.
     */
    public static final int ERROR_CODE_PARAM_CONNECTION_CONFIG_IP_IS_NULL = -4002;
    /**
     * The port of the connection configuration is invalid.
     */
    public static final int ERROR_CODE_PARAM_CONNECTION_CONFIG_PORT_IS_INVALID = -4003;
    /**
     * The local user id of the connection configuration is empty.
     */
    public static final int ERROR_CODE_PARAM_CONNECTION_CONFIG_LOCAL_USERID_IS_NULL = -4004;
    /**
     * The token of the connection configuration is empty.
     */
    public static final int ERROR_CODE_PARAM_CONNECTION_CONFIG_TOKEN_IS_NULL = -4005;

    /**
     * ISC error
     */
    public static final int ERROR_CODE_ISC = -5000;

    /**
     * Network sending error
     */
    public static final int ERROR_NET_SEND_ERROR = -6000;
    /**
     * Sending Stream Error
     */
    public static final int ERROR_NET_SEND_STREAM_ERROR = -6001;
    /**
     * Send command error
     */
    public static final int ERROR_NET_SEND_COMMAND_ERROR = -6002;
}
