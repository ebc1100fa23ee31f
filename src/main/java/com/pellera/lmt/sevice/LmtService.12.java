package com.pellera.lmt.sevice;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.SensorEventListener;
import android.net.wifi.WifiManager;
import android.net.wifi.rtt.RangingRequest;
import android.net.wifi.rtt.RangingResult;
import android.net.wifi.rtt.RangingResultCallback;
import android.net.wifi.rtt.WifiRttManager;
import android.os.BatteryManager;
import android.os.Binder;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.StringUtils;
import com.blankj.utilcode.util.ThreadUtils;
import com.blankj.utilcode.util.TimeUtils;
import com.pellera.common.Common;
import com.pellera.common.model.LmtAlarmLog;
import com.pellera.common.model.LmtHost;
import com.pellera.common.model.LmtPhone;
import com.pellera.common.utils.LimitedQueue;
import com.pellera.common.utils.MyLog;
import com.pellera.lmt.AppDb;
import com.pellera.lmt.LmtApplication;
import com.pellera.lmt.entity.RePublishMsg;
import com.pellera.lmt.fftacc.UltimateWalkRunDetector;
import com.pellera.lmt.receiver.RebootReceiver;
import com.pellera.lmt.utils.MqttUtil;
import com.tencent.mmkv.MMKV;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.stream.IntStream;

/**
 * Background service that reports this phone's BLE, position and battery state over MQTT, keeps
 * Wi-Fi RTT distances and motion history, and schedules the daily reboot alarm.
 */
public class LmtService extends Service implements SensorEventListener {
    private String TAG = "LmtService";

    private Context context;


    volatile UltimateWalkRunDetector ultimateWalkRunDetector;
    WifiManager wifiManager;
    WifiRttManager wifiRttManager;
    boolean hasWifiRtt;

    /**
     * Static so other classes can read it; it is written only by updatePositionStatus after a
     * successful publish call.
     */
    public static volatile boolean isInPosition;

    volatile boolean isBleRealConnected;
    private volatile ConcurrentHashMap<Integer, LmtAlarmLog> curAlarmLogMap;


    private volatile LimitedQueue<Double> rttDisQueue;
    /**
     * Nearest RTT distance in metres from the last ranging round, or -1 when that round had no
     * usable success.
     */
    private volatile double rttDis;
    private long rttTime;



    volatile boolean isWalking;

    private LimitedQueue<Boolean> walkingStateHistory;

    /**
     * Publishes only when a phone id is known; otherwise it logs and drops the update. QoS 2, not
     * retained. Only one of connect or disconnect time is set, matching the state.
     */
    private void updateBleStatus(boolean connected) {
        if (LmtApplication.phone == null || StringUtils.isEmpty(LmtApplication.phone.getPhoneId())) {
            MyLog.w(TAG, "updateBleStatus %s ,phone|id = null", connected);
            return;
        }
        LmtPhone updatePhone = new LmtPhone();
        updatePhone.setPhoneId(LmtApplication.phone.getPhoneId());
        updatePhone.setHostId(LmtApplication.phone.getHostId());
        updatePhone.setBleConnState(connected ? 1 : 0);
        if (connected) {
            updatePhone.setBleConnTime(TimeUtils.getNowString());
        } else {
            updatePhone.setBleDisconnTime(TimeUtils.getNowString());
        }
        MyLog.d(TAG, "updateBleStatus: %s %s", updatePhone.getPhoneId(), updatePhone.getBleConnState());
        MqttUtil.getInstance().publish("/lmt/updatePhone", 2, GsonUtils.toJson(updatePhone), false);
    }


