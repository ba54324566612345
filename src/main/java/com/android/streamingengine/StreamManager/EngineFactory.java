/*
 * Creates streaming engine instances by enum type, preferring a class registered at runtime over
 * the built-in implementations. It also keeps a global integer engine type that is used only to
 * report an engine name. The integer and the enum are independent: setting one does not change the
 * other.
 */
package com.android.streamingengine.StreamManager;

import com.android.streamingengine.LlamaEngine.LlamaEngineImpl;
import com.android.streamingengine.NativeEngine.NativeEngineImpl;
import com.android.streamingengine.WebTransportEngine.WebTransportEngineImpl;

import java.util.HashMap;
import java.util.Map;

public class EngineFactory {

    /**
     * Raw integer read by streamingEngineName; any value outside 0 to 4 yields an empty name.
     */
    private static int mStreamingType = 0;
    public static int getStreamingEngineType() {
        return mStreamingType;
    }
    public static void setStreamingEngineType(int type) {
        mStreamingType = type;
    }

    public enum EngineType {
        BYTE_RTC(0),
        WEBSOCKET(1),
        LLAMA(2),
        BYTERTC_NATIVE(3),
        WEBTRANSPORT(4);


        private int type = 0;
        EngineType(int type) {
            this.type = type;
        }

        public int value() {
            return this.type;
        }
    }

    private static Map<EngineType, Class<?>> mEngines = new HashMap<>();

    /**
     * Both 1 and 2 map to "llama", matching the single built-in class used for those two enum
     * types.
     */
    public static String streamingEngineName() {
        String strType = "";
        switch(mStreamingType) {
            case 0: {
                strType = "byteRtc";
                break;
            }
            case 1:
            case 2: {
                strType = "llama";
                break;
            }
            case 3: {
                strType = "byteRtc_nv";
                break;
            }
            case 4: {
                strType = "webtransport";
                break;
            }
            default: {
                strType = "";
                break;
            }
        }

        return strType;
    }

    public static IStreamingEngine createStreamingEngine(EngineType engineType) {
        // first check externally registered engines
        if (mEngines.size() > 0
                && mEngines.containsKey(engineType)) {
            Class<?> engineClass = mEngines.get(engineType);
            if (engineClass != null) {
                try {
                    // newInstance needs an accessible no-argument constructor; if it fails, the
                    // exception is printed and the built-in engine for the type is returned
                    // instead.
                    return (IStreamingEngine) engineClass.newInstance();
                }catch (IllegalAccessException| InstantiationException e) {
                    e.printStackTrace();
                }
            }
        }

        // second buildin
        switch (engineType) {
            case BYTE_RTC:
                return new ByteRTCEngineImpl();
            case WEBSOCKET:
            // WEBSOCKET and LLAMA share one implementation, which receives the enum type it was
            // created for.
            case LLAMA:
                return new LlamaEngineImpl(engineType);
            case BYTERTC_NATIVE:
                return new NativeEngineImpl(engineType);

            case WEBTRANSPORT:
                return new WebTransportEngineImpl();
        }
        return null;
    }

    /**
     * Registering a class for a type replaces any earlier one and takes priority over the built-in
     * engine for that type from then on.
     */
    public static void setExStreamingEngine(EngineType engineType, Class<?> cls) {
        mEngines.put(engineType, cls);
    }
}
