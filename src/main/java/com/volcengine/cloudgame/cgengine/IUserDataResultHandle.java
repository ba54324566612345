package com.volcengine.cloudgame.cgengine;

/**
 * Receives the results of user data transfers.
 */
public interface IUserDataResultHandle {

    /**
     * index: what dataDownload or dataUpload returned; result: a StreamingEngine.RESULT_* code.
     * Called on the engine's transfer worker.
     */
    void onUserDataResult(int index, int result);
}
