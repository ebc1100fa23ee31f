/*
 * Read-only store settings filled by Gson. The primitive fields fall back to 0 when the JSON omits
 * them, and each 0 has a meaning. A missing status reads as working, a missing autoCancel as
 * manual cancel, and a missing backTime turns the reminder off. A missing lowBattery never
 * triggers, since no battery percent is below 0. The boxed fields give null instead, so callers
 * must check them before unboxing.
 */
package com.pellera.common.model;

/**
 * The store the phone belongs to, read by Gson from the "store" object of getInfoByPhoneId. The
 * field names are the JSON keys.
 */
public class LmtStore {
    private String storeId;
    private String storeName;
    /** 1 = not working. */
    private int status;
    /** Work start, "H:mm" or "HH:mm". */
    private String startTime;
    /** Work end, "H:mm" or "HH:mm". */
    private String endTime;
    /** 1 = alarms cancel themselves. */
    private int autoCancel;
    /** Minutes before the "come back" reminder; 0 = off. */
    private int backTime;
    /** Battery percent below which the low-battery alarm is raised. */
    private int lowBattery;
    /** Alarm volume in percent, 0-100. */
    private int voiceVolume;
    /** 1 = adapt the volume to the ambient level; may be absent. */
    private Integer autoVolume;
    private String wifiName;
    private String wifiPwd;
    /** The store's contact phone number. */
    private String phone;
    /**
     * Boxed, so null when the server omits it.
     */
    private Integer clusterRssi;

    public String getStoreId() {
        return storeId;
    }

    public String getStoreName() {
        return storeName;
    }

    public int getStatus() {
        return status;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public int getAutoCancel() {
        return autoCancel;
    }

    public int getBackTime() {
        return backTime;
    }

    public int getLowBattery() {
        return lowBattery;
    }

    public int getVoiceVolume() {
        return voiceVolume;
    }

    public Integer getAutoVolume() {
        return autoVolume;
    }

    public String getWifiName() {
        return wifiName;
    }

    public String getWifiPwd() {
        return wifiPwd;
    }

    public String getPhone() {
        return phone;
    }

    public Integer getClusterRssi() {
        return clusterRssi;
    }
}