    /**
     * isInPosition changes only when the phone id is known, so a missing phone leaves the flag as
     * it was. useCnt and useTime default to 0 when never stored.
     */
    private void updatePositionStatus(boolean b) {
        if (LmtApplication.phone == null || StringUtils.isEmpty(LmtApplication.phone.getPhoneId())) {
            MyLog.w(TAG, "updatePositionStatus %s ,phone|id = null", b);
            return;
        }
        LmtPhone updatePhone = new LmtPhone();
        updatePhone.setPhoneId(LmtApplication.phone.getPhoneId());
        updatePhone.setHostId(LmtApplication.phone.getHostId());
        updatePhone.setPositionState(b ? 1 : 0);
        if (b) {
            updatePhone.setInPositionTime(TimeUtils.getNowString());
        } else {
            updatePhone.setOutPositionTime(TimeUtils.getNowString());
        }
        int useCnt = MMKV.defaultMMKV().getInt("useCnt", 0);
        int useTime = MMKV.defaultMMKV().getInt("useTime", 0);
        updatePhone.setUseCnt(useCnt);
        updatePhone.setUseTime(useTime);
        MqttUtil.getInstance().publish("/lmt/updatePhone", 2, GsonUtils.toJson(updatePhone), false);
        MyLog.d(TAG, "updatePositionStatus: %s %s", updatePhone.getPhoneId(), updatePhone.getPositionState());
        isInPosition = b;
    }

    /**
     * Publishes the current BLE connection state. level, phonecell and wifirssi only appear in the
     * warning log.
     */
    private void updateBattery(int level, String phonecell, int wifirssi) {
        if (LmtApplication.phone == null || StringUtils.isEmpty(LmtApplication.phone.getPhoneId())) {
            MyLog.w(TAG, "updateBattery %s %s %s ,phone|id = null", level, phonecell, wifirssi);
            return;
        }
        LmtPhone updatePhone = new LmtPhone();
        updatePhone.setPhoneId(LmtApplication.phone.getPhoneId());
        updatePhone.setHostId(LmtApplication.phone.getHostId());
        updatePhone.setBleConnState(isBleRealConnected ? 1 : 0);
        if (isBleRealConnected) {
            updatePhone.setBleConnTime(TimeUtils.getNowString());
        } else {
            updatePhone.setBleDisconnTime(TimeUtils.getNowString());
        }
        MyLog.d(TAG, "updateConnectStatus: %s %s", updatePhone.getPhoneId(), updatePhone.getBleConnState());
        MqttUtil.getInstance().publish("/lmt/updatePhone", 2, GsonUtils.toJson(updatePhone), false);
    }


    /**
     * With no store loaded, auto-cancel counts as on.
     */
    private boolean isAutoCancel() {
        if (LmtApplication.store == null) {
            return true;
        }
        return LmtApplication.store.getAutoCancel() == 1;
    }

    int lastPlugged;
    volatile int lastLowBattery;

