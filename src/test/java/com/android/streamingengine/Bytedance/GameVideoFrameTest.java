/*
 * Round-trip tests for GameVideoFrame: a small frame is turned into an RTC or llama engine frame
 * and back, and the result must keep its size, format, rotation and plane layout. Each plane is
 * filled with its own byte value, so a wrong plane offset or length shows up as a wrong first byte
 * or size. The RTC path is checked for I420 and NV12, the llama path for those plus NV21 and RGBA,
 * each at four rotations.
 */
package com.android.streamingengine.Bytedance;

import static com.android.streamingengine.Bytedance.GameVideoFrame.PixelFormat.I420;
import static com.android.streamingengine.Bytedance.GameVideoFrame.PixelFormat.NV12;
import static com.android.streamingengine.Bytedance.GameVideoFrame.PixelFormat.NV21;
import static com.android.streamingengine.Bytedance.GameVideoFrame.PixelFormat.RGBA;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameVideoFrameTest {

    /**
     * 4x2, stride 4: Y is 8 bytes of 1; I420 U and V 2 bytes of 2 and of 3, NV12/NV21 UV 4 bytes
     * of 2. RGBA keeps the I420 bytes as its one plane.
     */
    private static GameVideoFrame frame(int format, int rotation) {
        GameVideoFrame frame = new GameVideoFrame();
        frame.format = format;
        frame.width = 4;
        frame.height = 2;
        frame.stride = 4;
        frame.rotation = rotation;
        // Stride equals width, so the planes follow one another in the array with no padding.
        frame.buffer = ByteBuffer.wrap(format == I420 || format == RGBA ? new byte[] {1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 3, 3}
                : new byte[] {1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2});
        return frame;
    }

    private static void assertKept(GameVideoFrame sent, GameVideoFrame got) {
        boolean i420 = sent.format == I420;
        assertEquals(sent.width, got.width);
        assertEquals(sent.height, got.height);
        assertEquals(sent.format, got.format);
        assertEquals(sent.rotation, got.rotation);
        boolean rgba = sent.format == RGBA;
        // Expected strides: 4, 2 and 2 for I420's Y, U and V, 4 for both planes of NV12 and NV21,
        // and a single 4 for RGBA.
        assertArrayEquals(i420 ? new int[] {4, 2, 2} : rgba ? new int[] {4} : new int[] {4, 4}, got.strideOfPlanes);
        // RGBA counts all 12 bytes as its one plane, while the others split the same 12 bytes into
        // Y and chroma.
        int[] sizes = i420 ? new int[] {8, 2, 2} : rgba ? new int[] {12} : new int[] {8, 4};
        assertEquals(sizes.length, got.planes);
        for (int plane = 0; plane < got.planes; plane++) {
            ByteBuffer data = got.dataOfPlanes[plane];
            assertEquals(sizes[plane], data.remaining());
            // Reads the byte at the plane's position without moving it; plane n must start with
            // the value n+1, so Y is 1, U or UV is 2 and V is 3.
            assertEquals(plane + 1, data.get(data.position()));
        }
    }

    @Test
    public void rtcFrameKeepsSizeFormatPlanesAndRotation() {
        for (int format : new int[] {I420, NV12}) {
            for (int rotation : new int[] {0, 90, 180, 270}) {
                GameVideoFrame sent = frame(format, rotation);
                assertKept(sent, GameVideoFrame.getGameVideoFrame(sent.getRtcVideoFrame()));
            }
        }
    }

    @Test
    public void llamaFrameKeepsSizeFormatPlanesAndRotation() {
        for (int format : new int[] {I420, NV12, NV21, RGBA}) {
            for (int rotation : new int[] {0, 90, 180, 270}) {
                GameVideoFrame sent = frame(format, rotation);
                assertKept(sent, GameVideoFrame.getGameVideoFrame(sent.getLlamaVideoFrame()));
            }
        }
    }
}
