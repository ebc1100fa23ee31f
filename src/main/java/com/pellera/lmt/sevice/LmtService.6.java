package com.pellera.lmt.sevice;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.wifi.WifiManager;
import android.util.Log;
import com.blankj.utilcode.util.StringUtils;
import com.blankj.utilcode.util.ThreadUtils;
import com.pellera.common.Common;
import com.pellera.common.utils.CommUtil;
import com.pellera.common.utils.IntentFilters;
import com.pellera.common.utils.MyLog;
import com.pellera.common.utils.bluetooth.BleCenterUtil;
import com.pellera.common.utils.eventbus.MessageEvent;
import com.pellera.lmt.LmtApplication;
import com.pellera.lmt.receiver.WifiScanReceiver;
import com.pellera.lmt.receiver.WifiStateReceiver;
import com.pellera.lmt.utils.MqttUtil;
import com.pellera.lmt.utils.MyUtil;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;

public class LmtService extends Service implements SensorEventListener {

    private String TAG = "LmtService";
    private Context context;

    //电量receiver
    BatteryReceiver batteryReceiver = new BatteryReceiver();
    WifiStateReceiver  wifiStateReceiver = new WifiStateReceiver();
    WifiScanReceiver   wifiScanReceiver = new WifiScanReceiver();
    BroadcastReceiver btReceiver;

    //防止startScanOrBroadcast重复执行
    volatile boolean isStartScanOrBroadcasting;

    //传感器
    private static SensorManager mSensorManager;

    private Sensor accelerometerSensor;
    private Sensor linearAccSensor;
    private Sensor hallSensor;

    private Sensor gyroSensor;
    private Sensor magSensor;
    private Sensor gravitySensor;
    private Sensor rotationSensor;
    private Sensor lightSensor;
    private Sensor proximitySensor;
    private Sensor hingeAngleSensor;
    private Sensor stepDetectorSensor;
    private Sensor stepCounterSensor;
    private Sensor temperatureSensor;

    int samplingPeriodUs;


    //告警参数
    volatile int lastAlarmType;
    volatile BluetoothDevice connectedDevice;