    /**
     * Defaults to 9:30, or the store's "H:mm" start time. The alarm fires five minutes earlier,
     * and moves one day ahead if that moment has passed. Example: start "22:00" at 22:10 gives
     * 21:55 tomorrow.
     */
    private void scheduleReboot() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, 9);
        calendar.set(Calendar.MINUTE, 30);
        calendar.set(Calendar.SECOND, 0);
        if (LmtApplication.store != null) {
            String rebootTime = LmtApplication.store.getStartTime();
            if (!StringUtils.isEmpty(rebootTime)) {
                // Expects a colon and numeric parts; any other form throws here.
                calendar.set(Calendar.HOUR_OF_DAY, Integer.valueOf(rebootTime.split(":")[0]));
                calendar.set(Calendar.MINUTE, Integer.valueOf(rebootTime.split(":")[1]));
            }
        }
        calendar.add(Calendar.MINUTE, -5);
        if (System.currentTimeMillis() >= calendar.getTimeInMillis()) {
            calendar.add(Calendar.HOUR, 24);
        }

        AlarmManager am = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        Intent intent = new Intent(context, RebootReceiver.class);
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // Same request code and intent, so cancelling first leaves at most one pending reboot
        // alarm.
        am.cancel(pi);
        Log.d(TAG, "cancel rebootIntent");
        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pi);
        MyLog.w(TAG, "scheduleReboot at: %s", calendar.getTime().toString());
    }

    /**
     * All writeFile overloads append as UTF-8 and share the instance lock, so their writes never
     * interleave. A null file is ignored. The file is opened, and so created, even when the text
     * is empty. Errors are only printed.
     */
    private synchronized void writeFile(File logFile, List<String> logList) {
        if (logFile == null) {
            return;
        }
        OutputStream fos = null;
        try {
            fos = new FileOutputStream(logFile, true);
            StringBuilder sb = new StringBuilder();
            for (String s : logList) {
                sb.append(s);
            }
            if (!StringUtils.isEmpty(sb.toString())) {
                fos.write(sb.toString().getBytes(StandardCharsets.UTF_8));
                fos.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private synchronized void writeFile(File logFile, LimitedQueue<String> logList) {
        if (logFile == null) {
            return;
        }
        OutputStream fos = null;
        try {
            Log.d(TAG, "writeFile: " + logFile.getAbsolutePath());
            fos = new FileOutputStream(logFile, true);
            StringBuilder sb = new StringBuilder();
            for (String s : logList) {
                sb.append(s);
            }
            if (!StringUtils.isEmpty(sb.toString())) {
                fos.write(sb.toString().getBytes(StandardCharsets.UTF_8));
                fos.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private synchronized void writeFile(File logFile, String log) {
        if (logFile == null) {
            return;
        }
        OutputStream fos = null;
        try {
            fos = new FileOutputStream(logFile, true);
            StringBuilder sb = new StringBuilder();
            sb.append(log);
            if (!StringUtils.isEmpty(sb.toString())) {
                fos.write(sb.toString().getBytes(StandardCharsets.UTF_8));
                fos.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Does nothing while stopped and charging. wifirssi is reset to -99 first, so -99 stays until
     * a fresh value is written.
     */
    private void scanWifi() {
        if (isStopAndCharging()) {
            return;
        }
        MMKV.defaultMMKV().putInt("wifirssi", -99);
        wifiManager.startScan();
        wifiRtt(context);
    }

    /**
     * Ranges to every known RTT-capable AP in one request. It returns silently without RTT
     * hardware, APs, an available manager, or both location and nearby-Wi-Fi permissions.
     */
    private void wifiRtt(Context ctx) {
        if (!hasWifiRtt) {
            return;
        }
        if (Common.rttSupportedAPs.isEmpty()) {
            Log.w(TAG, "wifiRtt: rttSupportedAPs.isEmpty");
            return;
        }
        if (wifiRttManager == null || !wifiRttManager.isAvailable()) {
            return;
        }


        RangingRequest.Builder builder = new RangingRequest.Builder();
        for (String bssid : Common.rttSupportedAPs.keySet()) {
            builder.addAccessPoint(Common.rttSupportedAPs.get(bssid));
        }
        RangingRequest rangingRequest = builder.build();
        ExecutorService executorService = ThreadUtils.getCachedPool();
        if (ActivityCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(ctx, Manifest.permission.NEARBY_WIFI_DEVICES) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        wifiRttManager.startRanging(rangingRequest, executorService, new RangingResultCallback() {
            @Override
            public void onRangingFailure(int i) {
                Log.e(TAG, "rtt onRangingFailure: " + i);

            }

            @Override
            public void onRangingResults(@NonNull List<RangingResult> list) {
                // -1 marks "no distance yet". Negative distances are skipped, so only results of 0
                // or more can win.
                double minDis = -1;
                for (RangingResult rangingResult : list) {
                    if (rangingResult.getStatus() == RangingResult.STATUS_SUCCESS) {
                        Log.i(TAG, "rtt ok: " + rangingResult.toString());
                        // Set for every successful result, including ones whose distance is then
                        // skipped.
                        rttTime = System.currentTimeMillis();
                        // Millimetres to metres, e.g. 2500 gives 2.5.
                        double dd = rangingResult.getDistanceMm() / 1000.0f;
                        if (dd < 0) {
                            continue;
                        }
                        if (minDis == -1 || dd < minDis) {
                            minDis = dd;
                        }
                    } else {
                        Log.d(TAG, "rtt error: " + rangingResult.toString());
                    }
                }
                rttDis = minDis;
                // Only positive distances enter the queue. A round with no success still
                // overwrites rttDis with -1.
                if (rttDis > 0) {
                    rttDisQueue.add(rttDis);
                }
            }
        });
    }

    private void getPositionByMultiAp() {
        for (LmtHost lmtHost : LmtApplication.hostList) {

        }
    }



    /**
     * Runs on a pool thread. Each stored message is deleted only after its publish call returns
     * and a 100 ms pause, so a throw keeps it for the next pass. Nothing is sent while MQTT is
     * disconnected.
     */
    public void rePublish() {
        ThreadUtils.getCachedPool().submit(new Runnable() {
            @Override
            public void run() {
                if (MqttUtil.getInstance().isConnected()) {
                    if (AppDb.getDb(context) == null) {
                        return;
                    }
                    List<RePublishMsg> rePublishMsgList = AppDb.getDb(context).getRepublishMsgDao().getAll();
                    if (!rePublishMsgList.isEmpty()) {
                        MyLog.d(TAG, "rePublishMsgList: " + rePublishMsgList.size());
                    }
                    Iterator<RePublishMsg> it = rePublishMsgList.iterator();
                    while (it.hasNext()) {
                        RePublishMsg rePublishMsg = it.next();
                        MqttUtil.getInstance().publish(rePublishMsg.getTopic(), rePublishMsg.getQos(), rePublishMsg.getPayload(), rePublishMsg.isRetained(), false);
                        MyLog.d(TAG, "rePublish:%s %s", rePublishMsg.getTopic(), new String(rePublishMsg.getPayload(), StandardCharsets.UTF_8));
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        AppDb.getDb(context).getRepublishMsgDao().delete(rePublishMsg);
                    }
                }
            }
        });
    }

    /**
     * Fields rather than locals because the lambdas below cannot assign captured locals.
     */
    double sumX;
    double sumY;
    double sumXY;
    double sumXX;
    double avg;
    double variance;

    /**
     * Least-squares slope of y against its index 0..n-1. Example: [1,2,3] gives sums 3, 6, 8 and
     * 5, so (24-18)/(15-9) = 1. With fewer than two values the denominator is 0 and the result is
     * NaN.
     */
    private double getSlop(Double[] y) {
        int n = y.length;

        sumX = 0.0;
        sumY = 0.0;
        sumXY = 0.0;
        sumXX = 0.0;
        IntStream.range(0, n).forEach(i -> {
            sumX += i;
            sumY += y[i];
            sumXY += i * y[i];
            sumXX += i * i;
        });

        // Calculate slope (m)
        slope = (n * sumXY - sumX * sumY) / (n * sumXX - sumX * sumX);
        return slope;
    }

    LimitedQueue<Double> rssiAvgQueue5s;
    private double slope;
    private volatile int avgDownCnt;

    /**
     * Population variance, dividing by n, e.g. [-60,-62] gives avg -61 and variance 1. Empty input
     * gives 0 for both. Side effects: sets avg, updates avgDownCnt and appends avg to
     * rssiAvgQueue5s.
     */
    private double calculateVariance(Double[] data) {
        avg = Arrays.stream(data).mapToDouble(Double::doubleValue).average().orElse(0.0);
        // Compare with the previous average to count consecutive drops
        double lastAvgDelta = rssiAvgQueue5s.isEmpty() ? 0 : avg - rssiAvgQueue5s.getLast();
        // A drop of more than 0.5 from the last average counts. A rise above 0.6 resets the count.
        // Changes in between leave it unchanged.
        if (lastAvgDelta < -0.5) {
            avgDownCnt++;
        } else if (lastAvgDelta > 0.6) {
            avgDownCnt = 0;
        }

        rssiAvgQueue5s.add(avg);

        variance = Arrays.stream(data)
                .mapToDouble(val -> Math.pow(val - avg, 2))
                .average()
                .orElse(0.0);
        //方差,表示稳定程度,一般越稳定方差越小
        return variance;
    }

    private void setupWalkingDetector() {
        // 创建步行检测器
        ultimateWalkRunDetector = new UltimateWalkRunDetector(context, new UltimateWalkRunDetector.WalkRunListener() {
            @Override
            public void onMotionStateDetected(UltimateWalkRunDetector.MotionState state) {
                // Running and walking both count as walking.
                isWalking = state == UltimateWalkRunDetector.MotionState.RUNNING
                        || state == UltimateWalkRunDetector.MotionState.WALKING;
                walkingStateHistory.add(isWalking);
                if (isWalking) {
                    Log.w(TAG, "onMotionStateDetected: " + state);
                } else {
                    Log.d(TAG, "onMotionStateDetected: " + state);

                }
            }
        });
    }

    /**
     * Number of walking samples currently held in walkingStateHistory. Its upper bound is that
     * queue's capacity.
     */
    private int walkCntIn3s() {
        int walkCount = 0;
        for (boolean walking : walkingStateHistory) {
            if (walking) {
                walkCount++;
            }
        }
        return walkCount;
    }

    public class BatteryReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase(Intent.ACTION_BATTERY_CHANGED)) {
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                // BatteryManager plug values: 0 unplugged, 1 AC, 2 USB. Any other value, such as
                // wireless, calls no onChargeChange but is still stored as lastPlugged.
                int status = intent.getIntExtra("plugged", -1);
                MyLog.i(TAG, "电源改变" + intent.getExtras().toString());
                // lastPlugged starts at 0, so a first broadcast reporting unplugged triggers
                // nothing.
                if (lastPlugged != status) {
                    switch (status) {
                        case 0:
                            onChargeChange(false);
                            MyLog.d(TAG, "未充电");
                            break;
                        case 1:
                        case 2:
                            MyLog.d(TAG, "充电中: " + (status == 1 ? "AC" : "USB"));
                            onChargeChange(true);
                            break;
                    }
                } else {
                    MyLog.d(TAG, "onReceive: 没插拔,电量改变" + level);
                }
                lastPlugged = status;
                if (LmtApplication.store != null) {
                    // Edge-triggered on the threshold crossing. A missing level reads as -1 and so
                    // counts as low whenever the threshold is positive. lastLowBattery starts at
                    // 0, so only a low first reading sends anything.
                    int lowBattery = level < LmtApplication.store.getLowBattery() ? 1 : 0;
                    if (lowBattery != lastLowBattery) {
                        if (lowBattery == 1) {
                            MyLog.w(TAG, "低电提醒: %s < %s", level, LmtApplication.store.getLowBattery());
                            sendAlarmLog2Server(3, LmtApplication.phone.getHostId(), LmtApplication.phone.getHostName());
                        } else if (lowBattery == 0) {

                            MyLog.w(TAG, "取消低电提醒: %s >= %s", level, LmtApplication.store.getLowBattery());
                            // Makes sure a type-3 entry exists in curAlarmLogMap before sending
                            // the auto-cancel for it.
                            LmtAlarmLog lowBatteryAlarmLog = curAlarmLogMap.get(3);
                            if (lowBatteryAlarmLog == null) {
                                lowBatteryAlarmLog = new LmtAlarmLog();
                                lowBatteryAlarmLog.setHostId(LmtApplication.phone.getHostId());
                                lowBatteryAlarmLog.setPhoneId(LmtApplication.phone.getPhoneId());
                                lowBatteryAlarmLog.setAlarmType(3);
                                curAlarmLogMap.put(3, lowBatteryAlarmLog);
                            }
                            sendAutoCancelAlarmLog2Server(3, 2);
                        }
                        lastLowBattery = lowBattery;
                    }
                }


            }
        }
    }

    private void bleNotConnectReboot() {
    }

    private void testBleCmd() {
    }

    private void disableStatusBar() {
    }

    private void enableStatusBar() {
    }


    private void addDiffList() {

    }

    private void initData() {
    }

    public class LmtServiceBinder extends Binder {
        /**
         * Gives locally bound clients the running service instance.
         */
        public LmtService getService() {
            return LmtService.this;
        }
    }

}
