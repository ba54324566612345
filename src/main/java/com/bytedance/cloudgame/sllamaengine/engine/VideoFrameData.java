package com.bytedance.cloudgame.sllamaengine.engine;

import java.nio.ByteBuffer;

/**
 * A video frame's planes and SEI payload, handed to native code as direct buffers.
 */
public class VideoFrameData {
    /**
     * Direct buffers, so native code can reach them without copying.
     */
    public ByteBuffer[] planeData;
    public ByteBuffer seiData;
}
