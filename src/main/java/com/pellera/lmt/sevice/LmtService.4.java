package com.pellera.lmt.sevice;
import android.Manifest;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.SensorEventListener;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.net.wifi.rtt.WifiRttManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import com.blankj.utilcode.util.StringUtils;
import com.blankj.utilcode.util.TimeUtils;
import com.pellera.common.utils.CommUtil;
import com.pellera.common.utils.LimitedQueue;
import com.pellera.common.utils.MyLog;
import com.pellera.common.utils.WeaveFilter;
import com.pellera.common.utils.bluetooth.BleCenterUtil;
import com.pellera.common.utils.eventbus.MessageEvent;
import com.pellera.lmt.LmtApplication;
import com.pellera.lmt.utils.MqttUtil;
import com.pellera.lmt.utils.MyUtil;
import com.pellera.lmt.utils.ScanDevices;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

public class LmtService extends Service implements SensorEventListener {
    /**
     * 更新充电状态UI
     */
    public static volatile boolean isCharging;

    /**
     * 更新定位状态UI
     */
    public static volatile boolean isInPosition = false;

    /**
     * Refreshed by startPing and outside work time; isInBlack treats a gap of 5 s or more as a
     * timeout.
     */
    public static volatile long lastPongTime;


    /**
     * Compared with minDist2s in isInBlack and with rssiToDistance output in updateInBlackUi.
     */
    private static volatile float ALERT_DISTANCE = 3F;
    private static volatile float WARN_DISTANCE = 1.5F;
    private String TAG = "LmtService";

    private volatile String sn = "";
    private volatile String bleMac = "";
    private volatile String wifiMac = "";

    volatile Timer backTipsTimer;
    /**
     * 是否是看护状态
     */
    private volatile boolean isCalling = false;
    private Context context;
    private long createTime;

    /**
     * 自动解除转移看护倒计时，单位秒
     */
    private volatile int callBackLeftTime = 0;

    WifiManager wifiManager;
    WifiRttManager wifiRttManager;
    volatile LocationManager locationManager = null;
    volatile LocationListener locationListener = null;

    volatile int a1 = 53; // for 1 m
    volatile double n = 2.2f;

    BluetoothAdapter mBluetoothAdapter;

    volatile boolean isPauseAlarm = false;

    volatile boolean isInBlack = false;
    volatile Disposable pingDisposable;

    volatile int rssi;

    private volatile boolean isOverlayInited = false;
    private volatile boolean isLocationInited = false;
    private volatile float[] accVals;
    private volatile float[] linearAccVals;
    private volatile float[] gyroscopeVals;
    private volatile float[] magneticVals;
    volatile LimitedQueue<Double> rssiQueue1s;
    volatile LimitedQueue<Boolean> accStopQueue3s;
    volatile LimitedQueue<Double> accValQueue1s;
    volatile LimitedQueue<Boolean> walkQueue2s;
    volatile LimitedQueue<Boolean> turnQueue3s;

    private Double xhat = null;
    private Double p = null;
    volatile double maxScanARssi;
    double minDist2s = 0;
    volatile boolean isAccStopIn1s = false;
    volatile boolean isAccStopIn3s = false;


    volatile int lastAlarmType;
    volatile boolean lastIsWork = false;

    boolean hasWifiRtt = false;


