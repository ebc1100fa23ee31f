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

/**
 * Bound service that is also its own SensorEventListener, so sensor callbacks arrive on this
 * instance. State shared with other threads is kept in volatile fields, atomics or concurrent
 * collections.
 */
public class LmtService extends Service implements SensorEventListener {

    /**
     * getService hands back the service object itself, so this binder only works for clients in
     * the same process.
     */
    public class LmtServiceBinder extends Binder {
        public LmtService getService() {
            return LmtService.this;
        }
    }

    /**
     * ALERT_DISTANCE (3.0) is larger than WARN_DISTANCE (1.5). Both are volatile, so a value
     * written on one thread is seen by the others.
     */
    private static volatile float ALERT_DISTANCE = 3.0F;
    private static int BACK_A = 60;
    private static float BACK_N = 2.4F;
    private static int FACE_A = 55;
    private static float FACE_N = 2.2F;
    private static final int INIT_OVERLAY = 7;
    private static final int LIGHT_ALERT_TIME = 2000;
    private static int MIN_DISTANCE = 2;
    private static int MIN_LIGHT = 20;
    /**
     * Factor that turns nanoseconds into seconds. For example, a 20,000,000 ns gap times 1e-9
     * gives 0.02 s.
     */
    private static final float NS2S = 1e-09F;
    private static final int SENSOR_RATE = 75;
    /**
     * The display codes run from 0 to 8 and are all distinct. A new code must not reuse an
     * existing value.
     */
    private static final int SHOW_ALERT = 0;
    private static final int SHOW_BACK_TIPS = 6;
    private static final int SHOW_BLACK = 5;
    public static final int SHOW_CALL = 3;
    private static final int SHOW_NORMAL = 2;
    private static final int SHOW_WARN = 1;
    private static int STATIC_A = 60;
    private static float STATIC_N = 3.8F;
    private static final int STOP_CALL = 8;
    private static volatile float WARN_DISTANCE = 1.5F;
    public static float chargeAngel;
    public static volatile boolean isCharging;
    public static volatile boolean isInPosition;
    private static volatile boolean isShowWarn;
    public static volatile long lastPongTime;
    private static SensorManager mSensorManager;
    public static volatile int outCnt = 2;
    private Sensor accelerometerSensor;
    private volatile TextView alarmMsg;
    private volatile TextView alertMsg;
    private volatile View alertView;
    AudioManager audioManager;
    volatile AudioMeter audioMeter;
    float azimuth;
    float azimuthLast;
    volatile Timer backTipsTimer;
    private volatile TextView blackPhone;
    volatile Timer blackTimer;
    private volatile TextView blackTips;
    private volatile View blackView;
    private volatile int btScanMode;
    volatile Timer chargeTimer;
    volatile double chargingRssi;
    volatile BluetoothDevice connectedDevice;
    private Context context;
    private long createTime;
    int curStepCnt;
    volatile int curVolume;
    volatile double delta;
    volatile View disableStatusBarView;
    Timer getInfoByDemoTimer;
    private Sensor gravitySensor;
    private Sensor gyroSensor;
    private Sensor hallSensor;
    private Sensor hingeAngleSensor;
    volatile Timer inPositionTimer;
    volatile boolean isAccStopIn1s;
    volatile boolean isAccStopIn3s;
    private Sensor lightSensor;
    private Sensor linearAccSensor;
    volatile LocationListener locationListener;
    volatile LocationManager locationManager;
    BluetoothAdapter mBluetoothAdapter;
    BluetoothManager mBluetoothManager;
    private Sensor magSensor;
    volatile int maxVolume;
    volatile Timer maxVolumeTimer;
    OrientationEventListener orientationEventListener;
    volatile Timer pauseALarmTimer;
    volatile Disposable pingDisposable;
    float pitch;
    float pitchLast;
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
    private Interpreter tflite;
    private Interpreter tfliteWifiFinger;
    int totalStepCnt;
    volatile UltimateWalkRunDetector ultimateWalkRunDetector;
    private ValueCallback<String> valueCallback;
    VolumeBroadcast volumeBroadcast;
    PowerManager.WakeLock wakeLock;
    private volatile View warnView;
    volatile Disposable wifiFingerDisposable;
    WifiManager wifiManager;
    WifiRttManager wifiRttManager;
    private WindowManager windowManager;
    private String TAG = "LmtService";
    /**
     * Copy-on-write list: iteration works on a snapshot and never throws
     * ConcurrentModificationException while another thread adds devices.
     */
    private CopyOnWriteArrayList<BluetoothDevice> btList = new CopyOnWriteArrayList<>();
    private volatile String sn = "";
    private volatile String bleMac = "";
    private volatile String wifiMac = "";
    volatile boolean isInfoGetedByDemo = false;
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
            // Only the first GET_INFO that carries non-empty data is handled. The flag is set
            // last, after the data is stored and the polling timer is cancelled, so any later
            // broadcast is ignored.
            if (cmd.equals("GET_INFO") && !LmtService.this.isInfoGetedByDemo
                    && !StringUtils.isEmpty(data)) {
                // Limit -1 keeps trailing empty fields, so "A,B," splits into three elements
                // rather than two and every field keeps its position.
                String[] ss = data.split(",", -1);
                LmtService.this.getSnMacData(ss);
                // The raw comma-separated string is what gets persisted under "snMac", not the
                // split array.
                SPUtils.getInstance().put("snMac", data);
                LmtService.this.getPhoneInfo();
                LmtService.this.cancelgetInfoByDemoTimer();
                LmtService.this.isInfoGetedByDemo = true;
            }
        }
    };
    public LmtServiceBinder binder = new LmtServiceBinder();
    volatile LmtHost myHost = null;
    volatile int a1 = 53;
    /**
     * This is exactly the float 2.2F widened to double, the same value as FACE_N.
     */
    volatile double n = 2.200000047683716;
    private final boolean isNeedSound;
    private volatile boolean isAutoStopCall;
    private volatile boolean isCalling;
    private volatile int callBackLeftTime;
    private LimitedQueue<MobileStatus> modelQueue5s;
    private LimitedQueue<Double> distanceHistoryQueue;
    private LimitedQueue<Double> rssiHistoryQueue;
    private int nearMyhostQueueLen;
    private final int callPhoneTime;
    private final int backPhoneTime;
    private LimitedQueue<Boolean> isNearMyhostQueue;
    private LimitedQueue<Double> myHostrssiDifferQueue;
    private LimitedQueue<Long> gattDisConnTimeQueue;
    private LimitedQueue<Float> ax;
    private LimitedQueue<Float> ay;
    private LimitedQueue<Float> az;
    private LimitedQueue<Float> lax;
    private LimitedQueue<Float> lay;
    private LimitedQueue<Float> laz;
    private LimitedQueue<Float> gx;
    private LimitedQueue<Float> gy;
    private LimitedQueue<Float> gz;
    private volatile boolean isFaceHost;
    private volatile boolean isAngleStable;
    private volatile double lastLight;
    private volatile long lastLowLightTime;
    private volatile long lastNearTime;
    private volatile boolean isNear;
    private volatile float hingeAngle;
    private final AtomicBoolean isPrediction;
    volatile boolean isPauseAlarm;
    volatile boolean isBleRealConnected;
    volatile boolean isFirstConnected;
    volatile boolean isNearMyHost;
    volatile double myHostRssiDiff;
    volatile boolean isConnectMyHost;
    volatile boolean isInBlack;
    private Handler mHandler;
    volatile int rssi;
    private KalmanFilter kalmanFilter;
    volatile boolean lastIsWork;
    boolean hasWifiRtt;
    final int pingPeriod;
    String now;
    volatile int lastScreenOriention;
    boolean initFromCache;
    volatile Timer retryGetInfoByIdTimer;
    volatile boolean curWorkStatus;
    volatile String lastPhoneData;
    volatile boolean isStartScanOrBroadcasting;
    int samplingPeriodUs;
    BroadcastReceiver btReceiver;
    private volatile boolean isOverlayInited;
    private volatile boolean isLocationInited;
    /**
     * Volatile covers only the array references. A reader sees a newly assigned array, but writes
     * into the elements of an existing array get no visibility guarantee from it.
     */
    private volatile float[] accVals;
    private volatile float[] linearAccVals;
    private volatile float[] gyroscopeVals;
    private volatile float[] magneticVals;
    private volatile float[] gravityVals;
    private int screenStyle;
    private volatile long lastGyrUpdateTime;
    private volatile long lastAccUpdateTime;
    private volatile long lastMagneticTime;
    private volatile long lastRotationTime;
    private volatile float[] displacement;
    /**
     * 传感器步伐检测
     */
    StepDetector stepDetector;
    private volatile long lastSensorChangedTime;
    long lastAccTimestamp;
    float[] lastAccelerometerVal;
    volatile LimitedQueue<Double> rssiQueue1s;
    volatile LimitedQueue<Boolean> gyrStopQueue1s;
    volatile LimitedQueue<Boolean> accStopQueue3s;
    volatile LimitedQueue<Double> accValQueue1s;
    volatile LimitedQueue<Double> accValQueue3s;
    volatile LimitedQueue<Boolean> walkQueue2s;
    volatile LimitedQueue<Double> rssiQueue3s;
    volatile LimitedQueue<Double> magneticQueue3s;
    volatile LimitedQueue<Float> angleQueue5s;
    volatile LimitedQueue<Boolean> turnQueue3s;
    volatile LimitedQueue<Double> distQueue2s;
    float[] orientation;
    float[] rotationMatrix;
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
    private Double xhat;
    private Double p;
    volatile boolean isTurn;
    volatile double magneticVal;
    volatile double firstStepMagneticVal;
    volatile int modelRes;
    volatile LmtHost curAlertBHost;
    volatile double maxScanBRssi;
    volatile double maxScanARssi;
    volatile double maxConnectRssi1s;
    double curRssi;
    double maxDist2s;
    double minDist2s;
    volatile int lastAlarmType;
    volatile long alertTime;
    volatile long warnTime;
    volatile int alertIdA;
    volatile int alertIdB;
    boolean isFlashLightOn;
    volatile LimitedQueue<float[]> inputData2;
    volatile int cnt;
    LimitedQueue<String> sensorDataQueue;
    LimitedQueue<String> connectRssiQueue;

    /**
     * 扫描到的设备
     */
    LimitedQueue<String> scanRssiQueue;
    /**
     * SimpleDateFormat keeps mutable formatting state, so one instance must not be used by two
     * threads at once.
     */
    SimpleDateFormat dateFormat;
    volatile long unChargeTime;
    int lastPlugged;
    volatile int lastLowBattery;
    /**
     * ConcurrentHashMap rejects null keys and values, so a log entry must exist before it is put.
     */
    private volatile ConcurrentHashMap<Integer, LmtAlarmLog> curAlarmLogMap;
    private volatile LimitedQueue<Double> rttDisQueue;
    private volatile double rttDis;
    private long rttTime;
    double avg;
    LimitedQueue<Double> rssiAvgQueue5s;
    double variance;
    private double slope;
    private double avgSlop5s;
    private volatile int avgDownCnt;
    private volatile int slopDownCnt;
    double sumX;
    double sumY;
    double sumXY;
    double sumXX;
    volatile boolean isWalking;
    private LimitedQueue<Boolean> walkingStateHistory;
}
