package com.bytedance.cloudgame.sllamaengine.engine;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.android.streamingengine.AudioFrameCapture.GameAudioChannel;
import com.android.streamingengine.AudioFrameCapture.GameAudioFrame;
import com.android.streamingengine.AudioFrameCapture.GameAudioSampleRate;
import com.android.streamingengine.Bytedance.GameAudioSink;
import com.android.streamingengine.Bytedance.HWDeviceContext;
import com.android.streamingengine.CaptureConfigure;
import com.android.streamingengine.LlamaEngine.LlamaEngineImpl;
import com.android.streamingengine.StreamManager.EngineFactory;
import com.android.streamingengine.StreamManager.IStreamNodeEventHandler;
import com.android.streamingengine.StreamManager.StreamingConfig;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LlamaAudioFormatTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final IStreamNodeEventHandler events = (IStreamNodeEventHandler) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[] {IStreamNodeEventHandler.class}, (proxy, method, args) -> null);

    /** The pod's audio sink hears a player in the rate and channels it asked the engine for. */
    @Test
    public void audioSinkGetsTheFormatItAskedFor() throws Exception {
        for (GameAudioSampleRate rate : GameAudioSampleRate.values()) {
            for (GameAudioChannel channel : GameAudioChannel.values()) {
                LlamaEngineImpl pod = new LlamaEngineImpl(EngineFactory.EngineType.LLAMA);
                pod.init(context, "app", new HWDeviceContext(), events, new HashMap<>(), new StreamingConfig());
                pod.setVideoEncodeConfigure(Collections.singletonList(
                        new CaptureConfigure.VideoStreamDescription(1280, 720, 30, 4000, 1000, 0, 1, 1)));
                assertEquals(0, pod.joinRoom("room", "token", "pod", true, false));
                List<GameAudioFrame> heard = new ArrayList<>();
                pod.callFun("setupAudioSink", new Object[] {(GameAudioSink) heard::add, channel, rate});

                LMEngineImpl player = new LMEngineImpl(context, new LMEngineConfig("", 0, 2),
                        new ILMEngineEventHandler() {}, null);
                player.joinRoom(new LMLocalStreamKey("room", "player"), new LMRoomConfig(true, true, true),
                        new LMServerConfig(null, "token", null, null, null, null, null, null, null, null, 0,
                                null, null, null, 0, null, null));
                player.pushExternalAudioFrame(new byte[640], 0);
                player.doDestroy();
                pod.unint();

                assertEquals(rate + " " + channel, 1, heard.size());
                assertEquals(rate, heard.get(0).sampleRate);
                assertEquals(channel, heard.get(0).channel);
            }
        }
    }
}
