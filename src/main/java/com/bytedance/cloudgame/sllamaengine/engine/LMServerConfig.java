/*
 * Connection settings passed to the native join by joinRoom. The constructor assigns every field,
 * so the initial defaults are always overwritten and nulls passed in stay null.
 */
package com.bytedance.cloudgame.sllamaengine.engine;

public class LMServerConfig {

    int[] inner_ports = null;
    /**
     * joinRoom refuses a null token: it reports TOKEN_IS_NULL through onError and returns -2.
     */
    String token = null;
    String accountId = "";
    String productId = "";
    String businessId = "";
    String abLabel = "";
    String appId = "";
    String deviceId = "";
    String podId = null;
    LMRoom[] rooms = null;
    String idc = "";
    int pendToleranceMs = 0;
    String ip = null;
    int[] ports = null;
    int maxConnectionCount = 0;
    String peerIp = "";
    String preJoinRoomData = "";

    /**
     * The parameter order differs from the field order, with abLabel after ports, so positional
     * callers must follow this signature rather than the field list.
     */
    public LMServerConfig(int[] inner_ports, String token, String accountId, String productId,
        String businessId, String appId, String deviceId, String podId, LMRoom[] rooms, String idc,
        int pendToleranceMs, String ip, int[] ports, String abLabel, int maxConnectionCount,
        String peerIp, String preJoinRoomData) {
        this.inner_ports = inner_ports;
        this.token = token;
        this.accountId = accountId;
        this.productId = productId;
        this.businessId = businessId;
        this.appId = appId;
        this.deviceId = deviceId;
        this.podId = podId;
        this.rooms = rooms;
        this.idc = idc;
        this.pendToleranceMs = pendToleranceMs;
        this.ip = ip;
        this.ports = ports;
        this.abLabel = abLabel;
        this.maxConnectionCount = maxConnectionCount;
        this.peerIp = peerIp;
        this.preJoinRoomData = preJoinRoomData;
    }
}
