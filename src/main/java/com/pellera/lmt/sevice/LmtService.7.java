package com.pellera.lmt.sevice;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.Matrix;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.PathUtils;
import com.blankj.utilcode.util.StringUtils;
import com.pellera.common.Common;
import com.pellera.common.utils.LimitedQueue;
import com.pellera.common.utils.MobileStatus;
import com.pellera.common.utils.MyLog;
import com.pellera.common.utils.OkHttpUtil;
import com.pellera.lmt.LmtApplication;
import com.pellera.lmt.R;
import com.pellera.lmt.utils.MyUtil;
import io.reactivex.disposables.Disposable;
import java.util.Arrays;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import org.tensorflow.lite.Interpreter;
import org.tensorflow.lite.gpu.GpuDelegate;
import org.tensorflow.lite.support.common.FileUtil;

public class LmtService extends Service implements SensorEventListener {
    private String TAG = "LmtService";
    private static float STATIC_N = 3.8f;   // 环境衰减因子
    private static int STATIC_A = 60;
    private static float FACE_N = 2.2f;   // 环境衰减因子
    private static int FACE_A = 55;
    private static float BACK_N = 2.4f;   // 环境衰减因子
    private static int BACK_A = 60;
    /**
     * Can be replaced at runtime by initAlarmParam, hence volatile.
     */
    private static volatile float WARN_DISTANCE = 1.5f;  // 告警距离
    private static volatile float ALERT_DISTANCE = 3.0f; // 报警距离
    /**
     * Proximity readings below this value count as near.
     */
    private static int MIN_DISTANCE = 2;    // 小于最小距离会触发传感器误报
    private static int MIN_LIGHT = 20;      // 光强告警

    private static SensorManager mSensorManager;

    private WindowManager windowManager;
    private volatile View warnView;
    private volatile TextView alarmMsg;
    private volatile View alertView;
    private volatile TextView alertMsg;
    private volatile View blackView;
    private volatile TextView blackTips;
    private volatile TextView blackPhone;

    private Context context;
    public LmtServiceBinder binder = new LmtServiceBinder();
    private LimitedQueue<Double> rssiHistoryQueue;
    private LimitedQueue<Double> distanceHistoryQueue;

    volatile int a1 = 53;
    volatile double n = 2.2f;

    private volatile boolean isFaceHost;
    private volatile boolean isAngleStable;
    private volatile double lastLight;
    private volatile long lastLowLightTime = 0; // 上次光照小于阈值时间
    private volatile boolean isNear;
    private volatile long lastNearTime = 0; // 上次接近时间
    private volatile float hingeAngle; // 合页角度
    private volatile boolean isOverlayInited; // 浮窗是否初始化好

    int curStepCnt;
    int totalStepCnt;

    // ======= 加速度变量 =======
    private volatile float[] accVals;           // 本地加速度 x y z ，TYPE_ACCELEROMETER
    long lastAccTimestamp;
    volatile LimitedQueue<Double> accValQueue1s;
    float[] lastAccelerometerVal;

    // ======= 磁场变量 =======
    volatile LimitedQueue<Double> magneticQueue3s;
    private volatile float[] magneticVals;       // 磁力计
    private volatile long lastMagneticTime;
    private Interpreter tflite;
    private Interpreter tfliteWifiFinger;

    // ======= 线性加速度变量 =======
    private volatile float[] linearAccVals;     // 本地加速度 x y z ，TYPE_LINEAR_ACCELERATION

    // ======= 陀螺仪变量 =======
    private volatile float[] gyroscopeVals;       // 陀螺仪
    private volatile long lastRotationTime;

    // ======= 重力加速度变量 =======
    private volatile float[] gravityVals;       // 重力

    // ======= 位置 =======
    private volatile float[] displacement;

    private volatile long lastSensorChangedTime;  // 上次传感事件触发时间
    volatile Disposable sensorDisposable;
    volatile LimitedQueue<Double> rssiQueue1s;

    float[] rotationMatrix;
    float[] angles;
    float[] orientation;

