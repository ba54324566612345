package com.android.cloudgame.utils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the native library render_yuv (TextureToYUV), which reads a GL texture back from
 * the GPU as YUV. There is no GPU here: a context gives rows as long as the crop width, and the
 * read-back and uninit stay Robolectric's no-ops (0, buffer left as it is).
 */
@Implements(value = TextureToYUV.class, isInAndroidSdk = false)
public class ShadowTextureToYUV {

    @Implementation
    protected int nativeInit(long sharedContext, int cropWidth, int cropHeight, int inputBufferType) {
        return cropWidth;
    }
}
