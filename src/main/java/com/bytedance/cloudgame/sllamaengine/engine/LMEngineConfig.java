package com.bytedance.cloudgame.sllamaengine.engine;

/**
 * Global settings of the engine: where it keeps its files, its environment and log level.
 */
public class LMEngineConfig {
    public String fileDir;
    /**
     * envMode and logLevel are stored as given; neither is checked here.
     */
    public int envMode;
    public int logLevel;

    public LMEngineConfig(String fileDir, int envMode, int logLevel) {
        this.fileDir = fileDir;
        this.envMode = envMode;
        this.logLevel = logLevel;
    }
}