    private volatile int btScanMode;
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
                // The flag is volatile and is cleared in the finally block below, so a run that
                // throws still lets the next request through. A request that arrives while a run
                // is in progress is dropped, not queued.
                isStartScanOrBroadcasting = true;
                MyLog.d(TAG, "isStartScanOrBroadcasting: true");
                try{
                    String oldHostId = LmtApplication.phone.getHostId();
                    //当前连接的host
                    BluetoothDevice connectedDevice = BleCenterUtil.getInstance(context).getConnectedDevice();
                    String connectedBleName = CommUtil.getBleName(context, connectedDevice);
                    MyLog.d(TAG, "ConnectedDevice:%s hostMacTypeMap is empty:%s",
                            connectedDevice==null?"null":connectedDevice.getAddress(),
                            LmtApplication.hostMacTypeMap.isEmpty());
                    //已经连接主机, 不启动扫描
                    if (connectedDevice!=null
                            && "lmt_host".equalsIgnoreCase(connectedBleName)
                            && LmtApplication.hostMacTypeMap.containsKey(connectedDevice.getAddress())) {
                        // A connection counts as the host only when its name is lmt_host (ignoring
                        // case) and its address is a key of hostMacTypeMap. Any other connected
                        // device falls through to the scan path.
                        MyLog.w(TAG, "已经连接蓝牙,忽略:%s %s", connectedBleName, connectedDevice.getAddress());
                        startWork("startScanOrBroadcast ble connected");
                    } else {
                        //关闭蓝牙扫描和可被发现服务
                        EventBus.getDefault().post(new MessageEvent("BT_STOP_SCAN", "startScanOrBroadcast"));
                        // Scanning and discoverability are both shut down before either is
                        // reopened, so every branch below starts from a stopped state.
                        EventBus.getDefault().post(new MessageEvent("CLOSE_BT_DISCOVERABLE_SERVICE", ""));
                        boolean isAWork = MyUtil.isAWork();
                        // This reads the connection from BleCenterUtil again. An empty string
                        // stands for no connection, which the isEmpty test below relies on.
                        String macOfConnectedHost = BleCenterUtil.getInstance(context).getConnectedDevice()==null?
                                "": BleCenterUtil.getInstance(context).getConnectedDevice().getAddress();
                        // notifyAlarmType(4) is sent only in A work, with no alarm pending
                        // (lastAlarmType 0) and no host connected. Outside A work the work state
                        // is stopped instead.
                        if (isAWork) {
                            if (lastAlarmType==0
                                    && StringUtils.isEmpty(macOfConnectedHost)) {
                                notifyAlarmType(4);
                            }
                        } else {
                            stopWork();
                        }
                        try {
                            // The stop events posted above get 200 ms before scanning or
                            // discoverability may be reopened.
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // With Bluetooth off nothing is started. The run ends here, and finally
                        // still clears the flag.
                        if (!isBtEnabled()) {
                            MyLog.e(TAG, "startScanOrBroadcast失败, 蓝牙未打开");
                        } else if (StringUtils.isEmpty(oldHostId)
                                || "0".equals(oldHostId)) {
                            //未绑定任意主机,打开蓝牙可被发现
                            MyLog.w(TAG, "未绑定,开启被发现服务");
                            // An unbound phone (host id empty or "0") becomes discoverable only in
                            // the foreground. In the background it neither scans nor becomes
                            // discoverable.
                            if (LmtApplication.isForeGround) {
                                EventBus.getDefault().post(new MessageEvent("OPEN_BT_DISCOVERABLE_SERVICE", ""));
                            }
                        } else {
                            //已经绑定主机
                            LmtApplication.phone.setHostId(oldHostId);
                            //已经连接集群内
                            if (isConnectClusterhost()) {
                                MyLog.w(TAG, "已经连接集群内蓝牙:%s %s", connectedBleName, connectedDevice.getAddress());
                                //启动工作状态报警
                                startWork("startScanOrBroadcast clust connected");
                            } else {
                                //存在旧连接，但不是绑定的主机,断开连接
                                if (LmtService.this.connectedDevice!=null && !isConnectMyhost()) {
                                    // This uses the field connectedDevice, not the local one read
                                    // at the start of this run.
                                    MyLog.e(TAG, "不是自己的主机,断开蓝牙连接:"+LmtService.this.connectedDevice.getAddress());
                                    BleCenterUtil.getInstance(context).disconnect("notMyHost");
                                }

                                //绑定了主机,启动扫描
                                MyLog.d(TAG, "已绑定主机,开启扫描");
                                // The scan looks for the same name that the connected-host check
                                // above accepts.
                                EventBus.getDefault().post(new MessageEvent("BT_START_SCAN", "lmt_host"));
                                // In B work the work state starts even while the scan is still
                                // looking for the host.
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
                    // This runs after an exception too, so one failed run never blocks later
                    // calls.
                    isStartScanOrBroadcasting = false;
                    MyLog.d(TAG, "isStartScanOrBroadcasting end, isStartScanOrBroadcasting: false");
                }
                MyLog.w(TAG, "startScanOrBroadcast end");
            }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        MyLog.d(TAG, "onStartCommand: ");
        // Every onStartCommand creates its own Timer, so each start posts its own
        // GET_INFO_BY_PHONE_ID after 3000 ms.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                EventBus.getDefault().post(new MessageEvent("GET_INFO_BY_PHONE_ID", "onStartCommand"));
            }
        }, 3000);
        // START_STICKY asks the system to recreate the service after it is killed. The intent may
        // then be null; it is not read here.
        return Service.START_STICKY;
    }

    private void initBleAlarm() {
        MyLog.d(TAG, "初始化蓝牙报警");
        initSensor();
        initAlarmParam();
    }

    /**
     * getDefaultSensor returns null for a type the device lacks, so every sensor field may be
     * null. registerSensorListener checks each one before use.
     */
    private void initSensor() {
        // This is kept in a static field. registerSensorListener does nothing until this has run.
        mSensorManager = (SensorManager) getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
        List<Sensor> allSpem = mSensorManager.getSensorList(Sensor.TYPE_ALL);
        for (Sensor s : allSpem) {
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

        // These feature checks are only logged. The sensor fields above are set from
        // getDefaultSensor regardless.
        Log.d(TAG, "加速度:" + getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER));
        Log.d(TAG, "陀螺仪:" + getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE));

        Log.d(TAG, "光线:" + getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_LIGHT));
        Log.d(TAG, "距离:" + getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_PROXIMITY));

        Log.d(TAG, "转轴:" + getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_HINGE_ANGLE));

        Log.d(TAG, "计步检测:" + getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_STEP_DETECTOR));
        Log.d(TAG, "计步器:" + getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER));

        Log.d(TAG, "温度:" + getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_AMBIENT_TEMPERATURE));
    }

    private void registerSensorListener() {
        MyLog.d(TAG, "registerSensorListener");
        if (mSensorManager == null) {
            return;
        }
        // Each sensor is unregistered first so that a repeated call registers again with the
        // current rate. registerListener does not change an existing registration of the same
        // listener and sensor.
        if (magSensor != null) {
            mSensorManager.unregisterListener(this, magSensor);
            // samplingPeriodUs is in microseconds, while the other sensors use SENSOR_DELAY
            // constants. While the field is still 0 this equals SENSOR_DELAY_FASTEST.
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

    private void initMqtt() {
        //mqtt
        ThreadUtils.getCachedPool().submit(new Runnable() {
            @Override
            public void run() {
                // getPhoneId() is trimmed before use. A null phone or phone id throws inside this
                // pooled task, and MQTT is then not initialised.
                MqttUtil.getInstance().init(context, Common.MQTT_URL, Common.MQTT_NAME, Common.MQTT_PSW, LmtApplication.phone.getPhoneId().trim());
            }
        });
    }

    private void initReceiver() {
        // Registration runs on a pooled thread with four 500 ms pauses, so the receivers become
        // active one after another. The Wi-Fi scan receiver is registered about 2 s after
        // initReceiver has already returned.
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
                wifiScanFilter.addAction("android.net.wifi.rtt.action.WIFI_RTT_STATE_CHANGED");
                registerReceiver(wifiScanReceiver, wifiScanFilter);
            }
        });
    }

    /**
     * This returns early when the adapter is already connectable and discoverable, when the app is
     * in the background, or when a host is bound. A host counts as bound when its id is neither
     * empty nor "0", the same test startScanOrBroadcast uses.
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
        // isForeGround is always true at this point, so only the host id test decides.
        if (LmtApplication.isForeGround && (!StringUtils.isEmpty(LmtApplication.phone.getHostId())
                && !"0".equals(LmtApplication.phone.getHostId()))) {
            MyLog.d(TAG, "已绑定! " );
            return;
        }
        Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
        // EXTRA_DISCOVERABLE_DURATION is given in seconds.
        discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION,
                timeout);
        discoverableIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /**
     * This leaves the adapter connectable but no longer discoverable, through hidden
     * BluetoothAdapter methods found by name.
     */
    public void closeDiscoverableTimeout(BluetoothAdapter mAdapter) {
        //反射调用系统隐藏方法, 关闭可被发现模式
        try {
            // getMethod finds only public methods. Any failure, such as a method that is absent on
            // this Android build, is caught and logged, and the scan mode stays as it was.
            Method setDiscoverableTimeout = BluetoothAdapter.class.getMethod("setDiscoverableTimeout", int.class);
            setDiscoverableTimeout.setAccessible(true);
            Method setScanMode =BluetoothAdapter.class.getMethod("setScanMode",int.class,int.class);
            setScanMode.setAccessible(true);
            // The discoverable timeout is set to 1 s before the switch to SCAN_MODE_CONNECTABLE,
            // which is also given a duration of 1.
            setDiscoverableTimeout.invoke(mAdapter, 1); // 这里设置时间为1s
            setScanMode.invoke(mAdapter,BluetoothAdapter.SCAN_MODE_CONNECTABLE,1); // 切换为仅可连接模式
        } catch (Exception e) {
            MyLog.e(TAG, "setDiscoverableTimeout: ", e);
        }
    }
}
