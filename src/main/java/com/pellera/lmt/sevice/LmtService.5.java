package com.pellera.lmt.sevice;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.SensorEventListener;
import android.os.Build;
import android.util.Log;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.DeviceUtils;
import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.JsonUtils;
import com.blankj.utilcode.util.NetworkUtils;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.StringUtils;
import com.blankj.utilcode.util.ThreadUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.pellera.common.Common;
import com.pellera.common.model.LmtHost;
import com.pellera.common.model.LmtPhone;
import com.pellera.common.model.LmtPhoneAlarmParam;
import com.pellera.common.model.LmtPhoneModelRssi;
import com.pellera.common.model.LmtStore;
import com.pellera.common.utils.CommUtil;
import com.pellera.common.utils.LimitedQueue;
import com.pellera.common.utils.MyLog;
import com.pellera.common.utils.OkHttpUtil;
import com.pellera.common.utils.ResponseCallback;
import com.pellera.common.utils.bluetooth.BleCenterUtil;
import com.pellera.common.utils.eventbus.MessageEvent;
import com.pellera.lmt.LmtApplication;
import com.pellera.lmt.R;
import com.pellera.lmt.utils.AudioMeter;
import com.pellera.lmt.utils.MqttUtil;
import com.pellera.lmt.utils.MyUtil;
import com.google.gson.reflect.TypeToken;
import com.hjq.permissions.XXPermissions;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;

/**
 * Foreground logic for the phone: loads the phone's binding data from the server or cache, tracks
 * the BLE link to its hosts and switches work on or off from that data.
 */
public class LmtService extends Service implements SensorEventListener {

    private String TAG = "LmtService";
    private Context context;

    private volatile String sn = "";
    private volatile String bleMac = "";
    private volatile String wifiMac = "";


    BluetoothAdapter mBluetoothAdapter; // 蓝牙适配器
    volatile LmtHost myHost = null;
    public static volatile boolean isInPosition;
    public static volatile long lastPongTime; // 最后一次pong的时间

    volatile AudioMeter audioMeter;

    /**
     * Defaults, overwritten from the home host in dealPhoneData.
     */
    volatile int a1 = 53; // 参考RSSI值
    volatile double n = 2.2f; // 路径损耗指数

    volatile int rssi; // 手机信号强度

    /**
     * Number of consecutive near samples checkConnectMyHost needs before it reconnects.
     */
    private int nearMyhostQueueLen; //连接前的测定次数
    private LimitedQueue<Boolean> isNearMyhostQueue; // 是否靠近家主机得测定队列


    volatile boolean isConnectMyHost; //是否连接了家主机
    volatile BluetoothDevice connectedDevice; // 当前连接的设备
    volatile boolean isBleRealConnected;
    volatile boolean isFirstConnected;


    boolean initFromCache; // 是否从缓存初始化过


    volatile Timer retryGetInfoByIdTimer;

    volatile boolean curWorkStatus;



    volatile String lastPhoneData;



