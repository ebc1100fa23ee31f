/*
 * Holds one alarm record that the app fills through setters and turns into JSON; only the type and
 * create time can be read back. Fields left unset stay null (or 0 for alarmType). Whether those
 * nulls appear in the JSON depends on the Gson instance that writes it.
 */
package com.pellera.common.model;

/**
 * An alarm record, published as JSON to /lmt/alarmlog and /lmt/autocancelalarmlog and kept in
 * SP as "alarm_" + type. The field names are the JSON keys.
 */
public class LmtAlarmLog {
    /**
     * A plain int, so it is never null in the JSON and is 0 until setAlarmType runs.
     */
    private int alarmType;
    private String hostId;
    private String hostName;
    private String phoneId;
    private String phoneName;
    private String storeId;
    private String storeName;
    /**
     * Kept as text in whatever form the caller sets; no parsing happens here.
     */
    private String createTime;
    private String updateTime;
    /** How the alarm was cancelled, as text. */
    private String status;

    public int getAlarmType() {
        return alarmType;
    }

    public void setAlarmType(int alarmType) {
        this.alarmType = alarmType;
    }

    public void setHostId(String hostId) {
        this.hostId = hostId;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public void setPhoneId(String phoneId) {
        this.phoneId = phoneId;
    }

    public void setPhoneName(String phoneName) {
        this.phoneName = phoneName;
    }

    public void setStoreId(String storeId) {
        this.storeId = storeId;
    }

    public void setStoreName(String storeName) {
        this.storeName = storeName;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
