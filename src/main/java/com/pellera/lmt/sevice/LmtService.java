/*
 * Raises alarms when the phone seems to move away from the BLE host it is bound to, and reports
 * its link, position and battery state to that host and to the server. dealPhoneData applies the
 * server reply (or its cached copy) and sets myHost, the host lists, the MAC map and the distance
 * thresholds; getAlarmType and the send methods read all of these, so a reply has to be applied
 * before alarms can be judged. Three loops drive the work: a 1 s ping loop that decides the
 * black-area state, a prediction loop that runs getAlarmType about once a second, and a 30 s run
 * timer that restarts whatever has stopped. getAlarmType turns link RSSI, scan RSSI, motion, light
 * and charging into one alarm type. notifyAlarmType is the single place that sends alarm and
 * cancel frames over BLE, UDP and MQTT, writes alarm logs and posts overlay messages to the
 * main-thread Handler. EventBus messages from receivers, BLE and UDP arrive through onMessage,
 * which hands slow work to the cached thread pool.
 */
package com.pellera.lmt.sevice;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.net.wifi.rtt.WifiRttManager;
import android.os.Binder;
import android.os.Handler;
import android.os.PowerManager;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.widget.TextView;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.StringUtils;
import com.pellera.common.model.LmtAlarmLog;
import com.pellera.common.model.LmtHost;
import com.pellera.common.utils.LimitedQueue;
import com.pellera.common.utils.MobileStatus;
import com.pellera.common.utils.MyLog;
import com.pellera.lmt.fftacc.UltimateWalkRunDetector;
import com.pellera.lmt.receiver.UpdateReceiver;
import com.pellera.lmt.receiver.VolumeBroadcast;
import com.pellera.lmt.receiver.WifiScanReceiver;
import com.pellera.lmt.receiver.WifiStateReceiver;
import com.pellera.lmt.utils.AudioMeter;
import com.pellera.lmt.utils.KalmanFilter;
import com.pellera.lmt.utils.StepDetector;
import io.reactivex.disposables.Disposable;
import java.text.SimpleDateFormat;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import org.tensorflow.lite.Interpreter;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import androidx.core.app.ActivityCompat;
import com.pellera.common.utils.CommUtil;
import com.pellera.common.utils.bluetooth.BleCenterUtil;
import com.pellera.common.utils.eventbus.MessageEvent;
import com.pellera.common.utils.eventbus.MessageType;
import com.pellera.lmt.R;
import com.pellera.lmt.utils.MyUtil;
import com.pellera.lmt.utils.ScanDevices;
import java.util.TimerTask;
import org.greenrobot.eventbus.EventBus;
import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import androidx.core.app.NotificationCompat;
import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.ThreadUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.pellera.common.utils.OutputStringUtil;
import com.pellera.common.utils.SoundPoolUtil;
import com.pellera.common.utils.UdpUtil;
import com.pellera.common.utils.bluetooth.BleClientUtil;
import com.pellera.common.utils.bluetooth.ClsUtils;
import com.pellera.common.utils.eventbus.EventBusMsg;
import com.pellera.lmt.LmtApplication;
import com.pellera.lmt.utils.MqttUtil;
import java.net.DatagramPacket;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import android.content.res.Configuration;
import android.location.Location;
import com.blankj.utilcode.util.TimeUtils;
import com.pellera.common.utils.WeaveFilter;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import com.blankj.utilcode.util.DeviceUtils;
import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.JsonUtils;
import com.blankj.utilcode.util.NetworkUtils;
import com.pellera.common.Common;
import com.pellera.common.model.LmtPhone;
import com.pellera.common.model.LmtPhoneAlarmParam;
import com.pellera.common.model.LmtPhoneModelRssi;
import com.pellera.common.model.LmtStore;
import com.pellera.common.utils.OkHttpUtil;
import com.pellera.common.utils.ResponseCallback;
import com.google.gson.reflect.TypeToken;
import com.hjq.permissions.XXPermissions;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import android.content.IntentFilter;
import com.pellera.common.utils.IntentFilters;
import java.lang.reflect.Method;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.SensorEvent;
import android.opengl.Matrix;
import android.os.IBinder;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.PathUtils;
import java.util.Arrays;
import org.tensorflow.lite.gpu.GpuDelegate;
import org.tensorflow.lite.support.common.FileUtil;
import com.tencent.mmkv.MMKV;
import com.pellera.common.utils.ShockUtil;
import java.util.ArrayList;
import android.os.Environment;
import com.blankj.utilcode.util.FlashlightUtils;
import com.elvishew.xlog.LogUtils;
import java.io.File;
import android.net.wifi.WifiConfiguration;
import java.util.Calendar;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.net.wifi.rtt.RangingRequest;
import android.net.wifi.rtt.RangingResult;
import android.net.wifi.rtt.RangingResultCallback;
import android.os.BatteryManager;
import androidx.annotation.NonNull;
import com.pellera.lmt.AppDb;
import com.pellera.lmt.entity.RePublishMsg;
import com.pellera.lmt.receiver.RebootReceiver;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.stream.IntStream;

/**
 * Bound service that is also its own SensorEventListener, so sensor callbacks arrive on this
 * instance. State shared with other threads (Rx io threads, Timer threads and the main thread) is
 * kept in volatile fields, atomics or concurrent collections.
 * <p>
 * It runs as a foreground service. It loads the phone's binding data from the server or cache,
 * tracks the BLE link to its hosts and switches work on or off from that data. It drives BLE
 * connection, scanning, alarms and updates from EventBus messages, re-evaluates the alarm state
 * from the BLE link and the phone's sensors about once a second, switches the alert and warn
 * overlays, and reacts to charger changes. It also reports this phone's BLE, position and
 * battery state over MQTT, keeps Wi-Fi RTT distances and motion history, and schedules the daily
 * reboot alarm.
 */
public class LmtService extends Service implements SensorEventListener {

    /**
     * Returned from onBind, so a client bound in the same process gets this service instance and
     * can call its public methods, such as setValueCallback or setDiscoverableTimeout, directly.
     */
    public class LmtServiceBinder extends Binder {
        public LmtService getService() {
            return LmtService.this;
        }
    }

