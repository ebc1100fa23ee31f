/*
 * Read-only view of one host from the server's lists, filled by Gson and read through getters.
 */
package com.pellera.common.model;

/**
 * A host (base station) as sent by the server in "hostList" and "allHost". Built only by Gson, so
 * the field names are the JSON keys.
 */
public class LmtHost {
    private String hostId;
    private String hostName;
    /** "A" or "B". */
    private String hostType;
    /** 0 = working, 1 = not working. */
    private int status;
    private String ble1Mac;
    private String ble2Mac;
    private String ble3Mac;
    private String wifiIp;
    /** RSSI at 1 m, as a positive number, used by rssiToDistance. */
    private int a1;
    private int a2;
    private int a3;
    /** Path-loss exponent. */
    private Double n;

    public String getHostId() {
        return hostId;
    }

    public String getHostName() {
        return hostName;
    }

    public String getHostType() {
        return hostType;
    }

    public int getStatus() {
        return status;
    }

    public String getBle1Mac() {
        return ble1Mac;
    }

    public String getBle2Mac() {
        return ble2Mac;
    }

    public String getBle3Mac() {
        return ble3Mac;
    }

    public String getWifiIp() {
        return wifiIp;
    }

    public int getA1() {
        return a1;
    }

    public int getA2() {
        return a2;
    }

    public int getA3() {
        return a3;
    }

    public Double getN() {
        return n;
    }
}
