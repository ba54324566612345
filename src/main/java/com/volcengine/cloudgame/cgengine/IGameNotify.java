package com.volcengine.cloudgame.cgengine;

import android.media.Image;

import com.android.streamingengine.AudioFrameCapture.GameAudioChannel;
import com.android.streamingengine.AudioFrameCapture.GameAudioSampleRate;
import com.volcengine.cloudgame.audiocapture.IGameAudioFrame;
import com.volcengine.cloudgame.inputmethod.IIMEDelegate;
import com.volcengine.cloudgame.picture.IGalleryInfo;

import java.nio.ByteBuffer;

/**
 * The SDK's services to the game: startGameStreaming returns it and the game calls it to send its
 * own frames and audio, talk to the players and use their microphone, input method and gallery.
 */
public interface IGameNotify {

    /**
     * 通知上层app游戏流界面退出
     *
     * @param exitCode
     * @param errString
     */
    void gameExit(ExitReason exitCode, String errString);

    /**
     * 启动麦克风录音机
     *
     * @param sampleRate 采样率
     * @param channel    声道数
     * @param frame      处理逻辑
     */
    void startMic(GameAudioSampleRate sampleRate, GameAudioChannel channel, IGameAudioFrame frame);

    /**
     * 销毁麦克风录音机
     */
    void stopMic();

    /**
     * 开启输入框
     */
    void startIME(IIMEDelegate imeDelegate, String align);

    /**
     * 关闭输入框
     */
    void stopIME();

    /**
     * 配置相册
     *
     * @param show
     */
    void configGallery(boolean show);

    /**
     * 上传图片
     */
    void uploadPicture(String url);

    /**
     * 启动相册
     */
    void startGallery(IGalleryInfo gallery, String info);

    /**
     * 云游戏主动发送消息给上层
     * @param value
     */
    void sendMsgChannel(String value);


    /**
     * 云游戏主动发送给另一云游戏用户
     * @param userId
     * @param value
     */
    void sendUserMessage(String userId, String value);

    /**
     * 上报外部音频
     * @param data
     * @param size
     */
    void audioUpdate(ByteBuffer data,int size);

    /**
     * 上报外部视频
     * @param data
     */
    void videoUpdate(ByteBuffer data);

    /**
     * Overload for frames that arrive as an android.media.Image rather than a raw buffer.
     */
    void videoUpdate(Image image);
}
