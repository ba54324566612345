package com.bytedance.cloudplay.bytemsgsdk.api;

/**
 * Takes the log events the other end sends.
 */
public interface ILogListener {
    void logEvent(String sdkResult, String sdkErrorMessage);
}
