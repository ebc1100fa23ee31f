package com.pellera.lmt.sevice;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.SensorEventListener;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.StringUtils;
import com.pellera.common.model.LmtHost;
import com.pellera.common.utils.CommUtil;
import com.pellera.common.utils.LimitedQueue;
import com.pellera.common.utils.MobileStatus;
import com.pellera.common.utils.MyLog;
import com.pellera.common.utils.bluetooth.BleCenterUtil;
import com.pellera.common.utils.eventbus.MessageEvent;
import com.pellera.lmt.R;
import com.pellera.lmt.utils.KalmanFilter;
import com.pellera.lmt.utils.MyUtil;
import com.pellera.lmt.utils.ScanDevices;
import com.pellera.lmt.utils.StepDetector;
import java.text.SimpleDateFormat;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;

/**
 * Background service that watches the Bluetooth link to the host, the phone's
 * sensors and the alarm state.
 */
public class LmtService extends Service implements SensorEventListener {
    private final boolean isNeedSound;
    private volatile int btScanMode;//蓝牙扫描模式
    volatile BluetoothDevice connectedDevice;
    private String TAG = "LmtService";
    private LimitedQueue<Boolean> isNearMyhostQueue;
    private LimitedQueue<Double> myHostrssiDifferQueue;
    private int nearMyhostQueueLen;
    private volatile boolean isFaceHost;
    private volatile boolean isAngleStable;
    private volatile boolean isNear;

    private final int callPhoneTime;
    private final int backPhoneTime;
    volatile boolean isPauseAlarm;//是否停止报警
    private volatile boolean isCalling;//是否正在打电话
    private volatile int callBackLeftTime;
    private final AtomicBoolean isPrediction;
    volatile boolean isConnectMyHost;//是否连接上主人外设
    private volatile boolean isAutoStopCall; //自动停止的来电

    private LimitedQueue<MobileStatus> modelQueue5s;
    private LimitedQueue<Double> distanceHistoryQueue;
    private LimitedQueue<Double> rssiHistoryQueue;

    BroadcastReceiver btReceiver;

    private LimitedQueue<Long> gattDisConnTimeQueue;

    volatile boolean isStartScanOrBroadcasting;

    private LimitedQueue<Float> ax;
    private LimitedQueue<Float> ay;
    private LimitedQueue<Float> az;
    private LimitedQueue<Float> lax;
    private LimitedQueue<Float> lay;

    private LimitedQueue<Float> laz;

    private LimitedQueue<Float> gx;
    private LimitedQueue<Float> gy;
    private LimitedQueue<Float> gz;
    private int screenStyle;

    private volatile long lastGyrUpdateTime;
    private volatile long lastAccUpdateTime;
    private volatile long lastMagneticTime;


    private volatile long lastLowLightTime;


    private volatile float hingeAngle;//翻盖角度
    private volatile double lastLight;
    private volatile long lastSensorChangedTime;

    private volatile long lastNearTime;

    private Handler mHandler;
    private KalmanFilter kalmanFilter;

    volatile boolean isFirstConnected, isNearMyHost;
    volatile double myHostRssiDiff;
    volatile boolean isInBlack;
    volatile int rssi; //接收到的蓝牙信号强度
    volatile boolean lastIsWork; //上次的最终检测状态
    boolean hasWifiRtt;
    final int pingPeriod;
    String now;
    volatile int lastScreenOriention;
    boolean initFromCache;
    volatile Timer retryGetInfoByIdTimer;
    volatile boolean curWorkStatus;//当前工作状态
    volatile String lastPhoneData;

    BluetoothAdapter mBluetoothAdapter;
    int samplingPeriodUs;
    private Context context;


    private volatile boolean isOverlayInited;

    private volatile boolean isLocationInited;
    private volatile float[] accVals;
    private volatile float[] linearAccVals;
    private volatile float[] gyroscopeVals;
    private volatile float[] magneticVals;
    private volatile float[] gravityVals;

    float[] lastAccelerometerVal;
    private int lastStep;
    long lastAccTimestamp;
    StepDetector stepDetector;
    volatile LimitedQueue<Double> rssiQueue1s;
    volatile LimitedQueue<Double> accValQueue1s;
    volatile LimitedQueue<Double> accValQueue3s;
    volatile LimitedQueue<Boolean> gyrStopQueue1s;
    volatile LimitedQueue<Boolean> accStopQueue3s;
    private volatile float[] displacement;
    volatile LimitedQueue<Boolean> walkQueue2s;
    volatile LimitedQueue<Double> rssiQueue3s;
    volatile LimitedQueue<Double> magneticQueue3s;
    volatile LimitedQueue<Float> angleQueue5s;
    volatile LimitedQueue<Boolean> turnQueue3s;
    volatile LimitedQueue<Double> distQueue2s;
    private volatile long lastRotationTime;
    float[] orientation;
    float[] rotationMatrix;
    // 方向改变的角度
    float[] angles;
    private int step;