    float azimuth;
    float azimuthLast;
    float pitch;
    float pitchLast;
    float roll;
    float rollLast;
    public static float chargeAngel;

    /**
     * Adds three overlay windows (top warning banner, full-screen alert, full-screen black area),
     * all hidden with GONE. Without overlay permission it returns before creating anything: the
     * views stay null and isOverlayInited stays false.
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
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT, 0, 0, PixelFormat.TRANSPARENT);
        // 设置flag
        int flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
        // Not focusable and not touch-modal, so touches outside the banner reach whatever is
        // beneath it. The window also shows over the lock screen.
        layoutParams.flags = flags;
        // 设置窗口类型
        layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        layoutParams.format = 1;
        layoutParams.gravity = Gravity.START | Gravity.TOP;
        LayoutInflater inflater = LayoutInflater.from(this);
        warnView = inflater.inflate(R.layout.activity_early_warning2, null);
        alarmMsg = warnView.findViewById(R.id.tv_eary_warning_content);
        warnView.setVisibility(View.GONE);
        windowManager.addView(warnView, layoutParams);
        Log.d(TAG, "initFloatParam: addView warnView");

        // 报警
        WindowManager.LayoutParams layoutParams2 = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT, 0, 0, PixelFormat.TRANSPARENT);
        // The explicit pixel size replaces MATCH_PARENT so the overlay spans the full real
        // display, including system bar areas.
        layoutParams2.width = point.x;
        layoutParams2.height = point.y;

        int flags2 = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
        layoutParams2.flags = flags2;
        // 设置窗口类型
        layoutParams2.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        layoutParams2.format = 1;
        alertView = inflater.inflate(R.layout.activity_call_police, null);
        alertMsg = alertView.findViewById(R.id.tv_call_police_content);
        ((TextView)alertView.findViewById(R.id.tv_sn)).setText("sn: " + LmtApplication.phone.getPhoneId());
        alertView.setVisibility(View.GONE);
        layoutParams2.gravity = Gravity.CENTER;
        windowManager.addView(alertView, layoutParams2);
        Log.d(TAG, "initFloatParam: addView alertView");

        // 黑区
        WindowManager.LayoutParams layoutParams3 = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT, 0, 0, PixelFormat.TRANSPARENT);
        layoutParams3.width = point.x;
        layoutParams3.height = point.y;
        layoutParams3.flags = flags2;
        // 设置窗口类型
        layoutParams3.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        layoutParams3.format = 1;
        blackView = inflater.inflate(R.layout.activity_black_area, null);
        blackTips = blackView.findViewById(R.id.tv_black_tips);
        blackPhone = blackView.findViewById(R.id.tv_black_phone);
        ((TextView)blackView.findViewById(R.id.tv_sn)).setText("sn: " + LmtApplication.phone.getPhoneId());
        blackView.setVisibility(View.GONE);
        layoutParams3.gravity = Gravity.CENTER;
        windowManager.addView(blackView, layoutParams3);
        Log.d(TAG, "initFloatParam: addView blackView");

        // 监听横竖屏
        BroadcastReceiver myReceive = new BroadcastReceiver() {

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

                    layoutParams2.width = point.x;
                    layoutParams2.height = point.y;

                    layoutParams3.width = point.x;
                    layoutParams3.height = point.y;

                    windowManager.updateViewLayout(warnView, layoutParams);
                    windowManager.updateViewLayout(alertView, layoutParams2);
                    windowManager.updateViewLayout(blackView, layoutParams3);
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED);
        registerReceiver(myReceive,intentFilter);

        // This is set only after all three addView calls have succeeded, so a true value means
        // every overlay view exists.
        isOverlayInited = true;
        MyLog.d(TAG, "initFloatParam:" + isOverlayInited);
    }

    /**
     * Tries the GPU delegate first. If constructing it throws, it falls back to 4 CPU threads. A
     * load failure is logged and tflite stays null.
     */
    private void initTflite() {
        Log.d(TAG, "initTflite: ");
        try {
            isPad();
            Interpreter.Options options = new Interpreter.Options();
            try {
                GpuDelegate delegate = new GpuDelegate();
                options.addDelegate(delegate);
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
     * Loads the per-store fingerprint model from the internal files directory. If the store id is
     * empty, or the file is missing or at least 24 h old, this schedules itself again 5 s later
     * and returns. Each retry repeats every check, so it keeps retrying until a fresh file exists
     * and loads. Other exceptions are only logged, and tfliteWifiFinger stays null.
     */
    private void initTfliteWifiFinger() {
        Log.d(TAG, "initTfliteWifiFinger start");

        try {
            Interpreter.Options options = new Interpreter.Options();
            try {
                GpuDelegate delegate = new GpuDelegate();
                options.addDelegate(delegate);
            } catch (Exception e) {
                MyLog.e(TAG, "initTfliteWifiFinger: ", e);
                options.setNumThreads(4);
            }
            String modelName = PathUtils.getInternalAppFilesPath() + "/" + LmtApplication.phone.getStoreId() + ".tflite";
            if (StringUtils.isEmpty(LmtApplication.phone.getStoreId())) {
                MyLog.d(TAG, "initTfliteWifiFinger empty storeId, retry");
                retryInitTfliteWifiFinger();
                return;
            }
            // 模型不存在或超过24小时则重新下载
            if (!FileUtils.isFileExists(modelName) || System.currentTimeMillis() - FileUtils.getFileLastModified(modelName) >= 60 * 60 * 24 * 1000) {
                MyLog.d(TAG, "initTfliteWifiFinger %s not exit or > 24H: %s", modelName, System.currentTimeMillis() - FileUtils.getFileLastModified(modelName));
                downloadWifiFinger();
                retryInitTfliteWifiFinger();
                return;
            }

            tfliteWifiFinger = new Interpreter(MyUtil.loadModelFile(modelName), options);
            MyLog.d(TAG, "initTfliteWifiFinger: %s", modelName);
        } catch (Exception e) {
            MyLog.e(TAG, "initTfliteWifiFinger error: ", e);
        }
    }

    /**
     * Each call creates a new Timer, and its task runs once after 5000 ms on that timer's thread,
     * so initTfliteWifiFinger can run off the main thread.
     */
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
     * Requests the file only when the store id is non-empty. The URL is DOWNLOAD_URL +
     * "upload/wififingerprint/<storeId>.tflite", saved under the same filename.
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
     * The masked screen-size value is compared with >=, so this is true for both the LARGE and
     * XLARGE size buckets.
     */
    public boolean isPad() {
        return (getApplicationContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Overrides the warning and alert distances with the green and yellow strings when alarm
     * params exist; otherwise the defaults stay. Float.parseFloat throws on non-numeric text, and
     * that is not caught here.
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
     * Removes this listener from every sensor, then disposes sensorDisposable.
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
     * Euclidean length. For example, (3, 4, 0) gives 5.
     */
    public double magnitude(float x, float y, float z) {
        return Math.sqrt(x * x + y * y + z * z);
    }

    /**
     * The event's values are cloned because the framework may reuse the SensorEvent object after
     * this callback returns.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        lastSensorChangedTime = System.currentTimeMillis();
        float[] data = event.values.clone();
        switch (event.sensor.getType()) {
            case Sensor.TYPE_ACCELEROMETER:
                accVals = data;
                double gravity = 9.8;
                double curGravity = Math.sqrt(Math.pow(data[0], 2) + Math.pow(data[1], 2) + Math.pow(data[2], 2));
                // Stores how far the total acceleration is from 9.8. For example, (0, 0, 9.8)
                // gives 0 and (0, 0, 12.8) gives 3.0, so values near 0 mean the device is not
                // accelerating.
                accValQueue1s.add(Math.abs(curGravity - gravity));
                break;
            case Sensor.TYPE_GYROSCOPE:
                gyroscopeVals = data;
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                magneticVals = data;
                long magneticSpan = System.currentTimeMillis() - lastMagneticTime;
                // Samples the magnetic magnitude at most once per second.
                if (magneticSpan > 1000) {
                    double magneticVal = magnitude(magneticVals[0], magneticVals[1], magneticVals[2]);
                    magneticQueue3s.add(magneticVal);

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
                // Throttled to about once per second, so getAngel's stability test compares
                // readings at least 1 s apart.
                if (System.currentTimeMillis() - lastRotationTime > 1000) {
                    getAngel(event);
                    lastRotationTime = System.currentTimeMillis();
                }
                break;
            case 65538: // 厂商自定义的霍尔传感器类型
                MyLog.d(TAG, "hall: " + Arrays.toString(data));
                break;
            case Sensor.TYPE_HINGE_ANGLE:
                if (hingeAngle != event.values[0]) {
                    hingeAngle = event.values[0];
                    MyLog.d(TAG, "铰链: " + hingeAngle);
                }
                break;
            case Sensor.TYPE_STEP_DETECTOR:
                if (event.values[0] == 1.0f) {
                    curStepCnt++;
                    // 仅当值设为1.0f时，系统将记录一个步骤并将其传递
                    MyLog.d(TAG, "当前走了%d步", curStepCnt);
                }
                break;
            case Sensor.TYPE_STEP_COUNTER:
                // The step counter reports a running total since the last reboot, not a per-event
                // count.
                totalStepCnt = (int) event.values[0];
                MyLog.d(TAG, "总计数为%d步", totalStepCnt);
                break;
            case Sensor.TYPE_PROXIMITY:
                MyLog.e(TAG, "距离：" + Arrays.toString(data));
                // lastNearTime is set only when the state changes to near and is reset to 0 when
                // it changes back, so a non-zero value is the start of the current near period. A
                // NaN reading matches neither branch and leaves the state unchanged.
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
                // lastLowLightTime == 0 means it is not dark. It is stamped once when light drops
                // below MIN_LIGHT and cleared at MIN_LIGHT or above.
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
     * Rotates a device-frame vector into the world frame using the inverse of the rotation built
     * from gravity and magnetic readings. w = 0 makes it a direction, so no translation is
     * applied.
     */
    private float[] sensorData2Earth(float[] devicePos) {
        float[] gravityData2Earth;
        float[] gravityCoordinates = { devicePos[0], devicePos[1], devicePos[2], (float) 0. };
        float[] rotationXYZ = new float[16];
        float[] I = new float[16];
        float[] invertedXYZ = new float[16];
        SensorManager.getRotationMatrix(rotationXYZ, I, gravityVals, magneticVals);
        Matrix.invertM(invertedXYZ, 0, rotationXYZ, 0);
        gravityData2Earth = new float[16];
        Matrix.multiplyMV(gravityData2Earth, 0, invertedXYZ, 0, gravityCoordinates, 0);
        return gravityData2Earth;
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
            // Event timestamps are in nanoseconds. For example, 20,000,000 ns times 1e-9 gives
            // 0.02 s.
            float timeSpan = (event.timestamp - lastAccTimestamp) * 1.0E-9F;
            float[] dts = { accVals[0] * timeSpan * timeSpan, accVals[1] * timeSpan * timeSpan, accVals[2] * timeSpan * timeSpan, 0.0F };
            float[] outs = new float[4];
            //利用手机的旋转矩阵，将这次运动偏移的坐标系　转换为地球坐标系 （即东、北、天 三个方向）
            Matrix.multiplyMV(outs, 0, this.rotationMatrix, 0, dts, 0);
            //将　此次运动的偏移分量，　添加到位置数组上
            this.displacement[0] += outs[0];
            this.displacement[1] += outs[1];
            this.displacement[2] += outs[2];
        }
        // The first event only records the timestamp, because no interval exists yet.
        // rotationMatrix must hold 16 floats for multiplyMV.
        this.lastAccTimestamp = event.timestamp;
        this.lastAccelerometerVal = this.accVals.clone();
    }
    
    /**
     * Treats the device as not rotating when every axis is within 0.1 either way.
     */
    private boolean isGyrStop(float[] gyrVals) {
        return (Math.abs(gyrVals[0]) <= 0.1f && Math.abs(gyrVals[1]) <= 0.1f && Math.abs(gyrVals[2]) <= 0.1f);
    }

    private boolean isAccStop(float[] accVals) {
        return (Math.abs(accVals[0]) <= 2.0 && Math.abs(accVals[1]) <= 2.0 && Math.abs(accVals[2]) <= 2.0);
    }

    private void getScreenStyle() {
        float[] r = new float[9];
        boolean success = SensorManager.getRotationMatrix(r, null, accVals, magneticVals);
        if (success)
        {
            SensorManager.getOrientation(r, orientation);
            // orientation: azimuth, pitch, roll（弧度）
            float azimuthTmp = orientation[0];
            float pitchTmp = orientation[1];
            float rollTmp = orientation[2];
        }
    }

    /**
     * Copies the current angles into the *Last fields before overwriting them, so the stability
     * test compares consecutive samples. rotationMatrix and angles must already be allocated.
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
        azimuth = (float) (angles[0] / Math.PI * 180);// orientation contains: azimuth, pitch and roll，x的弧度
        azimuth = (float) Math.toDegrees(angles[0]);
        pitch = (float) (angles[1] / Math.PI * 180);  // y的弧度
        roll = (float) (angles[2] / Math.PI * 180);   // z的弧度
        // Maps the range -180..180 to 0..360. For example, -90 becomes 270.
        azimuth = (azimuth + 360) % 360;  // 角度值在0到360度之间

        // The reading is stable only if azimuth, pitch and roll each moved by less than 3 degrees
        // since the previous sample.
        if (Math.abs(azimuth - azimuthLast) < 3 && Math.abs(pitch - pitchLast) < 3 && Math.abs(roll - rollLast) < 3) {
            isAngleStable = true;
        } else {
            isAngleStable = false;
        }
        // True when the azimuth is within 45 degrees either side of chargeAngel.
        isFaceHost = isBetweenAngle(chargeAngel, 45);
    }

    /**
     * 方位角是否在 mid ± angle 区间内
     * start < end: 区间内 start <= azimuth <= end
     * start > end: 区间跨过 0 度，azimuth >= start 或 azimuth <= end
     */
    private boolean isBetweenAngle(float mid, int angle) {
        // Example: mid 20 and angle 45 give start 335 and end 65, so the wrap-around test applies.
        // Mid 180 gives the plain range 135..225.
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
     * Converts the current RSSI window to a distance using a1 and n. NaN becomes 0. Any exception
     * returns 0 without adding to either history queue.
     */
    public double getDistance(MobileStatus mobileStatus) {
        try {
            double rssiLowAvg = maxQueueD(rssiQueue1s);

            // Reads a1 and n once, so this call uses one consistent pair even if another thread
            // changes them.
            int a1 = this.a1;
            double n = this.n;
            double distanceAvg = rssiToDistance(rssiLowAvg, a1, n);
            distanceAvg = Double.isNaN(distanceAvg) ? 0 : distanceAvg;
            MyLog.d(TAG, "距离: " + String.format("%.1f", distanceAvg) + " rssiAvg:" +  String.format("%.0f",rssiLowAvg) + " a:" + a1 + " n:" + String.format("%.1f",n) + " " + rssiQueue1s.print());
            // Rounds to two decimals, for example 1.2345 becomes 1.23. The rounded value is what
            // gets stored and returned.
            distanceAvg = Math.round(distanceAvg * 100) / 100.0;

            distanceHistoryQueue.add(distanceAvg);
            rssiHistoryQueue.add(rssiLowAvg);
            return distanceAvg;
        } catch (Exception e) {
            MyLog.e(TAG, "getDistance异常1:", e);
        }
        return 0;
    }
}
