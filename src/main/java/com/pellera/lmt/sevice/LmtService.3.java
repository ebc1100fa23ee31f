package com.pellera.lmt.sevice;
import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.SensorEventListener;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.OrientationEventListener;
import android.webkit.ValueCallback;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.StringUtils;
import com.blankj.utilcode.util.ThreadUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.pellera.common.utils.LimitedQueue;
import com.pellera.common.utils.MyLog;
import com.pellera.common.utils.OutputStringUtil;
import com.pellera.common.utils.SoundPoolUtil;
import com.pellera.common.utils.UdpUtil;
import com.pellera.common.utils.bluetooth.BleCenterUtil;
import com.pellera.common.utils.bluetooth.BleClientUtil;
import com.pellera.common.utils.bluetooth.ClsUtils;
import com.pellera.common.utils.eventbus.EventBusMsg;
import com.pellera.common.utils.eventbus.MessageEvent;
import com.pellera.lmt.LmtApplication;
import com.pellera.lmt.R;
import com.pellera.lmt.fftacc.UltimateWalkRunDetector;
import com.pellera.lmt.utils.KalmanFilter;
import com.pellera.lmt.utils.MqttUtil;
import com.pellera.lmt.utils.MyUtil;
import com.pellera.lmt.utils.ScanDevices;
import io.reactivex.disposables.Disposable;
import java.net.DatagramPacket;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Foreground service that drives BLE connection, scanning, alarms and updates from EventBus
 * messages.
 */
public class LmtService extends Service implements SensorEventListener {
    private String TAG = "LmtService";
    /**
     * Static so other classes can set it; cancelAlert reads it to decide whether to pause arming.
     */
    public static volatile boolean isCharging = false;
    private volatile String sn = "";
    WifiManager wifiManager;
    BluetoothAdapter mBluetoothAdapter;
    BluetoothManager mBluetoothManager;

    volatile Disposable predictionDisposable;
    volatile boolean isBleRealConnected;

    //跑步检测
    volatile UltimateWalkRunDetector ultimateWalkRunDetector;

    volatile int lastAlarmType;
    volatile BluetoothDevice connectedDevice;
    private Context context;

    volatile Timer rebootTimer;
    volatile Timer pauseALarmTimer;
    volatile boolean isPauseAlarm;

    volatile boolean isConnectMyHost;
    private LimitedQueue<Boolean> isNearMyhostQueue;
    volatile double delta;
    private LimitedQueue<Long> gattDisConnTimeQueue;
    volatile Timer runTimer;
    volatile int rssi;
    private KalmanFilter kalmanFilter;
    volatile LimitedQueue<Double> rssiQueue1s;
    volatile int lastScreenOriention;
    private long createTime;
    private Handler mHandler;
    volatile boolean isFirstConnected;
    PowerManager.WakeLock wakeLock;
    float[] orientation;
    private ValueCallback<String> valueCallback;

    Timer getInfoByDemoTimer;

    /**
     * The field is set to null after cancel because a cancelled Timer cannot be scheduled again;
     * callers create a new one.
     */
    private void cancelgetInfoByDemoTimer() {
        if (getInfoByDemoTimer != null) {
            getInfoByDemoTimer.cancel();
            getInfoByDemoTimer = null;
            Log.w(TAG, "cancelgetInfoByDemoTimer: ");
        }
    }

    public void setValueCallback(ValueCallback<String> value) {
        valueCallback = value;
    }

    OrientationEventListener orientationEventListener;
    boolean hasWifiRtt;


    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void udpData(EventBusMsg msg) {
        if (msg.message.equals("UDP_DATA")) {
            DatagramPacket datagramPacket = (DatagramPacket) msg.object;
            String ip = datagramPacket.getAddress().getHostAddress();
            datagramPacket.getPort();
            byte[] receiveData = datagramPacket.getData();
            int n = datagramPacket.getLength();
            byte[] bytes = new byte[n];
            // getData() returns the whole receive buffer, which can be longer than this datagram
            // and still hold bytes from earlier packets, so only the first getLength() bytes are
            // copied out.
            System.arraycopy(receiveData, 0, bytes, 0, n);
            // "::1" is the IPv6 loopback address; packets this device sent to itself are dropped
            // before parsing.
            if ("::1".equals(ip)) {
                return;
            }
            dealUdpData(bytes, ip);
        }
    }

