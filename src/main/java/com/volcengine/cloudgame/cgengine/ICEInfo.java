package com.volcengine.cloudgame.cgengine;

/**
 * ICE connection values offered for one carrier: the local ICE port range and the P2S server,
 * as setIceConnectPort and setP2SConnect take them.
 */
public class ICEInfo {

    public enum ISP {
        ALL,
        MOBILE,
        UNICOM,
        TELECOM
    }

    /**
     * ALL is the fallback: setIceConnectInfos takes an ALL entry only while no entry for the
     * profile's carrier has been chosen.
     */
    public ISP isp = ISP.ALL;
    public int rtcPort;
    public int rtsPort;
    public String serverHost;
    public int serverRtcPort;
    public int serverRtsPort;
}