    private Handler mHandler;
    private void hasWifiRtt() {
        final boolean hasSystemFeature = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI_RTT);
        Log.d(TAG, "hasSystemFeature FEATURE_WIFI_RTT: " + hasSystemFeature);
        wifiRttManager = (WifiRttManager) context.getSystemService(Context.WIFI_RTT_RANGING_SERVICE);
        // RTT is used only when both the system feature and the service are present.
        if (wifiRttManager != null && hasSystemFeature) {
            MyLog.i(TAG,"supports RTT_RANGING");
            hasWifiRtt = true;
        } else {
            MyLog.e(TAG, "doesn't support RTT_RANGING");
        }
        // wifiManager must already be set before this runs on Android 11 and later.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.R) {
            if (wifiManager.isScanThrottleEnabled()) {
                MyLog.e(TAG, "WiFi扫描节流 ");
            }
        }
    }

    /**
     * With three or more entries the order is sn, Wi-Fi MAC, BLE MAC. With fewer, the serial comes
     * from the device and the array must still hold two MACs; a shorter array throws
     * ArrayIndexOutOfBoundsException.
     */
    private void getSnMacData(String[] data) {
        if (data.length >= 3) {
            sn = data[0];
            wifiMac = data[1];
            bleMac = data[2];
        } else {
            sn = CommUtil.getSerial();
            wifiMac = data[0];
            bleMac = data[1];
        }
        MyLog.d(TAG, "getSnMacData: %s %s %s", sn, wifiMac, bleMac);
    }

    private void initLocation() {
        if (locationManager == null) {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        }
        if (locationListener == null) {
            locationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    MyLog.d(TAG, "onLocationChanged:%s %s %s ", location.getLatitude(), location.getLongitude(), TimeUtils.millis2String(location.getTime()));
                }
            };
        }

        // On Android 12 and later, a missing permission returns before isLocationInited is set, so
        // runTimer retries every 30 s.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if(locationManager.hasProvider(LocationManager.GPS_PROVIDER) || locationManager.hasProvider(LocationManager.NETWORK_PROVIDER)){
                if(ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED ){
                    MyLog.e(TAG, "initLocation checkSelfPermission error ");
                    return;
                }

            }
        }

        if (!isLocationInited) {
            try {
                // Network provider only, at most one update per second, with no minimum distance.
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, locationListener);
                MyLog.d(TAG, "initLocation ok,requestLocationUpdates");
            } catch (Exception e) {
                MyLog.e(TAG, "initLocation error:" + Log.getStackTraceString(e));
            }
        }
        // Set even when the request throws, so a failed request is not retried until stopLocation
        // clears it.
        isLocationInited = true;
    }

    private void stopLocation() {
        if (locationManager != null && locationListener != null) {
            locationManager.removeUpdates(locationListener);
        }
        // Clearing the flag lets runTimer request updates again on its next tick.
        isLocationInited = false;
        MyLog.w(TAG, "stopLocation ok");
    }


    private void startPing() {
        lastPongTime = System.currentTimeMillis();
        // Fires every 1000 ms after a 1000 ms delay on the io scheduler, so the checks below run
        // off the main thread.
        pingDisposable = Observable.interval(1000, 1000, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(l -> {
                    try {
                        // Outside work, lastPongTime is kept fresh each tick, so resuming work
                        // does not start with a stale pong and an immediate timeout.
                        if (MyUtil.isAWork() && MyUtil.isWorkTime()) {
                            // ping
                            if (!BleCenterUtil.getInstance(context).isBleConnected()) {
                                sendPing2Host();
                                scanWifi();
                            }
                            isInBlack();
                        } else {
                            Log.e(TAG, "startPing: not work");
                            lastPongTime = System.currentTimeMillis();
                        }
                        // Ticks once per second, so callBackLeftTime counts down in seconds. Once
                        // it reaches 0, message 8 is sent on every tick for as long as isCalling
                        // stays true.
                        if (callBackLeftTime > 0) {
                            callBackLeftTime--;
                            MyLog.d(TAG, "callBackLeftTime:%s", callBackLeftTime);
                        }
                        if (callBackLeftTime <= 0 && isCalling) {
                            mHandler.sendEmptyMessage(8);
                            cancelbackTipsTimer();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
    }

    private void cancelbackTipsTimer() {
        if (backTipsTimer != null) {
            backTipsTimer.cancel();
            backTipsTimer = null;
            MyLog.w(TAG, "cancel backTipsTimer");
        }
    }

    /**
     * A pong older than 5 s counts as a timeout. With no timeout, or with a BLE link and a
     * connected device, the service is never "in black". With Bluetooth off it always is. With
     * Bluetooth on but unconnected, it is only when minDist2s is positive and beyond
     * ALERT_DISTANCE, so a distance of 0 keeps it out.
     */
    private void isInBlack() {
        if (System.currentTimeMillis() - lastPongTime >= 5000) {
            if (BleCenterUtil.getInstance(context).isBleConnected() == true && BleCenterUtil.getInstance(context).getConnectedDevice() != null) {
                isInBlack = false;
            } else {
                // ble关闭
                if (!mBluetoothAdapter.isEnabled()) {
                    if (!isInBlack) {
                        MyLog.e(TAG, "pong timeout, ble not open -> inblack");
                    }
                    isInBlack = true;
                } else {
                    // ble 开启但未连接
                    if (minDist2s > 0 && minDist2s > ALERT_DISTANCE) {
                        if (!isInBlack) {
                            MyLog.e(TAG, "pong timeout, ble open -> inblack ,minDis:" + minDist2s);
                        }
                        isInBlack = true;
                    } else {
                        if (isInBlack) {
                            MyLog.e(TAG, "pong timeout, ble open -> not inblack ,minDis:" + minDist2s);
                        }
                        isInBlack = false;
                    }
                }
            }
        } else {
            if (isInBlack) {
                MyLog.e(TAG, "pong ok, -> not inblack");
            }
            isInBlack = false;
        }
        // 更新在位
        if (isInBlack) {
            if (isInPosition) {
                cancelinPositionTimer();
                updatePositionStatus(false);
                isInPosition = false;
                ScanDevices.getInstance(context).startScan("lmt_host", "isInBlack");
            }
        } else {
            // Also reschedules when the server's position state is not 1, even if the local flag
            // is already true.
            if (!isInPosition || LmtApplication.phone.getPositionState() != 1) {
                if (inPositionTimer == null) {
                    MyLog.e(TAG, "isInPosition after 5s");
                    inPositionTimer = new Timer();
                    inPositionTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            updatePositionStatus(true);
                            isInPosition = true;
                            inPositionTimer = null;
                        }
                    }, 5000);
                }
            }
        }
    }

    volatile Timer inPositionTimer;

    private void cancelinPositionTimer() {
        if (inPositionTimer != null) {
            inPositionTimer.cancel();
            inPositionTimer = null;
            Log.w(TAG, "cancelinPositionTimer: ");
        }
    }

    private void updateInBlackUi() {
        if (MyUtil.isStoreWork() && MyUtil.isAWork() && MyUtil.isPhoneWork()) {
            if (isInBlack) {
                // Alarm 13 is raised once per entry into "in black". On leaving it, the alarm
                // becomes 1 only if the strongest scan RSSI is above -99, its distance exceeds
                // ALERT_DISTANCE and the device was still in the last second; otherwise it becomes
                // 0.
                if (lastAlarmType != 13) {
                    MyLog.e(TAG, "isInBlack true, -->  outposition");
                    notifyAlarmType(13);
                }
            } else {
                if (lastAlarmType == 13) {
                    if (maxScanARssi > -99 && rssiToDistance(maxScanARssi, a1, n) > ALERT_DISTANCE
                            && isAccStopIn1s
                    ) {
                        MyLog.e(TAG, "isInBlack false, -->  alert");
                        notifyAlarmType(1);
                    } else {
                        MyLog.e(TAG, "isInBlack false, -->  normal");
                        notifyAlarmType(0);
                    }
                }
            }
        } else {
            // Outside full work time, any alarm is reset to 0.
            if (lastAlarmType != 0) {
                MyLog.e(TAG, "isInBlack?, not work -->  normal");
                notifyAlarmType(0);
            }
        }
    }

    private void startSensorLog() {
        MyLog.d(TAG, "startSensorLog: ");
        // sensor
        Observable.interval(1000, 10, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(l -> {
                    try {
                        if (!MyUtil.isAllWork()) {
                            return;
                        }
                        String sensorData = String.format("'%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s\r\n", dateFormat.format(new Date()),
                                accVals[0], accVals[1], accVals[2],
                                gyroscopeVals[0], gyroscopeVals[1], gyroscopeVals[2],
                                linearAccVals[0], linearAccVals[1], linearAccVals[2],
                                magneticVals[0], magneticVals[1], magneticVals[2]);
                        sensorDataQueue.add(sensorData);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });

        // 连接wifi rssi，扫描wifi rssi
        Observable.interval(1000, 40, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(l -> {
                    try {
                        if (!MyUtil.isAllWork()) {
                            return;
                        }
                        now = dateFormat.format(new Date());
                        connectRssiQueue.add(String.format("'%s,%s\r\n", now, rssi));
                        String scanRssiStr = "";
                        for (String key : ScanDevices.scanMap.keySet()) {
                            scanRssiStr += String.format("'%s,%s,%s\r\n", now, key, ScanDevices.scanMap.get(key));
                        }
                        scanRssiQueue.add(scanRssiStr);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
    }

    SimpleDateFormat dateFormat;
    LimitedQueue<String> sensorDataQueue;
    LimitedQueue<String> connectRssiQueue;
    LimitedQueue<String> scanRssiQueue;
    String now;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            //横屏
            MyLog.d(TAG, "onConfigurationChanged: 横屏 ");
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            //竖屏
            MyLog.d(TAG, "onConfigurationChanged: 竖屏 ");
        }
    }

    /**
     * xhat and p carry the filter state between calls; both are null on the first call. The result
     * is the mean of the filtered values cast to int, so it truncates toward zero (-67.8 becomes
     * -67). It returns 0 if filtering fails.
     */
    private int kalman() {
        double rssi = 0;
        try {
            int size = rssiQueue1s.size();
            double[] data = new double[size];
            for (int i = 0; i < rssiQueue1s.size(); i++) {
                data[i] = rssiQueue1s.get(i);
            }
            Map<String, Object> map = WeaveFilter.kalman(data, size, xhat, p);
            double[] resultDouble = (double[]) map.get("data");
            xhat = resultDouble[resultDouble.length - 1];
            p = (Double) map.get("p");
            rssi = avgArray(resultDouble);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return (int) rssi;

    }

    /**
     * An empty window counts as stopped. Samples at or below 0.25 count as still, and at least 80%
     * must be still; with 10 samples, 8 are needed.
     */
    private boolean isAccStopIn1s() {
        if (accValQueue1s.isEmpty()) {
            return true;
        }
        double accMax = 0;
        int noneZeroAccValCount = 0;
        for (double v : accValQueue1s) {
            if (v > accMax) {
                accMax = v;
            }
            if (v <= 0.25) {
                noneZeroAccValCount++;
            }
        }
        Log.d(TAG, String.format("accMaxIn1s: %.2f %s", accMax, accValQueue1s.print()));
        if (noneZeroAccValCount >= accValQueue1s.size() * 0.8) {
            return true;
        }
        return false;
    }

    /**
     * An empty queue is never stopped. Exactly three true entries are required, whatever the queue
     * size.
     */
    private boolean isAccStopIn3s() {
        if (accStopQueue3s.isEmpty()) {
            return false;
        }
        int stopCount = 0;
        for (boolean v : accStopQueue3s) {
            if (v) {
                stopCount++;
            }
        }
        if (stopCount == 3) {
            return true;
        }
        return false;
    }

    /**
     * An empty queue is never moving. Moving means no entry was stopped.
     */
    private boolean isAccMoveIn3s() {
        if (accStopQueue3s.isEmpty()) {
            return false;
        }
        int stopCount = 0;
        for (boolean v : accStopQueue3s) {
            if (v) {
                stopCount++;
            }
        }
        if (stopCount == 0) {
            return true;
        }
        return false;
    }


    /**
     * True only when the queue is non-empty and every entry is true.
     */
    private boolean isTurnIn3S() {
        if (turnQueue3s.isEmpty()) {
            return false;
        }
        int turnCount = 0;
        for (boolean v : turnQueue3s) {
            if (v) {
                turnCount++;
            }
        }
        if (turnCount == turnQueue3s.size()) {
            return true;
        }
        return false;
    }

    /**
     * True only when the queue is non-empty and every entry is true.
     */
    private boolean isWalkIn2S() {
        if (walkQueue2s.isEmpty()) {
            return false;
        }
        int stepCount = 0;
        for (boolean v : walkQueue2s) {
            if (v) {
                stepCount++;
            }
        }
        if (stepCount == walkQueue2s.size()) {
            return true;
        }
        return false;
    }

    volatile Timer runTimer;

    /**
     * First run after 10 s, then every 30 s. runTime is whole seconds since createTime.
     */
    private void runTimer() {
        runTimer = new Timer();
        runTimer.schedule(new TimerTask() {
            long runTime = 0;
            @Override
            public void run() {
                try {
                    boolean isAllWork = MyUtil.isAllWork();
                    runTime = (System.currentTimeMillis() - createTime) / 1000;
                    // device connect mac
                    String deviceMac = "";
                    if (BleCenterUtil.getInstance(context).getConnectedDevice() != null) {
                        deviceMac = BleCenterUtil.getInstance(context).getConnectedDevice().getAddress();
                    }
                    MyLog.d(TAG, "runTimer:%s" +
                                    " iswork:%s isPauseAlarm:%s" +
                                    " connectMac:%s" +
                                    " param:%s-%s isCharging:%s isStopAndCharging:%s",
                            CommUtil.secondsTostr(runTime),
                            isAllWork, isPauseAlarm,
                            deviceMac,
                            WARN_DISTANCE, ALERT_DISTANCE,
                            isCharging,
                            isStopAndCharging());

                    rePublish();

                    // 初始化悬浮窗和定位
                    if (!isOverlayInited) {
                        mHandler.sendEmptyMessage(7);
                    }
                    if (!isLocationInited) {
                        initLocation();
                    }

                    // Posts IS_WORK_CHANGED once per transition, not every tick.
                    if (isAllWork != lastIsWork) {
                        EventBus.getDefault().post(new MessageEvent("IS_WORK_CHANGED", ""));
                        lastIsWork = isAllWork;
                    }

                    // 设置duty状态
                    if (isAllWork && !StringUtils.isEmpty(deviceMac)) {
                        // 看护员设备已连接
                        MyUtil.enableDutyState(context, deviceMac);
                    } else {
                        MyUtil.disableDutyState(context);
                    }

                    if (isAllWork) {
                        // While stopped and charging, the Bluetooth, Wi-Fi and BLE checks and
                        // checkPrediction are skipped.
                        if (!isStopAndCharging()) {
                            isBtEnabled();
                            checkWifi();

                            BleCenterUtil.getInstance(context).checkBle();
                        }
                    } else {
                        stopWork();
                    }

                    if (isAllWork) {
                        if (StringUtils.isEmpty(deviceMac)) {
                            // 看护员设备未连接
                            if (!ScanDevices.getInstance(context).isScanning() && !BleCenterUtil.getInstance(context).isConnecting()) {
                                MyLog.e(TAG, "蓝牙未连接,startScan");
                                ScanDevices.getInstance(context).startScan("lmt_host", "checkNotConnect");
                            } else {
                                MyLog.e(TAG, "startScan fail, isScanning:%s isConnecting:%s",
                                        ScanDevices.getInstance(context).isScanning(),
                                        BleCenterUtil.getInstance(context).isConnecting());
                            }
                        } else {
                            checkConnectMyHost();
                            if (!isStopAndCharging()) {
                                checkPrediction();
                            }
                        }
                    }

                } catch (Exception e) {
                    MyLog.e(TAG, "runTimer:" + e.toString());
                }
            }
        }, 10 * 1000, 30 * 1000);
    }

    /**
     * Charging alone is not enough; the last one-second acceleration window must also be still.
     */
    private boolean isStopAndCharging() {
        return isCharging && isAccStopIn1s;
    }

    /**
     * Only with network and MQTT up and a phone with a host id. It pushes the local position and
     * BLE link state whenever the server's value disagrees; a server value of 1 means in position
     * or connected.
     */
    private void checkBlePositionState() {
        if (CommUtil.isAvailable() && MqttUtil.getInstance().isConnected()) {
            if (LmtApplication.phone != null && !StringUtils.isEmpty(LmtApplication.phone.getHostId())) {
                if (LmtApplication.phone.getPositionState() != 1 && isInPosition) {
                    MyLog.e(TAG, "checkBlePositionState, server isInPosition = 0 , updatePositionStatus = 1");
                    updatePositionStatus(true);
                } else if (LmtApplication.phone.getPositionState() == 1 && !isInPosition) {
                    MyLog.e(TAG, "checkBlePositionState, server isInPosition = 1 , updatePositionStatus = 0");
                    updatePositionStatus(false);
                }

                if (LmtApplication.phone.getBleConnState() != 1 && BleCenterUtil.getInstance(context).isBleConnected()) {
                    MyLog.e(TAG, "checkBlePositionState, server isBleConnected = 0 , updateBleStatus = 1");
                    updateBleStatus(true);
                } else if (LmtApplication.phone.getBleConnState() == 1 && !BleCenterUtil.getInstance(context).isBleConnected()){
                    MyLog.e(TAG, "checkBlePositionState, server isBleConnected = 1 , updateBleStatus = 0");
                    updateBleStatus(false);
                }
            }
        }
    }
}
