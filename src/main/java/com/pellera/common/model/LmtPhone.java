/*
 * Carries this phone's record in both directions. Gson fills it from the server reply. The app
 * also builds fresh instances, sets the fields it wants to change and sends them as a partial
 * update. Because the Gson used for sending writes nulls, every unset String and counter goes out
 * as null. Every int state goes out with its current value, so an instance built with new sends 0
 * for status, positionState and bleConnState unless they are set.
 */
package com.pellera.common.model;

/**
 * This phone as the server knows it. Read from the "phone" object of getInfoByPhoneId, and sent
 * as partial updates to /lmt/updatePhone through a Gson that writes nulls. The field names are
 * the JSON keys. The states that the code compares without a null check are ints; the counters
 * are boxed, so a partial update sends null for the ones it does not set.
 */
public class LmtPhone {
    private String phoneId;
    private String phoneSn;
    private String phoneModel;
    private String phoneName;
    private String phoneIp;
    private String appVer;
    private String bleMac;
    private String wifiMac;
    private String hostId;
    private String hostName;
    private String storeId;
    private String storeName;
    /** 1 = not working. */
    private int status;
    /** 1 = in position. */
    private int positionState;
    private String inPositionTime;
    private String outPositionTime;
    /** 1 = BLE connected to the host. */
    private int bleConnState;
    private String bleConnTime;
    private String bleDisconnTime;
    /**
     * Boxed so that an update which leaves it unset sends null instead of overwriting the count
     * with 0.
     */
    private Integer useCnt;
    /**
     * Boxed for the same reason as useCnt.
     */
    private Integer useTime;

    public String getPhoneId() {
        return phoneId;
    }

    public void setPhoneId(String phoneId) {
        this.phoneId = phoneId;
    }

    public String getPhoneSn() {
        return phoneSn;
    }

    public void setPhoneSn(String phoneSn) {
        this.phoneSn = phoneSn;
    }

    public String getPhoneModel() {
        return phoneModel;
    }

    public void setPhoneModel(String phoneModel) {
        this.phoneModel = phoneModel;
    }

    public String getPhoneName() {
        return phoneName;
    }

    public void setPhoneName(String phoneName) {
        this.phoneName = phoneName;
    }

    public void setPhoneIp(String phoneIp) {
        this.phoneIp = phoneIp;
    }

    public void setAppVer(String appVer) {
        this.appVer = appVer;
    }

    public String getBleMac() {
        return bleMac;
    }

    public void setBleMac(String bleMac) {
        this.bleMac = bleMac;
    }

    public String getWifiMac() {
        return wifiMac;
    }

    public void setWifiMac(String wifiMac) {
        this.wifiMac = wifiMac;
    }

    public String getHostId() {
        return hostId;
    }

    public void setHostId(String hostId) {
        this.hostId = hostId;
    }

    public String getHostName() {
        return hostName;
    }

    public String getStoreId() {
        return storeId;
    }

    public void setStoreId(String storeId) {
        this.storeId = storeId;
    }

    public String getStoreName() {
        return storeName;
    }

    public int getStatus() {
        return status;
    }

    public int getPositionState() {
        return positionState;
    }

    public void setPositionState(int positionState) {
        this.positionState = positionState;
    }

    public void setInPositionTime(String inPositionTime) {
        this.inPositionTime = inPositionTime;
    }

    public void setOutPositionTime(String outPositionTime) {
        this.outPositionTime = outPositionTime;
    }

    public int getBleConnState() {
        return bleConnState;
    }

    public void setBleConnState(int bleConnState) {
        this.bleConnState = bleConnState;
    }

    public void setBleConnTime(String bleConnTime) {
        this.bleConnTime = bleConnTime;
    }

    public void setBleDisconnTime(String bleDisconnTime) {
        this.bleDisconnTime = bleDisconnTime;
    }

    public void setUseCnt(Integer useCnt) {
        this.useCnt = useCnt;
    }

    public void setUseTime(Integer useTime) {
        this.useTime = useTime;
    }
}
