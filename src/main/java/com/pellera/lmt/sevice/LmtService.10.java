package com.pellera.lmt.sevice;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.hardware.SensorEventListener;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.TextView;
import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.FlashlightUtils;
import com.blankj.utilcode.util.JsonUtils;
import com.blankj.utilcode.util.PathUtils;
import com.blankj.utilcode.util.StringUtils;
import com.blankj.utilcode.util.ThreadUtils;
import com.blankj.utilcode.util.TimeUtils;
import com.pellera.common.Common;
import com.pellera.common.model.LmtHost;
import com.pellera.common.utils.LimitedQueue;
import com.pellera.common.utils.MobileStatus;
import com.pellera.common.utils.MyLog;
import com.pellera.common.utils.OkHttpUtil;
import com.pellera.common.utils.ResponseCallback;
import com.pellera.common.utils.UdpUtil;
import com.pellera.common.utils.bluetooth.BleCenterUtil;
import com.pellera.common.utils.bluetooth.BleClientUtil;
import com.pellera.lmt.LmtApplication;
import com.pellera.lmt.R;
import com.pellera.lmt.receiver.WifiScanReceiver;
import com.pellera.lmt.receiver.WifiStateReceiver;
import com.pellera.lmt.utils.AudioMeter;
import com.pellera.lmt.utils.MqttUtil;
import com.pellera.lmt.utils.MyUtil;
import com.pellera.lmt.utils.ScanDevices;
import com.pellera.lmt.utils.StepDetector;
import com.elvishew.xlog.LogUtils;
import com.tencent.mmkv.MMKV;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;
import org.tensorflow.lite.Interpreter;

/**
 * Service that re-evaluates the alarm state about once a second, switches the alert and warn
 * overlays, and reacts to charger changes. Many fields are volatile because Rx io threads, Timer
 * threads and the main thread all touch them.
 */
public class LmtService extends Service implements SensorEventListener {
    /**
     * Threshold compared with the distance that rssiToDistance returns. In camera and gallery
     * apps, an alert fires only at or beyond this value.
     */
    private static volatile float ALERT_DISTANCE = 3.0F;
    private static volatile boolean isShowWarn;
    private String TAG = "LmtService";
    PowerManager.WakeLock wakeLock;

    volatile double chargingRssi;
    volatile double delta;
    private volatile TextView alertMsg, alarmMsg;
    private volatile View alertView;
    private volatile View blackView;
    private volatile View warnView;
    volatile BluetoothDevice connectedDevice;
    private Context context;
    OrientationEventListener orientationEventListener;
    volatile Disposable pingDisposable;
    BatteryReceiver batteryReceiver = new BatteryReceiver();
    WifiStateReceiver wifiStateReceiver = new WifiStateReceiver();
    WifiScanReceiver wifiScanReceiver = new WifiScanReceiver();
    volatile LmtHost myHost = null;
    float azimuth;
    volatile long alertTime;
    volatile long warnTime;
    private LimitedQueue<Double> distanceHistoryQueue;
    volatile boolean isPauseAlarm;
    private Handler mHandler;
    BroadcastReceiver btReceiver;
    private volatile boolean isOverlayInited;
    volatile LimitedQueue<Double> rssiQueue1s;
    volatile LimitedQueue<Double> rssiQueue3s;
    volatile int lastAlarmType;
    LimitedQueue<String> sensorDataQueue;
    LimitedQueue<String> connectRssiQueue;
    LimitedQueue<String> scanRssiQueue;

    @Override
    public void onDestroy() {
        MyLog.d(TAG, "onDestroy: ");
        // Cleared first so other code stops treating the service as running while teardown is
        // still in progress.
        LmtApplication.isServiceOn = false;
        EventBus.getDefault().unregister(this);

        showNormal("");

        if (wakeLock != null) {
            if (wakeLock.isHeld()) {
                wakeLock.release();
                Log.d(TAG, "wakeLock.release");
            }
        }

        try {
            if (audioMeter != null) {
                audioMeter.stopRecording();
            }
        } catch (Exception e) {
            MyLog.e(TAG, Log.getStackTraceString(e));
        }

        BleClientUtil.getInstance(context).stopBroadcast();
        BleCenterUtil.getInstance(context).disconnect("destroy");

        if (null != tflite) {
            tflite.close();
        }

        if (null != tfliteWifiFinger) {
            tfliteWifiFinger.close();
        }


        dispose(predictionDisposable);
        MyLog.w(TAG, "停止预测");
        dispose(wifiFingerDisposable);
        MyLog.w(TAG, "dispose(wifiFingerDisposable)");
        dispose(pingDisposable);
        MyLog.w(TAG, "dispose(pingDisposable)");
        cancelMaxVolumeTimer();
        cancelRunTimer();
        UdpUtil.getInstance().closeSocket();
        MqttUtil.getInstance().release();
        if (null != orientationEventListener) {
            orientationEventListener.disable();
        }

        FlashlightUtils.destroy();

        unregisterReceiver(btReceiver);
        unregisterReceiver(batteryReceiver);
        unregisterReceiver(wifiStateReceiver);
        unregisterReceiver(demoReceiver);
        unregisterReceiver(wifiScanReceiver);
        unregisterSensorListener();
    }