    /**
     * ALERT_DISTANCE (3.0) is larger than WARN_DISTANCE (1.5). Both are volatile, so a value
     * written on one thread is seen by the others.
     * <p>
     * Compared with minDist2s in checkInBlack and with the rssiToDistance result (same unit) in
     * updateInBlackUi; in camera and gallery apps an alert fires only at or beyond this value.
     */
    private static volatile float ALERT_DISTANCE = 3.0f; // 报警距离
    /**
     * The BACK_, FACE_ and STATIC_ pairs only appear as text, in getParam and in the log line of
     * initAlarmParam. Distance math uses the fields a1 and n, or the A1 and N of the own host.
     */
    private static int BACK_A = 60;
    private static float BACK_N = 2.4f;   // 环境衰减因子
    private static int FACE_A = 55;
    private static float FACE_N = 2.2f;   // 环境衰减因子
    /**
     * Handler codes. All of them, including INIT_OVERLAY and STOP_CALL, are dispatched by the
     * switch in mHandler, which runs on the main looper.
     */
    private static final int INIT_OVERLAY = 7;
    private static final int LIGHT_ALERT_TIME = 2000;
    /**
     * Compared with the first proximity value in onSensorChanged. A reading below 2 marks the
     * phone as covered (isNear). initAlarmParam resets it to 2 and logs it in centimetres.
     */
    private static int MIN_DISTANCE = 2;    // 小于最小距离会触发传感器误报
    /**
     * A light reading below 20 starts the low-light clock in lastLowLightTime. getAlarmType counts
     * 2500 ms or more of low light, together with one fall of the RSSI mean, as grounds for
     * AT_ALERT.
     */
    private static int MIN_LIGHT = 20;      // 光强告警
    /**
     * Turns SensorEvent timestamps, which are in nanoseconds, into seconds for getMoveDis.
     */
    private static final float NS2S = 1e-09F;
    private static final int SENSOR_RATE = 75;
    private static final int SHOW_ALERT = 0;
    private static final int SHOW_BACK_TIPS = 6;
    private static final int SHOW_BLACK = 5;
    /**
     * Public, unlike the other codes, so code outside this class can name it. onMessage posts it
     * for a CALL message with empty content.
     */
    public static final int SHOW_CALL = 3;
    private static final int SHOW_NORMAL = 2;
    private static final int SHOW_WARN = 1;
    private static int STATIC_A = 60;
    private static float STATIC_N = 3.8f;   // 环境衰减因子
    private static final int STOP_CALL = 8;
    /**
     * initAlarmParam overwrites it with the store's "green" parameter, as it overwrites
     * ALERT_DISTANCE with "yellow". getAlarmType returns AT_WARN only when the 2 s minimum
     * distance is at least this value while the phone is moving.
     */
    private static volatile float WARN_DISTANCE = 1.5f;  // 告警距离
    /**
     * Azimuth in degrees (0 to 360) saved by the charge timer in onChargeChange after the phone
     * has been still on the charger for 2.5 s. getAngel sets isFaceHost when the current azimuth
     * is within 45 degrees of it. It starts at 0.
     */
    public static float chargeAngel;
    /**
     * Static so other classes can set it; cancelAlert reads it to decide whether to pause arming.
     * <p>
     * 更新充电状态UI
     */
    public static volatile boolean isCharging = false;
    /**
     * 更新定位状态UI
     * <p>
     * Static so other classes can read it; it is written by updatePositionStatus after a
     * successful publish call.
     */
    public static volatile boolean isInPosition = false;
    /**
     * Gates AT_WARN in getAlarmType, the 2 s warn hold in pollPrediction and showWarn. It starts
     * false, and while it stays false showWarn only shows the pls_charge text.
     */
    private static volatile boolean isShowWarn;
    // 最近一次收到主机 pong 的时间
    /**
     * Refreshed by startPing and outside work time; checkInBlack treats a gap of 5 s or more as a
     * timeout.
     */
    public static volatile long lastPongTime; // 最后一次pong的时间
    //传感器
    private static SensorManager mSensorManager;
    /**
     * Width of the output row that getModelRes allocates, so it has to equal the number of classes
     * the loaded model emits, or Interpreter.run throws. Public static, so it can be changed from
     * outside.
     */
    public static volatile int outCnt = 2;
    private Sensor accelerometerSensor;
    private volatile TextView warnMsg;
    private volatile TextView alertMsg;
    private volatile View alertView;
    AudioManager audioManager;
    /**
     * Created on first use by getDB. setMaxVolume and getAlarmType read its current decibel value
     * and treat a null meter as 0 dB.
     */
    volatile AudioMeter audioMeter;
    /**
     * azimuth, pitch and roll are degrees from the rotation vector, refreshed by getAngel at most
     * once a second. The ...Last copies keep the previous sample for the stability test.
     */
    float azimuth;
    float azimuthLast;
    /**
     * One-shot timer that getMaxScanARssi starts when the phone stays away from its own host. Null
     * means no countdown is pending, and that is how repeated scans avoid restarting it.
     */
    volatile Timer backTipsTimer;
    private volatile TextView blackPhone;
    volatile Timer blackTimer;
    private volatile TextView blackTips;
    private volatile View blackView;
    /**
     * Last scan mode reported by ACTION_SCAN_MODE_CHANGED. setDiscoverableTimeout skips its
     * request when this equals SCAN_MODE_CONNECTABLE_DISCOVERABLE. It starts at 0, which matches
     * none of the scan-mode constants.
     */
    private volatile int btScanMode;//蓝牙扫描模式
    /**
     * One timer slot that onChargeChange uses for both the 2.5 s still-on-charger check and the
     * unplug task. cancelChargeTimer clears it before either task is scheduled.
     */
    volatile Timer chargeTimer;
    /**
     * curRssi saved by the charge timer when the phone settles on the charger. It is logged with
     * the reset of delta.
     */
    volatile double chargingRssi;
    // 当前蓝牙连接设备
    volatile BluetoothDevice connectedDevice; // 当前连接的设备
    /**
     * Set to this service in onCreate. The methods that use it run after that point.
     */
    private Context context;
    /**
     * Millisecond time taken in onCreate. runTimer logs the uptime as (now - createTime) / 1000
     * seconds.
     */
    private long createTime;
    /**
     * Each step-detector event with value 1.0 adds one to curStepCnt. The step-counter sensor
     * overwrites totalStepCnt with its running total.
     */
    int curStepCnt;
    /**
     * setMaxVolume first stores the stream's current level here and then replaces it with the
     * level it sets. getAlarmType prints it next to maxVolume.
     */
    volatile int curVolume;    // 当前媒体音量
    /**
     * Running RSSI drop offset updated in getAlarmType. A fast drop sets it to the smaller of
     * itself and the drop, so it holds the deepest drop seen. A fast rise adds the rise and is
     * capped at 0. startWork and the still-on-charger timer reset it to 0.
     */
    volatile double delta;
    volatile View disableStatusBarView;
    Timer getInfoByDemoTimer;
    private Sensor gravitySensor;
    private Sensor gyroSensor;
    private Sensor hallSensor;
    private Sensor hingeAngleSensor;
    /**
     * Pending 5 s confirmation that the phone is back in position. checkInBlack starts one only
     * while this is null, and the task sets it back to null after publishing, so at most one is
     * pending.
     */
    volatile Timer inPositionTimer;
    /**
     * Recomputed once per getAlarmType call. isStopAndCharging, updateInBlackUi and the charge
     * timer also read it, so they see the value from the last evaluation.
     */
    volatile boolean isAccStopIn1s;
    volatile boolean isAccStopIn3s;
    private Sensor lightSensor;
    private Sensor linearAccSensor;
    /**
     * Only logs each fix. Whether it is registered is tracked in isLocationInited.
     */
    volatile LocationListener locationListener;
    volatile LocationManager locationManager;
    BluetoothAdapter mBluetoothAdapter; // 蓝牙适配器
    BluetoothManager mBluetoothManager;
    private Sensor magSensor;
    volatile int maxVolume;
    /**
     * Runs every 300 ms while the alarm sound plays and sets the configured volume again each
     * time. playSound(false) and onDestroy cancel it.
     */
    volatile Timer maxVolumeTimer;
    OrientationEventListener orientationEventListener;
    /**
     * 30 s timer that ends the pause set by cancelAlert. onChargeChange cancels it early on any
     * charger change.
     */
    volatile Timer pauseALarmTimer;
    volatile Disposable pingDisposable;
    float pitch;
    float pitchLast;
    /**
     * Subscription from pollPrediction. Null or disposed means no evaluation loop is running, and
     * checkPrediction starts a new one on the next run-timer pass.
     */
    volatile Disposable predictionDisposable;
    private Sensor proximitySensor;
    volatile Timer rebootTimer;
    float roll;
    float rollLast;
    private Sensor rotationSensor;
    volatile Timer runTimer;
    volatile Disposable sensorDisposable;
    private Sensor stepCounterSensor;
    private Sensor stepDetectorSensor;
    private Sensor temperatureSensor;
    /**
     * Motion model used by getMobileStatus and getModelRes. Both skip run() when it is null and
     * then read an output that is still all zero.
     */
    private Interpreter tflite;
    /**
     * Per-store model that initTfliteWifiFinger loads from internal files. getWifiFingerRes
     * returns -1 while it is null.
     */
    private Interpreter tfliteWifiFinger;
    int totalStepCnt;
    //跑步检测
    volatile UltimateWalkRunDetector ultimateWalkRunDetector;
    private ValueCallback<String> valueCallback;
    VolumeBroadcast volumeBroadcast;
    /**
     * Partial wake lock, acquired in onCreate without a timeout and released in onDestroy. It
     * keeps the CPU running for the timers and Rx loops while the screen is off.
     */
    PowerManager.WakeLock wakeLock;
    private volatile View warnView;
    volatile Disposable wifiFingerDisposable;
    WifiManager wifiManager;
    /**
     * Null when the system has no RTT service. checkWifiRtt sets hasWifiRtt only when this is
     * non-null and the device reports FEATURE_WIFI_RTT.
     */
    WifiRttManager wifiRttManager;
    private WindowManager windowManager;
    private String TAG = "LmtService";
    /**
     * Devices already reported by classic discovery in the current round. ACTION_DISCOVERY_STARTED
     * clears it, and ACTION_FOUND ignores any address already in the list.
     */
    private CopyOnWriteArrayList<BluetoothDevice> btList = new CopyOnWriteArrayList<>();
    /**
     * Device serial. onCreate sets it from Build.getSerial and getSnMacData from the demo data.
     * getPhoneInfo replaces it with the Android ID when it is empty or "unknown", then uses it as
     * both the phone SN and the phone ID.
     */
    private volatile String sn = "";
    private volatile String bleMac = "";
    private volatile String wifiMac = "";
    /**
     * Set after the first GET_INFO broadcast that is accepted. Later broadcasts are ignored.
     */
    volatile boolean isInfoGetedByDemo = false;
    //电量receiver
    BatteryReceiver batteryReceiver = new BatteryReceiver();
    WifiStateReceiver wifiStateReceiver = new WifiStateReceiver();
    UpdateReceiver updateReceiver = new UpdateReceiver();
    WifiScanReceiver wifiScanReceiver = new WifiScanReceiver();
    /**
     * Receives the "GET_INFO" command carrying comma-separated sn/MAC data, stores it once and stops polling.
     */
    BroadcastReceiver demoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String cmd = intent.getStringExtra("cmd");
            String data = intent.getStringExtra("data");
            MyLog.d(LmtService.this.TAG, "onReceive: " + cmd + " data:" + data);
            // cmd is read with no null check, so the broadcast has to carry a cmd extra.
            if (cmd.equals("GET_INFO") && !LmtService.this.isInfoGetedByDemo
                    && !StringUtils.isEmpty(data)) {
                // A split limit of -1 keeps trailing empty fields: "sn,wifi," gives three fields
                // with an empty BLE MAC. With only two fields, getSnMacData takes the serial from
                // CommUtil instead.
                String[] snMacFields = data.split(",", -1);
                LmtService.this.getSnMacData(snMacFields);
                SPUtils.getInstance().put("snMac", data);
                // getPhoneInfo runs again so the new serial and MACs reach LmtApplication.phone,
                // the MQTT client and the server query.
                LmtService.this.getPhoneInfo();
                LmtService.this.cancelgetInfoByDemoTimer();
                LmtService.this.isInfoGetedByDemo = true;
            }
        }
    };
    public LmtServiceBinder binder = new LmtServiceBinder();
    /**
     * First entry of the server's host list, set in dealPhoneData. It supplies the
     * RSSI-to-distance parameters, it is the target of pings and the time packet, and it is the
     * fallback target for alarm UDP. getAlarmType, getMaxScanARssi and sendPing2Host dereference
     * it, so a non-empty host list has to be loaded first.
     */
    volatile LmtHost myHost = null;    //当前使用的host
    // 参考RSSI值
    volatile int a1 = 53; // for 1 m
    volatile double n = 2.2f; // 路径损耗指数
    private final boolean isNeedSound;
    /**
     * True for the back-to-host tip (SHOW_BACK_TIPS) and false for a call (SHOW_CALL).
     * getMaxScanARssi ends a tip early once the phone is near its own host in all recent samples,
     * and it never ends a call early.
     */
    private volatile boolean isAutoStopCall; //自动停止的来电
    //是否在通话中
    // 是否正在呼叫中
    /**
     * 是否是看护状态
     */
    private volatile boolean isCalling;//是否正在打电话
    /**
     * 自动解除转移看护倒计时，单位秒
     */
    private volatile int callBackLeftTime;// 呼叫倒计时
    //存放模型队列
    private LimitedQueue<MobileStatus> modelQueue5s;   //手机行动状态队列
    /**
     * Last five rounded distances from getDistance. isWarn and isAlert count how many of them
     * reach a threshold.
     */
    private LimitedQueue<Double> distanceHistoryQueue; //估算距离队列
    private LimitedQueue<Double> rssiHistoryQueue;
    /**
     * The length 3 shared by isNearMyhostQueue and myHostrssiDifferQueue. "All recent samples" in
     * checkConnectMyHost and in the back-tip test therefore means the last three scan evaluations.
     */
    private int nearMyhostQueueLen; //连接前的测定次数
    /**
     * Seconds the call prompt (5) and the back-to-host tip (10) stay up. showCall copies them into
     * callBackLeftTime, which the 1 s ping loop counts down.
     */
    private final int callPhoneTime;
    private final int backPhoneTime;
    //最近是否靠近myhost历史
    private LimitedQueue<Boolean> isNearMyhostQueue; // 是否靠近家主机得测定队列
    private LimitedQueue<Double> myHostrssiDifferQueue; //myhost与信号最大的host的差值
    /**
     * Times of the last five GATT disconnects. onMessage uses them to detect five disconnects
     * within 180000 ms.
     */
    private LimitedQueue<Long> gattDisConnTimeQueue;
    /**
     * Nine 75-sample windows of the raw accelerometer, gyroscope and linear-acceleration axes.
     * splitData joins them into the 675 values that getMobileStatus requires.
     */
    private LimitedQueue<Float> ax,ay,az,lax,lay,laz,gx,gy,gz; //行为样本数据
    /**
     * True when the azimuth is within ±45° of chargeAngel. Set by getAngel and printed in the
     * debug line of getAlarmType.
     */
    private volatile boolean isFaceHost;
    /**
     * True when azimuth, pitch and roll each changed by less than 3 degrees between two rotation
     * samples taken at least 1 s apart.
     */
    private volatile boolean isAngleStable;
    private volatile double lastLight;
    // 上次光线过低的时间
    private volatile long lastLowLightTime = 0; // 上次光照小于阈值时间
    private volatile long lastNearTime = 0; // 上次接近时间
    private volatile boolean isNear = false;  //是否被遮挡
    // 合页角度
    private volatile float hingeAngle;//翻盖角度
    /**
     * Guards the body of the prediction loop. compareAndSet lets only one tick evaluate at a time,
     * and a tick that finds the flag set is dropped, not queued.
     */
    private final AtomicBoolean isPrediction;
    /**
     * While it is true and BLE is connected, notifyAlarmType shows the charge prompt instead of
     * changing the alarm. cancelAlert sets it; its 30 s timer or a charger change clears it.
     */
    volatile boolean isPauseAlarm;//是否停止报警
    /**
     * True from BT_GATT_CONNECT_OK until BT_GATT_DISCONNECTED. Unlike
     * BleCenterUtil.isBleConnected, it reflects only the EventBus messages this service has
     * handled.
     */
    volatile boolean isBleRealConnected;
    /**
     * Set on a GATT connection and cleared when A work is off. AT_BLE_DISCONNECT is sent to the A
     * host only after a connection has been made.
     */
    volatile boolean isFirstConnected;
    /**
     * Recomputed in getMaxScanARssi. True when the own host's scan RSSI is known and at least as
     * strong as that of any A host.
     */
    volatile boolean isNearMyHost;//是否靠近当前使用的host
    /**
     * Own-host RSSI minus the strongest A-host RSSI. It is 0 when the own host is the strongest
     * and negative otherwise, e.g. -70 against -62 gives -8.
     */
    volatile double myHostRssiDiff; //(myhost-other)
    //是否连接了家主机
    volatile boolean isConnectMyHost;//是否连接上主人外设
    /**
     * checkInBlack sets it on each ping tick. getAlarmType returns AT_OUT_POSITION while it is
     * true during store and A work.
     */
    volatile boolean isInBlack;
    private Handler mHandler;
    // 手机信号强度
    volatile int rssi; //接收到的蓝牙信号强度
    /**
     * Smooths each link RSSI value before it enters rssiQueue1s.
     */
    private KalmanFilter kalmanFilter;
    /**
     * The isAllWork result from the previous runTimer pass. A change posts IS_WORK_CHANGED once.
     */
    volatile boolean lastIsWork; //上次的最终检测状态
    boolean hasWifiRtt;
    /**
     * Period of the startPing loop in milliseconds. callBackLeftTime goes down by one on each
     * period.
     */
    final int pingPeriod;
    String now;
    /**
     * Orientation bucket set by the orientation listener: 1 and 3 are landscape, 2 and 4 are
     * portrait, and -1 holds until the first reading that is not flat.
     */
    volatile int lastScreenOriention;
    /**
     * Makes the cached server reply load only once while the network is unavailable. A failed
     * request loads the cache each time regardless of this flag.
     */
    boolean initFromCache; // 是否从缓存初始化过
    /**
     * At most one pending 3 s retry of getInfoByPhoneId. retryGetInfoById cancels the previous one
     * first.
     */
    volatile Timer retryGetInfoByIdTimer;
    /**
     * Armed state computed by the last dealPhoneData call. A change resets isInPosition and the
     * pong clock, so checkInBlack waits 5 s before judging the new state.
     */
    volatile boolean curWorkStatus;//当前工作状态
    volatile String lastPhoneData;
    //防止startScanOrBroadcast重复执行
    volatile boolean isStartScanOrBroadcasting;
    /**
     * 100000 µs, so the magnetometer is asked for about 10 samples per second.
     */
    int samplingPeriodUs;
    BroadcastReceiver btReceiver;
    //浮层初始化
    private volatile boolean isOverlayInited; // 浮窗是否初始化好
    /**
     * Stays false when the location permission check returns early, so runTimer calls initLocation
     * again every 30 s. A request that throws still sets it to true.
     */
    private volatile boolean isLocationInited;
    // ======= 加速度变量 =======
    private volatile float[] accVals;           // 本地加速度 x y z ，TYPE_ACCELEROMETER
    // ======= 线性加速度变量 =======
    private volatile float[] linearAccVals;     // 本地加速度 x y z ，TYPE_LINEAR_ACCELERATION
    // ======= 陀螺仪变量 =======
    private volatile float[] gyroscopeVals;       // 陀螺仪
    private volatile float[] magneticVals;       // 磁力计
    // ======= 重力加速度变量 =======
    private volatile float[] gravityVals;       // 重力
    private int screenStyle;
    private volatile long lastGyrUpdateTime;
    private volatile long lastAccUpdateTime;
    /**
     * Throttle clocks: onSensorChanged handles magnetic and rotation events at most once per 1000
     * ms.
     */
    private volatile long lastMagneticTime;
    private volatile long lastRotationTime;
    // ======= 位置 =======
    private volatile float[] displacement;
    /**
     * 传感器步伐检测
     */
    StepDetector stepDetector;
    private volatile long lastSensorChangedTime;  // 上次传感事件触发时间
    /**
     * Nanosecond timestamp of the previous accelerometer event in getMoveDis. 0 means there was no
     * earlier event, so the first call only stores the timestamp.
     */
    long lastAccTimestamp;
    float[] lastAccelerometerVal;
    /**
     * Up to 25 Kalman-filtered link RSSI values from onRssi. getAlarmType uses a full queue of 25
     * as its "1 s ago" reference. pollPrediction and GATT disconnects clear it.
     */
    volatile LimitedQueue<Double> rssiQueue1s;
    volatile LimitedQueue<Boolean> gyrStopQueue1s;
    /**
     * One still-or-moving flag per evaluation. isAccStopIn3s needs three true flags; isAccMoveIn3s
     * needs every flag to be false.
     */
    volatile LimitedQueue<Boolean> accStopQueue3s;
    /**
     * The ten most recent values of |acceleration magnitude - 9.8|.
     */
    volatile LimitedQueue<Double> accValQueue1s;
    /**
     * One average of a full accValQueue1s per evaluation.
     */
    volatile LimitedQueue<Double> accValQueue3s;
    /**
     * isWalking sampled once per evaluation. isWalkIn2S needs every entry to be true.
     */
    volatile LimitedQueue<Boolean> walkQueue2s;
    /**
     * One curRssi per evaluation. getAlarmType keeps returning the previous alarm type until this
     * holds 3 values.
     */
    volatile LimitedQueue<Double> rssiQueue3s;
    // ======= 磁场变量 =======
    volatile LimitedQueue<Double> magneticQueue3s;
    /**
     * One azimuth per evaluation. The next evaluation counts as a turn when its azimuth differs
     * from the last one by more than 6°.
     */
    volatile LimitedQueue<Float> angleQueue5s;
    volatile LimitedQueue<Boolean> turnQueue3s;
    /**
     * Distances computed from curRssi. maxDist2s and minDist2s are its maximum and minimum.
     */
    volatile LimitedQueue<Double> distQueue2s;
    float[] orientation;
    /**
     * 3x3 rotation matrix filled by getRotationMatrixFromVector in getAngel, with angles holding
     * the matching orientation in radians.
     */
    float[] rotationMatrix;
    // 方向改变的角度
    float[] angles;
    private int step;
    private int lastStep;
    private double topValue;
    private double downValue;
    private volatile double lstValue;
    private volatile double curValue;
    private boolean upState;
    private volatile int topCnt;
    private volatile int downCnt;
    private volatile long topTime;
    private volatile long downTime;
    /**
     * Kalman state carried from one kalman() call to the next. Both are null before the first
     * call.
     */
    private Double xhat;
    private Double p;
    volatile boolean isTurn;
    volatile double magneticVal;
    volatile double firstStepMagneticVal;
    volatile int modelRes;
    /** 当前正处于B报警的host */
    volatile LmtHost curAlertBHost;//最近一次alertB的主机
    /**
     * Reset to -99 by each isBAlert call before the B queues are scanned.
     */
    volatile double maxScanBRssi; //当前扫描到的最大B信号
    volatile double maxScanARssi; //当前扫描到的最大A信号
    /**
     * Strongest value in rssiQueue1s, or -99 when the queue is empty.
     */
    volatile double maxConnectRssi1s;
    double curRssi;  //取A B中的最大值
    /**
     * Maximum and minimum of distQueue2s after each evaluation. checkInBlack reads minDist2s, so
     * between evaluations the black-area test uses the last computed value.
     */
    double maxDist2s;
    double minDist2s;
    //告警参数
    /** 上一次报警类型 */
    volatile int lastAlarmType;
    /**
     * Start times of the current AT_ALERT and AT_WARN. pollPrediction stamps them on entry and
     * uses them for the 2000 ms hold.
     */
    volatile long alertTime;
    volatile long warnTime;
    /**
     * Alarm serial numbers. They are loaded from SharedPreferences, go up by one for each new A or
     * B alert and are saved after sending. Their low 16 bits go into the alarm and cancel frames.
     */
    volatile int alertIdA;//告警编号
    volatile int alertIdB;//告警编号
    boolean isFlashLightOn;
    /**
     * Up to 500 six-value samples for getModelRes, which returns -1 until the queue holds 500.
     */
    volatile LimitedQueue<float[]> inputData2;
    /**
     * Counts 500 ms ticks so that only every second tick evaluates.
     */
    volatile int predictionTickCnt;
    /**
     * CSV rows from startSensorLog. 1300 rows at one per 10 ms cover 13 s. connectRssiQueue and
     * scanRssiQueue take 325 rows at one per 40 ms, which also covers 13 s.
     */
    LimitedQueue<String> sensorDataQueue;
    LimitedQueue<String> connectRssiQueue;

    /**
     * 扫描到的设备
     */
    LimitedQueue<String> scanRssiQueue;
    /**
     * Millisecond timestamp format for log rows.
     */
    SimpleDateFormat dateFormat;
    /**
     * Time the phone last came off the charger, or the time the service was constructed.
     * getAlarmType keeps the previous alarm type for 2500 ms after it, and onChargeChange uses it
     * to measure use time.
     */
    volatile long unChargeTime;
    int lastPlugged;
    volatile int lastLowBattery;
    /**
     * Latest alarm log for each alarm type, kept so that sendAutoCancelAlarmLog2Server can publish
     * its cancel. An entry is removed once it has been cancelled.
     */
    private volatile ConcurrentHashMap<Integer, LmtAlarmLog> curAlarmLogMap;
    private volatile LimitedQueue<Double> rttDisQueue;
    /**
     * Smallest successful Wi-Fi RTT distance in metres from the last ranging round, or -1 when
     * none succeeded. getAlarmType only shows it in the RSSI_VALUE text.
     */
    private volatile double rttDis;
    private long rttTime;
    /**
     * Mean of rssiQueue1s from the last calculateVariance call.
     */
    double avg;
    /**
     * The last five of those means. calculateVariance compares each new mean with the newest
     * entry, and getAlarmType fits a slope over the queue.
     */
    LimitedQueue<Double> rssiAvgQueue5s;
    double variance;
    private double slope;
    private double avgSlop5s;
    /**
     * Counts consecutive falls of the 1 s RSSI mean by more than 0.5. A rise of more than 0.6, or
     * the still-on-charger timer, resets it. getAlarmType needs between 1 and 5 of these falls,
     * combined with other evidence, to raise AT_ALERT.
     */
    private volatile int avgDownCnt;
    /**
     * Counts evaluations whose 1 s RSSI slope is below -1. Only a slope above 1 resets it.
     */
    private volatile int slopDownCnt;
    /**
     * Running sums for getSlop. They are fields because the lambda in getSlop cannot assign to
     * local variables.
     */
    double sumX;
    double sumY;
    double sumXY;
    double sumXX;
    /**
     * Written by the walk/run detector callback: true for WALKING or RUNNING.
     */
    volatile boolean isWalking;
    /**
     * The last three motion states from the detector, counted by walkCntIn3s.
     */
    private LimitedQueue<Boolean> walkingStateHistory;

    /**
     * Only plain initialisation happens here. Work that needs system services, EventBus or the
     * Context waits for onCreate. alertIdA and alertIdB are read back from SharedPreferences so
     * that serial numbers continue across restarts.
     */
    public LmtService() {
        isNeedSound = true;
        isAutoStopCall = false;
        isCalling = false;
        callBackLeftTime = 0;
        modelQueue5s = new LimitedQueue<>(5);
        distanceHistoryQueue = new LimitedQueue<>(5);
        rssiHistoryQueue = new LimitedQueue<>(5);
        nearMyhostQueueLen = 3;
        callPhoneTime = 5;
        backPhoneTime = 10;
        isNearMyhostQueue = new LimitedQueue<>(nearMyhostQueueLen);
        myHostrssiDifferQueue = new LimitedQueue<>(nearMyhostQueueLen);
        gattDisConnTimeQueue = new LimitedQueue<>(5);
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
        // Main-looper handler. Every overlay, sound and call-state change it dispatches happens on
        // the main thread, even when the message is posted from an Rx or Timer thread.
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                String empty = "";
                // SHOW_ALERT reads msg.obj directly, so a sender of SHOW_ALERT has to attach an
                // object. SHOW_WARN and SHOW_NORMAL fall back to an empty string, and 4 or any
                // unlisted code is ignored.
                switch (msg.what) {
                    case SHOW_ALERT:
                        showAlert(msg.obj.toString());
                        break;
                    case SHOW_WARN:
                        showWarn(msg.obj != null ? msg.obj.toString() : empty);
                        break;
                    case SHOW_NORMAL:
                        showNormal(msg.obj != null ? msg.obj.toString() : empty);
                        break;
                    case SHOW_CALL:
                        // A plain call: getMaxScanARssi never ends it early, and it lasts
                        // callPhoneTime (5 s).
                        isAutoStopCall = false;
                        showCall(getResources().getString(R.string.call_phone_tips)
                                + (myHost != null ? myHost.getHostName() : empty), callPhoneTime);
                        break;
                    case SHOW_BLACK:
                        showBlack();
                        break;
                    case SHOW_BACK_TIPS:
                        // Marks the tip as auto-stoppable before it is shown for backPhoneTime (10
                        // s).
                        isAutoStopCall = true;
                        showCall(getResources().getString(R.string.back_tips)
                                + (myHost != null ? myHost.getHostName() : empty), backPhoneTime);
                        break;
                    case INIT_OVERLAY:
                        // Builds the overlays on the main thread. runTimer posts INIT_OVERLAY
                        // until building succeeds, e.g. after overlay permission has been granted.
                        initFloatParam();
                        break;
                    case STOP_CALL:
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
        samplingPeriodUs = 100000;
        // Handles classic Bluetooth events. Adapter on and off lead to a rescan or an automatic
        // re-enable; host disconnects lead to a rescan or a GATT teardown; during A work,
        // discovery connects the first "lmt_host" it finds. Its onReceive runs on the main thread.
        btReceiver = new BroadcastReceiver() {
            BluetoothDevice device;

            @Override
            public void onReceive(Context context, Intent intent) {
                // The permission result is only logged, and the handler carries on either way.
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    MyLog.e(TAG, "checkSelfPermission error:BLUETOOTH_CONNECT ");
                }
                // EXTRA_DEVICE may be absent for adapter-level actions. The STATE_CHANGED,
                // SCAN_MODE_CHANGED and discovery start/finish cases do not read it.
                device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String action = intent.getAction();
                switch (action) {
                    case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
                        MyLog.d(TAG, "onReceive: 结束扫描");
                        break;
                    case BluetoothAdapter.ACTION_STATE_CHANGED: {
                        // The default 0 matches none of the cases STATE_OFF to STATE_TURNING_OFF
                        // (10 to 13), so an intent without the extra falls to default and does
                        // nothing.
                        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                        int previousState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, 0);
                        MyLog.d(TAG, "onReceive: 蓝牙状态改变:%s -> %s", previousState, state);
                        switch (state) {
                            // Turning off tears down the GATT link and the scans, then posts
                            // ENABLE_BLUETOOTH 200 ms later. A DISABLE_BLUETOOTH from onMessage
                            // therefore ends up as an adapter restart.
                            case BluetoothAdapter.STATE_OFF:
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
                            case BluetoothAdapter.STATE_TURNING_ON:
                                MyLog.i(TAG, "蓝牙打开中");
                                break;
                            case BluetoothAdapter.STATE_ON:
                                MyLog.i(TAG, "蓝牙已打开");
                                // Sets the adapter name to "lmt" once it is on. The rescan runs
                                // 1000 ms later on a Timer thread.
                                mBluetoothAdapter.setName("lmt");
                                MyLog.w(TAG, "蓝牙打开,重扫");
                                new Timer().schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        startScanOrBroadcast("STATE_ON");
                                    }
                                }, 1000L);
                                break;
                            case BluetoothAdapter.STATE_TURNING_OFF:
                                MyLog.i(TAG, "蓝牙关闭中");
                                EventBus.getDefault().post(new MessageEvent("BT_STOP_SCAN", "TURNING_OFF"));
                                EventBus.getDefault().post(new MessageEvent("CLOSE_BT_DISCOVERABLE_SERVICE", ""));
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    case BluetoothDevice.ACTION_ACL_CONNECTED:
                        MyLog.w(TAG, "onReceive: 蓝牙设备已连接:" + device.getName()
                                + " addr:" + device.getAddress());
                        break;
                    case BluetoothDevice.ACTION_PAIRING_REQUEST:
                        Log.d(TAG, "onReceive: PAIRING_REQUEST");
                        break;
                    case BluetoothAdapter.ACTION_SCAN_MODE_CHANGED: {
                        MyLog.d(TAG, "onReceive: 扫描模式改变");
                        btScanMode = intent.getIntExtra(BluetoothAdapter.EXTRA_SCAN_MODE, -1);
                        int scanMode = btScanMode;
                        if (scanMode == BluetoothAdapter.SCAN_MODE_NONE) {
                            MyLog.d(TAG, "onReceive: 没有启用扫描模式");
                        } else if (scanMode == BluetoothAdapter.SCAN_MODE_CONNECTABLE) {
                            MyLog.d(TAG, "onReceive: 可连接模式");
                        } else if (scanMode == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
                            MyLog.d(TAG, "onReceive: 可连接和可被发现模式");
                        }
                        // This runs for every scan mode, including SCAN_MODE_NONE, not only when
                        // discoverable.
                        setDiscoverableTimeout(120);
                        break;
                    }
                    case BluetoothAdapter.ACTION_DISCOVERY_STARTED:
                        MyLog.d(TAG, "onReceive: 开始扫描");
                        btList.clear();
                        break;
                    case BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED: {
                        MyLog.d(TAG, "onReceive: 连接状态改变:" + device.getName() + " addr:"
                                + device.getAddress());
                        int connectionState = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, -1);
                        switch (connectionState) {
                            case BluetoothAdapter.STATE_DISCONNECTED:
                                MyLog.d(TAG, "onReceive: 已断开连接");
                                // Only disconnects of a device named "lmt_host" restart scanning.
                                if (!StringUtils.isEmpty(device.getName()) && device.getName().equals("lmt_host")) {
                                    MyLog.w(TAG, "主机断连,STATE_DISCONNECTED,重扫连接");
                                    startScanOrBroadcast("STATE_DISCONNECTED");
                                }
                                break;
                            case BluetoothAdapter.STATE_CONNECTING:
                                MyLog.d(TAG, "onReceive: 连接中");
                                break;
                            case BluetoothAdapter.STATE_CONNECTED:
                                MyLog.d(TAG, "onReceive: 已连接");
                                break;
                            case BluetoothAdapter.STATE_DISCONNECTING:
                                MyLog.d(TAG, "onReceive: 断开连接中");
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    case BluetoothDevice.ACTION_FOUND: {
                        String address = device.getAddress();
                        // Short.MIN_VALUE is the fallback when the intent has no RSSI extra. The
                        // value is only logged.
                        short foundRssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
                        // 已发现过的设备不再处理
                        for (int i = 0; i < btList.size(); i++) {
                            if (address == null || address.equals(btList.get(i).getAddress())) {
                                return;
                            }
                        }
                        String bleName = CommUtil.getBleName(context, device);
                        MyLog.d(TAG, "onReceive:发现设备: " + bleName + " addr:" + address + " rssi:"
                                + foundRssi);
                        btList.add(device);
                        // Only a device named "lmt_host" is connected, only during A work, and
                        // only the first time it is seen in the round.
                        if (!StringUtils.isEmpty(bleName) && bleName.equals("lmt_host") && MyUtil.isAWork()) {
                            BleCenterUtil.getInstance(context).connectDevice(device);
                            bleNotConnectReboot();
                        }
                        break;
                    }
                    case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                        MyLog.w(TAG, "onReceive: 蓝牙设备已断开:" + device.getName() + " addr:"
                                + device.getAddress());
                        // Matching by host name or by the connected address turns an ACL drop into
                        // DISCONNECT_GATT for the BLE layer.
                        if ("lmt_host".equalsIgnoreCase(device.getName()) || (connectedDevice != null
                                && device.getAddress().equals(connectedDevice.getAddress()))) {
                            EventBus.getDefault().post(new MessageEvent("DISCONNECT_GATT", "AclDisconnect"));
                        }
                        break;
                    case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
                        MyLog.d(TAG, "onReceive: 配对改变:" + device.getName() + " addr:"
                                + device.getAddress());
                        switch (intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1)) {
                            case BluetoothDevice.BOND_NONE:
                                MyLog.d(TAG, "onReceive: 删除配对");
                                break;
                            case BluetoothDevice.BOND_BONDING:
                                MyLog.d(TAG, "onReceive: 配对中");
                                break;
                            case BluetoothDevice.BOND_BONDED:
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
        stepDetector = new StepDetector(this);
        lastSensorChangedTime = 0L;
        lastAccTimestamp = 0L;
        lastAccelerometerVal = new float[3];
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
        maxScanBRssi = -99.0;
        maxScanARssi = -99.0;
        maxConnectRssi1s = -99.0;
        curRssi = 0.0;
        maxDist2s = 0.0;
        minDist2s = 0.0;
        lastAlarmType = Common.AT_UNKOWN;
        alertTime = 0L;
        warnTime = 0L;
        alertIdA = SPUtils.getInstance().getInt("alertIdA", 0);
        alertIdB = SPUtils.getInstance().getInt("alertIdB", 0);
        isFlashLightOn = true;
        inputData2 = new LimitedQueue<>(500);
        predictionTickCnt = 0;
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

    /**
     * Does nothing when no timer is set. Otherwise it cancels the timer and sets the field to
     * null.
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


    /**
     * Copies only the first getLength bytes, because the packet buffer can be longer than what was
     * received. Packets from the IPv6 loopback address "::1" are dropped before dealUdpData. This
     * runs on an EventBus background thread.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void udpData(EventBusMsg msg) {
        if (msg.message.equals("UDP_DATA")) {
            DatagramPacket datagramPacket = (DatagramPacket) msg.object;
            String ip = datagramPacket.getAddress().getHostAddress();
            byte[] receiveData = datagramPacket.getData();
            int length = datagramPacket.getLength();
            byte[] bytes = new byte[length];
            System.arraycopy(receiveData, 0, bytes, 0, length);
            if ("::1".equals(ip)) {
                return;
            }
            dealUdpData(bytes, ip);
        }
    }

    /**
     * Cancels the rebootTimer field. This is separate from the daily AlarmManager reboot set by
     * scheduleReboot.
     */
    private void canelRebootTimer() {
        MyLog.w(TAG, "cancel rebootTimer");
        if (rebootTimer != null) {
            rebootTimer.cancel();
            rebootTimer = null;
        }
    }

    /**
     * EventBus delivers every posted Integer here on a background thread. The raw value goes to
     * rssi and the Kalman-filtered value to rssiQueue1s.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onRssi(Integer rssi) {
        this.rssi = rssi;
        rssiQueue1s.add(kalmanFilter.filter(rssi));
    }

    /**
     * Runs on the main thread. Slow work, such as parsing BLE packets or fetching from the server,
     * is handed to the cached pool. BT_GATT_CONNECT_OK pauses 100 ms twice on this thread between
     * its sends.
     */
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
            case "DISABLE_BLUETOOTH"://关闭蓝牙, STATE_OFF后再打开
                mBluetoothAdapter.disable();
                break;
            case "INSTALL_APK"://立即升级
                if (msg.contains("apk")) {
                    MyLog.w(TAG, "立即升级...");
                    MyUtil.silenceInstall(context, msg);
                    MyLog.w(TAG, "静默安装:%s", msg);
                }
                break;
            case "DOWNLOAD_DONE"://下载完成后在执行
                if (msg.contains("apk")) {
                    // Installs on its own only when MyUtil.isBeforeStartTime(10) holds. Otherwise
                    // the downloaded file is only logged.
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
                // Non-empty content means the package is installed after the download.
                checkUpdate(!StringUtils.isEmpty(msg));
                break;
            case "BT_GATT_DISCONNECTED"://gatt断连，重置状态
                MyLog.w(TAG, "蓝牙gatt断开,重扫");
                // A GATT drop stops the current scan, asks for a fresh scan-or-broadcast decision,
                // clears the link state and publishes that BLE is disconnected.
                ScanDevices.getInstance(context).stopScan("BT_GATT_DISCONNECTED");
                startScanOrBroadcast("BT_GATT_DISCONNECTED");
                isBleRealConnected = false;
                connectedDevice = null;
                updateBleStatus(false);
                gattDisConnTimeQueue.add(System.currentTimeMillis());
                // 3分钟内断开5次则重启蓝牙
                if (gattDisConnTimeQueue.size() == 5) {
                    // Compares the newest and oldest of the five times. Five drops within 180000
                    // ms restart the adapter through DISABLE_BLUETOOTH, and the queue is cleared
                    // so the next five are counted from scratch.
                    if (gattDisConnTimeQueue.getLast() - gattDisConnTimeQueue.get(0) < 3 * 60 * 1000) {
                        MyLog.e(TAG, "gatt disconnect 5 in 3s, reboot bluetooth!");
                        EventBus.getDefault().post(new MessageEvent("DISABLE_BLUETOOTH", ""));
                        gattDisConnTimeQueue.clear();
                    }
                }
                // Drops the RSSI values of the link that was lost.
                rssiQueue1s.clear();
                break;
            case "BT_GATT_CONNECT_OK"://gatt连接上了,设置状态,开始工作
                try {
                    // Order matters here. The link state and isConnectMyHost are set before
                    // startWork runs, and the bind and time packets go out only after the link is
                    // marked connected, 100 ms apart.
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
                // getRemoteDevice throws for a malformed address, so the content has to be a valid
                // MAC.
                BluetoothDevice remoteDevice = mBluetoothAdapter.getRemoteDevice(m.getContent());
                if (remoteDevice != null) {
                    if (MyUtil.isAWork()) {
                        BleCenterUtil.getInstance(context).connectDevice(remoteDevice);
                        bleNotConnectReboot();
                    }
                }
                break;
            case "BT_GO_DISCONNECT_DEVICE"://主动断开设备
                BleCenterUtil.getInstance(context).disconnect("BT_GO_DISCONNECT_DEVICE");
                break;
            case "BT_START_SCAN"://开始连接(扫描)
                ScanDevices.getInstance(context).startScan(m.getContent(), "BT_START_SCAN");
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
                final BluetoothDevice sourceDevice = m.getBluetoothDevice();
                if (sourceDevice == null) {
                    return;
                }
                // Packet parsing moves to the cached pool so that this main-thread handler returns
                // at once.
                ThreadUtils.getCachedPool().submit(new Runnable() {
                    @Override
                    public void run() {
                        dealBleData(sourceDevice, data);
                    }
                });
                break;
            case "BT_SOCKET_SEND"://发送数据
                BluetoothDevice targetDevice = m.getBluetoothDevice();
                if (targetDevice == null) {
                    return;
                }
                byte[] bytes = m.getBytes();

                ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT);
                // Targets named "lmt_host" are sent over the central link to the host. Any other
                // device is sent to through BleClientUtil.
                if ("lmt_host".equals(targetDevice.getName())) {
                    MyLog.w(TAG, "发给主机: " + bytes.length + " " + OutputStringUtil.toHexString(bytes));
                    BleCenterUtil.getInstance(context).sendData(bytes);
                } else {
                    MyLog.w(TAG, "发给管理: " + bytes.length + " " + OutputStringUtil.toHexString(bytes));
                    BleClientUtil.getInstance(context).sendData(targetDevice, bytes);
                }
                break;
            case "CLOSE_BT_DISCOVERABLE_SERVICE"://命令取消可见
                BleClientUtil.getInstance(context).stopBroadcast();
                break;
            case "OPEN_BT_DISCOVERABLE_SERVICE"://开启可见性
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
                // Empty content is a plain call prompt, and "homing" asks for the back-to-host
                // tip. Any other content does nothing.
                if (StringUtils.isEmpty(msg)) {
                    mHandler.sendEmptyMessage(SHOW_CALL);
                } else if ("homing".equalsIgnoreCase(msg)) {
                    // "homing" is ignored if any recent entry says the device is near its own
                    // host. An empty queue always leads to SHOW_BACK_TIPS.
                    for (Boolean nearMyHost : isNearMyhostQueue) {
                        if (nearMyHost) {
                            return;
                        }
                    }
                    mHandler.sendEmptyMessage(SHOW_BACK_TIPS);
                }
                break;
            case MessageType.CANCELALARM:
                cancelAlert(msg);
                break;
        }
    }

    /**
     * Manual cancel from the UI, BLE or UDP. It sets the alarm back to AT_NORMAL and, when the
     * phone is not charging, pauses re-arming for 30000 ms. While paused, notifyAlarmType shows
     * the charge prompt instead of a new alarm.
     */
    private void cancelAlert(String cancelType) {
        MyLog.w(TAG, "手动解除报警,cancelType," + cancelType);
        // Only AT_ALERT, AT_B_ALERT and AT_OUT_POSITION can be cancelled by hand; any other type is
        // logged and left as is.
        if (lastAlarmType == Common.AT_ALERT || lastAlarmType == Common.AT_B_ALERT || lastAlarmType == Common.AT_OUT_POSITION) {
            MyLog.w(TAG, "手动停止报警,SHOW_NORMAL");
            notifyAlarmType(Common.AT_NORMAL);
            if (!isCharging) {
                isPauseAlarm = true;
                MyLog.w(TAG, "暂停布防30s");
                cancelpauseALarmTimer();
                pauseALarmTimer = new Timer();
                pauseALarmTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // The task cancels its own timer and clears the pause before posting
                        // SHOW_NORMAL, so a later cancelAlert starts from no timer.
                        cancelpauseALarmTimer();
                        isPauseAlarm = false;
                        mHandler.sendEmptyMessage(SHOW_NORMAL);
                        MyLog.w(TAG, "计时结束恢复布防,SHOW_NORMAL");
                    }
                }, 30000);
            }
        } else {
            MyLog.w(TAG, "手动停止报警, ignore");
        }
    }

    /**
     * Pairs with device unless it is already bonded. It first removes bonds to any other device
     * whose name contains "lmt_host", so at most one such host stays paired. Any exception is
     * logged and ends the attempt.
     */
    private void bondDevice(BluetoothDevice device) {
        Log.d(TAG, "bondDevice: ");

        try {
            ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT);
            if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                MyLog.d(TAG, "has bond");
                return;
            }
            // Reads the adapter again from mBluetoothManager before listing the bonds.
            mBluetoothAdapter = mBluetoothManager.getAdapter();
            for (BluetoothDevice bondedDevice : mBluetoothAdapter.getBondedDevices()) {
                if (bondedDevice.getAddress().equals(device.getAddress())) {
                    MyLog.d(TAG, "has bond");
                    return;
                }
            }
            for (BluetoothDevice bondedDevice : mBluetoothAdapter.getBondedDevices()) {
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

    /**
     * Stops scanning, RSSI polling, the prediction loop, the sensors and walk detection, then sets
     * the alarm back to AT_NORMAL. During work time with B work active, it returns without
     * stopping anything.
     */
    private void stopWork() {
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
        notifyAlarmType(Common.AT_NORMAL);
        MyLog.w(TAG, "stopWork -> normal: ok");
    }

    /**
     * Starts the BLE RSSI poll, the "lmt_host" scan, a new prediction loop (which clears the
     * history queues), the sensor listeners and walk detection. Nothing starts when the work flags
     * do not all hold, or when the phone is still on the charger while a link is up. Calling it
     * again replaces the prediction loop instead of adding a second one.
     */
    private void startWork(String reason) {
        if (!MyUtil.isAllWork()) {
            MyLog.w(TAG, "startWork: not work, return");
            return;
        }
        if (isStopAndCharging() && isBleRealConnected) {
            MyLog.w(TAG, "startWork: isStopAndCharging && isBleRealConnected, return");
            return;
        }
        // delta starts again from 0 for the new session.
        delta = 0;
        BleCenterUtil.getInstance(context).pollRssi("startWork");
        ScanDevices.getInstance(context).startScan("lmt_host", "startWork");
        pollPrediction();
        registerSensorListener();
        ultimateWalkRunDetector.startDetection();
        MyLog.d(TAG, "startWork end, reason: " + reason);
    }

    /**
     * Moves the service to the foreground with notification id 1 on a silent channel
     * (IMPORTANCE_NONE). A failure is only logged, and the service keeps running without
     * foreground status.
     */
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
            startForeground(1, notification);
            MyLog.d(TAG, "startForeground: ");
        } catch (Exception e) {
            MyLog.e(TAG, "startForeground error:" + Log.getStackTraceString(e));
        }
    }

    /**
     * Registers the channel and returns the same id, so the caller can build its notification on
     * it.
     */
    private String createNotificationChannel(String channelId, String channelName) {
        NotificationChannel chan = new NotificationChannel(channelId,
                channelName, NotificationManager.IMPORTANCE_NONE);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);
        return channelId;
    }

    /**
     * Order of setup: the Wi-Fi check, the wake lock and the UDP socket come first. EventBus
     * registration comes before initReceiver so that posted messages reach onMessage. Then come
     * data, sensors, the walk detector and location, followed by the phone-info fetch, the 30 s
     * run timer, foreground promotion, alarm parameters, overlays, the Bluetooth adapter, the
     * orientation listener and the ping loop.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        MyLog.d(TAG, "onCreate, verName: " + AppUtils.getAppVersionName());
        wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock("LmtService#WifiLock");
        wifiLock.setReferenceCounted(true);
        checkWifiRtt();

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "lmt:service");
        // acquire() with no timeout keeps the CPU awake until onDestroy releases the lock.
        wakeLock.acquire();
        Log.d(TAG, "wakeLock.acquire");

        // UDP listens on port PHONE_HOST_UDP_SERVER_PORT (8888); received packets come back
        // through udpData.
        UdpUtil.getInstance().init(Common.PHONE_HOST_UDP_SERVER_PORT);
        createTime = System.currentTimeMillis();
        LmtApplication.isServiceOn = true;
        EventBus.getDefault().register(this);
        initReceiver();
        initData();
        registerSensorListener();
        //初始化跑步检测组件
        setupWalkingDetector();
        initLocation();
        // scheduleReboot first runs after 5 s. dealPhoneData runs it again once store times have
        // arrived.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                scheduleReboot();
            }
        }, 5 * 1000);

        // Whether the demo package is installed, and its version, are only logged.
        boolean hasDemo = AppUtils.isAppInstalled("com.huawei.retaildemo");
        int demoVer = AppUtils.getAppVersionCode("com.huawei.retaildemo");
        MyLog.w(TAG, "hasHwDemo:%s hwDemoVer:%s useHwDemo:%s",
                hasDemo, demoVer, Common.useHwDemo);
        // Build.getSerial throws without the required phone-state permission. In that case sn
        // stays empty and getPhoneInfo falls back to the Android ID.
        try {
            sn = Build.getSerial();
            Log.d(TAG, "getSn by app success: " + sn);
        } catch (Exception e) {
            MyLog.e(TAG, "getSn by app error:" + Log.getStackTraceString(e));
        }

        //获取设备信息
        getPhoneInfo();
        runTimer();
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

        // Comes after mBluetoothAdapter has been assigned, because checkInBlack calls isEnabled on
        // it.
        startPing();

        // The first Wi-Fi fingerprint upload runs 10 s after creation.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                uploadWifiFingerData();
            }
        }, 10000);
    }

    /**
     * hasWifiRtt needs both the feature flag and a service object. The scan-throttle check only
     * logs, and it runs only on Android 11 and later, where isScanThrottleEnabled exists.
     */
    private void checkWifiRtt() {
        final boolean hasSystemFeature = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI_RTT);
        Log.d(TAG, "hasSystemFeature FEATURE_WIFI_RTT: " + hasSystemFeature);
        wifiRttManager = (WifiRttManager) context.getSystemService(Context.WIFI_RTT_RANGING_SERVICE);
        if (wifiRttManager != null && hasSystemFeature) {
            MyLog.i(TAG,"supports RTT_RANGING");
            hasWifiRtt = true;
        } else {
            MyLog.e(TAG, "doesn't support RTT_RANGING");
        }
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.R) {
            if (wifiManager.isScanThrottleEnabled()) {
                MyLog.e(TAG, "WiFi扫描节流 ");
            }
        }
    }

    /**
     * Three or more fields are read as sn, Wi-Fi MAC and BLE MAC. With fewer fields, the serial
     * comes from CommUtil and the first two fields are the MACs, so at least two fields are
     * required.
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

    /**
     * Requests network-provider updates once. On Android 12 and later, when a GPS or network
     * provider exists and neither location permission is granted, it returns before
     * isLocationInited is set, so runTimer tries again every 30 s.
     */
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
                // Delivered on the main looper, as runTimer calls this from its timer thread.
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, locationListener, Looper.getMainLooper());
                MyLog.d(TAG, "initLocation ok,requestLocationUpdates");
            } catch (Exception e) {
                MyLog.e(TAG, "initLocation error:" + Log.getStackTraceString(e));
            }
        }
        isLocationInited = true;
    }

    /**
     * Clears isLocationInited so that the next initLocation registers again. onChargeChange calls
     * stopLocation and then initLocation on each unplug.
     */
    private void stopLocation() {
        if (locationManager != null && locationListener != null) {
            locationManager.removeUpdates(locationListener);
        }
        isLocationInited = false;
        MyLog.w(TAG, "stopLocation ok");
    }


    /**
     * Starts the 1 s loop. During A work time it pings hosts and scans Wi-Fi while BLE is down,
     * and updates the black-area state. Outside work time it keeps lastPongTime current, so no
     * timeout builds up before work starts.
     */
    private void startPing() {
        lastPongTime = System.currentTimeMillis();
        // Fires every pingPeriod ms after a pingPeriod ms delay on the io scheduler, so the checks
        // below run off the main thread.
        pingDisposable = Observable.interval(pingPeriod, pingPeriod, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(l -> {
                    try {
                        if (MyUtil.isAWork() && MyUtil.isWorkTime()) {
                            // ping
                            if (!BleCenterUtil.getInstance(context).isBleConnected()) {
                                sendPing2Host();
                                scanWifi();
                            }
                            // Runs on every tick in work time, whether or not a ping was sent.
                            checkInBlack();
                        } else {
                            Log.e(TAG, "startPing: not work");
                            lastPongTime = System.currentTimeMillis();
                        }
                        // Ticks once per second, so callBackLeftTime counts down in seconds. Once
                        // it reaches 0, STOP_CALL is sent on every tick for as long as isCalling
                        // stays true.
                        if (callBackLeftTime > 0) {
                            callBackLeftTime--;
                            MyLog.d(TAG, "callBackLeftTime:%s", callBackLeftTime);
                        }
                        if (callBackLeftTime <= 0 && isCalling) {
                            mHandler.sendEmptyMessage(STOP_CALL);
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
     * Decides whether the phone is "in black": no pong for 5000 ms and no BLE link, with Bluetooth
     * off or the nearest distance beyond ALERT_DISTANCE. Example: pong 6 s ago, BLE down,
     * Bluetooth on, minDist2s 3.4 with ALERT_DISTANCE 3.0 gives in black; minDist2s 0 (no distance
     * computed yet) gives not in black. Out-of-position is published at once, while
     * back-in-position waits for a 5 s timer.
     */
    private void checkInBlack() {
        if (System.currentTimeMillis() - lastPongTime >= 5000) {
            if (BleCenterUtil.getInstance(context).isBleConnected() && BleCenterUtil.getInstance(context).getConnectedDevice() != null) {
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
                // Entering black restarts the host scan.
                ScanDevices.getInstance(context).startScan("lmt_host", "isInBlack");
            }
        } else {
            // Also sets up the 5 s in-position report when the server's copy of the phone says it
            // is not in position, even if isInPosition is already true.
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

    private void cancelinPositionTimer() {
        if (inPositionTimer != null) {
            inPositionTimer.cancel();
            inPositionTimer = null;
            Log.w(TAG, "cancelinPositionTimer: ");
        }
    }

    /**
     * Turns the isInBlack flag into alarm changes outside the prediction loop. It acts only while
     * store, A and phone work all hold.
     */
    private void updateInBlackUi() {
        if (MyUtil.isStoreWork() && MyUtil.isAWork() && MyUtil.isPhoneWork()) {
            if (isInBlack) {
                // AT_OUT_POSITION is raised once per entry into "in black". On leaving it, the
                // alarm becomes AT_ALERT only if the strongest scan RSSI is above -99, its distance
                // exceeds ALERT_DISTANCE and the device was still in the last second; otherwise it
                // becomes AT_NORMAL.
                if (lastAlarmType != Common.AT_OUT_POSITION) {
                    MyLog.e(TAG, "isInBlack true, -->  outposition");
                    notifyAlarmType(Common.AT_OUT_POSITION);
                }
            } else {
                if (lastAlarmType == Common.AT_OUT_POSITION) {
                    if (maxScanARssi > -99 && rssiToDistance(maxScanARssi, a1, n) > ALERT_DISTANCE
                            && isAccStopIn1s
                    ) {
                        MyLog.e(TAG, "isInBlack false, -->  alert");
                        notifyAlarmType(Common.AT_ALERT);
                    } else {
                        MyLog.e(TAG, "isInBlack false, -->  normal");
                        notifyAlarmType(Common.AT_NORMAL);
                    }
                }
            }
        } else {
            // Outside full work time, any alarm is reset to AT_NORMAL.
            if (lastAlarmType != Common.AT_NORMAL) {
                MyLog.e(TAG, "isInBlack?, not work -->  normal");
                notifyAlarmType(Common.AT_NORMAL);
            }
        }
    }

    /**
     * Starts the two 13 s rolling logs that saveSensorLog writes out after an alert: sensor rows
     * every 10 ms and RSSI rows every 40 ms. Both begin 1 s after the call and only add rows while
     * all work flags hold.
     */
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
                        // Row layout: timestamp, then accelerometer, gyroscope, linear
                        // acceleration and magnetic x, y, z, in the order of the header that
                        // saveSensorLog writes.
                        sensorDataQueue.add(String.format("'%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s\r\n", dateFormat.format(new Date()),
                                accVals[0], accVals[1], accVals[2],
                                gyroscopeVals[0], gyroscopeVals[1], gyroscopeVals[2],
                                linearAccVals[0], linearAccVals[1], linearAccVals[2],
                                magneticVals[0], magneticVals[1], magneticVals[2]));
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
                        // One row per scanned MAC; the rows of a tick are joined into one queue
                        // entry.
                        for (String key : ScanDevices.scanMap.keySet()) {
                            scanRssiStr += String.format("'%s,%s,%s\r\n", now, key, ScanDevices.scanMap.get(key));
                        }
                        scanRssiQueue.add(scanRssiStr);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
    }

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
     * Batch-filters rssiQueue1s with WeaveFilter.kalman and keeps the last filtered value and the
     * covariance in xhat and p for the next call. It returns the mean of the filtered values
     * truncated toward zero, e.g. -61.7 gives -61. Any exception gives 0.
     */
    private int kalman() {
        double filteredRssi = 0;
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
            filteredRssi = avgArray(resultDouble);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return (int) filteredRssi;

    }

    /**
     * Still when at least 80% of the up to 10 deviations from 9.8 are at most 0.25. With 10
     * samples, 8 are needed: 7 still samples out of 10 means moving. An empty queue counts as
     * still.
     */
    private boolean isAccStopIn1s() {
        if (accValQueue1s.isEmpty()) {
            return true;
        }
        double accMax = 0;
        int stillSampleCount = 0;
        for (double v : accValQueue1s) {
            if (v > accMax) {
                accMax = v;
            }
            if (v <= 0.25) {
                stillSampleCount++;
            }
        }
        Log.d(TAG, String.format("accMaxIn1s: %.2f %s", accMax, accValQueue1s.print()));
        if (stillSampleCount >= accValQueue1s.size() * 0.8) {
            return true;
        }
        return false;
    }

    /**
     * True only when the queue holds three true flags. Fewer than three entries, even if all are
     * true, give false.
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
     * True when the queue is not empty and no entry is true. Unlike isAccStopIn3s, it does not
     * need a full queue.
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
     * True when every stored turn flag is true, so a single true entry is enough.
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
     * True when every stored walk flag is true. The queue holds at most two entries, and one true
     * entry alone is enough.
     */
    private boolean isWalkIn2S() {
        if (walkQueue2s.isEmpty()) {
            return false;
        }
        int walkCount = 0;
        for (boolean v : walkQueue2s) {
            if (v) {
                walkCount++;
            }
        }
        if (walkCount == walkQueue2s.size()) {
            return true;
        }
        return false;
    }

    /**
     * Housekeeping every 30 s, first run 10 s after onCreate. It logs state, republishes queued
     * MQTT messages, retries overlays and location, reports work-state changes, keeps duty state,
     * Bluetooth and Wi-Fi on, restarts the host scan when nothing is connected, and restarts the
     * prediction loop if it has stopped. An exception is logged and the next run goes ahead.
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
                        mHandler.sendEmptyMessage(INIT_OVERLAY);
                    }
                    if (!isLocationInited) {
                        initLocation();
                    }

                    if (isAllWork != lastIsWork) {
                        EventBus.getDefault().post(new MessageEvent("IS_WORK_CHANGED", ""));
                        lastIsWork = isAllWork;
                    }

                    // 设置duty状态
                    if (isAllWork && !StringUtils.isEmpty(deviceMac)) {
                        // 看护员设备已连接
                        MyUtil.enableDutyState(context, deviceMac);
                    } else {
                        // With no host link, or outside work, duty state is turned off. deviceMac
                        // comes from BleCenterUtil, not from connectedDevice.
                        MyUtil.disableDutyState(context);
                    }

                    if (isAllWork) {
                        // Radio checks are skipped while the phone rests still on the charger.
                        if (!isStopAndCharging()) {
                            isBtEnabled();
                            checkWifi();

                            BleCenterUtil.getInstance(context).checkBle();
                        }
                    } else {
                        // Outside work this calls stopWork every 30 s. stopWork itself keeps
                        // things running during B work time.
                        stopWork();
                    }

                    if (isAllWork) {
                        // A new scan starts only when no scan and no connection attempt is already
                        // running.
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
     * Charging and still as of the last evaluation. This one test pauses Wi-Fi scans, radio checks
     * and the restart of the prediction loop, blocks startWork while a link is up, and forces
     * AT_NORMAL in getAlarmType.
     */
    private boolean isStopAndCharging() {
        return isCharging && isAccStopIn1s;
    }

    /**
     * Aligns the server's copy of the phone with local state after a successful info fetch. A
     * mismatch in position or in BLE state republishes the local value. It needs the network, a
     * connected MQTT client and a bound host id.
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

    /**
     * Samples ambient sound for 2000 ms. The meter object is kept, so setMaxVolume and
     * getAlarmType can read its level later.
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
     * When the link is to another host and the last three scans all found the own host strongest,
     * it drops the current link. With fewer than three samples, or any sample not near, it does
     * nothing.
     */
    private void checkConnectMyHost() {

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

    /**
     * When the adapter is off, posts ENABLE_BLUETOOTH for onMessage to handle on the main thread.
     * It returns the state read after that request.
     */
    private boolean isBtEnabled() {
        if (mBluetoothAdapter == null) {
            MyLog.e(TAG, "mBluetoothAdapter == null ");
            return false;
        }
        // 检查蓝牙是否已开启
        if (!mBluetoothAdapter.isEnabled()) {
            MyLog.d(TAG, "checkBluetooth: 蓝牙未开启");
            if (!XXPermissions.isGranted(context, Manifest.permission.BLUETOOTH_CONNECT)) {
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
     * Asks for Wi-Fi to be enabled whenever it is not connected, including when it is already
     * enabled but not joined to a network. It does not choose a network.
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
     * On a pool thread, collects device identity and falls back to the Android ID when the serial
     * is empty or "unknown". It writes everything into LmtApplication.phone, starts MQTT with that
     * id and fetches the server binding. Phone id and SN end up as the same value.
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
     * Without network, it schedules a retry in 3 s and loads the cached reply once. Without a
     * phone id, it only retries. On success it applies the reply, caches the raw text, posts
     * GET_INFO_BY_PHONE_ID_OK and aligns server state. On failure it loads the cache and retries.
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

                initFromCache();
                retryGetInfoById();

            }
        });


    }


    /**
     * Applies the last successful reply saved under SP_PHONE_DATA. An empty cache goes through
     * dealPhoneData into noPhoneInfo, which stops work as if the phone were unbound.
     */
    private void initFromCache() {

        Log.d(TAG, "initFromCache: ");

        String res = SPUtils.getInstance().getString("SP_PHONE_DATA");
        dealPhoneData(res);
        MyLog.w(TAG, "dealPhoneData by cache");

    }


    /**
     * Replaces any pending retry with one 3000 ms from now. Each failure schedules another retry,
     * with no upper limit, until a request succeeds.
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
     * Applies a server reply, or its cached copy, as the service's configuration: phone, store,
     * alarm thresholds, bound hosts, all hosts and display name. An empty or "{}" reply, or one
     * without a "phone" field, counts as unbound. Afterwards it reschedules the daily reboot,
     * clears alarms of work types that are off, restarts scanning or broadcasting as needed,
     * starts A work, and resets position tracking when the armed state has changed.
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

                // If the phone object fails to parse, the previous LmtApplication.phone is kept.
                LmtPhone lmtPhone = GsonUtils.fromJson(phoneStr, LmtPhone.class);
                if (lmtPhone != null) {
                    LmtApplication.phone = lmtPhone;
                }

                MyLog.d(TAG, "phoneStr: " + phoneStr);


                String storeStr = JsonUtils.getString(res, "store");
                if (!StringUtils.isEmpty(storeStr)) {
                    LmtApplication.store = GsonUtils.fromJson(storeStr, LmtStore.class);
                    MyLog.d(TAG, "storeStr: " + storeStr);

                    // Subscribes to the store topic with QoS 2. noPhoneInfo unsubscribes from it
                    // when the phone is unbound.
                    MqttUtil.getInstance().subscribe("/lmt/store/" + LmtApplication.store.getStoreId(), 2);
                }


                String phoneAlarmParamStr = JsonUtils.getString(res, "phoneAlarmParam");
                if (!StringUtils.isEmpty(phoneAlarmParamStr)) {
                    LmtApplication.phoneAlarmParam = GsonUtils.fromJson(phoneAlarmParamStr, LmtPhoneAlarmParam.class);
                    initAlarmParam();
                }





                String hostListStr = JsonUtils.getString(res, "hostList");

                // A missing or empty host list leaves the previous hosts, myHost and MAC map
                // unchanged.
                if (!StringUtils.isEmpty(hostListStr) && !"[]".equals(hostListStr)) {
                    Type hostListType = new TypeToken<List<LmtHost>>() {
                    }.getType();

                    LmtApplication.hostList.clear();
                    LmtApplication.hostList.addAll(GsonUtils.fromJson(hostListStr, hostListType));

                    MyLog.d(TAG, "hostListStr: " + hostListStr);


                    if (LmtApplication.hostList != null && !LmtApplication.hostList.isEmpty()) {
                        // The first host is the own host, and its A1 and N replace a1 and n. For
                        // example, A1 60 and N 2.4 turn RSSI -72 into 10^(12/24) ≈ 3.2 m.
                        myHost = LmtApplication.hostList.get(0);

                        if (myHost != null) {
                            a1 = myHost.getA1();
                            n = myHost.getN().floatValue();

                            MyLog.w(TAG, "A1:%s a2:%s a3:%s N:%s", myHost.getA1(), myHost.getA2(), myHost.getA3(), myHost.getN());

                        }
                    }


                    // The MAC map is rebuilt only from hosts with status 0, and null MACs become
                    // empty-string keys. isConnectClusterhost and startScanOrBroadcast test
                    // whether an address is in it.
                    LmtApplication.hostMacTypeMap.clear();

                    for (LmtHost item : LmtApplication.hostList) {
                        if (item == null) {
                            continue;
                        }

                        if (item.getStatus() == 0) {
                            LmtApplication.hostMacTypeMap.put(StringUtils.null2Length0(item.getBle1Mac()), item.getHostType());
                            LmtApplication.hostMacTypeMap.put(StringUtils.null2Length0(item.getBle2Mac()), item.getHostType());
                            LmtApplication.hostMacTypeMap.put(StringUtils.null2Length0(item.getBle3Mac()), item.getHostType());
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

            // When the model entry has no name, the phone model is used as the display name.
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

        // Rescheduling here picks up the store start time from the reply just applied.
        scheduleReboot();

        boolean aWork = MyUtil.isAWork();
        boolean bWork = MyUtil.isBWork();

        if (!aWork) {
            isFirstConnected = false;

            // Stopping A clears AT_ALERT and AT_OUT_POSITION only; stopping B clears AT_B_ALERT
            // only.
            if (lastAlarmType == Common.AT_ALERT || lastAlarmType == Common.AT_OUT_POSITION) {
                //发送解除报警
                notifyAlarmType(Common.AT_NORMAL);
            }
        }


        if (!bWork) {

            if (lastAlarmType == Common.AT_B_ALERT) {
                //发送解除报警
                notifyAlarmType(Common.AT_NORMAL);
            }
        }

        if (!MyUtil.isAllWork()) {

            MyUtil.disableDutyState(context);
        }

        // Scans or broadcasts unless A work runs while a connection attempt is in progress or a
        // cluster host is already linked. B work always triggers it.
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

        // Armed means that store work, A work, phone work and work time all hold.
        boolean isWorking = MyUtil.isStoreWork()
                && MyUtil.isAWork()
                && MyUtil.isPhoneWork()
                && MyUtil.isWorkTime();


        // A change in armed state resets position and the pong clock, so the first black-area
        // decision comes 5 s later.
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
     * Unbound state: drops the store topic, host lists, MAC map and ids, disconnects from the host
     * and stops work. It unsubscribes using the phone's store id before clearing that id.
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
     * True only when the GATT link is up according to both this service's flag and BleCenterUtil,
     * and its address matches one of myHost's three BLE MACs, ignoring case.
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
     * Runs the same link checks but accepts any address that is a key in hostMacTypeMap.
     */
    private boolean isConnectClusterhost() {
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

        return LmtApplication.hostMacTypeMap.containsKey(connectedDevice.getAddress());
    }


    /**
     * Asks the server for the latest package and downloads it when it is newer. The version name
     * becomes a number by dropping the dots, e.g. "1.2.15" gives 1215, which is compared with this
     * app's version code, so verName has to contain only digits and dots. The download path has
     * "/profile/" removed and DOWNLOAD_URL added in front.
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
                params.put("devType", Common.DEV_PHONE_APP_DFS);

                OkHttpUtil.getInstance(context).get(url, params, new ResponseCallback() {
                    @Override
                    public void onResponse(String res) {
                        MyLog.d(TAG, "onResponse: " + res);

                        if (StringUtils.isEmpty(res) || "{}".equals(res)) {

                        } else {
                            String fileName = JsonUtils.getString(res, "fileName");
                            String verNameStr = JsonUtils.getString(res, "verName");
                            int verName = Integer.parseInt(verNameStr.replace(".", ""));
                            String filePath = JsonUtils.getString(res, "filePath");
                            String md5 = JsonUtils.getString(res, "md5");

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

    /**
     * On a pool thread, chooses between keeping a host link, advertising for binding, or scanning
     * for a bound host. A linked "lmt_host" that is in the MAC map just starts work. Otherwise
     * scans and advertising stop and, after 200 ms: with Bluetooth off it only logs; with no host
     * id (empty or "0") it opens discoverability if the app is in the foreground; a bound phone
     * starts work on a cluster link, or else drops a foreign link and scans for "lmt_host". A call
     * made while another run is in progress is dropped.
     */
    private void startScanOrBroadcast(String reason) {
        //开启扫描
        ThreadUtils.getCachedPool().submit(new Runnable() {
            @Override
            public void run() {
                MyLog.d(TAG, "startScanOrBroadcast start, isStartScanOrBroadcasting? "
                        +isStartScanOrBroadcasting +" reason:"+reason);
                if (isStartScanOrBroadcasting) {
                    MyLog.e(TAG, "isStartScanOrBroadcasting: ignore!");
                    return;
                }
                isStartScanOrBroadcasting = true;
                MyLog.d(TAG, "isStartScanOrBroadcasting: true");
                try{
                    String oldHostId = LmtApplication.phone.getHostId();
                    //当前连接的host
                    BluetoothDevice centerDevice = BleCenterUtil.getInstance(context).getConnectedDevice();
                    String connectedBleName = CommUtil.getBleName(context, centerDevice);
                    MyLog.d(TAG, "ConnectedDevice:%s hostMacTypeMap is empty:%s",
                            centerDevice==null?"null":centerDevice.getAddress(),
                            LmtApplication.hostMacTypeMap.isEmpty());
                    //已经连接主机, 不启动扫描
                    if (centerDevice!=null
                            && "lmt_host".equalsIgnoreCase(connectedBleName)
                            && LmtApplication.hostMacTypeMap.containsKey(centerDevice.getAddress())) {
                        MyLog.w(TAG, "已经连接蓝牙,忽略:%s %s", connectedBleName, centerDevice.getAddress());
                        startWork("startScanOrBroadcast ble connected");
                    } else {
                        //关闭蓝牙扫描和可被发现服务
                        EventBus.getDefault().post(new MessageEvent("BT_STOP_SCAN", "startScanOrBroadcast"));
                        EventBus.getDefault().post(new MessageEvent("CLOSE_BT_DISCOVERABLE_SERVICE", ""));
                        boolean isAWork = MyUtil.isAWork();
                        String macOfConnectedHost = BleCenterUtil.getInstance(context).getConnectedDevice()==null?
                                "": BleCenterUtil.getInstance(context).getConnectedDevice().getAddress();
                        // notifyAlarmType(AT_BLE_DISCONNECT) is sent only in A work, with no
                        // alarm pending (lastAlarmType AT_NORMAL) and no host connected. Outside
                        // A work the work state is stopped instead.
                        if (isAWork) {
                            if (lastAlarmType==Common.AT_NORMAL
                                    && StringUtils.isEmpty(macOfConnectedHost)) {
                                notifyAlarmType(Common.AT_BLE_DISCONNECT);
                            }
                        } else {
                            stopWork();
                        }
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (!isBtEnabled()) {
                            MyLog.e(TAG, "startScanOrBroadcast失败, 蓝牙未打开");
                        } else if (StringUtils.isEmpty(oldHostId)
                                || "0".equals(oldHostId)) {
                            //未绑定任意主机,打开蓝牙可被发现
                            MyLog.w(TAG, "未绑定,开启被发现服务");
                            if (LmtApplication.isForeGround) {
                                EventBus.getDefault().post(new MessageEvent("OPEN_BT_DISCOVERABLE_SERVICE", ""));
                            }
                        } else {
                            //已经绑定主机
                            LmtApplication.phone.setHostId(oldHostId);
                            //已经连接集群内
                            if (isConnectClusterhost()) {
                                MyLog.w(TAG, "已经连接集群内蓝牙:%s %s", connectedBleName, centerDevice.getAddress());
                                //启动工作状态报警
                                startWork("startScanOrBroadcast clust connected");
                            } else {
                                //存在旧连接，但不是绑定的主机,断开连接
                                if (LmtService.this.connectedDevice!=null && !isConnectMyhost()) {
                                    // This uses the field connectedDevice, not the local
                                    // centerDevice read at the start of this run.
                                    MyLog.e(TAG, "不是自己的主机,断开蓝牙连接:"+LmtService.this.connectedDevice.getAddress());
                                    BleCenterUtil.getInstance(context).disconnect("notMyHost");
                                }

                                //绑定了主机,启动扫描
                                MyLog.d(TAG, "已绑定主机,开启扫描");
                                EventBus.getDefault().post(new MessageEvent("BT_START_SCAN", "lmt_host"));
                                if (MyUtil.isBWork()) {
                                    MyLog.w(TAG, "isBWork, startWork");
                                    startWork("startScanOrBroadcast isBWork");
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    isStartScanOrBroadcasting = false;
                    MyLog.d(TAG, "isStartScanOrBroadcasting end, isStartScanOrBroadcasting: false");
                }
                MyLog.w(TAG, "startScanOrBroadcast end");
            }
        });
    }

    /**
     * Each start command schedules a fresh info fetch 3 s later. START_STICKY asks the system to
     * recreate the service after it has been killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        MyLog.d(TAG, "onStartCommand: ");
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                EventBus.getDefault().post(new MessageEvent("GET_INFO_BY_PHONE_ID", "onStartCommand"));
            }
        }, 3000);
        return Service.START_STICKY;
    }

    /**
     * Sensor lookup first, then the alarm thresholds.
     */
    private void initBleAlarm() {
        MyLog.d(TAG, "初始化蓝牙报警");
        initSensor();
        initAlarmParam();
    }

    /**
     * Looks up each sensor once. A missing sensor stays null, and registerSensorListener skips
     * null sensors.
     */
    private void initSensor() {
        mSensorManager = (SensorManager) getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
        List<Sensor> allSensors = mSensorManager.getSensorList(Sensor.TYPE_ALL);
        for (Sensor s : allSensors) {
            MyLog.d(TAG, "initSensor: %s %s %s", s.getType(), s.getStringType(), s.getName());
        }
        //加速度
        accelerometerSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        linearAccSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
        //陀螺仪
        gyroSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        //地磁
        magSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        //重力
        gravitySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
        //角度
        rotationSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        //光线
        lightSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        //接近传感器
        proximitySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        //铰链角度
        hingeAngleSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_HINGE_ANGLE);
        //计步器
        stepDetectorSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR);
        stepCounterSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        temperatureSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
        //厂商自定义的霍尔传感器类型
        hallSensor = mSensorManager.getDefaultSensor(65538);

        Log.d(TAG, "加速度:" + getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER));
        Log.d(TAG, "陀螺仪:" + getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE));

        Log.d(TAG, "光线:" + getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_LIGHT));
        Log.d(TAG, "距离:" + getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_PROXIMITY));

        Log.d(TAG, "转轴:" + getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_HINGE_ANGLE));

        Log.d(TAG, "计步检测:" + getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_STEP_DETECTOR));
        Log.d(TAG, "计步器:" + getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER));

        Log.d(TAG, "温度:" + getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_AMBIENT_TEMPERATURE));
    }

    /**
     * Registers this service as listener for the magnetic, rotation, light, proximity and hinge
     * sensors. It returns at once while mSensorManager is still null.
     */
    private void registerSensorListener() {
        MyLog.d(TAG, "registerSensorListener");
        if (mSensorManager == null) {
            return;
        }
        if (magSensor != null) {
            mSensorManager.unregisterListener(this, magSensor);
            // samplingPeriodUs is in microseconds, while the other sensors use SENSOR_DELAY
            // constants.
            mSensorManager.registerListener(this, magSensor, samplingPeriodUs);
        } else {
            MyLog.w(TAG, "地磁 == null ");
        }
        if (rotationSensor != null) {
            mSensorManager.unregisterListener(this, rotationSensor);
            mSensorManager.registerListener(this, rotationSensor, SensorManager.SENSOR_DELAY_NORMAL);
        } else {
            MyLog.w(TAG, "角度 == null ");
        }
        if (lightSensor != null) {
            mSensorManager.registerListener(this, lightSensor, SensorManager.SENSOR_DELAY_UI);
        } else {
            MyLog.w(TAG, "光线 == null ");
        }
        if (proximitySensor != null) {
            mSensorManager.unregisterListener(this, proximitySensor);
            mSensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_UI);
        } else {
            MyLog.w(TAG, "接近传感器 == null ");
        }
        if (hingeAngleSensor != null) {
            mSensorManager.unregisterListener(this, hingeAngleSensor);
            mSensorManager.registerListener(this, hingeAngleSensor, SensorManager.SENSOR_DELAY_UI);
        } else {
            MyLog.w(TAG, "铰链 == null ");
        }
    }

    /**
     * Passes the trimmed phone id to the MQTT client setup on a pool thread.
     */
    private void initMqtt() {
        //mqtt
        ThreadUtils.getCachedPool().submit(new Runnable() {
            @Override
            public void run() {
                MqttUtil.getInstance().init(context, Common.MQTT_URL, Common.MQTT_NAME, Common.MQTT_PSW, LmtApplication.phone.getPhoneId().trim());
            }
        });
    }

    /**
     * Registers the Bluetooth, battery, Wi-Fi state, demo and Wi-Fi scan receivers from a pool
     * thread, 500 ms apart. No handler is given, so their onReceive calls still run on the main
     * thread. onDestroy unregisters these five.
     */
    private void initReceiver() {
        ThreadUtils.getCachedPool().submit(new Runnable() {
            @Override
            public void run() {
                //蓝牙receiver
                IntentFilter btFilter = new IntentFilter();
                // 接收广播的类型
                btFilter.addAction(BluetoothDevice.ACTION_FOUND); //扫描结果
                btFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED); //开始扫描
                btFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED); //扫描结束
                btFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED); //配对状态改变
                btFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
                btFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
                btFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
                btFilter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
                btFilter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
                btFilter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
                registerReceiver(btReceiver, btFilter);
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                //充电receiver
                registerReceiver(batteryReceiver, IntentFilters.batteryIntentFilter());
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                //wifi
                IntentFilter wifiFilter = new IntentFilter();
                // 接收广播的类型
                wifiFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION); //网络连接状态发生变化
                wifiFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION); //WiFi 状态改变, ENABLED,ENABLEING,DISABLED,DISABLING or UNKNOWN.
                registerReceiver(wifiStateReceiver, wifiFilter);

                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                //与测试app交互
                IntentFilter dfsFilter = new IntentFilter();
                // 接收广播的类型
                dfsFilter.addAction("com.pellera.demo2lmt"); //交互
                registerReceiver(demoReceiver, dfsFilter);
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                //应用安装事件过滤器
                IntentFilter packageFilter = new IntentFilter();
                packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
                packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
                packageFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
                packageFilter.addDataScheme("package");

                //监听wifi扫描完成
                IntentFilter wifiScanFilter = new IntentFilter();
                wifiScanFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
                wifiScanFilter.addAction(WifiRttManager.ACTION_WIFI_RTT_STATE_CHANGED);
                registerReceiver(wifiScanReceiver, wifiScanFilter);
            }
        });
    }

    /**
     * Shows the system dialog that asks to make the phone discoverable for timeout seconds. This
     * happens only when the app is in the foreground, the phone is not bound to a host and the
     * adapter is not already discoverable. FLAG_ACTIVITY_NEW_TASK is required to start an activity
     * from a service context.
     */
    public void setDiscoverableTimeout(int timeout) {
        MyLog.d(TAG, "打开蓝牙可见性 isForeGround:"+LmtApplication.isForeGround);
        if (btScanMode==BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
            MyLog.d(TAG, "已经是可连接和可被发现模式！");
            return;
        }
        if (!LmtApplication.isForeGround ) {
            MyLog.d(TAG, "不在前台！" );
            return;
        }
        if (LmtApplication.isForeGround && (!StringUtils.isEmpty(LmtApplication.phone.getHostId())
                && !"0".equals(LmtApplication.phone.getHostId()))) {
            MyLog.d(TAG, "已绑定! " );
            return;
        }
        Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
        discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION,
                timeout);
        discoverableIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(discoverableIntent);
    }

    /**
     * Calls hidden BluetoothAdapter methods through reflection to cut discoverability to 1 s and
     * switch to connectable-only mode. Any failure, including missing methods, is logged.
     */
    public void closeDiscoverableTimeout(BluetoothAdapter mAdapter) {
        //反射调用系统隐藏方法, 关闭可被发现模式
        try {
            Method setDiscoverableTimeout = BluetoothAdapter.class.getMethod("setDiscoverableTimeout", int.class);
            setDiscoverableTimeout.setAccessible(true);
            Method setScanMode =BluetoothAdapter.class.getMethod("setScanMode",int.class,int.class);
            setScanMode.setAccessible(true);
            setDiscoverableTimeout.invoke(mAdapter, 1); // 这里设置时间为1s
            setScanMode.invoke(mAdapter,BluetoothAdapter.SCAN_MODE_CONNECTABLE,1); // 切换为仅可连接模式
        } catch (Exception e) {
            MyLog.e(TAG, "setDiscoverableTimeout: ", e);
        }
    }

    /**
     * Adds three overlay windows, all hidden: a warn banner at the top, and full-screen alert and
     * black-area panes sized to the real display size. It then listens for configuration changes
     * to resize them. Without overlay permission it returns with isOverlayInited still false, so
     * runTimer posts INIT_OVERLAY again. It touches views, so it runs on the main thread.
     */
    private void initFloatParam() {
        MyLog.d(TAG, "initFloatParam: ");
        if (!Settings.canDrawOverlays(getApplicationContext())) {
            Log.e(TAG, "initFloatParam: canDrawOverlays false");
            return;
        }

        windowManager = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE));
        Point point = new Point();
        windowManager.getDefaultDisplay().getRealSize(point);
        // 预警
        WindowManager.LayoutParams warnLayoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT, 0, 0, PixelFormat.TRANSPARENT);
        // 设置flag
        int flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
        warnLayoutParams.flags = flags;
        // 设置窗口类型
        warnLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        warnLayoutParams.format = PixelFormat.RGBA_8888;
        warnLayoutParams.gravity = Gravity.START | Gravity.TOP;
        LayoutInflater inflater = LayoutInflater.from(this);
        warnView = inflater.inflate(R.layout.activity_early_warning2, null);
        warnMsg = warnView.findViewById(R.id.tv_eary_warning_content);
        warnView.setVisibility(View.GONE);
        windowManager.addView(warnView, warnLayoutParams);
        Log.d(TAG, "initFloatParam: addView warnView");

        // 报警
        WindowManager.LayoutParams alertLayoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT, 0, 0, PixelFormat.TRANSPARENT);
        alertLayoutParams.width = point.x;
        alertLayoutParams.height = point.y;

        int fullScreenFlags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
        alertLayoutParams.flags = fullScreenFlags;
        // 设置窗口类型
        alertLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        alertLayoutParams.format = PixelFormat.RGBA_8888;
        alertView = inflater.inflate(R.layout.activity_call_police, null);
        alertMsg = alertView.findViewById(R.id.tv_call_police_content);
        ((TextView)alertView.findViewById(R.id.tv_sn)).setText("sn: " + LmtApplication.phone.getPhoneId());
        alertView.setVisibility(View.GONE);
        alertLayoutParams.gravity = Gravity.CENTER;
        windowManager.addView(alertView, alertLayoutParams);
        Log.d(TAG, "initFloatParam: addView alertView");

        // 黑区
        WindowManager.LayoutParams blackLayoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT, 0, 0, PixelFormat.TRANSPARENT);
        blackLayoutParams.width = point.x;
        blackLayoutParams.height = point.y;
        blackLayoutParams.flags = fullScreenFlags;
        // 设置窗口类型
        blackLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        blackLayoutParams.format = PixelFormat.RGBA_8888;
        blackView = inflater.inflate(R.layout.activity_black_area, null);
        blackTips = blackView.findViewById(R.id.tv_black_tips);
        blackPhone = blackView.findViewById(R.id.tv_black_phone);
        ((TextView)blackView.findViewById(R.id.tv_sn)).setText("sn: " + LmtApplication.phone.getPhoneId());
        blackView.setVisibility(View.GONE);
        blackLayoutParams.gravity = Gravity.CENTER;
        windowManager.addView(blackView, blackLayoutParams);
        Log.d(TAG, "initFloatParam: addView blackView");

        // 监听横竖屏
        BroadcastReceiver configurationReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(Intent.ACTION_CONFIGURATION_CHANGED)) {
                    Log.d(TAG, "initFloatParam: ACTION_CONFIGURATION_CHANGED");
                    Point point = new Point();
                    windowManager.getDefaultDisplay().getRealSize(point);
                    int ori = getResources().getConfiguration().orientation;//获取屏幕方向
                    if (ori == Configuration.ORIENTATION_LANDSCAPE) {
                        MyLog.d(TAG, "横屏：%s %s", point.x, point.y);
                    } else if (ori == Configuration.ORIENTATION_PORTRAIT) {
                        MyLog.d(TAG, "竖屏：%s %s", point.x, point.y);
                    }

                    // Only the full-screen panes get new sizes; the warn banner keeps its
                    // parameters and is just laid out again.
                    alertLayoutParams.width = point.x;
                    alertLayoutParams.height = point.y;

                    blackLayoutParams.width = point.x;
                    blackLayoutParams.height = point.y;

                    windowManager.updateViewLayout(warnView, warnLayoutParams);
                    windowManager.updateViewLayout(alertView, alertLayoutParams);
                    windowManager.updateViewLayout(blackView, blackLayoutParams);
                }
            }
        };
        registerReceiver(configurationReceiver, new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED));

        isOverlayInited = true;
        MyLog.d(TAG, "initFloatParam:" + isOverlayInited);
    }

    /**
     * Loads the bundled motion model. It tries the GPU delegate first and falls back to four CPU
     * threads if creating the delegate throws. A failed load leaves tflite null.
     */
    private void initTflite() {
        Log.d(TAG, "initTflite: ");
        try {
            isPad();
            Interpreter.Options options = new Interpreter.Options();
            try {
                options.addDelegate(new GpuDelegate());
            } catch (Exception e) {
                MyLog.e(TAG, "initTflite: ", e);
                options.setNumThreads(4);
            }
            String modelName = "model_conv1d_imu17_sps500.tflite";
            tflite = new Interpreter(FileUtil.loadMappedFile(this, modelName), options);
            MyLog.d(TAG, "initTflite: %s", modelName);
        } catch (Exception e) {
            MyLog.e(TAG, "initTflite error: ", e);
        }
    }

    /**
     * Loads the store's Wi-Fi fingerprint model from internal files. When the file is missing or
     * 86,400,000 ms (24 h) old, it starts a download and tries again 5 s later. An empty store id
     * also retries in 5 s, so the retries go on until a model loads.
     */
    private void initTfliteWifiFinger() {
        Log.d(TAG, "initTfliteWifiFinger start");

        try {
            Interpreter.Options options = new Interpreter.Options();
            try {
                options.addDelegate(new GpuDelegate());
            } catch (Exception e) {
                MyLog.e(TAG, "initTfliteWifiFinger: ", e);
                options.setNumThreads(4);
            }
            String modelPath = PathUtils.getInternalAppFilesPath() + "/" + LmtApplication.phone.getStoreId() + ".tflite";
            if (StringUtils.isEmpty(LmtApplication.phone.getStoreId())) {
                MyLog.d(TAG, "initTfliteWifiFinger empty storeId, retry");
                retryInitTfliteWifiFinger();
                return;
            }
            // 模型不存在或超过24小时则重新下载
            if (!FileUtils.isFileExists(modelPath) || System.currentTimeMillis() - FileUtils.getFileLastModified(modelPath) >= 60 * 60 * 24 * 1000) {
                MyLog.d(TAG, "initTfliteWifiFinger %s not exit or > 24H: %s", modelPath, System.currentTimeMillis() - FileUtils.getFileLastModified(modelPath));
                downloadWifiFinger();
                retryInitTfliteWifiFinger();
                return;
            }

            tfliteWifiFinger = new Interpreter(MyUtil.loadModelFile(modelPath), options);
            MyLog.d(TAG, "initTfliteWifiFinger: %s", modelPath);
        } catch (Exception e) {
            MyLog.e(TAG, "initTfliteWifiFinger error: ", e);
        }
    }

    private void retryInitTfliteWifiFinger() {
        // 5s重试
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                initTfliteWifiFinger();
            }
        }, 5000);
    }

    /**
     * Downloads the store's model file into the downloader's location under the name
     * <storeId>.tflite. It does nothing when the store id is empty.
     */
    private void downloadWifiFinger() {
        String storeId = LmtApplication.phone.getStoreId();
        String filename =  storeId + ".tflite";
        if (!StringUtils.isEmpty(storeId)) {
            OkHttpUtil.getInstance(context).downloadFile(Common.DOWNLOAD_URL + "upload/wififingerprint/" + filename, filename,
                    null, false);
            MyLog.d(TAG, "downloadWifiFinger:%s", Common.DOWNLOAD_URL + "upload/wififingerprint/" + filename);
        }
    }

    /**
     * Large and xlarge screen layouts count as a pad.
     */
    public boolean isPad() {
        return (getApplicationContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Expects numeric strings for green and yellow, e.g. "1.5" and "3.0". Float.parseFloat throws
     * on anything else. With no parameters loaded, the current thresholds stay.
     */
    private void initAlarmParam() {
        MyLog.d(TAG, "initParam: => 静止A:" + STATIC_A + ",静止N:" + STATIC_N + ",面相A:" + FACE_A + ",面相N:" + FACE_N + ",背向A" + BACK_A + ",背向N" + BACK_N);
        if (LmtApplication.phoneAlarmParam != null) {
            WARN_DISTANCE = Float.parseFloat(LmtApplication.phoneAlarmParam.getGreen());
            ALERT_DISTANCE = Float.parseFloat(LmtApplication.phoneAlarmParam.getYellow());
        }
        MIN_DISTANCE = 2;
        MyLog.w(TAG, "参数 报警:%s 告警：%s 误触：%scm", ALERT_DISTANCE, WARN_DISTANCE, MIN_DISTANCE);
    }

    /**
     * Removes this listener from every sensor it is registered with, then disposes
     * sensorDisposable.
     */
    private void unregisterSensorListener() {
        if (mSensorManager != null ) {
            mSensorManager.unregisterListener(this);
            MyLog.i(TAG, "unregisterSensorListener");
        }
        dispose(sensorDisposable);
        MyLog.w(TAG, "dispose(sensorDisposable)");
    }

    @Override
    public IBinder onBind(Intent intent) {
        MyLog.d(TAG, "onBind: ");
        return binder;
    }

    /**
     * Euclidean length, e.g. (3, 4, 0) gives 5.
     */
    public double magnitude(float x, float y, float z) {
        return Math.sqrt(x * x + y * y + z * z);
    }

    /**
     * Delivered on the main thread, because no handler is given at registration. event.values is
     * cloned because the system may reuse the event's arrays.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        lastSensorChangedTime = System.currentTimeMillis();
        float[] data = event.values.clone();
        switch (event.sensor.getType()) {
            case Sensor.TYPE_ACCELEROMETER:
                accVals = data;
                // Deviation of the magnitude from 9.8. A phone lying still reads about (0, 0,
                // 9.8), which gives 0; (3, 4, 9.8) gives about 11.0 - 9.8 = 1.2.
                double gravity = 9.8;
                double curGravity = Math.sqrt(Math.pow(data[0], 2) + Math.pow(data[1], 2) + Math.pow(data[2], 2));
                accValQueue1s.add(Math.abs(curGravity - gravity));
                break;
            case Sensor.TYPE_GYROSCOPE:
                gyroscopeVals = data;
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                magneticVals = data;
                // The magnitude is queued at most once per 1000 ms, so magneticQueue3s spans about
                // three seconds.
                if (System.currentTimeMillis() - lastMagneticTime > 1000) {
                    magneticQueue3s.add(magnitude(magneticVals[0], magneticVals[1], magneticVals[2]));

                    lastMagneticTime = System.currentTimeMillis();

                    sensorData2Earth(magneticVals);

                }

                break;
            case Sensor.TYPE_LINEAR_ACCELERATION:
                linearAccVals = data;

                break;
            case Sensor.TYPE_GRAVITY:
                gravityVals = data;
                break;
            case Sensor.TYPE_ROTATION_VECTOR:
                if (System.currentTimeMillis() - lastRotationTime > 1000) {
                    getAngel(event);
                    lastRotationTime = System.currentTimeMillis();
                }
                break;
            case 65538: // 厂商自定义的霍尔传感器类型
                MyLog.d(TAG, "hall: " + Arrays.toString(data));
                break;
            case Sensor.TYPE_HINGE_ANGLE:
                // Stores and logs only real changes of the hinge angle.
                if (hingeAngle != event.values[0]) {
                    hingeAngle = event.values[0];
                    MyLog.d(TAG, "铰链: " + hingeAngle);
                }
                break;
            case Sensor.TYPE_STEP_DETECTOR:
                // Step-detector events report 1.0 for each step.
                if (event.values[0] == 1.0f) {
                    curStepCnt++;
                    // 仅当值设为1.0f时，系统将记录一个步骤并将其传递
                    MyLog.d(TAG, "当前走了%d步", curStepCnt);
                }
                break;
            case Sensor.TYPE_STEP_COUNTER:
                totalStepCnt = (int) event.values[0];
                MyLog.d(TAG, "总计数为%d步", totalStepCnt);
                break;
            case Sensor.TYPE_PROXIMITY:
                MyLog.e(TAG, "距离：" + Arrays.toString(data));
                // Below MIN_DISTANCE (2) counts as covered. lastNearTime is stamped only on the
                // change to near and cleared on the change to far.
                if (data[0] < MIN_DISTANCE) {
                    if (!isNear) {
                        MyLog.w(TAG, "近距");
                        lastNearTime = System.currentTimeMillis();
                    }
                    isNear = true;
                } else if (data[0] >= MIN_DISTANCE) {
                    if (isNear) {
                        MyLog.w(TAG, "远距");
                        lastNearTime = 0;
                    }
                    isNear = false;
                }
                break;
            case Sensor.TYPE_LIGHT:
                Log.d(TAG, "光感:" + data[0]);
                lastLight = data[0];
                // The low-light clock starts on the first dark reading and is cleared by any
                // reading at or above 20.
                if (data[0] < MIN_LIGHT) {
                    if (lastLowLightTime == 0) {
                        MyLog.w(TAG, "暗光");
                        lastLowLightTime = new Date().getTime();
                    }
                } else if (data[0] >= MIN_LIGHT) {
                    if (lastLowLightTime > 0) {
                        MyLog.w(TAG, "亮光");
                    }
                    lastLowLightTime = 0;
                }
                break;
            case Sensor.TYPE_AMBIENT_TEMPERATURE:
                MyLog.d(TAG, "温度: %s", data[0]);
                break;
        }
    }

    /**
     * Rotates a device-frame vector into the earth frame, using the inverse of the rotation matrix
     * built from the latest gravity and magnetic readings. Only elements 0 to 2 of the 16-float
     * result hold the rotated vector.
     */
    private float[] sensorData2Earth(float[] deviceVec) {
        float[] deviceVec4 = { deviceVec[0], deviceVec[1], deviceVec[2], 0f };
        float[] rotationXYZ = new float[16];
        float[] I = new float[16];
        float[] invertedXYZ = new float[16];
        SensorManager.getRotationMatrix(rotationXYZ, I, gravityVals, magneticVals);
        Matrix.invertM(invertedXYZ, 0, rotationXYZ, 0);
        float[] earthVec = new float[16];
        Matrix.multiplyMV(earthVec, 0, invertedXYZ, 0, deviceVec4, 0);
        return earthVec;
    }

    /**
     * 计算手机的位移
     * accVals: x、y、z轴 上的加速度
     * 通过旋转矩阵转换到地球坐标系后累加到位移上
     */
    private void getMoveDis(SensorEvent event)
    {
        //取出运动的加速度
        if(lastAccTimestamp !=  0){
            // Dead-reckoning step, offset = a·dt². For example, 20,000,000 ns between events is
            // 0.02 s, and 1 m/s² then adds 0.0004 m on that axis before rotation.
            float timeSpan = (event.timestamp - lastAccTimestamp) * NS2S;
            float[] dts = { accVals[0] * timeSpan * timeSpan, accVals[1] * timeSpan * timeSpan, accVals[2] * timeSpan * timeSpan, 0.0F };
            float[] outs = new float[4];
            //利用手机的旋转矩阵，将这次运动偏移的坐标系　转换为地球坐标系 （即东、北、天 三个方向）
            Matrix.multiplyMV(outs, 0, this.rotationMatrix, 0, dts, 0);
            //将　此次运动的偏移分量，　添加到位置数组上
            this.displacement[0] += outs[0];
            this.displacement[1] += outs[1];
            this.displacement[2] += outs[2];
        }
        this.lastAccTimestamp = event.timestamp;
        this.lastAccelerometerVal = this.accVals.clone();
    }
    
    /**
     * Still when every angular rate is within ±0.1 rad/s.
     */
    private boolean isGyrStop(float[] gyrVals) {
        return (Math.abs(gyrVals[0]) <= 0.1f && Math.abs(gyrVals[1]) <= 0.1f && Math.abs(gyrVals[2]) <= 0.1f);
    }

    /**
     * Still when every axis is within ±2.0.
     */
    private boolean isAccStop(float[] accVals) {
        return (Math.abs(accVals[0]) <= 2.0 && Math.abs(accVals[1]) <= 2.0 && Math.abs(accVals[2]) <= 2.0);
    }

    private void getScreenStyle() {
        float[] r = new float[9];
        if (SensorManager.getRotationMatrix(r, null, accVals, magneticVals))
        {
            SensorManager.getOrientation(r, orientation);
            // orientation: azimuth, pitch, roll（弧度）
            float azimuthTmp = orientation[0];
            float pitchTmp = orientation[1];
            float rollTmp = orientation[2];
        }
    }

    /**
     * Turns the rotation vector into orientation in degrees and keeps azimuth between 0 and 360.
     * It then compares with the previous sample for stability and with chargeAngel for facing.
     * onSensorChanged calls it at most once per second.
     */
    private void getAngel(SensorEvent event) {
        azimuthLast = azimuth;
        pitchLast = pitch;
        rollLast = roll;
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        float w = event.values[3];

        Math.atan2(2 * (w * z + x * y), 1 - 2 * (z * z + y * y));

        SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
        SensorManager.getOrientation(rotationMatrix, angles);
        azimuth = (float) Math.toDegrees(angles[0]);
        pitch = (float) (angles[1] / Math.PI * 180);  // y的弧度
        roll = (float) (angles[2] / Math.PI * 180);   // z的弧度
        // -90 + 360 = 270, while 30 + 360 = 390 gives 30 after the modulo.
        azimuth = (azimuth + 360) % 360;  // 角度值在0到360度之间

        if (Math.abs(azimuth - azimuthLast) < 3 && Math.abs(pitch - pitchLast) < 3 && Math.abs(roll - rollLast) < 3) {
            isAngleStable = true;
        } else {
            isAngleStable = false;
        }
        isFaceHost = isBetweenAngle(chargeAngel, 45);
    }

    /**
     * 方位角是否在 mid ± angle 区间内
     * start < end: 区间内 start <= azimuth <= end
     * start > end: 区间跨过 0 度，azimuth >= start 或 azimuth <= end
     */
    private boolean isBetweenAngle(float mid, int angle) {
        // Example: mid 350 and angle 45 give start 305 and end 395 - 360 = 35, so 320 and 20 match
        // but 200 does not. Mid 10 gives start 325 and end 55.
        float start = mid - angle;
        if (start < 0) {
            start = start + 360;
        }
        float end = mid + angle;
        if (end > 360) {
            end = end - 360;
        }
        if (start > end) {
            return azimuth >= start || azimuth <= end;
        } else {
            return azimuth >= start && azimuth <= end;
        }

    }

    /**
     * Converts the strongest of the last 25 filtered RSSI values with a1 and n, turns NaN into 0
     * and rounds to two decimals, e.g. 2.5649 gives 2.56. An empty queue gives -99, and with the
     * defaults 10^((99-53)/22) ≈ 123 m. Each result is also added to the history queues.
     */
    public double getDistance(MobileStatus mobileStatus) {
        try {
            double maxRssi1s = maxQueueD(rssiQueue1s);

            int a1 = this.a1;
            double n = this.n;
            double distance = rssiToDistance(maxRssi1s, a1, n);
            distance = Double.isNaN(distance) ? 0 : distance;
            MyLog.d(TAG, "距离: " + String.format("%.1f", distance) + " rssiAvg:" +  String.format("%.0f",maxRssi1s) + " a:" + a1 + " n:" + String.format("%.1f",n) + " " + rssiQueue1s.print());
            distance = Math.round(distance * 100) / 100.0;

            distanceHistoryQueue.add(distance);
            rssiHistoryQueue.add(maxRssi1s);
            return distance;
        } catch (Exception e) {
            MyLog.e(TAG, "getDistance异常1:", e);
        }
        return 0;
    }

    /**
     * Log-distance path loss: d = 10^((|rssi| - A) / (10·N)). With A 53 and N 2.2, -53 gives 1 m
     * and -75 gives 10^(22/22) = 10 m. The RSSI may be negative or positive, since only its
     * absolute value is used.
     */
    public double rssiToDistance(double rssi, int A, double N) {
        return Math.pow(10d, (Math.abs(rssi) - A) / (10 * N));
    }

    /**
     * Mean of the queue. It reads get(0) first, so the queue must have at least one entry.
     */
    private double avgQueueI(LimitedQueue<Integer> list) {
        int min = list.get(0);
        int max = list.get(0);
        double total = 0;
        for (int rssi : list) {
            //找最小值
            if (min > rssi) {
                min = rssi;
            }
            //找最大值
            if (max < rssi) {
                max = rssi;
            }
            total += rssi;
        }
        return total / list.size();
    }

    /**
     * Smallest value. The queue must not be empty.
     */
    private double minQueueD(LimitedQueue<Double> list) {
        double min = list.get(0);
        double max = list.get(0);
        for (double val : list) {
            //找最小值
            if (min > val) {
                min = val;
            }
            //找最大值
            if (max < val) {
                max = val;
            }
        }
        return min;
    }

    /**
     * Smallest value. The queue must not be empty.
     */
    private int minQueueI(LimitedQueue<Integer> list) {
        int min = list.get(0);
        int max = list.get(0);
        for (int val : list) {
            //找最小值
            if (min > val) {
                min = val;
            }
            //找最大值
            if (max < val) {
                max = val;
            }
        }
        return min;
    }

    /**
     * Largest value, or -99 for an empty queue, which is the same "no signal" RSSI used elsewhere.
     */
    private double maxQueueD(LimitedQueue<Double> list) {
        if (list.isEmpty()) {
            return -99;
        }
        double min = list.get(0);
        double max = list.get(0);
        for (double val : list) {
            //找最小值
            if (min > val) {
                min = val;
            }
            //找最大值
            if (max < val) {
                max = val;
            }
        }
        return max;
    }

    /**
     * Mean. An empty queue gives 0/0 = NaN.
     */
    private double avgQueueD(LimitedQueue<Double> list) {
        double total = 0;
        for (double rssi : list) {
            total += rssi;
        }
        return total / list.size();
    }

    /**
     * Mean. An empty array gives NaN.
     */
    private double avgArray(double[] array) {
        double total = 0;
        for (double val : array) {
            total += val;
        }
        return total / array.length;
    }

    /**
     * Largest value. The list must not be empty.
     */
    private double maxList(List<Integer> list) {

        double max = list.get(0);
        for (double val : list) {
            //找最大值
            if (val > max) {
                max = val;
            }
        }
        return max;
    }

    /**
     * Largest value. The array must not be empty.
     */
    private double maxArrayD(double[] array) {
        double max = array[0];
        for (int i = 0; i < array.length; i++) {
            //找最大值
            if (array[i] > max) {
                max = array[i];
            }
        }
        return max;
    }

    private int maxArrayI(int[] array) {
        int max = array[0];
        for (int i = 0; i < array.length; i++) {
            //找最大值
            if (array[i] > max) {
                max = array[i];
            }
        }
        return max;
    }

    /**
     * Largest value, or -99 for an empty queue.
     */
    private int maxQueueI(LimitedQueue<Integer> list) {
        if (list.isEmpty()) {
            return -99;
        }
        int max = list.get(0);
        for (int val : list) {
            //找最大值
            if (val > max) {
                max = val;
            }
        }
        return max;
    }


    public String getParam() {
        return "静止_A:" + STATIC_A + ",静止_N:" + STATIC_N + ",面向_A:" + FACE_A + ",面向_N:" + FACE_N + ",背向_A:" + BACK_A + ",背向_N:" + BACK_N;
    }

    /**
     * The order of checks sets priority. Besides AT_NORMAL, AT_ALERT and AT_B_ALERT are alerts,
     * AT_WARN is a warning and AT_OUT_POSITION is out of position. When no rule decides, the
     * previous type is kept.
     */
    private int getAlarmType() {

        // Outside full work no state is gathered, and the queues keep their old contents.
        if (!MyUtil.isAllWork()) {
            return Common.AT_NORMAL;
        }
        // isTurn compares the new azimuth with the previous evaluation's azimuth: more than 6°
        // either way, across the 0/360 wrap, counts as a turn.
        if (!angleQueue5s.isEmpty()) {
            isTurn = !isBetweenAngle(angleQueue5s.getLast(), 6);
        }
        turnQueue3s.add(isTurn);
        angleQueue5s.add(azimuth);
        // Stillness is recomputed here, once per evaluation, and shared with the rest of the class
        // through isAccStopIn1s.
        isAccStopIn1s = isAccStopIn1s();
        accStopQueue3s.add(isAccStopIn1s);
        isAccStopIn3s = isAccStopIn3s();
        //此处对加速度进行进一步处理，取平均值加入到新队列。

        if (accValQueue1s.size() >= 10) {
            // An average joins accValQueue3s only once 10 samples are present.
            accValQueue3s.add(avgQueueD(accValQueue1s));
        }

        final boolean isBleConnected = BleCenterUtil.getInstance(context).isBleConnected();
        final boolean isWifiConnected = NetworkUtils.isWifiConnected();
        if (!magneticQueue3s.isEmpty()) {
            magneticVal = magneticQueue3s.getLast();
        }

        walkQueue2s.add(isWalking);
        int walkCntIn3s = walkCntIn3s();

        // The scan pass also updates isNearMyHost and the back-tip timer and empties the scan
        // queues.
        maxScanARssi = getMaxScanARssi();

        maxConnectRssi1s = maxQueueD(rssiQueue1s);
        // The stronger of scan and link RSSI, e.g. scan -70 and link -64 give -64.
        curRssi = Math.max(maxConnectRssi1s, maxScanARssi);

        Double[] copyRssi1s = rssiQueue1s.toArray(new Double[0]);
        variance = calculateVariance(copyRssi1s);
        // Slope of the last second's link RSSI in dB per sample. NaN, from fewer than two samples,
        // fails both comparisons below.
        double slope = getSlop(copyRssi1s);

        this.slope = slope;
        avgSlop5s = getSlop(rssiAvgQueue5s.toArray(new Double[0]));
        // slopDownCnt grows with each slope below -1, and only a slope above 1 resets it. Slopes
        // in between keep the count.
        if (slope < -1) {
            slopDownCnt++;
        } else if (slope > 1) {
            slopDownCnt = 0;
        }
        Log.d(TAG, String.format("curRssi:%.1f (%.1f %.1f) variance: %.2f slop:%.2f slopDownCnt:%s avg:%.1f avgSlop5s:%.2f avgDownCnt:%s", curRssi, maxScanARssi, maxConnectRssi1s, variance, slope, slopDownCnt, avg, avgSlop5s, avgDownCnt));

        double dist = 0;
        // Distance uses the own host's A1 and N, so myHost must be set.
        if (curRssi != 0) {
            dist = rssiToDistance(curRssi, myHost.getA1(), myHost.getN().floatValue());
            distQueue2s.add(dist);
        }
        String extraStr = "";
        if (rttDis > 0) {
            extraStr = String.format(" rtt:%.1f", rttDis);
        } else if (hasWifiRtt) {
            extraStr = " rtt";
        }
        // RSSI_VALUE text for the UI: curRssi (scan, link) ~ distance (alert distance, A1),
        // followed by the RTT part when available.
        EventBus.getDefault().post(new MessageEvent("RSSI_VALUE", String.format("%.1f(%.1f %.1f)~%.1f (%.1f,%s) %s", curRssi, maxScanARssi, maxConnectRssi1s, dist, ALERT_DISTANCE, myHost.getA1(), extraStr)));
        maxDist2s = maxQueueD(distQueue2s);
        minDist2s = minQueueD(distQueue2s);
        //走的判定

        final boolean walkIn2S = isWalkIn2S();
        final boolean bAlert = isBAlert(maxScanARssi, dist);
        boolean isFastDown = false;
        boolean isFastUp = false;
        double fastVal = 0;
        // A fast change needs a full 25-sample link queue and a previous curRssi. A change of 12
        // dB or more, either within the link window (getDiffIn1s) or since the last evaluation,
        // qualifies. Example: previous -60 and now -74 give -14, a fast drop.
        if (!rssiQueue1s.isEmpty() && rssiQueue1s.size() == 25) { //1s前有rssi值。
            if (!rssiQueue3s.isEmpty()) { //2s前有rssi值。
                final double diffIn1s = getDiffIn1s();
                final double diffIn2S = curRssi - rssiQueue3s.getLast();
                if (diffIn1s <= -12 || diffIn2S <= -12) {
                    isFastDown = true;
                }
                if (diffIn1s >= 12 || diffIn2S >= 12) {
                    isFastUp = true;
                }
                if (isFastDown) {
                    fastVal = Math.min(diffIn1s, diffIn2S);
                    if (delta > fastVal) {
                        delta = fastVal;
                    }
                    MyLog.e(TAG, "fastDown diff1s:%.2f diff2s:%.2f, delta->%.2f", diffIn1s, diffIn2S, delta);
                }
                if (isFastUp) {
                    fastVal = Math.max(diffIn1s, diffIn2S);
                    delta += fastVal;
                    if (delta > 0) {
                        delta = 0;
                    }
                    MyLog.e(TAG, "fastUp diff1s:%.2f diff2s:%.2f, delta->%.2f", diffIn1s, diffIn2S, delta);
                }
            }
        }

        rssiQueue3s.add(curRssi);
        if (rssiQueue3s.size() < 3) { //3秒队列不满报警无效.
            return lastAlarmType;
        }
        addDiffList();
        double magneticDiffIn2s = getMagneticDiffIn2s();
        double rssiDownVal = getRssiDownIn2s();
        int curDB = audioMeter == null ? 0 : audioMeter.getCurDB();

        String debugInfo = String.format("rssi:%s delta:%.1f dis:%.1f?%.1f step:%s\n\tB:%s?%.1f G:%.1f?%s an:%s/%s\n\twalk:%s walkIn2S:%s %s\n\tAccStop1s:%s AccStop3s:%s %s\n\tMagnDiff: %.1f rssiDownIn2s: %.1f\n\trssi3s:%s\n\tdiff:%s fastDown:%s fastUp:%s\n\tturn:%s face:%s angle:%.0f/%.0f/%.0f %s\n\tscreen:%s isNear:%s magn:%.1f\n\tisNearMyHost:%s rssiDiff:%.1f\n\tcurDB:%s volume:%s/%s",
                String.format("%.1f", curRssi), delta, dist, ALERT_DISTANCE, stepDetector.getStepCnt(),
                bAlert, maxScanBRssi, maxScanARssi, LmtApplication.store.getClusterRssi(), myHost.getA1(), myHost.getN(),
                isWalking, walkIn2S, walkQueue2s.print(),
                isAccStopIn1s, isAccStopIn3s, accStopQueue3s.print(),
                magneticDiffIn2s, rssiDownVal, rssiQueue3s.print(),
                fastVal, isFastDown, isFastUp,
                isTurn, isFaceHost, azimuth, pitch, roll, isAngleStable ? "stable" : "notStatble",
                isPortScreen() ? "port" : "land", isNear, magneticVal,
                isNearMyHost, myHostRssiDiff,
                curDB, curVolume, maxVolume
        );
        MyLog.d(TAG, debugInfo);
        if (LmtApplication.isForeGround && LmtApplication.isShowDebug) {
            ToastUtils.showShort(debugInfo);
        }
        if (!isWifiConnected) {
            MyLog.e(TAG, "isWifiConnected: %s", isWifiConnected);
        }
        // First rule: the black area overrides everything during store and A work.
        if (isInBlack && MyUtil.isStoreWork() && MyUtil.isAWork()) {
            if (lastAlarmType != Common.AT_OUT_POSITION) {
                MyLog.e(TAG, "work and inblack -> out position");
            }
            return Common.AT_OUT_POSITION;
        }

        // Second: still on the charger gives normal.
        if (isStopAndCharging()) {
            return Common.AT_NORMAL;
        }
        // Third: a B alert.
        if (bAlert) {
            MyLog.e(TAG, "bAlert: %s %s %s %s", bAlert, curAlertBHost.getHostName(), curAlertBHost.getBle1Mac(), curAlertBHost.getA1());
            return Common.AT_B_ALERT;
        }
        // Fourth: within 2500 ms of unplugging, the previous type is kept.
        if (System.currentTimeMillis() - unChargeTime < 2500) {
            MyLog.i(TAG, "unChargeTime < 2.5s %s", System.currentTimeMillis() - unChargeTime);
            return lastAlarmType;
        }
        // Fifth: an active alert stays unless auto-cancel is on and minDist2s falls below 4/5 of
        // ALERT_DISTANCE (2.4 with 3.0).
        if (lastAlarmType == Common.AT_ALERT || lastAlarmType == Common.AT_B_ALERT) {
            if (!isAutoCancel()) {
                return lastAlarmType;
            } else if (minDist2s >= ALERT_DISTANCE * 4f / 5) {
                MyLog.w(TAG, "last alert, minDis %.1f >= ALERT_DISTANCE, -> continue", minDist2s);
                return lastAlarmType;
            }
        }
        // Sixth: BLE down during A work. It first records the disconnect time, then alerts only
        // with three walking states, minDist2s at least ALERT_DISTANCE and a 2 s magnetic change
        // of at least 1. wifiDis is only logged.
        if (!isBleConnected && MyUtil.isAWork()) {
            MyLog.w(TAG, "isBleConnected: %s", isBleConnected);
            if (BleCenterUtil.getInstance(context).getDisconnectTime() == 0) {
                BleCenterUtil.getInstance(context).setDisconnectTime(System.currentTimeMillis());

                MyLog.w(TAG, "蓝牙未连接时间: %s", System.currentTimeMillis());
            }
            final int wifiRssi = MMKV.defaultMMKV().getInt("wifirssi", -99);
            double wifiDis = rssiToDistance(wifiRssi, 45, 2.5);
            Log.d(TAG, "wifirssi: " + wifiRssi + " wifiDis:" + wifiDis);

            if (walkCntIn3s >= 3 && minDist2s >= ALERT_DISTANCE && magneticDiffIn2s >= 1) {
                MyLog.e(TAG, "ble disconnect, walks && minDist2s >= ALERT_DISTANCE && magneticDiffIn2s >= 1, -> alert ");
                return Common.AT_ALERT;
            }
        }

        // Seventh: charging and not walking gives normal.
        if (!isWalking && isCharging) {
            if (lastAlarmType != Common.AT_NORMAL) {
                MyLog.e(TAG, "isCharging, -> normal", maxDist2s);
            }
            return Common.AT_NORMAL;
        }
        // Eighth, the near range: a warning when moving and at least WARN_DISTANCE away (if
        // warnings are on), normal when the 2 s maximum is within 4/5 of ALERT_DISTANCE. With 3.0,
        // a maximum between 2.4 and 3.0 matches neither and falls through.
        if (maxDist2s <= ALERT_DISTANCE) {
            if (minDist2s >= WARN_DISTANCE && !isAccStopIn1s && isShowWarn) {
                MyLog.e(TAG, "minDist2s >= WARN_DISTANCE && !isAccStopIn1s, -> warn", minDist2s);
                return Common.AT_WARN;
            }
            if (maxDist2s <= ALERT_DISTANCE * 4f / 5) {
                if (lastAlarmType != Common.AT_NORMAL) {
                    MyLog.e(TAG, "maxDist2s:%.1f <= ALERT_DISTANCE, -> normal", maxDist2s);
                }
                return Common.AT_NORMAL;
            }
        }
        // Ninth, the far range, where every distance of the last 2 s is at least ALERT_DISTANCE.
        // It alerts on 2500 ms of low light with one fall of the RSSI mean, on walking evidence
        // with 1 to 3 falls, or on 5 falls alone. Example: walkCntIn3s 2 and avgDownCnt 2 give an
        // alert; walkCntIn3s 1, not walking and avgDownCnt 4 match no rule, so the previous type
        // stays.
        if (minDist2s >= ALERT_DISTANCE) {
            if (!isWalking && (isAngleStable)) {
                if (lastAlarmType != Common.AT_ALERT) {
                    MyLog.w(TAG, "!isWalking && isAngleStable -> normal");
                }
            }
            long lowlightTime = 0;
            if (lastLowLightTime != 0) {
                lowlightTime = System.currentTimeMillis() - lastLowLightTime;
            }
            if (lowlightTime >= 2500 && avgDownCnt >= 1) {
                MyLog.e(TAG, "lowlightTime && downCnt >= 1 -> alert");
                return Common.AT_ALERT;
            }
            if (walkCntIn3s >= 3 && avgDownCnt >= 1) {
                MyLog.e(TAG, "walks && downCnt >= 1, -> alert");
                return Common.AT_ALERT;
            } else if (walkCntIn3s >= 2 && avgDownCnt >= 2) {
                MyLog.e(TAG, "walks && downCnt >= 2, -> alert");
                return Common.AT_ALERT;
            } else if (isWalking && slopDownCnt >= 3 && avgDownCnt >= 3) {
                MyLog.e(TAG, "walk && downCnt >= 3, -> alert");
                return Common.AT_ALERT;
            } else if (avgDownCnt >= 5) {
                MyLog.e(TAG, "downCnt >= 5, -> alert");
                return Common.AT_ALERT;
            }
        }

        return lastAlarmType;
    }

    /**
     * The even buckets 2 and 4 are portrait. The initial -1 gives -1 % 2 = -1 in Java, so it
     * counts as landscape.
     */
    private boolean isPortScreen() {
        return lastScreenOriention % 2 == 0;
    }

    /**
     * Counts neighbouring pairs where the RSSI fell, e.g. -60, -63, -62 gives 1.
     */
    private int rssiDownCntIn3s() {
        int cnt = 0;
        for (int i = 0; i < rssiQueue3s.size() - 1; i++) {
            if (rssiQueue3s.get(i) - rssiQueue3s.get(i + 1) > 0) {
                cnt++;
            }
        }
        if (cnt >= 2) {
            MyLog.e(TAG, "rssiDownCntIn5s:%s", cnt);
        }
        return cnt;
    }

    /**
     * Oldest minus newest, e.g. -60 then -72 gives 12. The queue must not be empty.
     */
    private double rssiDownValIn3s() {
        double downVal = rssiQueue3s.get(0) - rssiQueue3s.getLast();
        if (downVal >= 10) {
            MyLog.e(TAG, "rssiDownValIn5s:%s", downVal);
        }
        return downVal;
    }

    /**
     * Previous curRssi minus the latest, positive when the signal got weaker: -60 then -66 gives
     * 6. With fewer than two values it returns 0.
     */
    private double getRssiDownIn2s() {
        if (rssiQueue3s.size() >= 2) {
            return rssiQueue3s.get(rssiQueue3s.size() - 2) - rssiQueue3s.getLast();
        }
        return 0;
    }

    /**
     * Absolute change between the two latest field magnitudes, or 0 with fewer than two.
     */
    private double getMagneticDiffIn2s() {
        if (magneticQueue3s.size() >= 2) {
            return Math.abs(magneticQueue3s.getLast() - magneticQueue3s.get(magneticQueue3s.size() - 2));
        }
        return 0;
    }


    private double getMinMagneticDiffIn3s() {
        if (magneticQueue3s.size() >= 3) {
            return Math.min(Math.abs(magneticQueue3s.get(0) - magneticQueue3s.get(1)), Math.abs(magneticQueue3s.get(0) - magneticQueue3s.get(1)));
        }
        return 0;
    }


    /**
     * Example: the oldest six peak at -58 and the newest six at -71, giving -13. With fewer than
     * six entries the indexing throws inside the try and 0 is returned.
     */
    private double getDiffIn1s() {
        //后6个的最大值与前6个的最大值之差
        try {
            double[] first6 = new double[6];
            double[] last6 = new double[6];
            final int size = rssiQueue1s.size();
            for (int i = 0; i < 6; i++) {
                first6[i] = rssiQueue1s.get(i);
                last6[i] = rssiQueue1s.get(size - 1 - i);
            }
            return maxArrayD(last6) - maxArrayD(first6);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "getDiff: " + rssiQueue1s.print());
            return 0;
        }

    }

  /**
   * True when at least 3 of the last 5 distances reach threshold, e.g. [2.1, 3.2, 3.5, 1.9, 3.0]
   * with 3.0 gives 3 hits, so true.
   */
  private boolean isWarn(float threshold) {
    int farCnt = 0;
    for(double d : distanceHistoryQueue) {
      if (d >= threshold) {
        ++farCnt;
      }
    }
    return farCnt >= 3;
  }


  /**
   * Counts the same way as isWarn, at least 3 of the last 5 distances at or beyond threshold.
   */
  private boolean isAlert(float threshold) {

		int farCnt = 0;
    for(double d : distanceHistoryQueue) {
      if (d >= threshold) {
        ++farCnt;
      }
    }
    return farCnt >= 3;
  }


  /**
   * 获取扫描到的A类host信号的最大值(每个host取其各设备平均信号的最大值)，同时更新是否靠近myHost
   * @return host mac信号
   */
  private double getMaxScanARssi() {
    maxScanARssi = -99;
    double myhostrssi = -99d;
    for(LmtHost host : LmtApplication.hostList){
      if (host != null) {
        double macAvgRssi = -99;
        double hostMaxRssi = -99;//多设备取最大值
        if ("A".equals(host.getHostType())) {
          // For each host, the strongest of its up to three MACs' average scan RSSI, e.g. ble1
          // average -68, ble2 average -61 and ble3 absent give -61. Hosts that are not type A keep
          // -99.
          LimitedQueue<Integer> queue = LmtApplication.groupMacRssiQueueMap.get(StringUtils.null2Length0(host.getBle1Mac()));
          if (queue != null && !queue.isEmpty()) {
            macAvgRssi = avgQueueI(queue);
            if(macAvgRssi > hostMaxRssi) {
              hostMaxRssi = macAvgRssi;
            }
          }
          queue = LmtApplication.groupMacRssiQueueMap.get(StringUtils.null2Length0(host.getBle2Mac()));
          if (queue != null && !queue.isEmpty()) {
            macAvgRssi = avgQueueI(queue);
            if(macAvgRssi > hostMaxRssi) {
              hostMaxRssi = macAvgRssi;
            }
          }
          queue = LmtApplication.groupMacRssiQueueMap.get(StringUtils.null2Length0(host.getBle3Mac()));
          if (queue != null && !queue.isEmpty()) {
            macAvgRssi = avgQueueI(queue);
            if(macAvgRssi > hostMaxRssi) {
              hostMaxRssi = macAvgRssi;
            }
          }
        }
        if (hostMaxRssi > maxScanARssi)
          maxScanARssi = hostMaxRssi;
        // Requires myHost. Host ids are compared ignoring case.
        if(host.getHostId().equalsIgnoreCase(myHost.getHostId())){
          myhostrssi = hostMaxRssi;
        }
      }
    }
    //求差值,越靠近myhost,其值逐渐变大
    myHostRssiDiff = myhostrssi - maxScanARssi;
    myHostrssiDifferQueue.add(myHostRssiDiff);
    //同时判断是否靠近myhost
    isNearMyHost = myhostrssi != -99d  && myhostrssi >= maxScanARssi;
    isNearMyhostQueue.add(isNearMyHost);

    /**
     * 通话取消
     */
    boolean allnear = true;
    for (boolean b :isNearMyhostQueue) {
      if (!b) {
         allnear = false;  //只有全靠近才取消
        break;
      }
    }

    if (allnear) {
      if (isCalling && isAutoStopCall) { 
        callBackLeftTime = 0;
        MyLog.w(TAG, "back to myhost, stop call in 0s");
      }
    }
    /**
     * 远离提示: myhost与最大信号的差值始终不高于-3时
     */
    boolean isNeedBackTip = maxQueueD(myHostrssiDifferQueue) <= -3;


    // With a back time of 0 or less the tip is off, and any pending countdown is cancelled, as it
    // is whenever the phone is near its own host.
    if (!isNearMyHost && isNeedBackTip && LmtApplication.store.getBackTime() > 0) {  
      if (backTipsTimer == null) {
          backTipsTimer = new Timer();
          // Scheduled only while no timer exists, so repeated scans don't restart the countdown.
          // The back time is in minutes, e.g. 2 becomes 120000 ms before SHOW_BACK_TIPS is sent.
          backTipsTimer.schedule(new TimerTask() {
            public void run() {
                mHandler.sendEmptyMessage(SHOW_BACK_TIPS);
              }
          }, LmtApplication.store.getBackTime() * 60 * 1000);

          MyLog.d(TAG, "isNeedBackTip:%s myhostRssiDiff:%s",isNeedBackTip,myHostrssiDifferQueue.toString());
          MyLog.w(TAG, "start callBack timer："+ LmtApplication.store.getBackTime() * 60 );
      }
  } else {
      cancelbackTipsTimer();
      MyLog.d(TAG, "isNeedBackTip:%s myhostRssiDiff:%s",isNeedBackTip,myHostrssiDifferQueue.toString());
  }

    // The scan queues are emptied after use, so the next evaluation sees only new scans. A host
    // missing from the next scan then reads -99.
    for (String mac : LmtApplication.groupMacRssiQueueMap.keySet()) {
      LmtApplication.groupMacRssiQueueMap.get(mac).clear();
    }

    return maxScanARssi;
  }

  /**
   *  判断是否B报警
   * @param dist 距离
   */
  private boolean isBAlert(double maxScanARssi, double dist) {
    boolean alert = false;
    LmtHost needAlertBHost = null;
    LmtHost matchedHost = null; //最近一次按mac匹配到的host
    maxScanBRssi = -99;
    // nearA means a distance within 4/5 of ALERT_DISTANCE, e.g. 0 < d ≤ 2.4 with 3.0.
    boolean nearA = (dist > 0 && dist <=  ALERT_DISTANCE*4/5);  //取报警距离的4/5
    for(String mac : LmtApplication.bMacRssiQueueMap.keySet()) {
      matchedHost = null;
      for(LmtHost host : LmtApplication.hostList) {
        // MACs are matched exactly against each host's three BLE MACs. MACs with no matching host
        // are skipped.
        if (host != null && (mac.equals(host.getBle1Mac()) || mac.equals(host.getBle2Mac()) || mac.equals(host.getBle3Mac()))) {
          matchedHost = host;
          break;
        }
      }
      if (matchedHost == null)
        continue;
      LimitedQueue<Integer> queue = LmtApplication.bMacRssiQueueMap.get(mac);
      if (queue == null || queue.isEmpty()) {
        continue;
      }

      double maxrssi = maxQueueI(queue); //b队列信号最大值
      if (maxrssi > maxScanBRssi)
        maxScanBRssi = maxrssi;

      // Absolute value turns this mac's RSSI into a positive figure, e.g. -60 gives 60, which
      // qualifies when its host's A1 is 60 or more. The first qualifying mac wins and the scan
      // stops.
      if (Math.abs(maxrssi) <= matchedHost.getA1()) {
        MyLog.d(TAG, "needAlertBHost: %s %s>%s ", matchedHost.getHostName(), maxrssi,matchedHost.getA1());
        needAlertBHost = matchedHost;
        break;
      }

    }
    //队列使用一次后清空
    for (String mac : LmtApplication.bMacRssiQueueMap.keySet()) {
      // The B queues are cleared whatever the outcome.
      LimitedQueue<Integer> queue = LmtApplication.bMacRssiQueueMap.get(mac);
      queue.clear();
    }

    // No qualifying B host, or the phone near A with A stronger than B, means no B alert. Example:
    // A -60 and B -65 at 2 m give false.
    if (needAlertBHost == null || (nearA && maxScanARssi > maxScanBRssi)) { //靠近A时不报B
      if (curAlertBHost != null)
        MyLog.w(TAG,"isBAlerting:%s, b alert -> %s",curAlertBHost.getHostName(),"false");
      return  false;
    }

    // Otherwise an alert also needs B to be strictly stronger than A. Equal strength gives false.
    if (needAlertBHost != null && maxScanARssi < maxScanBRssi ) {
      if (curAlertBHost != needAlertBHost) {
        curAlertBHost = needAlertBHost;
        MyLog.w(TAG,"isBAlert:%s, b alert -> %s",curAlertBHost.getHostName(),"true");

      }
      alert = true;
    }

    return alert;
  }



  /**
   * True when every status in modelQueue5s is WALK. An empty queue gives 0 == 0, which is true.
   */
  private boolean isWalk() {
    int walkCnt = 0;
    for (MobileStatus ms : modelQueue5s) {
      if (ms == MobileStatus.WALK) {
        ++walkCnt;
      }
    }
    return walkCnt == modelQueue5s.size(); //移动状态要保持整个queue
  }



  /**
   * 根据报警类型发送报警或解除报警，并通知界面
   */
  private void notifyAlarmType(int alarmType) {
    // Repeats are ignored, so everything below runs once per change of type.
    if (lastAlarmType == alarmType)
      return;

    MyLog.d(TAG,"alarmType:%s lastAlarmType:%s", alarmType, lastAlarmType);

    // Outside full work, the overlays are cleared and the method stops here.
    if(!MyUtil.isAllWork()) {
      Message message1 = new Message();
      message1.what = SHOW_NORMAL;
      message1.obj = "2";
      mHandler.sendMessage(message1);

      // Reset to AT_NORMAL rather than alarmType, so the next real alarm after work resumes is
      // not swallowed by the repeat check.
      lastAlarmType = Common.AT_NORMAL;

      MyLog.w(TAG, "未开启值守,SHOW_NORMAL");
      return;
    }


    //自动解除上一次报警
    if (lastAlarmType == Common.AT_ALERT) {
      // Auto-cancel of the previous state. Alerts are cancelled only when the store allows
      // auto-cancel; disconnect and not-back always are. A B alert also notifies its B host and
      // forgets it.
      if (isAutoCancel())
      sendAutoCancelAlarmLog2Server(lastAlarmType,Common.CANCEL_TYPE_AUTO);
    }else  if (lastAlarmType == Common.AT_B_ALERT) {
      if (isAutoCancel()) {
        sendAutoCancelAlarmLog2Server(lastAlarmType,Common.CANCEL_TYPE_AUTO);
        sendCancelAlarm2BHost();
        curAlertBHost = null;
        MyLog.d(TAG,"curAlertBHost = null");
      }
    }else if (lastAlarmType == Common.AT_BLE_DISCONNECT) {
      sendAutoCancelAlarmLog2Server(lastAlarmType,Common.CANCEL_TYPE_AUTO);
    }else if (lastAlarmType == Common.AT_NOT_BACK) {
      sendAutoCancelAlarmLog2Server(lastAlarmType,Common.CANCEL_TYPE_AUTO);
    }
     
    // Any return to normal also sends the auto-cancel log for AT_ALERT, whatever the previous type
    // was.
    if (alarmType == Common.AT_NORMAL) {
      sendAutoCancelAlarmLog2Server(Common.AT_ALERT,Common.CANCEL_TYPE_AUTO);
  }

    //暂停报警时提示充电
    if(BleCenterUtil.getInstance(context).isBleConnected() && isPauseAlarm) {
      // Paused with a live link: shows the charge prompt and returns before lastAlarmType changes,
      // so the same request comes up again on the next evaluation.
      MyLog.w(TAG,"未开启下一轮布防,SHOW_WARN");
      Message message1 = new Message();
      message1.what = SHOW_WARN;
      message1.obj = getResources().getString(R.string.pls_charge);
      mHandler.sendMessage(message1);
      return;
    }
    
	
    Message message = new Message();
    switch (alarmType) {
			case Common.AT_ALERT:
        // If A work or work time is off at this point, nothing is sent or shown, yet lastAlarmType
        // still takes the new type below.
        if (MyUtil.isAWork() && MyUtil.isWorkTime()) {
          // alertIdA goes up before sending, so the frame carries the new serial.
          ++alertIdA;
          sendAlarm2AHost(Common.AT_ALERT);
          message.what = SHOW_ALERT;
          message.obj = getResources().getString(R.string.pls_back_desk);
          mHandler.sendMessage(message);
        }
				break;
            case Common.AT_BLE_DISCONNECT:
                if (MyUtil.isAWork() && MyUtil.isWorkTime()) {
                    // The host is told about a BLE disconnect only after a first connection, but
                    // the local "connecting" banner shows every time.
                    if (isFirstConnected)
                        sendAlarm2AHost(Common.AT_BLE_DISCONNECT);
                    message.what = SHOW_WARN;
                    message.obj = getResources().getString(R.string.ble_connecting);
                    mHandler.sendMessage(message);
                }
                break;
			case Common.AT_B_ALERT:
                if (MyUtil.isBWork() && MyUtil.isWorkTime()) {
                    ++alertIdB;
                    sendAlarm2BHost(Common.AT_ALERT);
                    message.what = SHOW_ALERT;
                    message.obj = getResources().getString(R.string.pls_back_store);
                    mHandler.sendMessage(message);
                }
                break;

            case Common.AT_NOT_BACK:
                sendAlarm2AHost(Common.AT_NOT_BACK);
                message.what = SHOW_ALERT;
                message.obj = getResources().getString(R.string.pls_return);
                mHandler.sendMessage(message);
                break;
            case Common.AT_LOW_LIGHT:

                sendAlarm2AHost(Common.AT_LOW_LIGHT);
                message.what = SHOW_ALERT;
                message.obj = getResources().getString(R.string.pls_donot_cover_top);
                mHandler.sendMessage(message);
                break;
            case Common.AT_NORMAL:
                sendCancelAlarm2AHost();
                mHandler.sendEmptyMessage(SHOW_NORMAL);
                break;
            case Common.AT_WARN:
                if(MyUtil.isAWork() && MyUtil.isWorkTime()) {
                    sendCancelAlarm2AHost();
                    message.what = SHOW_WARN;
                    message.obj = getResources().getString(R.string.pls_donot_away);
                    mHandler.sendMessage(message);
                }

                break;
            // Shows the black pane. Its text comes from the store in showBlack, so msg.obj here is
            // not displayed.
            case Common.AT_OUT_POSITION:
                message.what = SHOW_BLACK;
                message.obj = getResources().getString(R.string.ping_timeout);
                mHandler.sendMessage(message);
                break;
        }

    lastAlarmType = alarmType;
  }



  /**
   * On: starts a fresh 300 ms timer that sets the configured volume again, sets it once now, plays
   * the alarm sound and starts ShockUtil. Off: cancels the timer and stops both. The work runs on
   * the cached pool, so calls from the main-thread handler return at once.
   */
  private void  playSound(final boolean isPlay) {
    MyLog.w(TAG,"playSound:%s",isPlay);

      ThreadUtils.getCachedPool().submit(new Runnable() {
        @Override
        public void run() {
          if (isPlay) {
            //防止重复调用时覆盖之前的timer
            cancelMaxVolumeTimer();

            //maxvolume定时器，定时设置最大音量
            maxVolumeTimer = new Timer();
            maxVolumeTimer.schedule(new TimerTask() {
              @Override
              public void run() {
                setMaxVolume(getApplicationContext());
                isFlashLightOn = !isFlashLightOn;

              }
            }, 300, 300);
            setMaxVolume(context);
            SoundPoolUtil.getInstance().playSound();
            ShockUtil.getInstance(context).setShock();
          }else {
            cancelMaxVolumeTimer();
            SoundPoolUtil.getInstance().stopSound();
            ShockUtil.getInstance(context).setCancel();

            new Timer().schedule(new TimerTask() {
              @Override
              public void run() {
              }
            }, 500);
          }
        }
      });
  }

  private void cancelMaxVolumeTimer() {
    if (maxVolumeTimer != null) {
      maxVolumeTimer.cancel();
      maxVolumeTimer = null;
      Log.w(TAG, "cancelMaxVolumeTimer: ");
    }
  }


  /**
   * True when the proximity sensor reports covered and the light has been low for more than 2000
   * ms.
   */
  private boolean isLightAlert() {
    boolean isLightAlert = false;
      if(isNear) {
        if (lastLowLightTime != 0L) {
          long interval = (new Date()).getTime() - lastLowLightTime;
          if (interval > 2000L) {
            isLightAlert = true;
          }
        }
      } 
    return  isLightAlert;
  }

  /**
   *
   * @return [ax..., ay..., az..., gx..., gy..., gz..., lax..., lay..., laz...]
   */
  private List<Float> splitData() {
    List<Float> list = new ArrayList();
    list.addAll(ax);
    list.addAll(ay);
    list.addAll(az);
    list.addAll(gx);
    list.addAll(gy);
    list.addAll(gz);
    list.addAll(lax);
    list.addAll(lay);
    list.addAll(laz);
    return list;
  }


  /**
   * 根据传感器样本数据用模型判断手机行动状态
   */
  private MobileStatus getMobileStatus() {
    MobileStatus mobileStatus = MobileStatus.WALK;
    List<Float> inputData = splitData();
    // 9 queues × 75 = 675 values are required. Any other count returns WALK without running the
    // model.
    if (inputData == null || inputData.size() == 0 || inputData.size() != 675) { // 9个队列共675个数据
        MyLog.w(TAG,"rssi input data error: "+ inputData.size());
        return mobileStatus;
    }

    float[] data = toFloatArray(inputData);

    // The model input has shape [1][675][1], one value per row.
    float[][][] input = new float[1][data.length][1];
    float[][] inputRows = new float[data.length][1];
    try {

      for (int i = 0; i < data.length; i++) {
        inputRows[i] = new float[] { data[i] };
      }
      input[0] = inputRows;

      float[][] output = new float[1][4];

      // With no model the output stays all zero, and the argmax picks index 0 because 0 > -1.
      if (tflite != null) {
        tflite.run(input, output);
      }

      float[] result = output[0];

      float maxResult = -1;
      int maxIndex = -1;

      for (int i=0; i<result.length; i++) {
        if (result[i] > maxResult) {
          maxResult = result[i];
          maxIndex = i;
        }
      }

      // An index that does not parse keeps WALK.
      MobileStatus parsed= MobileStatus.parseType(maxIndex);
      if (parsed != null) {
        mobileStatus = parsed;
      }

    }catch (Exception exception) {
      MyLog.e(TAG, "getMobileStatus error: ", exception);
    }

    return mobileStatus;
  }

  /**
   * Runs the motion model over the last 500 six-channel samples and returns the index of the
   * winning class. It returns -1 when there are fewer than 500 samples or anything throws. Values
   * are laid out channel by channel: channel i of sample k goes to i·500 + k, e.g. channel 2 of
   * sample 3 goes to 1003.
   */
  private int getModelRes() {
    if (inputData2.size()  < 500) {
      return -1;
    }
    float[][] output = null;
    try {

      int i = 0;
      int dataIndex;
      float[] data = new float[500 * 6];
      for(dataIndex = 0; dataIndex < inputData2.size(); ++dataIndex) {
        float[] oneData = inputData2.get(dataIndex);

        for(i = 0; i < 6; ++i) {
          data[i * 500 + dataIndex] = oneData[i];
        }
      }
      Log.d("TF-ORIGINAL", Arrays.toString(data));
      // The output width comes from outCnt, which is 2 by default.
      output = new float[1][outCnt];

      float[][][] input = new float[1][data.length][1];
      float[][] inputRows = new float[data.length][1];

      for (int i2 = 0; i2 < data.length; i2++) {
        inputRows[i2] = new float[] { data[i2] };
      }
      input[0] = inputRows;

      if (tflite != null) {
        tflite.run(input, output);
      }

      float[] result = output[0];

      float maxResult = -1;
      int maxIndex = -1;

      for (int i3=0; i3<result.length; i3++) {
        if (result[i3] > maxResult) {
          maxResult = result[i3];
          maxIndex = i3;
        }
      }

      return maxIndex;
    } catch(Exception e) {
      Log.e(TAG, "getModelRes error: ", e);
      return -1;
    }
  }

  /**
   * Runs the fingerprint model and returns the index of the highest output, or -1 without a model
   * or on error.
   */
  private int getWifiFingerRes() {
    if (tfliteWifiFinger == null) {
      return -1;
    }
    float[][] output = null;
    try {
      float[] data = new float[5];
      for(int i = 0; i < data.length; i++) {
        data[i] = i - 60f;
      }
      Log.d("getWifiFingerRes in:", Arrays.toString(data));
      output = new float[1][data.length];

      float[][][] input = new float[1][data.length][1];
      float[][] inputRows = new float[data.length][1];

      for (int i2 = 0; i2 < data.length; i2++) {
        inputRows[i2] = new float[] { data[i2] };
      }
      input[0] = inputRows;

      tfliteWifiFinger.run(input, output);

      float[] result = output[0];

      float maxResult = -1;
      int maxIndex = -1;

      for (int i3=0; i3<result.length; i3++) {
        if (result[i3] > maxResult) {
          maxResult = result[i3];
          maxIndex = i3;
        }
      }

      return maxIndex;
    } catch(Exception e) {
      Log.e(TAG, "getWifiFingerRes error: ", e);
      return -1;
    }
  }



  /**
   * A null element becomes NaN, where plain unboxing would throw.
   */
  private float[] toFloatArray(List<Float> list) {
    float[] ret = new float[list.size()];
    int i = 0;
    for(Float f:list){
      ret[i++] = f == null ? Float.NaN:f;
    }
    return  ret;
  }



  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {
    MyLog.d(TAG, "onAccuracyChanged: ");
  }

    /**
     * Undoes onCreate. EventBus is unregistered first, so no handler runs during teardown. Then
     * overlays and sound are cleared, the wake lock released, and audio, BLE, models, the Rx
     * loops, the run timer, UDP, MQTT, the orientation listener, the receivers and the sensors are
     * stopped.
     */
    @Override
    public void onDestroy() {
        MyLog.d(TAG, "onDestroy: ");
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
        if (null != runTimer) {
            runTimer.cancel();
            runTimer = null;
            Log.w(TAG, "cancelRunTimer: ");
        }
    }

    /**
     * While the phone rests still on the charger it does nothing. Otherwise a missing or disposed
     * loop is started again.
     */
    private void checkPrediction() {
        if (isStopAndCharging()) {
            return;
        }
        if (predictionDisposable == null || predictionDisposable.isDisposed()) {
            MyLog.w(TAG, "预测线程丢失,拉起");
            pollPrediction();
        }
    }

    /**
     * Null-tolerant, and does nothing for a disposable that is already disposed.
     */
    private void dispose(Disposable disposable) {
        if (null != disposable && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }


    /**
     * Replaces the evaluation loop. It clears the distance, RSSI, model and log queues, then ticks
     * every 500 ms starting at once. The tick counter lets only every second tick evaluate, so
     * getAlarmType first runs at 500 ms and then every 1000 ms, matching the 1 s and 3 s queue
     * names.
     */
    private void pollPrediction() {
        dispose(predictionDisposable);
        MyLog.w(TAG, "停止预测");

        MyLog.w(TAG, "开启预测");
        distanceHistoryQueue.clear();
        rssiQueue1s.clear();
        rssiQueue3s.clear();
        modelQueue5s.clear();
        scanRssiQueue.clear();
        connectRssiQueue.clear();
        sensorDataQueue.clear();
        predictionDisposable = Observable.interval(0, 500, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(aLong -> {
                    if (isPrediction.compareAndSet(false, true)) {
                        try {
                            // The skip happens inside the try, so the finally block still clears
                            // isPrediction.
                            predictionTickCnt++;
                            if (predictionTickCnt < 2) {
                                return;
                            }
                            predictionTickCnt = 0;
                            if (!MyUtil.isAllWork()) {
                                return;
                            }

                            int alarmType = getAlarmType();
                            // Only the transition into AT_ALERT stamps alertTime and schedules the
                            // sensor log. Staying in AT_ALERT does neither.
                            if (alarmType == Common.AT_ALERT && lastAlarmType != Common.AT_ALERT) {
                                alertTime = System.currentTimeMillis();
                                String topAppName = MyUtil.getTopAppName(context);
                                MyLog.d(TAG, "getTopApp:%s unChargeTime:%s ", topAppName, System.currentTimeMillis() - unChargeTime);
                                // in a camera or gallery app, only alert once the host is far enough away
                                if ("com.huawei.photos".equals(topAppName)
                                        || "com.huawei.camera".equals(topAppName)
                                ) {
                                    double maxRssi3s = maxQueueD(rssiQueue3s);
                                    double distanceRssi = rssiToDistance(maxRssi3s, myHost.getA1(), myHost.getN().floatValue());
                                    if (distanceRssi >= ALERT_DISTANCE) {
                                        MyLog.d(TAG, "camera app, alert");
                                    } else {
                                        MyLog.w(TAG, "camera app, alert ignore...");
                                        return;
                                    }
                                }
                                // The sensor log is saved 3 s after the alert starts, so the 13 s
                                // windows also cover the moments after it.
                                new Timer().schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        saveSensorLog();
                                    }
                                }, 3000);
                            }

                            if (alarmType == Common.AT_WARN && lastAlarmType != Common.AT_WARN) {
                                warnTime = System.currentTimeMillis();
                            }

                            // Hold rule: an alert cannot end within 2000 ms of alertTime. Leaving
                            // AT_ALERT at 1.5 s is ignored, while leaving it at 2.1 s goes through.
                            if (lastAlarmType == Common.AT_ALERT && alarmType != Common.AT_ALERT && (System.currentTimeMillis() - alertTime < 2000)) {
                                MyLog.w(TAG, "alert less then 2s");
                                return;
                            }
                            if (isShowWarn && lastAlarmType == Common.AT_WARN && alarmType != Common.AT_WARN && (System.currentTimeMillis() - warnTime < 2000)) {
                                MyLog.w(TAG, "warn less then 2s");
                                return;
                            }

                            // Once in AT_ALERT, no other state is reported until isAutoCancel()
                            // returns true.
                            if (lastAlarmType == Common.AT_ALERT && !isAutoCancel()) {
                                MyLog.w(TAG, "等待解码");
                                return;
                            }

                            notifyAlarmType(alarmType);
                        } catch (Exception e) {
                            MyLog.e(TAG, "pollPrediction error: ", e);
                        } finally {
                            isPrediction.set(false);
                        }
                    }
                });
    }

    /**
     * Writes three CSV files, named by the current second, into internal files/log/: sensor rows
     * under a header, link RSSI in a file named by the connected MAC without colons
     * (AA:BB:CC:DD:EE:FF becomes AABBCCDDEEFF), and scan RSSI. Existing files with the same name
     * are replaced. All three queues are then emptied, so the next alert logs only newer data.
     */
    private void saveSensorLog() {
        MyLog.d(TAG, "saveSensorLog");
        String logFolderPath = PathUtils.getInternalAppFilesPath() + "/log/";
        String now = TimeUtils.getNowString(new SimpleDateFormat("yyyyMMddHHmmss"));
        File sensorFile = new File(logFolderPath + now + "_sensor.csv");
        FileUtils.createFileByDeleteOldFile(sensorFile);
        String[] macs = ScanDevices.scanMap.keySet().toArray(new String[0]);
        LimitedQueue<String> queue = new LimitedQueue<>(1000);
        Arrays.sort(macs);
        Log.d(TAG, "startData macs: " + Arrays.toString(macs));
        writeFile(sensorFile, "时间,加速度X,Y,Z,陀螺仪X,Y,Z,线性加速度X,Y,Z,磁场X,Y,Z\r\n");
        queue.clear();
        queue.addAll(sensorDataQueue);
        writeFile(sensorFile, queue);
        if (null != connectedDevice) {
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

    /**
     * Every 30 s, appends WifiScanReceiver.wifiFingerList to a CSV under public
     * Documents/TEST/wififinger/ and clears the list. Each call starts a new file named by the
     * time.
     */
    private void saveWifiFingerData() {
        MyLog.d(TAG, "saveWifiFingerData");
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
                            WifiScanReceiver.wifiFingerList.clear();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
    }


    /**
     * Shows the alert pane above the others. Its text is set only when the pane becomes visible,
     * so a second alert while it is showing keeps the first text. The sound starts even when the
     * overlays failed to initialise.
     */
    private void showAlert(String msg) {
        MyLog.w(TAG, "showAlert: %s unCharge:%s", msg, System.currentTimeMillis() - unChargeTime);
        if (isOverlayInited) {
            if (null != blackView && blackView.getVisibility() == View.VISIBLE) {
                blackView.setVisibility(View.GONE);
            }
            if (null != warnView && warnView.getVisibility() == View.VISIBLE) {
                warnView.setVisibility(View.GONE);
            }
            if (null != alertView && alertView.getVisibility() != View.VISIBLE) {
                alertView.setVisibility(View.VISIBLE);
                alertMsg.setText(msg);
            }
            Log.d(TAG, "showAlert getVisibility: " + alertView.getVisibility());
        } else {
            MyLog.e(TAG, "showAlert error: isOverlayInited?");
        }
        playSound(true);
        disableStatusBar();
    }

    /**
     * Shows the warn banner only when warnings are on or the text is the charge prompt. It hides
     * the alert and black panes and stops the alarm sound, so a warning also ends an alert's
     * sound.
     */
    private void showWarn(String msg) {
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
                warnMsg.setText(msg);
            }
        }
        playSound(false);
        enableStatusBar();
    }

    /**
     * When no recorded files exist, or the phone or store id is missing, it just starts recording.
     * Otherwise it zips the folder and uploads the zip on a pool thread. A reply with code 200
     * deletes the zip and the folder contents 3 s later; after any reply or failure, recording
     * starts again.
     */
    private void uploadWifiFingerData() {
        String timestamp = TimeUtils.getNowString(new SimpleDateFormat("yyyyMMddHHmmss"));
        String tempFolderPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS) +
                "/TEST/wififinger/";
        List<File> fileList = FileUtils.listFilesInDir(tempFolderPath);
        if (fileList.isEmpty() || StringUtils.isEmpty(LmtApplication.phone.getPhoneId()) || StringUtils.isEmpty(LmtApplication.phone.getStoreId())) {
            saveWifiFingerData();
            return;
        }
        ThreadUtils.getCachedPool().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    String tempFilePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS) +
                            "/TEST/" + timestamp + ".zip";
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
                                    saveWifiFingerData();
                                }
                            });
                } catch (Exception e) {
                    MyLog.e(TAG, "uploadWifiFingerData失败" + Log.getStackTraceString(e));
                }
            }
        });
    }

    /**
     * Called by BatteryReceiver when the plug state changes. Plugging in records use time and,
     * after 2.5 s, stops work if the phone is still. Unplugging restarts work and location. Either
     * direction ends a paused alarm.
     */
    public void onChargeChange(boolean charge) {
        MyLog.w(TAG, "onChargeChange " + (isCharging ? "充电" : "未充电") + " =》" + (charge ? "充电" : "未充电"));

        isCharging = charge;
        if (charge) {
            //充电
            int useT = (int) (System.currentTimeMillis() - unChargeTime) / 1000;
            // Example: unplugged 65 s ago, so 65 is added to useTime and useCnt grows by 1.
            // Sessions of 2 s or less are not counted.
            if (useT > 2) {
                MMKV.defaultMMKV().putInt("useTime", MMKV.defaultMMKV().getInt("useTime", 0) + useT);
                MMKV.defaultMMKV().putInt("useCnt", MMKV.defaultMMKV().getInt("useCnt", 0) + 1);
                MyLog.d(TAG, "体验时长:%s 总时长：%s 总次数：%s ", useT, MMKV.defaultMMKV().getInt("useTime", 0), MMKV.defaultMMKV().getInt("useCnt", 0));
            }

            cancelChargeTimer();
            chargeTimer = new Timer();
            // Runs 2500 ms after plugging in. If the phone is still, it resets delta and the fall
            // counters, records the charge azimuth, and stops work when linked to the own host
            // with no alert or black pane showing.
            chargeTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (isAccStopIn1s) {
                        delta = 0;
                        chargingRssi = curRssi;
                        MyLog.e(TAG, "isStopAndCharging, delta->%s chargingRssi:%.2f", delta, chargingRssi);
                        if (BleCenterUtil.getInstance(context).isBleConnected() && isConnectMyHost && alertView != null && alertView.getVisibility() != View.VISIBLE
                                && blackView != null && blackView.getVisibility() != View.VISIBLE) {
                            stopWork();
                        }
                        chargeAngel = azimuth;
                        Log.d(TAG, "充电角度: " + chargeAngel);
                        avgDownCnt = slopDownCnt = 0;
                    }
                }
            }, 2500);
        } else {
            cancelChargeTimer();
            //未充电
            if (MyUtil.isAllWork()) {
                chargeTimer = new Timer();
                // A delay of 0 runs the unplug work at once on a Timer thread. The captured charge
                // is false in this branch, so the check inside passes.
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
                unChargeTime = System.currentTimeMillis();
                step = 0;
                stepDetector.initStepCnt();
                MyLog.w(TAG, "未充电, not work");
            }
            stopLocation();
            initLocation();
        }

        // Any charger change, in either direction, ends a paused alarm and sends SHOW_NORMAL to
        // mHandler.
        if (isPauseAlarm) {
            cancelpauseALarmTimer();
            isPauseAlarm = false;
            mHandler.sendEmptyMessage(SHOW_NORMAL);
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

    /**
     * Hides every overlay that is showing, stops the sound and turns the status bar back on.
     * cancelType only appears in the log.
     */
    private void showNormal(String cancelType) {
        MyLog.d(TAG, "showNormal, cancelType: " + cancelType);
        if (blackView != null && blackView.getVisibility() == View.VISIBLE) {
            blackView.setVisibility(View.GONE);
        }

        if (alertView != null && alertView.getVisibility() == View.VISIBLE) {
            alertView.setVisibility(View.GONE);
        }

        if (warnView != null && warnView.getVisibility() == View.VISIBLE) {
            warnView.setVisibility(View.GONE);
        }

        playSound(false);

        // 解除锁定后，恢复状态栏
        enableStatusBar();
    }

    /**
     * Shows the call or back tip in the warn banner and starts its countdown, unless an alert or
     * black pane is up. playSound(true) raises the volume the same way an alert does. leftTime is
     * in seconds.
     */
    private void showCall(String msg, int leftTime) {
        if (alertView != null && alertView.getVisibility() == View.VISIBLE) {
            //告警界面显示中
            return;
        }

        if (blackView != null && blackView.getVisibility() == View.VISIBLE) {
            //黑屏界面显示中，暂不处理
            return;
        }

        MyLog.w(TAG, "showCall:%s", msg);
        if (isOverlayInited) {
            warnMsg.setText(msg);
            warnView.setVisibility(View.VISIBLE);
        }

        isCalling = true;
        // 呼叫通知后，播放提示音
        playSound(true);
        callBackLeftTime = leftTime;
    }

    /**
     * Hides the banner, stops the sound and clears isCalling, which stops the ping loop from
     * posting STOP_CALL.
     */
    private void stopCall() {
        MyLog.d(TAG, "stopCall 结束寻呼: ");
        if (isOverlayInited) {
            warnView.setVisibility(View.GONE);
        }

        playSound(false);

        isCalling = false;
    }

    /**
     * Fills the store name and phone from LmtApplication.store, so the store must be loaded. It
     * brings up the black pane and hides the other two. The sound plays even without overlays.
     */
    private void showBlack() {
        MyLog.e(TAG, "showBlack");
        if (isOverlayInited) {
            blackTips.setText(String.format(getResources().getString(R.string.black_tips_store), LmtApplication.store.getStoreName()));
            blackPhone.setText(String.format(getResources().getString(R.string.black_tips_phone), LmtApplication.store.getPhone()));
            if (blackView != null && blackView.getVisibility() != View.VISIBLE) {
                blackView.setVisibility(View.VISIBLE);
            }

            if (warnView != null && warnView.getVisibility() == View.VISIBLE) {
                warnView.setVisibility(View.GONE);
            }

            if (alertView != null && alertView.getVisibility() == View.VISIBLE) {
                alertView.setVisibility(View.GONE);
            }

            // 禁用状态栏，防止下拉后能解锁手机
            disableStatusBar();
        }

        playSound(true);
    }

    // 按配置设置系统媒体音量
    private void setMaxVolume(final Context context) {
        // Sets STREAM_MUSIC to a percentage of its maximum: store volume 60 with a maximum of 15
        // gives (15/100)·60 = 9. With auto volume on and a positive reading, the percentage
        // becomes ambient dB + 10, e.g. 55 dB gives 65%, and 15 × 0.65 = 9.75 truncates to 9.
        try {
            AudioManager mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // 获得当前音量
            curVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            // 获得最大音量
            maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // 获取系统配置音量

            int volumePercent = LmtApplication.store.getVoiceVolume();
            if ((LmtApplication.store.getAutoVolume() != null && LmtApplication.store.getAutoVolume() == 1) && audioMeter != null) {
                int curDB = (audioMeter == null ? 0 : audioMeter.getCurDB());
                if (curDB > 0) {
                    // 自动音量在环境分贝基础上再加10
                    volumePercent = curDB + 10;
                    Log.d(TAG, "setMaxVolume auto: " + volumePercent);
                }
            }

            // 按百分比设置音量
            curVolume = (int) ((maxVolume / 100f) * volumePercent);
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, curVolume, 0);
        } catch (Exception e) {
            MyLog.e(TAG, "setMaxVolume error:" + Log.getStackTraceString(e));
        }
    }

    /**
     * Adds and joins the store network when its SSID differs from the current one.
     * WifiConfiguration expects the SSID and key wrapped in double quotes.
     */
    private void connectSsid() {
        if (LmtApplication.store == null || LmtApplication.store.getWifiName().equals(NetworkUtils.getSSID())) {
            return;
        }
        try {
            WifiConfiguration wifiConfig = new WifiConfiguration();
            wifiConfig.SSID = "\"" + LmtApplication.store.getWifiName() + "\"";
            wifiConfig.preSharedKey = "\"" + LmtApplication.store.getWifiPwd() + "\"";
            MyLog.d(TAG, "connectSsid:%s", wifiConfig.SSID);
            int netId = wifiManager.addNetwork(wifiConfig);
            //没有考虑多个网络的情况，可能还存在连接之前网络的情况
            wifiManager.enableNetwork(netId, true);
            wifiManager.reconnect();
        } catch (Exception e) {
            MyLog.e(TAG, "connectSsid", e);
        }
    }

    /**
     * Parses packets from the BLE link. Framed HEAD…TAIL commands bind the phone, refresh server
     * info or cancel an alarm, and any packet starting AB CD counts as a pong. Packets shorter
     * than 2 bytes are dropped.
     */
    private void dealBleData(final BluetoothDevice device, byte[] data) {
        if (data.length < 2) {
            return;
        }
        //AA开头、0D结尾的数据包
        if (data[0] == Common.HEAD && data[data.length - 1] == Common.TAIL) {
            //绑定主机命令：获取门店ID、主机ID，wifi名称和密码
            if (data[1] == Common.CMD_INIT_PHONE) {
                // At least 106 bytes are needed: store id 2-21, host id 22-41, Wi-Fi name 42-73,
                // password 74-105. trim removes NUL padding, since String.trim strips characters
                // up to U+0020.
                if (data.length < 106) {
                    return;
                }
                byte[] idBytes = new byte[20];
                System.arraycopy(data, 2, idBytes, 0, 20);
                String storeId = new String(idBytes).trim();

                System.arraycopy(data, 22, idBytes, 0, 20);
                String hostId = new String(idBytes).trim();

                byte[] wifiBytes = new byte[32];
                System.arraycopy(data, 42, wifiBytes, 0, 32);
                String wifi = new String(wifiBytes).trim();
                System.arraycopy(data, 74, wifiBytes, 0, 32);
                String wifiPwd = new String(wifiBytes).trim();

                MyLog.d(TAG, "dealData storeId: " + storeId + " hostId:" + hostId + " wifi: " + wifi);

                // The ids are set locally only, and the phone info is sent back to the same
                // device.
                LmtApplication.phone.setStoreId(storeId);
                LmtApplication.phone.setHostId(hostId);

                //判断当前wifi是否是主机wifi
                if (wifi.equals(NetworkUtils.getSSID())) {

                }
                sendPhoneInfo2Manager(device);
            } else if (data[1] == Common.CMD_REFRESH_INFO) {
                EventBus.getDefault().post(new MessageEvent("GET_INFO_BY_PHONE_ID", "ble30"));
            } else if (data[1] == Common.CMD_REMOTE_CONTROL_MSG) {
                EventBus.getDefault().post(new MessageEvent(MessageType.CANCELALARM, "ble"));
            }
        } else if (data[0] == (byte) 0xAB && data[1] == (byte) 0xCD) {
            // Any AB CD packet refreshes the pong time, whatever it contains.
            lastPongTime = System.currentTimeMillis();
        }
    }

    /**
     * UDP counterpart of dealBleData: call, homing (CALL with "homing"), cancel, or pong. Commands
     * become EventBus messages, so onMessage handles them on the main thread.
     */
    private void dealUdpData(byte[] data, String sender) {
        if (data.length < 2) {
            return;
        }
        //AA开头、0D结尾的数据包
        if (data[0] == Common.HEAD && data[data.length - 1] == Common.TAIL) {
            if (data[1] == Common.CMD_CALL) {
                MyLog.w(TAG, "dealUdpData, 呼叫展机");
                EventBus.getDefault().post(new MessageEvent("CALL", ""));
            } else if (data[1] == Common.CMD_HOMING) {
                MyLog.w(TAG, "dealUdpData, 全局整理");
                EventBus.getDefault().post(new MessageEvent("CALL", "homing"));
            } else if (data[1] == Common.CMD_REMOTE_CONTROL_MSG) {
                EventBus.getDefault().post(new MessageEvent(MessageType.CANCELALARM, "udp"));
            }
        } else if (data[0] == (byte) 0xAB && data[1] == (byte) 0xCD) {
            lastPongTime = System.currentTimeMillis();
        }
    }

    /**
     * 22-byte ping, AB CD plus the 20-byte phone id. It goes by UDP to myHost, over BLE when
     * linked, and by UDP and MQTT to every A host. With an empty phone id or host list, nothing is
     * sent.
     */
    private void sendPing2Host() {
        //AB CD
        byte[] cmd = new byte[22];
        cmd[0] = (byte) 0xAB;
        cmd[1] = (byte) 0xCD;
        if (LmtApplication.phone == null || StringUtils.isEmpty(LmtApplication.phone.getPhoneId())) {
            Log.e(TAG, "sendPing2Host: empty phoneId");
            return;
        }
        //2 phoneId 20
        CommUtil.arraycopy(LmtApplication.phone.getPhoneId(), 0, cmd, 2, 20);

        //发送ping
        if (LmtApplication.hostList == null || LmtApplication.hostList.isEmpty()) {
            Log.e(TAG, "sendPing2Host: empty hostList");
            return;
        }

        //发送给当前主机
        UdpUtil.getInstance().sendMessage(cmd, myHost.getWifiIp(), Common.PHONE_HOST_UDP_SERVER_PORT);
        //通过蓝牙发送
        if (isBleRealConnected && BleCenterUtil.getInstance(context).getConnectedDevice() != null) {
            BleCenterUtil.getInstance(context).sendData(cmd);
        }

        for (LmtHost host : LmtApplication.hostList) {
            MyLog.w(TAG, "send ping by mqtt");
            if (host != null && "A".equalsIgnoreCase(host.getHostType())) {
                UdpUtil.getInstance().sendMessage(cmd, host.getWifiIp(), Common.PHONE_HOST_UDP_SERVER_PORT);
                MqttUtil.getInstance().publish("/lmt/host/" + host.getHostId(), 2, cmd, false, false);
            }
        }
    }

    /**
     * Sends the 146-byte phone info frame to the device that asked for binding.
     */
    private void sendPhoneInfo2Manager(BluetoothDevice device) {
        MyLog.d(TAG, "sendPhoneInfo2Manager: ");
        byte[] data = getPhoneInfoBytes();
        BleClientUtil.getInstance(context).sendData(device, data, 2, 1000);
    }

    /**
     * Publishes the same frame to /lmt/server after each MQTT connect.
     */
    private void sendPhoneInfo2Server() {
        MyLog.d(TAG, "sendPhoneInfo2Server: ");
        byte[] data = getPhoneInfoBytes();
        MqttUtil.getInstance().publish("/lmt/server", 2, data, false, false);
    }

    /**
     * 146-byte frame built from fixed 20-byte slots filled by CommUtil.arraycopy. The version name
     * needs three numeric parts that each fit in a byte, e.g. "1.4.12" gives 1, 4 and 12.
     */
    private byte[] getPhoneInfoBytes() {
        //AA 21 20 20 20 20 20 20 20 3 13
        byte[] data = new byte[146];
        //AA 21
        data[0] = Common.HEAD;
        data[1] = Common.CMD_INIT_PHONE_BACK;

        //phone info
        //2 phoneSn 20
        //22 phoneModel 20
        //42 phoneName 20
        //62 blemac 20
        //82 wifiMac 20
        //102 Ssid 20
        //122 wifiIp 20
        CommUtil.arraycopy(LmtApplication.phone.getPhoneSn(), 0, data, 2, 20);
        CommUtil.arraycopy(LmtApplication.phone.getPhoneModel(), 0, data, 22, 20);
        if (!StringUtils.isEmpty(LmtApplication.phone.getPhoneName())) {
            CommUtil.arraycopy(LmtApplication.phone.getPhoneName(), 0, data, 42, 20);
        }
        if (!StringUtils.isEmpty(LmtApplication.phone.getBleMac())) {
            CommUtil.arraycopy(LmtApplication.phone.getBleMac(), 0, data, 62, 20);
        }
        if (!StringUtils.isEmpty(LmtApplication.phone.getWifiMac())) {
            CommUtil.arraycopy(LmtApplication.phone.getWifiMac(), 0, data, 82, 20);
        }
        CommUtil.arraycopy(NetworkUtils.getSSID(), 0, data, 102, 20);
        CommUtil.arraycopy(NetworkUtils.getIpAddressByWifi(), 0, data, 122, 20);
        String[] version = AppUtils.getAppVersionName().split("\\.");
        //142 major 1
        //143 minor 1
        //144 patch 1
        data[142] = Byte.parseByte(version[0]);
        data[143] = Byte.parseByte(version[1]);
        data[144] = Byte.parseByte(version[2]);

        //13
        data[145] = Common.TAIL;
        return data;
    }

    /**
     * 向需要的A主机发送告警
     */
    private void sendAlarm2AHost(int alarmType) {
        if (!MyUtil.isAWork() || !MyUtil.isWorkTime()) {
            return;
        }

        //AA 02
        //PHONEID 20
        //ALARM TYPE 1
        //告警编号 2 0x00 0x00
        //13
        byte[] cmd = new byte[26];
        cmd[0] = Common.HEAD;
        cmd[1] = Common.CMD_ALARM;
        CommUtil.arraycopy(LmtApplication.phone.getPhoneId(), 0, cmd, 2, 20);
        cmd[22] = (byte) alarmType;
        cmd[23] = (byte) ((alertIdA >> 8) & 0xff);
        cmd[24] = (byte) (alertIdA & 0xff);
        cmd[25] = Common.TAIL;
        //类型1、2、4通过蓝牙和UDP上报
        if (alarmType == Common.AT_ALERT || alarmType == Common.AT_NOT_BACK || alarmType == Common.AT_BLE_DISCONNECT) {
            //发送蓝牙消息
            BleCenterUtil.getInstance(context).sendData(cmd, 2, 1000);

            if (!LmtApplication.hostList.isEmpty()) {
                LmtHost curConnectedHost = getConnectedHost();
                if (curConnectedHost == null) {
                    curConnectedHost = myHost;
                }

                //发送UDP数据
                UdpUtil.getInstance().sendMessage(cmd, curConnectedHost.getWifiIp(), Common.PHONE_HOST_UDP_SERVER_PORT);
                MyLog.d(TAG, "sendAlarm2AHost:%s alarmType:%s alertIdA:%s", curConnectedHost.getHostName(), alarmType, alertIdA);
            }
        }

        sendAlarmLog2Server(alarmType, LmtApplication.phone.getHostId(), LmtApplication.phone.getHostName());

        SPUtils.getInstance().put("alertIdA", alertIdA);
    }

    /**
     * 获取当前蓝牙连接的主机信息，未匹配时返回null
     */
    private LmtHost getConnectedHost() {
        // The MAC match is exact, and the first matching host is returned.
        String connectedMac = connectedDevice != null ? connectedDevice.getAddress() : "";
        if (StringUtils.isEmpty(connectedMac)) {
            return null;
        }

        for (LmtHost host : LmtApplication.hostList) {
            //如果连接过ble1,ble2，ble3, 则默认当前连接当前host
            if (!connectedMac.equals(host.getBle1Mac()) && !connectedMac.equals(host.getBle2Mac()) && !connectedMac.equals(host.getBle3Mac())) {
                continue;
            }

            return host;
        }
        return null;
    }

    /**
     * 向最近一次发送告警的B主机发送告警
     */
    private void sendAlarm2BHost(int alarmType) {
        // Same frame layout, with alertIdB, sent by MQTT and UDP to curAlertBHost only. The server
        // log names that host.
        if (!MyUtil.isBWork() || !MyUtil.isWorkTime()) {
            return;
        }

        //AA 02
        //PHONEID 20
        //ALARM TYPE 1
        //告警编号 2 0x00 0x00
        //13
        byte[] cmd = new byte[26];
        cmd[0] = Common.HEAD;
        cmd[1] = Common.CMD_ALARM;
        CommUtil.arraycopy(LmtApplication.phone.getPhoneId(), 0, cmd, 2, 20);
        cmd[22] = (byte) alarmType;
        cmd[23] = (byte) ((alertIdB >> 8) & 0xff);
        cmd[24] = (byte) (alertIdB & 0xff);
        cmd[25] = Common.TAIL;
        //发送MQTT数据
        MqttUtil.getInstance().publish("/lmt/host/" + curAlertBHost.getHostId(), 2, cmd, false, false);
        //发送UDP数据
        UdpUtil.getInstance().sendMessage(cmd, curAlertBHost.getWifiIp(), Common.PHONE_HOST_UDP_SERVER_PORT);
        MyLog.d(TAG, "sendAlarm2BHost,alarmType:%s alertIdB:%s ", alarmType, alertIdB);

        sendAlarmLog2Server(alarmType, curAlertBHost.getHostId(), curAlertBHost.getHostName());

        SPUtils.getInstance().put("alertIdB", alertIdB);
    }

    /**
     * 取消之前对A主机的告警
     */
    private void sendCancelAlarm2AHost() {
        //从缓存中读取
        if (alertIdA < 1) {
            // 25-byte cancel frame with no type byte, carrying the current alertIdA, which is
            // reloaded from SharedPreferences when below 1. It goes over BLE, then by UDP and MQTT
            // to every A host.
            alertIdA = SPUtils.getInstance().getInt("alertIdA", 0);
        }

        //AA 01
        //PHONEID 20
        //告警编号 2 0x00 0x00
        //13
        byte[] cmd = new byte[25];
        cmd[0] = Common.HEAD;
        cmd[1] = Common.CMD_CANCEL_PHONE_ALARM;
        CommUtil.arraycopy(LmtApplication.phone.getPhoneId(), 0, cmd, 2, 20);
        cmd[22] = (byte) ((alertIdA >> 8) & 0xff);
        cmd[23] = (byte) (alertIdA & 0xff);
        cmd[24] = Common.TAIL;

        //发送蓝牙消息
        BleCenterUtil.getInstance(context).sendData(cmd, 2, 1000);
        for (LmtHost host : LmtApplication.hostList) {
            //发送UDP数据
            if (host != null && "A".equalsIgnoreCase(host.getHostType())) {
                UdpUtil.getInstance().sendMessage(cmd, host.getWifiIp(), Common.PHONE_HOST_UDP_SERVER_PORT);
                //发送MQTT数据
                MqttUtil.getInstance().publish("/lmt/host/" + host.getHostId(), 2, cmd, false, false);
            }
        }

        MyLog.d(TAG, "sendCancelAlarm2AHost end, alertIdA:%s  %s ", alertIdA, OutputStringUtil.toHexString(cmd));
    }

    /**
     * 取消之前对最近一次B主机的告警
     */
    private void sendCancelAlarm2BHost() {
        //从缓存中读取
        if (alertIdB < 1) {
            // Same cancel frame with alertIdB, sent by MQTT and UDP to curAlertBHost, which must
            // be set.
            alertIdB = SPUtils.getInstance().getInt("alertIdB", 0);
        }

        //AA 01
        //PHONEID 20
        //告警编号 2 0x00 0x00
        //13
        byte[] cmd = new byte[25];
        cmd[0] = Common.HEAD;
        cmd[1] = Common.CMD_CANCEL_PHONE_ALARM;
        CommUtil.arraycopy(LmtApplication.phone.getPhoneId(), 0, cmd, 2, 20);
        cmd[22] = (byte) ((alertIdB >> 8) & 0xff);
        cmd[23] = (byte) (alertIdB & 0xff);
        cmd[24] = Common.TAIL;

        //发送MQTT数据
        MqttUtil.getInstance().publish("/lmt/host/" + curAlertBHost.getHostId(), 2, cmd, false, false);
        //发送UDP数据
        UdpUtil.getInstance().sendMessage(cmd, curAlertBHost.getWifiIp(), Common.PHONE_HOST_UDP_SERVER_PORT);
        MyLog.d(TAG, "sendCancelAlarm2BHost end, alertIdB:%s :%s ", alertIdB, OutputStringUtil.toHexString(cmd));
    }

    /**
     * 向主机发送绑定命令
     */
    private void sendBindMac2Host() {
        // 23-byte frame with the phone id, sent only over BLE and only while a device is linked.
        if (connectedDevice == null) {
            return;
        }

        //AA
        //03
        //PHONEID 20
        //13
        byte[] cmd = new byte[23];
        cmd[0] = Common.HEAD;
        cmd[1] = Common.CMD_BIND_MAC;
        CommUtil.arraycopy(LmtApplication.phone.getPhoneId(), 0, cmd, 2, 20);
        cmd[22] = Common.TAIL;

        BleCenterUtil.getInstance(context).sendData(cmd, 3, 3000);
        MyLog.d(TAG, "sendBindMac2Host");
    }


    //获取当前时间，发送给主机
    private void sendTime2Host() {
        // Year is sent as two bytes, high then low. Calendar months start at 0, hence the +1
        // (January 0 becomes 1). The frame goes by UDP to myHost and over BLE.
        if (connectedDevice == null) {
            return;
        }

        //AA
        //05
        //YEAR1 1
        //YEAR2 1
        //MONTH 1 (1-12)
        //DAY 1
        //HOUR 1
        //MIN 1
        //SEC 1
        //13
        byte[] cmd = new byte[10];
        cmd[0] = Common.HEAD;
        cmd[1] = Common.CMD_SEND_TIME;
        int year = Calendar.getInstance().get(Calendar.YEAR);
        int month = Calendar.getInstance().get(Calendar.MONTH);
        int day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        int min = Calendar.getInstance().get(Calendar.MINUTE);
        int sec = Calendar.getInstance().get(Calendar.SECOND);

        cmd[2] = (byte) ((year >> 8) & 0xff);
        cmd[3] = (byte) (year & 0xff);
        cmd[4] = (byte) (month + 1);
        cmd[5] = (byte) day;
        cmd[6] = (byte) hour;
        cmd[7] = (byte) min;
        cmd[8] = (byte) sec;
        cmd[9] = Common.TAIL;

        //发送UDP数据
        UdpUtil.getInstance().sendMessage(cmd, myHost.getWifiIp(), Common.PHONE_HOST_UDP_SERVER_PORT);

        //发送蓝牙消息
        BleCenterUtil.getInstance(context).sendData(cmd, 1, 1000);

        MyLog.d(TAG, "sendTime2Host");
    }

    /**
     * Publishes the log as JSON to /lmt/alarmlog and keeps it both in memory and in
     * SharedPreferences under "alarm_<type>", so a later auto-cancel can refer to it, even after a
     * restart.
     */
    private void sendAlarmLog2Server(int type, String hostId, String hostName) {
        LmtPhone phone = LmtApplication.phone;
        LmtAlarmLog alarmLog = new LmtAlarmLog();
        alarmLog.setAlarmType(type);
        alarmLog.setHostId(hostId);
        alarmLog.setHostName(hostName);
        alarmLog.setPhoneId(phone.getPhoneId());
        alarmLog.setPhoneName(phone.getPhoneName());
        alarmLog.setStoreId(phone.getStoreId());
        alarmLog.setStoreName(phone.getStoreName());
        alarmLog.setCreateTime(TimeUtils.getNowString());

        //发送数据给服务器
        MqttUtil.getInstance().publish("/lmt/alarmlog", 2, GsonUtils.toJson(alarmLog), false);
        MyLog.d(TAG, "sendAlarmLog2Server: %s %s", alarmLog.getAlarmType(), alarmLog.getCreateTime());

        //记录最新一次告警数据
        curAlarmLogMap.put(type, alarmLog);
        SPUtils.getInstance().put("alarm_" + type, GsonUtils.toJson(alarmLog));
    }

    /**
     * Publishes cancels: first the saved "alarm_1" entry with its status set to cancelType, then
     * the in-memory log of type with an update time. It then removes type from memory and removes
     * "alarm_<type>" from preferences.
     */
    private void sendAutoCancelAlarmLog2Server(int type, int cancelType) {
        //读取缓存的类型1告警记录
        String lastAlarmLogStr = SPUtils.getInstance().getString("alarm_1");
        //如果有，发送取消
        if (!StringUtils.isEmpty(lastAlarmLogStr)) {
            LmtAlarmLog lastAlarmLog = GsonUtils.fromJson(lastAlarmLogStr, LmtAlarmLog.class);
            if (lastAlarmLog != null) {
                lastAlarmLog.setUpdateTime(TimeUtils.getNowString());
                lastAlarmLog.setStatus(cancelType + "");
                MqttUtil.getInstance().publish("/lmt/autocancelalarmlog", 2, GsonUtils.toJson(lastAlarmLog), false);
                MyLog.d(TAG, "sendAutoCancelAlarmLog2Server lastAlarmLog: %s %s", lastAlarmLog.getAlarmType(), lastAlarmLog.getCreateTime());
            }
        }

        //当前取消数据
        final LmtAlarmLog curAlarmLog = curAlarmLogMap.get(type);
        if (curAlarmLog != null) {
            curAlarmLog.setUpdateTime(TimeUtils.getNowString());
            MqttUtil.getInstance().publish("/lmt/autocancelalarmlog", 2, GsonUtils.toJson(curAlarmLog), false);
            MyLog.d(TAG, "sendAutoCancelAlarmLog2Server curAlarmLog: %s %s", curAlarmLog.getAlarmType(), curAlarmLog.getCreateTime());
        } else {
            MyLog.w(TAG, "sendAutoCancelAlarmLog2Server curAlarmLog, type %s = null", type);
        }

        curAlarmLogMap.remove(type);
        //移除缓存的当前类型告警记录
        SPUtils.getInstance().remove("alarm_" + type);
    }

    /**
     * Publishes only the BLE fields, with a connect or disconnect time, to /lmt/updatePhone.
     * Without a phone id it only logs.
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
     * Publishes the position state together with the stored use count and use time, then sets
     * isInPosition.
     */
    private void updatePositionStatus(boolean inPosition) {
        if (LmtApplication.phone == null || StringUtils.isEmpty(LmtApplication.phone.getPhoneId())) {
            MyLog.w(TAG, "updatePositionStatus %s ,phone|id = null", inPosition);
            return;
        }
        LmtPhone updatePhone = new LmtPhone();
        updatePhone.setPhoneId(LmtApplication.phone.getPhoneId());
        updatePhone.setHostId(LmtApplication.phone.getHostId());
        updatePhone.setPositionState(inPosition ? 1 : 0);
        if (inPosition) {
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
        isInPosition = inPosition;
    }

    /**
     * The parameters appear only in the log. The payload carries the BLE connection state with a
     * time stamp.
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

    /**
     * Sets one RebootReceiver alarm for 5 minutes before the store start time (the default 09:30
     * gives 09:25). Once that time has passed it moves 24 hours ahead, e.g. start "08:00" checked
     * at 10:00 gives 07:55 the next day. Cancelling the same PendingIntent first keeps only one
     * alarm pending. The start time must be digits in "H:mm" form.
     */
    private void scheduleReboot() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, 9);
        calendar.set(Calendar.MINUTE, 30);
        calendar.set(Calendar.SECOND, 0);
        if (LmtApplication.store != null) {
            String startTime = LmtApplication.store.getStartTime();
            if (!StringUtils.isEmpty(startTime)) {
                calendar.set(Calendar.HOUR_OF_DAY, Integer.valueOf(startTime.split(":")[0]));
                calendar.set(Calendar.MINUTE, Integer.valueOf(startTime.split(":")[1]));
            }
        }
        calendar.add(Calendar.MINUTE, -5);
        if (System.currentTimeMillis() >= calendar.getTimeInMillis()) {
            calendar.add(Calendar.HOUR, 24);
        }

        AlarmManager am = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        Intent intent = new Intent(context, RebootReceiver.class);
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        am.cancel(pi);
        Log.d(TAG, "cancel rebootIntent");
        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pi);
        MyLog.w(TAG, "scheduleReboot at: %s", calendar.getTime().toString());
    }

    /**
     * Appends the joined lines in UTF-8. Synchronized on this service, so writes from Rx and Timer
     * threads do not interleave. An empty join writes nothing.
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

    /**
     * Same append as the List overload, for a LimitedQueue, and it also logs the file path.
     */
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

    /**
     * Appends a single string, skipping an empty one.
     */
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
     * Skipped while the phone rests still on the charger. It resets the stored wifirssi to -99,
     * which getAlarmType reads back, then starts the scan and RTT ranging.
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
     * Ranges every AP in Common.rttSupportedAPs and keeps the smallest successful distance. It
     * does nothing without RTT support, without APs, when the service is unavailable, or without
     * fine location (and, on Android 13 and later, nearby Wi-Fi devices) permission. Results
     * arrive on a pool thread.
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
        if (ActivityCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ActivityCompat.checkSelfPermission(ctx, Manifest.permission.NEARBY_WIFI_DEVICES) != PackageManager.PERMISSION_GRANTED)) {
            return;
        }

        wifiRttManager.startRanging(rangingRequest, executorService, new RangingResultCallback() {
            @Override
            public void onRangingFailure(int code) {
                Log.e(TAG, "rtt onRangingFailure: " + code);

            }

            @Override
            public void onRangingResults(@NonNull List<RangingResult> list) {
                double minDis = -1;
                for (RangingResult rangingResult : list) {
                    if (rangingResult.getStatus() == RangingResult.STATUS_SUCCESS) {
                        Log.i(TAG, "rtt ok: " + rangingResult.toString());
                        rttTime = System.currentTimeMillis();
                        // getDistanceMm / 1000: 2350 mm gives 2.35 m. Negative distances are
                        // skipped.
                        double distance = rangingResult.getDistanceMm() / 1000.0f;
                        if (distance < 0) {
                            continue;
                        }
                        if (minDis == -1 || distance < minDis) {
                            minDis = distance;
                        }
                    } else {
                        Log.d(TAG, "rtt error: " + rangingResult.toString());
                    }
                }
                // When nothing succeeds, rttDis becomes -1 and the queue stays as it was.
                rttDis = minDis;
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
     * While MQTT is connected, resends the messages stored in the local database, 100 ms apart,
     * deleting each one after it is published.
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
     * Least-squares slope of y against its index. [-60, -62, -64] gives n 3 and sums 3, -186, -190
     * and 5, so (3·-190 - 3·-186)/(3·5 - 9) = -2 per step. One or zero values give 0/0 = NaN. It
     * also overwrites the slope field.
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

    /**
     * Population variance of the 1 s RSSI window around its mean, e.g. [-60, -62] gives mean -61
     * and variance 1. Before that, the mean is compared with the previous one: a fall of more than
     * 0.5 adds to avgDownCnt and a rise of more than 0.6 resets it. Empty data gives mean 0 and
     * variance 0.
     */
    private double calculateVariance(Double[] data) {
        avg = Arrays.stream(data).mapToDouble(Double::doubleValue).average().orElse(0.0);
        // Compare with the previous average to count consecutive drops
        double lastAvgDelta = rssiAvgQueue5s.isEmpty() ? 0 : avg - rssiAvgQueue5s.getLast();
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

    /**
     * The listener treats WALKING and RUNNING as moving and any other state as not moving. It
     * records each result in walkingStateHistory.
     */
    private void setupWalkingDetector() {
        // 创建步行检测器
        ultimateWalkRunDetector = new UltimateWalkRunDetector(context, new UltimateWalkRunDetector.WalkRunListener() {
            @Override
            public void onMotionStateDetected(UltimateWalkRunDetector.MotionState state) {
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
     * Number of moving states among the last three detector results, from 0 to 3.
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

    /**
     * Handles battery broadcasts. Plug changes become onChargeChange calls, and crossings of the
     * store's low-battery threshold become low-battery logs or their cancels. Plug values other
     * than 0, AC and USB update lastPlugged without calling onChargeChange.
     */
    public class BatteryReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase(Intent.ACTION_BATTERY_CHANGED)) {
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                MyLog.i(TAG, "电源改变" + intent.getExtras().toString());
                // lastPlugged starts at -1, so the first broadcast with a plug value counts as a
                // change and calls onChargeChange when that value is 0, 1 or 2.
                if (lastPlugged != plugged) {
                    switch (plugged) {
                        case 0:
                            onChargeChange(false);
                            MyLog.d(TAG, "未充电");
                            break;
                        case BatteryManager.BATTERY_PLUGGED_AC:
                        case BatteryManager.BATTERY_PLUGGED_USB:
                            MyLog.d(TAG, "充电中: " + (plugged == BatteryManager.BATTERY_PLUGGED_AC ? "AC" : "USB"));
                            onChargeChange(true);
                            break;
                    }
                } else {
                    MyLog.d(TAG, "onReceive: 没插拔,电量改变" + level);
                }
                // lastPlugged is updated whether or not the value was one of the handled ones.
                lastPlugged = plugged;
                if (LmtApplication.store != null) {
                    // Edge-triggered on the threshold crossing. A missing level reads as -1 and so
                    // counts as low whenever the threshold is positive. lastLowBattery starts at
                    // -1, so the first reading always sends: the low-battery alarm log if low,
                    // otherwise the AT_LOW_BATTERY auto-cancel.
                    int lowBattery = level < LmtApplication.store.getLowBattery() ? 1 : 0;
                    if (lowBattery != lastLowBattery) {
                        if (lowBattery == 1) {
                            MyLog.w(TAG, "低电提醒: %s < %s", level, LmtApplication.store.getLowBattery());
                            sendAlarmLog2Server(Common.AT_LOW_BATTERY, LmtApplication.phone.getHostId(), LmtApplication.phone.getHostName());
                        } else if (lowBattery == 0) {

                            MyLog.w(TAG, "取消低电提醒: %s >= %s", level, LmtApplication.store.getLowBattery());
                            // Makes sure an AT_LOW_BATTERY entry exists in curAlarmLogMap before
                            // sending the auto-cancel for it.
                            LmtAlarmLog lowBatteryAlarmLog = curAlarmLogMap.get(Common.AT_LOW_BATTERY);
                            if (lowBatteryAlarmLog == null) {
                                lowBatteryAlarmLog = new LmtAlarmLog();
                                lowBatteryAlarmLog.setHostId(LmtApplication.phone.getHostId());
                                lowBatteryAlarmLog.setPhoneId(LmtApplication.phone.getPhoneId());
                                lowBatteryAlarmLog.setAlarmType(Common.AT_LOW_BATTERY);
                                curAlarmLogMap.put(Common.AT_LOW_BATTERY, lowBatteryAlarmLog);
                            }
                            sendAutoCancelAlarmLog2Server(Common.AT_LOW_BATTERY, Common.CANCEL_TYPE_AUTO);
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
}
