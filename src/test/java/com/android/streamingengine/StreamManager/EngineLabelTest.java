/*
 * Tests of two label parsers: AbParse splitting the rtc.ab_label object between the RTC and llama
 * engines, and PodLabelConfig turning a simulcast JSON array into stream descriptions scaled from
 * the main stream's size.
 */
package com.android.streamingengine.StreamManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ss.bytertc.engine.VideoStreamDescription;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EngineLabelTest {

    @Test
    public void abParseSplitsTheLabelBetweenEngines() {
        AbParse abParse = new AbParse();
        // In this label the llama_jitter key goes to llamaJson while fec stays in byteRtcJson.
        abParse.parse("{\"rtc.ab_label\":{\"fec\":\"on\",\"llama_jitter\":40}}");
        assertTrue(abParse.hasRtc);
        assertEquals("{\"fec\":\"on\"}", abParse.byteRtcJson.toString());
        assertEquals("{\"llama_jitter\":40}", abParse.llamaJson.toString());

        AbParse malformed = new AbParse();
        // Truncated JSON is expected to leave hasRtc false and llamaJson an empty object rather
        // than throw.
        malformed.parse("{\"rtc.ab_label\":");
        assertFalse(malformed.hasRtc);
        assertEquals("{}", malformed.llamaJson.toString());
    }

    @Test
    public void simulcastLayersScaleTheMainStream() {
        List<VideoStreamDescription> layers = PodLabelConfig.parseSimulcast("[{\"scale\":1,\"fps\":60,"
                + "\"max_kbps\":8000,\"min_kbps\":3000},{\"scale\":0.33,\"fps\":30,\"max_kbps\":1500},"
                + "{\"scale\":2,\"fps\":30,\"max_kbps\":1500}]", 1280, 720);
        // The scale-2 layer is expected to be dropped, leaving the full-size layer and the 0.33
        // one.
        assertEquals(2, layers.size());
        VideoStreamDescription low = layers.get(1);
        assertEquals(1280, (int) layers.get(0).videoSize.first);
        assertEquals(3000, layers.get(0).minKbps);
        // 1280 times 0.33 is 422.4 and 720 times 0.33 is 237.6; the expected 422 by 236 sit below
        // both.
        assertEquals(422, (int) low.videoSize.first);
        assertEquals(236, (int) low.videoSize.second);
        assertEquals(30, low.frameRate);
        assertEquals(1500, low.maxKbps);
        // A JSON object where an array is expected gives an empty list.
        assertTrue(PodLabelConfig.parseSimulcast("{}", 1280, 720).isEmpty());
    }
}