    private volatile long topTime;
    private double topValue;
    private double downValue;
    private volatile double lstValue;
    private volatile long downTime;
    private boolean upState;
    private volatile int downCnt;
    private volatile int topCnt;
    private volatile double curValue;
    volatile double magneticVal, firstStepMagneticVal;
    volatile boolean isTurn;
    private Double xhat;
    private Double p;
    double maxDist2s;
    double minDist2s;

    volatile boolean isBleRealConnected;

    volatile LmtHost myHost = null;
    volatile LmtHost curAlertBHost;
    volatile int modelRes;
    volatile double maxConnectRssi1s;
    volatile double maxScanBRssi;
    volatile double maxScanARssi;
    double curRssi;
    volatile int lastAlarmType;
    volatile long alertTime;
    volatile long warnTime;
    volatile int alertIdA;
    volatile int alertIdB;
    boolean isFlashLightOn;
    private CopyOnWriteArrayList<BluetoothDevice> btList = new CopyOnWriteArrayList<>();
    volatile LimitedQueue<float[]> inputData2;
    volatile int cnt;
    LimitedQueue<String> sensorDataQueue;
    LimitedQueue<String> connectRssiQueue;
    int lastPlugged;

    /**
     * This runs before onCreate, while the Service has no attached Context, so resource lookups
     * only happen later inside the handler and receiver callbacks.
     */
    public LmtService() {
        isNeedSound = true;
        isAutoStopCall = false;
        isCalling = false;
        callBackLeftTime = 0;
        modelQueue5s = new LimitedQueue<>(5);
        distanceHistoryQueue = new LimitedQueue<>(5);
        rssiHistoryQueue = new LimitedQueue<>(5);
        // This must be assigned before the two queues below, which take their capacity from it.
        // Both keep the last 3 entries.
        nearMyhostQueueLen = 3;
        callPhoneTime = 5;
        backPhoneTime = 10;
        isNearMyhostQueue = new LimitedQueue<>(nearMyhostQueueLen);
        myHostrssiDifferQueue = new LimitedQueue<>(nearMyhostQueueLen);
        gattDisConnTimeQueue = new LimitedQueue<>(5);
        // Each axis keeps 75 readings. At one reading per 100 ms that is 7.5 s of history.
        ax = new LimitedQueue<>(75);
        ay = new LimitedQueue<>(75);
        az = new LimitedQueue<>(75);
        lax = new LimitedQueue<>(75);
        lay = new LimitedQueue<>(75);
        laz = new LimitedQueue<>(75);
        gx = new LimitedQueue<>(75);
        gy = new LimitedQueue<>(75);
        gz = new LimitedQueue<>(75);
        isFaceHost = false;
        isAngleStable = false;
        lastLight = 0.0;
        lastLowLightTime = 0L;
        lastNearTime = 0L;
        isNear = false;
        hingeAngle = 0.0F;
        isPrediction = new AtomicBoolean(false);
        isPauseAlarm = false;
        isBleRealConnected = false;
        isFirstConnected = false;
        isNearMyHost = false;
        myHostRssiDiff = 0.0;
        isConnectMyHost = false;
        isInBlack = false;
        // Bound to the main looper, so every case runs on the UI thread whichever thread sent the
        // message.
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                String empty = "";
                // Case 0 reads msg.obj directly, so a sender of 0 has to attach an object. Cases 1
                // and 2 fall back to an empty string, and 4 or any unlisted code is ignored.
                switch (msg.what) {
                    case 0:
                        showAlert(msg.obj.toString());
                        break;
                    case 1:
                        showWarn(msg.obj != null ? msg.obj.toString() : empty);
                        break;
                    case 2:
                        showNormal(msg.obj != null ? msg.obj.toString() : empty);
                        break;
                    case 3:
                        // Case 3 leaves isAutoStopCall false and case 6 sets it true. The count
                        // given to showCall is 5 here and 10 there, the same numbers as
                        // callPhoneTime and backPhoneTime, but those fields are not read at these
                        // calls.
                        isAutoStopCall = false;
                        showCall(getResources().getString(R.string.call_phone_tips)
                                + (myHost != null ? myHost.getHostName() : empty), 5);
                        break;
                    case 5:
                        showBlack();
                        break;
                    case 6:
                        isAutoStopCall = true;
                        showCall(getResources().getString(R.string.back_tips)
                                + (myHost != null ? myHost.getHostName() : empty), 10);
                        break;
                    case 7:
                        initFloatParam();
                        break;
                    case 8:
                        stopCall();
                        break;
                    default:
                        break;
                }
            }
        };
        rssi = 0;
        kalmanFilter = new KalmanFilter();
        lastIsWork = false;
        hasWifiRtt = false;
        pingPeriod = 1000;
        now = "";
        lastScreenOriention = -1;
        initFromCache = false;
        retryGetInfoByIdTimer = null;
        curWorkStatus = false;
        lastPhoneData = "";
        isStartScanOrBroadcasting = false;
        // 100000 µs is 100 ms, which is 10 readings per second. At that rate a 10-entry queue
        // covers 1 s.
        samplingPeriodUs = 100000;
        btReceiver = new BroadcastReceiver() {
            BluetoothDevice device;

            @Override
            public void onReceive(Context context, Intent intent) {
                // 0 == PackageManager.PERMISSION_GRANTED
                if (ActivityCompat.checkSelfPermission(context, "android.permission.BLUETOOTH_CONNECT") != 0) {
                    MyLog.e(TAG, "checkSelfPermission error:BLUETOOTH_CONNECT ");
                }
                // The device is read before the action is known. Adapter-level actions such as
                // STATE_CHANGED or SCAN_MODE_CHANGED never touch it, and only the device branches
                // dereference it.
                device = (BluetoothDevice) intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                String action = intent.getAction();
                switch (action) {
                    case "android.bluetooth.adapter.action.DISCOVERY_FINISHED":
                        MyLog.d(TAG, "onReceive: 结束扫描");
                        break;
                    case "android.bluetooth.adapter.action.STATE_CHANGED": {
                        // The default 0 matches none of the cases 10 to 13, so an intent without
                        // the extra falls to default and does nothing.
                        int state = intent.getIntExtra("android.bluetooth.adapter.extra.STATE", 0);
                        int previousState = intent.getIntExtra("android.bluetooth.adapter.extra.PREVIOUS_STATE", 0);
                        MyLog.d(TAG, "onReceive: 蓝牙状态改变:%s -> %s", new Object[]{previousState, state});
                        switch (state) {
                            // RSSI reading, the link and scanning are stopped first. Re-enabling
                            // is then requested through EventBus 200 ms later, from a Timer
                            // thread.
                            case 10://STATE_OFF
                                MyLog.i(TAG, "蓝牙已关闭");
                                BleCenterUtil.getInstance(context).disposeRssi("STATE_OFF");
                                BleCenterUtil.getInstance(context).disconnect("btOff");
                                ScanDevices.getInstance(context).stopScan("STATE_OFF");
                                new Timer().schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        EventBus.getDefault().post(new MessageEvent("ENABLE_BLUETOOTH", ""));
                                    }
                                }, 200L);
                                break;
                            case 11://STATE_TURNING_ON
                                MyLog.i(TAG, "蓝牙打开中");
                                break;
                            case 12://STATE_ON
                                MyLog.i(TAG, "蓝牙已打开");
                                // The local adapter is renamed "lmt" on every power-on. The peer
                                // matched elsewhere in this receiver is "lmt_host", a different
                                // name.
                                mBluetoothAdapter.setName("lmt");
                                MyLog.w(TAG, "蓝牙打开,重扫");
                                // Scanning restarts 1 s after STATE_ON, on a new Timer thread
                                // rather than the receiver's thread.
                                new Timer().schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        startScanOrBroadcast("STATE_ON");
                                    }
                                }, 1000L);
                                break;
                            case 13://STATE_TURNING_OFF
                                MyLog.i(TAG, "蓝牙关闭中");
                                // These are posted while the adapter is still turning off, so
                                // listeners stop scanning and discoverability before STATE_OFF
                                // arrives.
                                EventBus.getDefault().post(new MessageEvent("BT_STOP_SCAN", "TURNING_OFF"));
                                EventBus.getDefault().post(new MessageEvent("CLOSE_BT_DISCOVERABLE_SERVICE", ""));
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    case "android.bluetooth.device.action.ACL_CONNECTED":
                        MyLog.w(TAG, "onReceive: 蓝牙设备已连接:" + device.getName()
                                + " addr:" + device.getAddress());
                        "lmt_host".equalsIgnoreCase(device.getName());
                        break;
                    case "android.bluetooth.device.action.PAIRING_REQUEST":
                        Log.d(TAG, "onReceive: PAIRING_REQUEST");
                        break;
                    case "android.bluetooth.adapter.action.SCAN_MODE_CHANGED": {
                        MyLog.d(TAG, "onReceive: 扫描模式改变");
                        btScanMode = intent.getIntExtra("android.bluetooth.adapter.extra.SCAN_MODE", -1);
                        // The field is copied once into a local, so all three comparisons test the
                        // same value.
                        int scanMode = btScanMode;
                        if (scanMode == 20) {//SCAN_MODE_NONE
                            MyLog.d(TAG, "onReceive: 没有启用扫描模式");
                        } else if (scanMode == 21) {//SCAN_MODE_CONNECTABLE
                            MyLog.d(TAG, "onReceive: 可连接模式");
                        } else if (scanMode == 23) {//SCAN_MODE_CONNECTABLE_DISCOVERABLE
                            MyLog.d(TAG, "onReceive: 可连接和可被发现模式");
                        }
                        // This runs for every scan mode, including 20, not only when discoverable.
                        setDiscoverableTimeout(120);
                        break;
                    }
                    case "android.bluetooth.adapter.action.DISCOVERY_STARTED":
                        MyLog.d(TAG, "onReceive: 开始扫描");
                        // Clearing here limits the FOUND de-duplication to one discovery run, so a
                        // device seen in an earlier run is reported and considered again.
                        btList.clear();
                        break;
                    case "android.bluetooth.adapter.action.CONNECTION_STATE_CHANGED": {
                        MyLog.d(TAG, "onReceive: 连接状态改变:" + device.getName() + " addr:"
                                + device.getAddress());
                        int connectionState = intent.getIntExtra("android.bluetooth.adapter.extra.CONNECTION_STATE", -1);
                        switch (connectionState) {
                            case 0://STATE_DISCONNECTED
                                MyLog.d(TAG, "onReceive: 已断开连接");
                                // This name check is case-sensitive, while ACL_DISCONNECTED below
                                // matches "lmt_host" ignoring case.
                                if (!StringUtils.isEmpty(device.getName()) && device.getName().equals("lmt_host")) {
                                    MyLog.w(TAG, "主机断连,STATE_DISCONNECTED,重扫连接");
                                    startScanOrBroadcast("STATE_DISCONNECTED");
                                }
                                break;
                            case 1://STATE_CONNECTING
                                MyLog.d(TAG, "onReceive: 连接中");
                                break;
                            case 2://STATE_CONNECTED
                                MyLog.d(TAG, "onReceive: 已连接");
                                break;
                            case 3://STATE_DISCONNECTING
                                MyLog.d(TAG, "onReceive: 断开连接中");
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    case "android.bluetooth.device.action.FOUND": {
                        String address = device.getAddress();
                        // -32768 is the fallback when the intent has no RSSI extra. The value is
                        // only logged.
                        short foundRssi = intent.getShortExtra("android.bluetooth.device.extra.RSSI", (short) -32768);
                        // 已发现过的设备不再处理
                        for (int i = 0; i < btList.size(); i++) {
                            if (address == null || address.equals(btList.get(i).getAddress())) {
                                return;
                            }
                        }
                        String bleName = CommUtil.getBleName(context, device);
                        MyLog.d(TAG, "onReceive:发现设备: " + bleName + " addr:" + address + " rssi:"
                                + (int) foundRssi);
                        // The device joins the list before the connect decision, so a host whose
                        // connection fails is not tried again until the next DISCOVERY_STARTED
                        // clears the list.
                        btList.add(device);
                        // A connection is attempted only when the resolved name is exactly
                        // "lmt_host" and MyUtil.isAWork() holds. bleNotConnectReboot follows every
                        // such attempt.
                        if (!StringUtils.isEmpty(bleName) && bleName.equals("lmt_host") && MyUtil.isAWork()) {
                            BleCenterUtil.getInstance(context).connectDevice(device);
                            bleNotConnectReboot();
                        }
                        break;
                    }
                    case "android.bluetooth.device.action.ACL_DISCONNECTED":
                        MyLog.w(TAG, "onReceive: 蓝牙设备已断开:" + device.getName() + " addr:"
                                + device.getAddress());
                        // A disconnect counts if the name is "lmt_host" in any case or the address
                        // equals connectedDevice. A host reporting another name still posts
                        // DISCONNECT_GATT.
                        if ("lmt_host".equalsIgnoreCase(device.getName()) || (connectedDevice != null
                                && device.getAddress().equals(connectedDevice.getAddress()))) {
                            EventBus.getDefault().post(new MessageEvent("DISCONNECT_GATT", "AclDisconnect"));
                        }
                        break;
                    case "android.bluetooth.device.action.BOND_STATE_CHANGED":
                        MyLog.d(TAG, "onReceive: 配对改变:" + device.getName() + " addr:"
                                + device.getAddress());
                        // A missing extra gives -1, which lands in default, so only the earlier
                        // log line is written.
                        switch (intent.getIntExtra("android.bluetooth.device.extra.BOND_STATE", -1)) {
                            case 10://BOND_NONE
                                MyLog.d(TAG, "onReceive: 删除配对");
                                break;
                            case 11://BOND_BONDING
                                MyLog.d(TAG, "onReceive: 配对中");
                                break;
                            case 12://BOND_BONDED
                                MyLog.d(TAG, "onReceive: 已配对");
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
            }
        };
        isOverlayInited = false;
        isLocationInited = false;
        accVals = new float[3];
        linearAccVals = new float[3];
        gyroscopeVals = new float[3];
        magneticVals = new float[3];
        gravityVals = new float[3];
        screenStyle = 0;
        lastGyrUpdateTime = 0L;
        lastAccUpdateTime = 0L;
        lastMagneticTime = 0L;
        lastRotationTime = 0L;
        displacement = new float[3];
        // StepDetector receives this instance before onCreate has run.
        stepDetector = new StepDetector(this);
        lastSensorChangedTime = 0L;
        lastAccTimestamp = 0L;
        lastAccelerometerVal = new float[3];
        // The suffix names a time window. The 3s and 5s queues hold 3 and 5 entries, the 2s queues
        // hold 2, and the 1s queues hold 10 or 25.
        rssiQueue1s = new LimitedQueue<>(25);
        gyrStopQueue1s = new LimitedQueue<>(10);
        accStopQueue3s = new LimitedQueue<>(3);
        accValQueue1s = new LimitedQueue<>(10);
        accValQueue3s = new LimitedQueue<>(3);
        walkQueue2s = new LimitedQueue<>(2);
        rssiQueue3s = new LimitedQueue<>(3);
        magneticQueue3s = new LimitedQueue<>(3);
        angleQueue5s = new LimitedQueue<>(5);
        turnQueue3s = new LimitedQueue<>(3);
        distQueue2s = new LimitedQueue<>(2);
        orientation = new float[3];
        rotationMatrix = new float[9];
        angles = new float[3];
        step = 0;
        lastStep = 0;
        topValue = 0.0;
        downValue = 0.0;
        lstValue = 0.0;
        curValue = 0.0;
        upState = true;
        topCnt = 0;
        downCnt = 0;
        topTime = 0L;
        downTime = 0L;
        xhat = null;
        p = null;
        isTurn = false;
        magneticVal = 0.0;
        firstStepMagneticVal = 0.0;
        modelRes = -1;
        curAlertBHost = null;
        // The three maxima start at -99, so any reading above -99 replaces them.
        maxScanBRssi = -99.0;
        maxScanARssi = -99.0;
        maxConnectRssi1s = -99.0;
        curRssi = 0.0;
        maxDist2s = 0.0;
        minDist2s = 0.0;
        lastAlarmType = -1;
        alertTime = 0L;
        warnTime = 0L;
        // Alert ids are read back from SPUtils so they continue across restarts. The value is 0
        // when none was stored.
        alertIdA = SPUtils.getInstance().getInt("alertIdA", 0);
        alertIdB = SPUtils.getInstance().getInt("alertIdB", 0);
        isFlashLightOn = true;
        inputData2 = new LimitedQueue<>(500);
        cnt = 0;
        sensorDataQueue = new LimitedQueue<>(1300);
        connectRssiQueue = new LimitedQueue<>(325);
        scanRssiQueue = new LimitedQueue<>(325);
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        unChargeTime = System.currentTimeMillis();
        lastPlugged = -1;
        lastLowBattery = -1;
        curAlarmLogMap = new ConcurrentHashMap<>();
        rttDisQueue = new LimitedQueue<>(2);
        rttDis = -1.0;
        rttTime = 0L;
        avg = 0.0;
        rssiAvgQueue5s = new LimitedQueue<>(5);
        variance = 0.0;
        slope = 0.0;
        avgSlop5s = 0.0;
        avgDownCnt = 0;
        slopDownCnt = 0;
        sumX = 0.0;
        sumY = 0.0;
        sumXY = 0.0;
        sumXX = 0.0;
        isWalking = false;
        walkingStateHistory = new LimitedQueue<>(3);
        MyLog.d(TAG, "LmtService: ");
    }

}