    private void canelRebootTimer() {
        MyLog.w(TAG, "cancel rebootTimer");
        if (rebootTimer != null) {
            rebootTimer.cancel();
            rebootTimer = null;
        }
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onRssi(Integer rssi) {
        // The raw value is kept as the last RSSI, while only the Kalman-filtered value goes into
        // the queue.
        this.rssi = rssi;
        double filter_rssi = kalmanFilter.filter(rssi);
        rssiQueue1s.add(filter_rssi);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(MessageEvent m) {
        String msg = m.getContent();
        switch (m.getMessage()) {
            case "REBOOT":
                MyUtil.rebootApp(context);
                break;
            case "MQTT_CONNECT_SUCCESS":
                sendPhoneInfo2Server();
                break;
            case "ENABLE_BLUETOOTH"://打开蓝牙
                mBluetoothAdapter.enable();
                break;
            case "INSTALL_APK"://立即升级
                // Both install paths need "apk" in the content. DOWNLOAD_DONE also needs
                // MyUtil.isBeforeStartTime(10), while INSTALL_APK installs at once.
                if (msg.contains("apk")) {
                    MyLog.w(TAG, "立即升级...");
                    MyUtil.silenceInstall(context, msg);
                    MyLog.w(TAG, "静默安装:%s", msg);
                }
                break;
            case "DOWNLOAD_DONE"://下载完成后在执行
                if (msg.contains("apk")) {
                    if (MyUtil.isBeforeStartTime(10)) {
                        MyLog.w(TAG, "自动升级...");
                        MyUtil.silenceInstall(context, msg);
                        MyLog.w(TAG, "静默安装:%s", msg);
                    } else {
                        MyLog.w(TAG, "不是合适的升级时间,忽略...");
                    }
                }
                break;
            case "CHECK_UPDATE"://升级
                checkUpdate(!StringUtils.isEmpty(msg));
                break;
            case "BT_GATT_DISCONNECTED"://gatt断连，重置状态
                MyLog.w(TAG, "蓝牙gatt断开,重扫");
                ScanDevices.getInstance(context).stopScan("BT_GATT_DISCONNECTED");
                startScanOrBroadcast("BT_GATT_DISCONNECTED");
                isBleRealConnected = false;
                connectedDevice = null;
                updateBleStatus(false);
                gattDisConnTimeQueue.add(System.currentTimeMillis());
                // 3分钟内断开5次则重启蓝牙
                if (gattDisConnTimeQueue.size() == 5) {
                    if (gattDisConnTimeQueue.getLast() - gattDisConnTimeQueue.get(0) < 3 * 60 * 1000) {
                        MyLog.e(TAG, "gatt disconnect 5 in 3s, reboot bluetooth!");
                        EventBus.getDefault().post(new MessageEvent("DISABLE_BLUETOOTH", ""));
                        gattDisConnTimeQueue.clear();
                    }
                }
                // Filtered RSSI values from the dropped link must not carry over into the next
                // connection.
                rssiQueue1s.clear();
                break;
            case "BT_GATT_CONNECT_OK"://gatt连接上了,设置状态,开始工作
                // The connection state is set before startWork(), because startWork() reads
                // isBleRealConnected to decide whether to skip.
                try {
                    BluetoothDevice device = m.getBluetoothDevice();
                    isBleRealConnected = true;
                    connectedDevice = device;
                    isFirstConnected = true;
                    isConnectMyHost = isConnectMyhost();
                    MyLog.e(TAG, "isConnectMyHost:%s", isConnectMyHost);
                    canelRebootTimer();
                    updateBleStatus(true);
                    updatePositionStatus(true);
                    MqttUtil.getInstance().sendOnline();
                    // This handler runs on the main thread, so the two 100 ms sleeps hold it for
                    // about 200 ms while spacing the online, bind and time messages apart.
                    Thread.sleep(100);
                    Log.d(TAG, "mac地址绑定id ");
                    sendBindMac2Host();
                    Thread.sleep(100);
                    sendTime2Host();
                    startWork("BT_GATT_CONNECT_OK");
                    testBleCmd();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case "BT_GO_CONNECT_DEVICE"://主动连设备
                // getRemoteDevice throws IllegalArgumentException for a malformed MAC string.
                BluetoothDevice mac = mBluetoothAdapter.getRemoteDevice(m.getContent());
                if (mac != null) {
                    if (MyUtil.isAWork()) {
                        BleCenterUtil.getInstance(context).connectDevice(mac);
                        bleNotConnectReboot();
                    }
                }
                break;
            case "BT_GO_DISCONNECT_DEVICE"://主动断开设备
                BleCenterUtil.getInstance(context).disconnect("BT_GO_DISCONNECT_DEVICE");
                break;
            case "BT_START_SCAN"://开始连接(扫描)
                String mac1 = m.getContent();
                ScanDevices.getInstance(context).startScan(mac1, "BT_START_SCAN");
                break;
            case "BT_STOP_SCAN"://停止扫描
                ScanDevices.getInstance(context).stopScan(m.content);
                break;
            case "ENABLE_WIFI"://开enable_wifi
                wifiManager.setWifiEnabled(true);
                break;
            case "DISABLE_WIFI"://关闭wifi
                wifiManager.setWifiEnabled(false);
                break;
            case "BT_SOCKET_RECEIVE"://接收到的数据
                byte[] data = m.bytes;
                final BluetoothDevice device1 = m.getBluetoothDevice();
                if (device1 == null) {
                    return;
                }
                // Parsing is moved off the main thread. A null device returns from the whole
                // handler, which here has the same effect as break.
                ThreadUtils.getCachedPool().submit(new Runnable() {
                    @Override
                    public void run() {
                        dealBleData(device1, data);
                    }
                });
                break;
            case "BT_SOCKET_SEND"://发送数据
                BluetoothDevice device2 = m.getBluetoothDevice();
                if (device2 == null) {
                    return;
                }
                byte[] bytes = m.getBytes();

                ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT);
                // Only a device named exactly "lmt_host" is written through the central util;
                // every other device goes through the client util.
                if ("lmt_host".equals(device2.getName())) {
                    MyLog.w(TAG, "发给主机: " + bytes.length + " " + OutputStringUtil.toHexString(bytes));
                    BleCenterUtil.getInstance(context).sendData(bytes);
                } else {
                    MyLog.w(TAG, "发给管理: " + bytes.length + " " + OutputStringUtil.toHexString(bytes));
                    BleClientUtil.getInstance(context).sendData(device2, bytes);
                }
                break;
            case "CLOSE_BT_DISCOVERABLE_SERVICE"://命令取消可见
                BleClientUtil.getInstance(context).stopBroadcast();
                break;
            case "OPEN_BT_DISCOVERABLE_SERVICE"://开启可见性
                // The discoverable timeout is set to 120 before broadcasting starts.
                setDiscoverableTimeout(120);
                BleClientUtil.getInstance(context).startBroadcast();
                break;
            case "SET_BT_DISCOVERABLE"://设置可见时间
                setDiscoverableTimeout(120);
                break;
            case "GET_INFO_BY_PHONE_ID":
                ThreadUtils.getCachedPool().submit(new Runnable() {
                    @Override
                    public void run() {
                        getInfoByPhoneId(m.content);
                    }
                });
                break;
            case "CALL":
                if (StringUtils.isEmpty(msg)) {
                    mHandler.sendEmptyMessage(3);
                } else if ("homing".equalsIgnoreCase(msg)) {
                    // "homing" is ignored if any recent entry says the device is near its own
                    // host. An empty queue always leads to message 6.
                    for (Boolean isNear : isNearMyhostQueue) {
                        if (isNear) {
                            return;
                        }
                    }
                    mHandler.sendEmptyMessage(6);
                }
                break;
            case "17":
                cancelAlert(msg);
                break;
        }
    }

    private void cancelAlert(String cancelType) {
        MyLog.w(TAG, "手动解除报警,cancelType," + cancelType);
        // Only alarm types 1, -2 and 13 can be cancelled by hand; any other type is logged and
        // left as is.
        if (lastAlarmType == 1 || lastAlarmType == -2 || lastAlarmType == 13) {
            MyLog.w(TAG, "手动停止报警,SHOW_NORMAL");
            notifyAlarmType(0);
            // Arming is paused only when not charging. The old pause timer is cancelled first, so
            // repeated cancels restart the 30000 ms window instead of stacking timers.
            if (!isCharging) {
                isPauseAlarm = true;
                MyLog.w(TAG, "暂停布防30s");
                cancelpauseALarmTimer();
                pauseALarmTimer = new Timer();
                pauseALarmTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // The task cancels its own timer and clears the pause before posting
                        // message 2, so a later cancelAlert starts from no timer.
                        cancelpauseALarmTimer();
                        isPauseAlarm = false;
                        mHandler.sendEmptyMessage(2);
                        MyLog.w(TAG, "计时结束恢复布防,SHOW_NORMAL");
                    }
                }, 30000);
            }
        } else {
            MyLog.w(TAG, "手动停止报警, ignore");
        }
    }

    private void bondDevice(BluetoothDevice device) {
        Log.d(TAG, "bondDevice: ");

        try {
            ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT);
            // Bonding stops early if the device is already bonded, either by bond state or by
            // address in the bonded set.
            if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                MyLog.d(TAG, "has bond");
                return;
            }
            mBluetoothAdapter = mBluetoothManager.getAdapter();
            Set<BluetoothDevice> bondedDevices = mBluetoothAdapter.getBondedDevices();
            for (BluetoothDevice bondedDevice : bondedDevices) {
                if (bondedDevice.getAddress().equals(device.getAddress())) {
                    MyLog.d(TAG, "has bond");
                    return;
                }
            }
            // Every other bond whose name contains "lmt_host" is removed before the new bond, so
            // at most one host bond is left. Any exception ends the attempt and is only logged.
            Set<BluetoothDevice> bondedDevices1 = mBluetoothAdapter.getBondedDevices();
            for (BluetoothDevice bondedDevice : bondedDevices1) {
                if (bondedDevice.getName().contains("lmt_host")) {
                    ClsUtils.removeBond(bondedDevice.getClass(), bondedDevice);
                    MyLog.d(TAG, "removeBond: " + bondedDevice.toString());
                }
            }
            ClsUtils.createBond(device.getClass(), device);
            MyLog.d(TAG, "createBond: " + device.toString());
        } catch (Exception e) {
            MyLog.e(TAG, "bondDevice error:" + e.toString());
        }

    }

    private void stopWork() {
        // Stopping is skipped while B still has work in work time; startWork has the matching
        // check through isAllWork.
        if (MyUtil.isBWork() && MyUtil.isWorkTime()) {
            MyLog.w(TAG, "stopWork 还有B主机需要工作,先别停");
            return;
        }
        BleCenterUtil.getInstance(context).disposeRssi("stopWork");
        ScanDevices.getInstance(context).stopScan("stopWork");
        dispose(predictionDisposable);
        MyLog.w(TAG, "停止预测");
        unregisterSensorListener();
        ultimateWalkRunDetector.stopDetection();
        notifyAlarmType(0);
        MyLog.w(TAG, "stopWork -> normal: ok");
    }

    private void startWork(String reason) {
        // Work starts only when isAllWork holds, and not while stopped and charging with a live
        // connection. Each start resets delta to 0.
        if (!MyUtil.isAllWork()) {
            MyLog.w(TAG, "startWork: not work, return");
            return;
        }
        if (isStopAndCharging() && isBleRealConnected) {
            MyLog.w(TAG, "startWork: isStopAndCharging && isBleRealConnected, return");
            return;
        }
        delta = 0;
        BleCenterUtil.getInstance(context).pollRssi("startWork");
        ScanDevices.getInstance(context).startScan("lmt_host", "startWork");
        pollPrediction();
        registerSensorListener();
        ultimateWalkRunDetector.startDetection();
        MyLog.d(TAG, "startWork end, reason: " + reason);
    }

    private void foreground() {
        try {
            //前台服务通知
            String channelId = createNotificationChannel("default", "默认");
            Notification notification =
                    new NotificationCompat.Builder(this, channelId)
                            .setOngoing(true)
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setPriority(100)
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .build();
            // The foreground notification id must not be 0, or startForeground throws.
            startForeground(1, notification);
            MyLog.d(TAG, "startForeground: ");
        } catch (Exception e) {
            MyLog.e(TAG, "startForeground error:" + Log.getStackTraceString(e));
        }
    }

    private String createNotificationChannel(String channelId, String channelName) {
        // IMPORTANCE_NONE keeps the channel's notifications out of sight. Creating a channel whose
        // id already exists does not change its importance.
        NotificationChannel chan = new NotificationChannel(channelId,
                channelName, NotificationManager.IMPORTANCE_NONE);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);
        return channelId;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        MyLog.d(TAG, "onCreate, verName: " + AppUtils.getAppVersionName());
        wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock("LmtService#WifiLock");
        wifiLock.setReferenceCounted(true);
        hasWifiRtt();

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // The partial wake lock keeps the CPU running with the screen off. It has no timeout and
        // is held until released.
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "lmt:service");
        wakeLock.acquire();
        Log.d(TAG, "wakeLock.acquire");

        // UDP listens on port 8888; received packets come back through udpData.
        UdpUtil.getInstance().init(8888);
        createTime = System.currentTimeMillis();
        LmtApplication.isServiceOn = true;
        EventBus.getDefault().register(this);
        initReceiver();
        initData();
        registerSensorListener();
        //初始化跑步检测组件
        setupWalkingDetector();
        initLocation();
        // Reboot scheduling waits 5000 ms after create. The Wi-Fi fingerprint upload below waits
        // 10000 ms.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                scheduleReboot();
            }
        }, 5 * 1000);

        boolean hasDemo = AppUtils.isAppInstalled("com.huawei.retaildemo");
        int demoVer = AppUtils.getAppVersionCode("com.huawei.retaildemo");
        boolean useDemo = false;
        MyLog.w(TAG, "hasHwDemo:%s hwDemoVer:%s useHwDemo:%s",
                hasDemo, demoVer, useDemo);
        try {
            // Build.getSerial throws SecurityException without the needed permission; sn then
            // stays "".
            sn = Build.getSerial();
            Log.d(TAG, "getSn by app success: " + sn);
        } catch (Exception e) {
            MyLog.e(TAG, "getSn by app error:" + Log.getStackTraceString(e));
        }

        SPUtils.getInstance().getString("snMac");

        //获取设备信息
        getPhoneInfo();
        runTimer();
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.areNotificationsEnabled();
        }
        foreground();
        SoundPoolUtil.getInstance().initSound(this, R.raw.dididi);//报警铃声

        initBleAlarm();
        initFloatParam();

        //初始化蓝牙相关数据
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            ToastUtils.showShort("ble not support");
        }
        mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        setDiscoverableTimeout(120);
        MyUtil.checkUpdate(5);


        //屏幕方向
        orientationEventListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int orientation) {
                // -1 means the device lies flat and no angle is known. The ranges map 45–134 to 1,
                // 135–224 to 2 and 225–314 to 3. Everything else, 315–359 and 0–44, maps to 4. A
                // change is logged only when the bucket differs from the last one.
                if (orientation == -1) //传感器是平放时，手机类型方向值会变为-1
                    return;
                else if (orientation >= 45 && orientation < 135) {
                    if (lastScreenOriention != 1) {
                        MyLog.d(TAG, "onOrientationChanged: 横屏");
                    }
                    lastScreenOriention = 1;
                } else if (orientation >= 135 && orientation < 225) {
                    if (lastScreenOriention != 2) {
                        MyLog.d(TAG, "onOrientationChanged: 反向竖屏");
                    }
                    lastScreenOriention = 2;
                } else if (orientation >= 225 && orientation < 315) {
                    if (lastScreenOriention != 3) {
                        MyLog.d(TAG, "onOrientationChanged: 反向横屏");
                    }
                    lastScreenOriention = 3;
                } else {
                    if (lastScreenOriention != 4) {
                        MyLog.d(TAG, "onOrientationChanged: 竖屏");
                    }
                    lastScreenOriention = 4;
                }
            }
        };
        // 开启监听
        orientationEventListener.enable();

        startPing();

        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                uploadWifiFingerData();
            }
        }, 10000);
    }
}
