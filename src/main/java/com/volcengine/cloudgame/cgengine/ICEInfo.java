package com.volcengine.cloudgame.cgengine;

/**
 * ICE connection values offered for one carrier.
 */
public class ICEInfo {

    public enum ISP {
        ALL,
        MOBILE,
        UNICOM,
        TELECOM
    }
}