    private void cancelRunTimer() {
        // A cancelled Timer cannot schedule again, so the field is set to null. The next user must
        // then create a new Timer.
        if (null != runTimer) {
            runTimer.cancel();
            runTimer = null;
            Log.w(TAG, "cancelRunTimer: ");
        }
    }

    private int step;
    StepDetector stepDetector;

    private Interpreter tflite;
    private Interpreter tfliteWifiFinger;
    volatile AudioMeter audioMeter;

    private final AtomicBoolean isPrediction;


    private LimitedQueue<MobileStatus> modelQueue5s;//存放模型队列

    volatile Disposable predictionDisposable;
    volatile boolean isConnectMyHost, isAccStopIn1s;
    volatile int cnt;
    volatile Timer runTimer;

    private void checkPrediction() {
        // While the phone is stopped and charging, a lost prediction stream is deliberately not
        // restarted.
        if (isStopAndCharging()) {
            return;
        }
        if (predictionDisposable == null || predictionDisposable.isDisposed()) {
            MyLog.w(TAG, "预测线程丢失,拉起");
            pollPrediction();
        }
    }

    private void dispose(Disposable disposable) {
        // Null-safe and idempotent, so any stream can be disposed whether or not it was ever
        // started.
        if (null != disposable && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }


    volatile Timer pauseALarmTimer;


    private void pollPrediction() {
        // Only one prediction stream may exist. The old one is disposed before the queues it feeds
        // are cleared.
        dispose(predictionDisposable);
        MyLog.w(TAG, "停止预测");

        int delay = 0;
        MyLog.w(TAG, "开启预测");
        // The queues are emptied so the new stream never mixes samples from before the restart.
        distanceHistoryQueue.clear();
        rssiQueue1s.clear();
        rssiQueue3s.clear();
        modelQueue5s.clear();
        scanRssiQueue.clear();
        connectRssiQueue.clear();
        sensorDataQueue.clear();
        // A zero initial delay gives the first tick at once, with 500 ms between ticks.
        predictionDisposable = Observable.interval(delay, 500, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(aLong -> {
                    // If a tick arrives while the previous evaluation still holds the flag, it is
                    // dropped rather than queued.
                    if (isPrediction.compareAndSet(false, true)) {
                        try {
                            cnt++;
                            // Only every second tick goes on, so the alarm state is evaluated
                            // about once per second. The early return still passes through
                            // finally, which releases the flag.
                            if (cnt < 2) {
                                return;
                            }
                            cnt = 0;
                            if (!MyUtil.isAllWork()) {
                                return;
                            }

                            int alarmType = getAlarmType();
                            // Only the transition into type 1 stamps alertTime and schedules the
                            // sensor log. Staying in type 1 does neither.
                            if (alarmType == 1 && lastAlarmType != 1) {
                                alertTime = System.currentTimeMillis();
                                String topAppName = MyUtil.getTopAppName(context);
                                MyLog.d(TAG, "getTopApp:%s unChargeTime:%s ", topAppName, System.currentTimeMillis() - unChargeTime);
                                // in a camera or gallery app, only alert once the host is far enough away
                                if ("com.huawei.photos".equals(topAppName)
                                        || "com.huawei.camera".equals(topAppName)
                                ) {
                                    // The strongest RSSI in the 3 s queue gives the nearest recent
                                    // distance. The alert is suppressed unless even that distance
                                    // reaches ALERT_DISTANCE.
                                    double rssi = maxQueueD(rssiQueue3s);
                                    double distanceRssi = rssiToDistance(rssi, myHost.getA1(), myHost.getN().floatValue());
                                    if (distanceRssi >= ALERT_DISTANCE) {
                                        MyLog.d(TAG, "camera app, alert");
                                    } else {
                                        MyLog.w(TAG, "camera app, alert ignore...");
                                        // alertTime is already stamped at this point, but
                                        // notifyAlarmType is skipped for this tick.
                                        return;
                                    }
                                }
                                // The 3 s delay lets the log include samples recorded after the
                                // alert began.
                                new Timer().schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        saveSensorLog();
                                    }
                                }, 3000);
                            }

                            if (alarmType == 5 && lastAlarmType != 5) {
                                warnTime = System.currentTimeMillis();
                            }

                            // Hold rule: an alert cannot end within 2000 ms of alertTime. Leaving
                            // type 1 at 1.5 s is ignored, while leaving it at 2.1 s goes through.
                            if (lastAlarmType == 1 && alarmType != 1 && (System.currentTimeMillis() - alertTime < 2000)) {
                                MyLog.w(TAG, "alert less then 2s");
                                return;
                            }
                            // The same 2 s hold applies to warnings, but only when isShowWarn is
                            // set.
                            if (isShowWarn && lastAlarmType == 5 && alarmType != 5 && (System.currentTimeMillis() - warnTime < 2000)) {
                                MyLog.w(TAG, "warn less then 2s");
                                return;
                            }

                            // Once in type 1, no other state is reported until isAutoCancel()
                            // returns true.
                            if (lastAlarmType == 1 && !isAutoCancel()) {
                                MyLog.w(TAG, "等待解码");
                                return;
                            }

                            notifyAlarmType(alarmType);
                        } catch (Exception e) {
                            MyLog.e(TAG, "pollPrediction error: ", e);
                        } finally {
                            // The flag is released on every path, including the early returns
                            // above.
                            isPrediction.set(false);
                        }
                    }
                });
    }

    private void saveSensorLog() {
        MyLog.d(TAG, "saveSensorLog");
        String logFolderPath = PathUtils.getInternalAppFilesPath() + "/log/";
        // All files from one call share this yyyyMMddHHmmss prefix, so they can be grouped later.
        String now = TimeUtils.getNowString(new SimpleDateFormat("yyyyMMddHHmmss"));
        File sensorFile = new File(logFolderPath + now + "_sensor.csv");
        // An existing file with the same name is replaced, not appended to.
        FileUtils.createFileByDeleteOldFile(sensorFile);
        String[] macs = ScanDevices.scanMap.keySet().toArray(new String[0]);
        LimitedQueue<String> queue = new LimitedQueue<>(1000);
        // The sort only makes the logged MAC list stable. The list is not written to any file.
        Arrays.sort(macs);
        Log.d(TAG, "startData macs: " + Arrays.toString(macs));
        writeFile(sensorFile, "时间,加速度X,Y,Z,陀螺仪X,Y,Z,线性加速度X,Y,Z,磁场X,Y,Z\r\n");
        queue.clear();
        queue.addAll(sensorDataQueue);
        writeFile(sensorFile, queue);
        if (null != connectedDevice) {
            // The file name uses the connected address with its colons removed, e.g.
            // AA:BB:CC:DD:EE:FF becomes AABBCCDDEEFF.csv.
            File connectFile = new File(logFolderPath + now + "_" + connectedDevice.getAddress().replaceAll(":", "") + ".csv");
            FileUtils.createFileByDeleteOldFile(connectFile);
            queue.clear();
            queue.addAll(connectRssiQueue);
            writeFile(connectFile, queue);
        }
        File scanFile = new File(logFolderPath + now + "_scan_rssi.csv");
        FileUtils.createFileByDeleteOldFile(scanFile);
        queue.clear();
        queue.addAll(scanRssiQueue);
        writeFile(scanFile, queue);
        // The source queues are emptied so the next alert log starts with fresh samples.
        sensorDataQueue.clear();
        connectRssiQueue.clear();
        scanRssiQueue.clear();
    }

    private void cancelpauseALarmTimer() {
        if (null != pauseALarmTimer) {
            pauseALarmTimer.cancel();
            pauseALarmTimer = null;
            Log.w(TAG, "cancelpauseALarmTimer: ");
        }
    }


    double curRssi;
    volatile Disposable wifiFingerDisposable;

    private void saveWifiFingerData() {
        MyLog.d(TAG, "saveWifiFingerData");
        TimeUtils.getNowString(new SimpleDateFormat("yyyy-MM-dd"));
        String tempFolderPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS) +
                "/TEST/wififinger/";
        File logFile = new File(tempFolderPath + TimeUtils.getNowString(new SimpleDateFormat("yyyyMMddHHmmss")) + "_wififinger.csv");
        FileUtils.createOrExistsFile(logFile);
        int intervalSecond = 30;
        wifiFingerDisposable = Observable
                .interval(intervalSecond * 1000, intervalSecond * 1000, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(aLong -> {
                    try {
                        if (!WifiScanReceiver.wifiFingerList.isEmpty()) {
                            writeFile(logFile, WifiScanReceiver.wifiFingerList);
                            // The shared list is cleared after each write, so every batch is
                            // written only once.
                            WifiScanReceiver.wifiFingerList.clear();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
    }


    private void showAlert(String msg) {
        MyLog.w(TAG, "showAlert: %s unCharge:%s", msg, System.currentTimeMillis() - unChargeTime);
        if (isOverlayInited) {
            // The overlays are mutually exclusive. The others are hidden before the alert view is
            // shown.
            if (null != blackView && blackView.getVisibility() == View.VISIBLE) {
                blackView.setVisibility(View.GONE);
            }
            if (null != warnView && warnView.getVisibility() == View.VISIBLE) {
                warnView.setVisibility(View.GONE);
            }
            if (null != alertView && alertView.getVisibility() != View.VISIBLE) {
                // The text is set only when the view becomes visible. A new message arriving while
                // the alert is already up is not shown.
                alertView.setVisibility(View.VISIBLE);
                alertMsg.setText(msg);
            }
            Log.d(TAG, "showAlert getVisibility: " + alertView.getVisibility());
        } else {
            MyLog.e(TAG, "showAlert error: isOverlayInited?");
        }
        // The sound plays and the status bar is disabled even when the overlay was never set up.
        playSound(true);
        disableStatusBar();
    }

    private void showWarn(String msg) {
        // With isShowWarn off, only the pls_charge message may show a warning.
        if (!isShowWarn && !getResources().getString(R.string.pls_charge).equals(msg)) {
            return;
        }
        MyLog.w(TAG, "showWarn: %s", msg);
        if (isOverlayInited) {
            if (null != alertView && alertView.getVisibility() == View.VISIBLE) {
                alertView.setVisibility(View.GONE);
            }
            if (null != blackView && blackView.getVisibility() == View.VISIBLE) {
                blackView.setVisibility(View.GONE);
            }
            if (null != warnView && warnView.getVisibility() != View.VISIBLE) {
                warnView.setVisibility(View.VISIBLE);
                alarmMsg.setText(msg);
            }
        }
        playSound(false);
        // A warning re-enables the status bar, which an alert disables.
        enableStatusBar();
    }

    private void uploadWifiFingerData() {
        String today = TimeUtils.getNowString(new SimpleDateFormat("yyyyMMddHHmmss"));
        String tempFolderPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS) +
                "/TEST/wififinger/";
        List<File> fileList = FileUtils.listFilesInDir(tempFolderPath);
        // When there is nothing to upload, or phone or store id is missing, recording simply
        // starts again.
        if (fileList.isEmpty() || StringUtils.isEmpty(LmtApplication.phone.getPhoneId()) || StringUtils.isEmpty(LmtApplication.phone.getStoreId())) {
            saveWifiFingerData();
            return;
        }
        ThreadUtils.getCachedPool().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    String tempFilePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS) +
                            "/TEST/" + today + ".zip";
                    LogUtils.compress(tempFolderPath, tempFilePath);
                    MyLog.d(TAG, "uploadWifiFingerData zip：" + tempFilePath + " size:" + FileUtils.getSize(tempFilePath));
                    Map<String, Object> params = new HashMap<>();
                    params.put("devType", 2);
                    params.put("phoneId", LmtApplication.phone.getPhoneId());
                    params.put("phoneName", LmtApplication.phone.getPhoneName());
                    params.put("storeId", LmtApplication.phone.getStoreId());
                    params.put("storeName", LmtApplication.phone.getStoreName());
                    OkHttpUtil.getInstance(context).postFile(Common.API_URL + "uploadWifiFingerFile",
                            params, tempFilePath, new ResponseCallback() {
                                @Override
                                public void onResponse(String res) {
                                    MyLog.d(TAG, "uploadWifiFingerData :%s", res);
                                    new Timer().schedule(new TimerTask() {
                                        @Override
                                        public void run() {
                                            // Files are deleted only when the response code is
                                            // 200. Otherwise they stay for the next upload.
                                            // Recording restarts either way.
                                            if (JsonUtils.getInt(res, "code") == 200) {
                                                MyLog.d(TAG, "uploadWifiFingerData end to delete file");
                                                MyLog.d(TAG, "uploadWifiFingerData delete:%s %s", FileUtils.delete(tempFilePath), tempFilePath);
                                                MyLog.d(TAG, "uploadWifiFingerData deleteAllInDir:%s %s", FileUtils.deleteAllInDir(tempFolderPath), tempFolderPath);
                                            }
                                            saveWifiFingerData();
                                        }
                                    }, 3000);
                                }

                                @Override
                                public void onFailure(Exception e) {
                                    MyLog.d(TAG, "uploadWifiFingerData onFailure:", Log.getStackTraceString(e));
                                    // On failure the zip and the folder are kept, and recording
                                    // resumes.
                                    saveWifiFingerData();
                                }
                            });
                } catch (Exception e) {
                    MyLog.e(TAG, "uploadWifiFingerData失败" + Log.getStackTraceString(e));
                }
            }
        });
    }

    public static volatile boolean isCharging;

    volatile Timer chargeTimer;
    public static float chargeAngel;
    private volatile int avgDownCnt;
    private volatile int slopDownCnt;
    volatile long unChargeTime;

    public void onChargeChange(boolean charge) {
        MyLog.w(TAG, "onChargeChange " + (isCharging ? "充电" : "未充电") + " =》" + (charge ? "充电" : "未充电"));

        isCharging = charge;
        if (charge) {
            //充电
            int useT = (int) (System.currentTimeMillis() - unChargeTime) / 1000;
            if (useT > 2) {
                MMKV.defaultMMKV().putInt("useTime", MMKV.defaultMMKV().getInt("useTime", 0) + useT);
                MMKV.defaultMMKV().putInt("useCnt", MMKV.defaultMMKV().getInt("useCnt", 0) + 1);
                MyLog.d(TAG, "体验时长:%s 总时长：%s 总次数：%s ", useT, MMKV.defaultMMKV().getInt("useTime", 0), MMKV.defaultMMKV().getInt("useCnt", 0));
            }

            // Only one charge timer may be pending. A quick unplug/replug cancels the earlier
            // task.
            cancelChargeTimer();
            chargeTimer = new Timer();
            // After 2.5 s on the charger, the RSSI baseline and azimuth are captured only if
            // motion stopped within the last second.
            chargeTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (isAccStopIn1s) {
                        delta = 0;
                        chargingRssi = curRssi;
                        MyLog.e(TAG, "isStopAndCharging, delta->%s" + " chargingRssi:%.2f", delta, chargingRssi);
                        // Work stops only while connected to the own host and with neither the
                        // alert nor the black overlay showing. A visible alarm keeps the service
                        // armed.
                        final boolean bleConnected = BleCenterUtil.getInstance(context).isBleConnected() && isConnectMyHost;
                        if (bleConnected && alertView != null && alertView.getVisibility() != View.VISIBLE
                                && blackView != null && blackView.getVisibility() != View.VISIBLE) {
                            stopWork();
                        }
                        chargeAngel = azimuth;
                        Log.d(TAG, "充电角度: " + chargeAngel);
                        // The down counters are reset so detection starts from the new charging
                        // position.
                        avgDownCnt = slopDownCnt = 0;
                    }
                }
            }, 2500);
        } else {
            cancelChargeTimer();
            //未充电
            if (MyUtil.isAllWork()) {
                // startWork runs on the Timer's thread with no delay, not on the caller's thread.
                chargeTimer = new Timer();
                chargeTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (!charge) {
                            unChargeTime = System.currentTimeMillis();
                            step = 0;
                            stepDetector.initStepCnt();
                            MyLog.w(TAG, "未充电, 开启防盗");
                            startWork("noCharge");
                        }
                    }
                }, 0);
            } else {
                // When not all work is enabled, the counters are still reset but nothing is armed.
                unChargeTime = System.currentTimeMillis();
                step = 0;
                stepDetector.initStepCnt();
                MyLog.w(TAG, "未充电, not work");
            }
            // Location is restarted on every unplug.
            stopLocation();
            initLocation();
        }

        // Any charger change, in either direction, ends a paused alarm and sends message 2 to
        // mHandler.
        if (isPauseAlarm) {
            cancelpauseALarmTimer();
            isPauseAlarm = false;
            mHandler.sendEmptyMessage(2);
            MyLog.w(TAG, "充电归位后恢复布防,SHOW_NORMAL");
        }
    }


    private void cancelChargeTimer() {
        if (null != chargeTimer) {
            chargeTimer.cancel();
            chargeTimer = null;
            Log.w(TAG, "cancelChargeTimer: ");
        }
    }

}