    /**
     * Records for a fixed 2 seconds, and the stop runs on a Timer thread. The same AudioMeter is
     * reused across calls, so overlapping calls share one recorder.
     */
    private void getDB() {
        if (audioMeter == null) {
            audioMeter = new AudioMeter(context);
        }

        audioMeter.startRecording();

        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    audioMeter.stopRecording();
                } catch (Exception e) {
                    MyLog.e(TAG, Log.getStackTraceString(e));
                }
            }
        }, 2000);


    }


    /**
     * Only acts once the queue holds exactly nearMyhostQueueLen samples and every one is true;
     * with fewer samples or any false sample it does nothing. Dropping the current link lets the
     * next connection go to the home host.
     */
    private void checkConnectMyHost() {

        // Already on the home host, so there is nothing to reconnect.
        if (isConnectMyHost) {

            return;
        }

        MyLog.d(TAG, "checkConnectMyHost start");

        if (isNearMyhostQueue.size() == nearMyhostQueueLen) {

            for (boolean item : isNearMyhostQueue) {

                if (!item) {
                    return;
                }

            }

            MyLog.e(TAG, "checkConnectMyHost near myhost, reconnect myhost");

            BleCenterUtil.getInstance(context).disconnect("reconnect myhost");

        }

    }







    volatile int lastAlarmType;

    /**
     * Returns false when there is no adapter. When Bluetooth is off it posts ENABLE_BLUETOOTH so
     * the UI can ask the user, then reads the state again before returning.
     */
    private boolean isBtEnabled() {
        if (mBluetoothAdapter == null) {
            MyLog.e(TAG, "mBluetoothAdapter == null ");
            return false;
        }
        // 检查蓝牙是否已开启
        if (!mBluetoothAdapter.isEnabled()) {
            MyLog.d(TAG, "checkBluetooth: 蓝牙未开启");
            if (!(XXPermissions.isGranted(context, "android.permission.BLUETOOTH_CONNECT"))) {
                MyLog.e(TAG, "无打开蓝牙权限 ");
            }

            EventBus.getDefault().post(new MessageEvent("ENABLE_BLUETOOTH", ""));
        }

        boolean enabled = mBluetoothAdapter.isEnabled();
        if (!enabled) {
            MyLog.w(TAG, "checkBluetooth: " + enabled);
        }
        return enabled;
    }



    /**
     * Only posts ENABLE_WIFI when Wi-Fi is not connected. The SSID is read just for the log.
     */
    private void checkWifi() {

        boolean wifiConnected = NetworkUtils.isWifiConnected();
        String ssid = NetworkUtils.getSSID();

        if (!wifiConnected) {

            MyLog.w(TAG, "checkWifi: " + wifiConnected + " ssid:" + ssid);
            EventBus.getDefault().post(new MessageEvent("ENABLE_WIFI", ""));
        }
    }







    /**
     * Device and network queries run on the cached pool, not the caller's thread. initMqtt is
     * called before the first getInfoByPhoneId, so the store subscribe in dealPhoneData always
     * comes after it.
     */
    private void getPhoneInfo() {

        ThreadUtils.getCachedPool().submit(new Runnable() {
            @Override
            public void run() {

                try {

                    MyLog.d(TAG, "getPhoneInfo: ");

                    String androidId = DeviceUtils.getAndroidID();
                    String model = DeviceUtils.getModel();
                    String manu = DeviceUtils.getManufacturer();

                    String ssid = NetworkUtils.getSSID();
                    String ip = NetworkUtils.getIpAddressByWifi();


                    MyLog.d(TAG, "sn:%s model:%s", sn, Build.MODEL);
                    MyLog.d(TAG, "androidId:" + androidId);


                    MyLog.d(TAG, "model:" + model);
                    MyLog.d(TAG, "manu:" + manu);

                    MyLog.d(TAG, "wifi:" + NetworkUtils.isWifiConnected());
                    MyLog.d(TAG, "ssid:" + ssid);
                    MyLog.d(TAG, "wifiIp:" + ip);
                    MyLog.d(TAG, "wifi mac:" + wifiMac);
                    MyLog.d(TAG, "ble mac:" + bleMac);


                    // An empty or "unknown" serial falls back to the Android ID, and phoneId below
                    // is set to the same value.
                    if (StringUtils.isEmpty(sn) || "unknown".equals(sn)) {
                        MyLog.e(TAG, "getSn = androidId:" + androidId);
                        sn = androidId;
                    }

                    LmtApplication.phone.setPhoneSn(sn);
                    LmtApplication.phone.setBleMac(bleMac);
                    LmtApplication.phone.setWifiMac(wifiMac);

                    LmtApplication.phone.setPhoneId(sn);
                    LmtApplication.phone.setPhoneModel(model);
                    LmtApplication.phone.setPhoneIp(ip);
                    LmtApplication.phone.setAppVer(AppUtils.getAppVersionName());


                    initMqtt();


                    getInfoByPhoneId("getInfo");

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });


    }


    /**
     * Offline: schedule a retry and load the cache, but only once per service instance. Empty
     * phoneId: retry only, without the cache.
     */
    private void getInfoByPhoneId(String reason) {
        MyLog.d(TAG, "getInfoByPhoneId reason: " + reason);

        if (!CommUtil.isAvailable()) {
            ToastUtils.showLong(R.string.pls_check_network);
            retryGetInfoById();
            if (!initFromCache) {
                initFromCache();
                initFromCache = true;
            }
            return;
        }

        if (StringUtils.isEmpty(LmtApplication.phone.getPhoneId())) {
            Log.w(TAG, "getInfoByPhoneId phoneId 为空");
            retryGetInfoById();
            return;
        }

        String url = Common.API_URL + "getInfoByPhoneId";

        HashMap<String, Object> params = new HashMap<>();
        params.put("phoneId", LmtApplication.phone.getPhoneId());
        params.put("phoneModel", LmtApplication.phone.getPhoneModel());


        OkHttpUtil.getInstance(this).get(url, params, new ResponseCallback() {
            @Override
            public void onResponse(String res) {
                try {
                    // The response is parsed before it is cached. If dealPhoneData throws, the old
                    // cache stays and no OK event is posted.
                    dealPhoneData(res);
                    SPUtils.getInstance().put("SP_PHONE_DATA", res);
                    EventBus.getDefault().post(new MessageEvent("GET_INFO_BY_PHONE_ID_OK", ""));
                    checkBlePositionState();
                } catch (Exception e) {
                    MyLog.e(TAG, "onResponse error: " + Log.getStackTraceString(e));
                }
            }

            @Override
            public void onFailure(Exception e) {
                MyLog.e(TAG, "onFailure: " + Log.getStackTraceString(e));

                EventBus.getDefault().post(new MessageEvent("GET_INFO_BY_PHONE_ID_FAIL", ""));

                // Unlike the offline branch, every failed request reloads the cache before the
                // next retry.
                initFromCache();
                retryGetInfoById();

            }
        });


    }


    /**
     * When nothing is cached the string is empty, so dealPhoneData takes the unbound path and
     * calls noPhoneInfo.
     */
    private void initFromCache() {

        Log.d(TAG, "initFromCache: ");

        String res = SPUtils.getInstance().getString("SP_PHONE_DATA");
        dealPhoneData(res);
        MyLog.w(TAG, "dealPhoneData by cache");

    }


    /**
     * Cancelling first keeps at most one retry pending. Retries repeat every 3 s, and a successful
     * response schedules no further retry.
     */
    private void retryGetInfoById() {
        cancelretryGetInfoByIdTimer();
        retryGetInfoByIdTimer = new Timer();
        retryGetInfoByIdTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                getInfoByPhoneId("retry");

            }
        }, 3 * 1000);
    }

    private void cancelretryGetInfoByIdTimer() {
        if (retryGetInfoByIdTimer != null) {
            retryGetInfoByIdTimer.cancel();
            retryGetInfoByIdTimer = null;

            Log.w(TAG, "cancelretryGetInfoByIdTimer: ");
        }
    }


    /**
     * An empty body, "{}" or a missing "phone" key all count as unbound. The server's phone object
     * replaces the one filled in getPhoneInfo, including the locally set sn, MACs and IP.
     */
    private void dealPhoneData(String res) {

        if (StringUtils.isEmpty(res) || "{}".equals(res)) {
            noPhoneInfo();
        } else {

            MyLog.d(TAG, "dealPhoneData: " + res);
            lastPhoneData = res;
            // 处理手机数据
            String phoneStr = JsonUtils.getString(res, "phone");

            if (StringUtils.isEmpty(phoneStr)) {
                noPhoneInfo();
            } else {

                LmtPhone lmtPhone = GsonUtils.fromJson(phoneStr, LmtPhone.class);
                if (lmtPhone != null) {
                    LmtApplication.phone = lmtPhone;
                }

                MyLog.d(TAG, "phoneStr: " + phoneStr);


                String storeStr = JsonUtils.getString(res, "store");
                if (!StringUtils.isEmpty(storeStr)) {
                    LmtStore lmtStore = GsonUtils.fromJson(storeStr, LmtStore.class);
                    LmtApplication.store = lmtStore;
                    MyLog.d(TAG, "storeStr: " + storeStr);

                    // QoS 2 subscription to the store topic. noPhoneInfo unsubscribes using the
                    // phone's storeId, not the store's.
                    MqttUtil.getInstance().subscribe("/lmt/store/" + LmtApplication.store.getStoreId(), 2);
                }


                String phoneAlarmParamStr = JsonUtils.getString(res, "phoneAlarmParam");
                if (!StringUtils.isEmpty(phoneAlarmParamStr)) {
                    LmtApplication.phoneAlarmParam = GsonUtils.fromJson(phoneAlarmParamStr, LmtPhoneAlarmParam.class);
                    initAlarmParam();
                }





                String hostListStr = JsonUtils.getString(res, "hostList");

                // An empty or "[]" hostList leaves the previous hostList, myHost and MAC map
                // untouched.
                if (!StringUtils.isEmpty(hostListStr) && !"[]".equals(hostListStr)) {
                    Type hostListType = new TypeToken<List<LmtHost>>() {
                    }.getType();

                    LmtApplication.hostList.clear();
                    LmtApplication.hostList.addAll(GsonUtils.fromJson(hostListStr, hostListType));

                    MyLog.d(TAG, "hostListStr: " + hostListStr);


                    if (LmtApplication.hostList != null && !LmtApplication.hostList.isEmpty()) {
                        // The first host is taken as the home host. Its A1 and N replace the RSSI
                        // model defaults of 53 and 2.2.
                        myHost = LmtApplication.hostList.get(0);

                        if (myHost != null) {
                            a1 = myHost.getA1();
                            n = myHost.getN().floatValue();

                            MyLog.w(TAG, "A1:%s a2:%s a3:%s N:%s", myHost.getA1(), myHost.getA2(), myHost.getA3(), myHost.getN());

                        }
                    }


                    LmtApplication.hostMacTypeMap.clear();

                    for (LmtHost item : LmtApplication.hostList) {
                        if (item == null) {
                            continue;
                        }

                        // Only hosts with status 0 get their three BLE MACs mapped, so only they
                        // count in isConnectClusterhost.
                        if (item.getStatus() == 0) {
                            LmtApplication.hostMacTypeMap.put(item.getBle1Mac(), item.getHostType());
                            LmtApplication.hostMacTypeMap.put(item.getBle2Mac(), item.getHostType());
                            LmtApplication.hostMacTypeMap.put(item.getBle3Mac(), item.getHostType());
                        }

                    }
                }

                String allHostStr = JsonUtils.getString(res, "allHost");

                if (!StringUtils.isEmpty(allHostStr) && !"[]".equals(allHostStr)) {
                    Type hostListType = new TypeToken<List<LmtHost>>() {
                    }.getType();
                    LmtApplication.allHost.clear();
                    LmtApplication.allHost.addAll(GsonUtils.fromJson(allHostStr, hostListType));

                    MyLog.d(TAG, "allHostStr: " + allHostStr);
                }


            }

            // Read even when "phone" was missing. A name-less model falls back to the phone model
            // as the display name.
            String phoneModelRssi = JsonUtils.getString(res, "phoneModelRssi");


            Log.d(TAG, "phoneModelRssi: " + phoneModelRssi);

            if (!StringUtils.isEmpty(phoneModelRssi)) {
                LmtPhoneModelRssi model = GsonUtils.fromJson(phoneModelRssi, LmtPhoneModelRssi.class);
                if (model != null && !StringUtils.isEmpty(model.getPhoneName())) {
                    LmtApplication.phone.setPhoneName(model.getPhoneName());

                    Log.d(TAG, "phoneName: " + model.getPhoneName());
                } else {
                    LmtApplication.phone.setPhoneName(LmtApplication.phone.getPhoneModel());
                }

            }


        }

        // Everything below runs on every path, including the unbound one.
        scheduleReboot();

        boolean aWork = MyUtil.isAWork();
        boolean bWork = MyUtil.isBWork();

        if (!aWork) {
            isFirstConnected = false;

            // Stopping A clears alarm types 1 and 13 only; stopping B clears -2 only.
            if (lastAlarmType == 1 || lastAlarmType == 13) {
                //发送解除报警
                notifyAlarmType(0);
            }
        }


        if (!bWork) {

            if (lastAlarmType == -2) {
                //发送解除报警
                notifyAlarmType(0);
            }
        }

        if (!MyUtil.isAllWork()) {

            MyUtil.disableDutyState(context);
        }

        // Scans when A is off, when B is on, or when nothing is connecting and no mapped host is
        // connected.
        if (!aWork
                || (aWork && !BleCenterUtil.getInstance(context).isConnecting()
                && !isConnectClusterhost())
                || (bWork)) {

            MyLog.d(TAG, "获取手机信息后,startScanOrBroadcast");
            startScanOrBroadcast("getPhoneInfoEnd");

        }


        if (aWork) {

            // 启动工作
            startWork("dealPhoneData");
        }

        boolean isWorking = MyUtil.isStoreWork()
                && MyUtil.isAWork()
                && MyUtil.isPhoneWork()
                && MyUtil.isWorkTime();


        // Any change in work state, either way, resets the position flag and pong time, which
        // delays the black-zone logic. curWorkStatus starts false, so the first time it turns true
        // this also fires.
        if (isWorking != curWorkStatus) {

            isInPosition = false;
            lastPongTime = System.currentTimeMillis();

            MyLog.d(TAG,
                    "布防状态变化，延迟进入黑区逻辑,布防：%s",
                    isWorking);
        }


        curWorkStatus = isWorking;


    }

    /**
     * Called when the server reports no binding: it drops store, hosts and link and stops work.
     */
    private void noPhoneInfo() {
        MyLog.e(TAG, "手机已解绑,not work");

        MqttUtil.getInstance().unSubscribe("/lmt/store/" + LmtApplication.phone.getStoreId());

        LmtApplication.hostList.clear();
        LmtApplication.allHost.clear();
        LmtApplication.hostMacTypeMap.clear();

        LmtApplication.phone.setHostId("");
        LmtApplication.phone.setStoreId("");

        BleCenterUtil.getInstance(context).disconnect("noPhoneInfo");

        stopWork();
        MyUtil.disableDutyState(context);

        // 重置isInPosition
        isInPosition = false;
        lastPongTime = System.currentTimeMillis();
    }



    /**
     * Needs the real link flag, a live BLE connection, a known device and a home host. The address
     * is matched case-insensitively against the host's three BLE MACs.
     */
    private boolean isConnectMyhost() {
        boolean connectMyHost = false;

        if (!isBleRealConnected) {
            return false;
        }

        if (!BleCenterUtil.getInstance(context).isBleConnected()) {
            return false;
        }

        if (connectedDevice == null) {
            return false;
        }

        if (myHost == null) {
            return false;
        }

        String connectAddress = connectedDevice.getAddress();


        if (connectAddress.equalsIgnoreCase(myHost.getBle1Mac())
                || connectAddress.equalsIgnoreCase(myHost.getBle2Mac())
                || connectAddress.equalsIgnoreCase(myHost.getBle3Mac())) {

            connectMyHost = true;
        }


        return connectMyHost;
    }


    /**
     * True for any mapped (status 0) host, matched by exact address string. An empty hostList
     * gives false.
     */
    private boolean isConnectClusterhost() {
        boolean connectMyHost = false;

        if (!isBleRealConnected) {
            return false;
        }

        if (!BleCenterUtil.getInstance(context).isBleConnected()) {
            return false;
        }

        if (connectedDevice == null) {
            return false;
        }

        if (LmtApplication.hostList.isEmpty()) {
            return false;
        }

        String connectAddress = connectedDevice.getAddress();
        connectMyHost = LmtApplication.hostMacTypeMap.containsKey(connectAddress);

        return connectMyHost;
    }


    /**
     * The network check and request start on the cached pool. Empty or "{}" responses are ignored.
     */
    private void checkUpdate(boolean install) {
        MyLog.d(TAG, "checkUpdate: ");

        ThreadUtils.getCachedPool().submit(new Runnable() {
            @Override
            public void run() {
                if (!CommUtil.isAvailable()) {
                    return;
                }
                String url = Common.API_URL + "checkUpdate";

                HashMap<String, Object> params = new HashMap<>();
                params.put("devType", 7);

                OkHttpUtil.getInstance(context).get(url, params, new ResponseCallback() {
                    @Override
                    public void onResponse(String res) {
                        MyLog.d(TAG, "onResponse: " + res);

                        if (StringUtils.isEmpty(res) || "{}".equals(res)) {

                        } else {
                            String fileName = JsonUtils.getString(res, "fileName");
                            String verNameStr = JsonUtils.getString(res, "verName");
                            // Dots are stripped, e.g. "1.2.3" becomes 123, which is compared with
                            // the installed versionCode. Any non-digit part makes parseInt throw
                            // inside the callback.
                            int verName = Integer.parseInt(verNameStr.replace(".", ""));
                            String filePath = JsonUtils.getString(res, "filePath");
                            String md5 = JsonUtils.getString(res, "md5");
                            JsonUtils.getString(res, "remark");

                            // e.g. "/profile/a.apk" becomes DOWNLOAD_URL + "a.apk".
                            filePath = Common.DOWNLOAD_URL + filePath.replace("/profile/", "");

                            if (verName > AppUtils.getAppVersionCode()) {

                                OkHttpUtil.getInstance(context)
                                        .downloadFile(filePath, fileName, md5, install);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Exception e) {
                        MyLog.e(TAG, "onFailure: " + e.toString());

                    }
                });

            }
        });

    }


}
