/*
 * Runs a single shared BLE scan that watches for configured host MACs, records their signal
 * strength and, after a delay, asks other components over EventBus to connect to the best one.
 * startScan takes its target MACs from the first entry of LmtApplication.hostList and from every
 * type-"A" host. It then starts a filtered low-latency scan and arms a 5 s timer that restarts the
 * scan unless a matching result cancels it first. Each result goes through doScanResult, which
 * stores RSSI in scanMap and in per-type queues, then schedules one connect decision 3 s later.
 * stopScan tears down the scanner, the Rx subscription and the timer.
 */
package com.pellera.lmt.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.ParcelUuid;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.blankj.utilcode.util.StringUtils;
import com.blankj.utilcode.util.ThreadUtils;
import com.pellera.common.model.LmtHost;
import com.pellera.common.utils.CommUtil;
import com.pellera.common.utils.LimitedQueue;
import com.pellera.common.utils.MyLog;
import com.pellera.common.utils.bluetooth.BleCenterUtil;
import com.pellera.common.utils.eventbus.MessageEvent;
import com.pellera.lmt.LmtApplication;
import com.polidea.rxandroidble2.RxBleClient;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.greenrobot.eventbus.EventBus;

public class ScanDevices {
    /**
     * Built lazily by getInstance with double-checked locking; volatile so other threads never see
     * a half-built instance.
     */
    static volatile ScanDevices scanDevices;
    String TAG = "ScanDevices";

    //field
    Disposable scanSubscription;
    RxBleClient rxBleClient;
    /**
     * Latest RSSI per MAC for the current scan session; cleared each time a scan actually starts
     * and read by the delayed connect task to pick a target.
     */
    public volatile static ConcurrentHashMap<String, Integer> scanMap = new ConcurrentHashMap<>();
    BluetoothLeScanner scanner;
    /**
     * Restart timer for the current scan; replaced on each scan start and cancelled by the first
     * accepted result or by stopScan.
     */
    volatile Timer scanTimeOutTimer;
    /**
     * Every advertisement that passes the service filter is forwarded with its RSSI to
     * doScanResult; a failure resets state and retries with the last requested name after 1 s.
     */
    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            BluetoothDevice device = result.getDevice();
            int rssi = result.getRssi();
            doScanResult(device, rssi);
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            Log.e(TAG, "onScanFailed: " + errorCode);
            // Cleared before the retry so the isScanning guard in startScan does not reject it;
            // the retry Timer is local, so stopScan and cancelscanTimeOutTimer do not cancel it.
            isScanning = false;
            stopScan("onScanFailed");
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Log.e(TAG, "rescan toScanName: " + toScanName);
                    startScan(toScanName, "onScanFailed");
                }

            }, 1000);
        }
    };
    @SuppressLint("StaticFieldLeak")
    static Context mContext;
    volatile boolean isScanning = false;
    /**
     * Time the last connect task was scheduled; results arriving within 500 ms of it are ignored.
     */
    volatile long toConnectT = 0;
    /**
     * True from scheduling a connect task until that task starts, so at most one connect decision
     * is pending at a time.
     */
    volatile AtomicBoolean delay2ConnectFlag = new AtomicBoolean(false);
    /**
     * MACs of the first host in hostList, tried in order 1, 2, 3 when choosing what to connect to.
     */
    volatile String bleMac1 = null;
    volatile String bleMac2 = null;
    volatile String bleMac3 = null;
    /**
     * MACs of all hosts of type "A"; used when none of bleMac1–3 has a strong enough signal.
     */
    volatile CopyOnWriteArrayList<String> clusterBleMacs = new CopyOnWriteArrayList<>();
    /**
     * RSSI of the MAC most recently sent to BT_GO_CONNECT_DEVICE; -99 before any connect.
     */
    public volatile static int rssiWhenConnect = -99;
    /**
     * Last name passed to startScan, reused by the scan-failure retry.
     */
    String toScanName = "";
    private final Lock lock = new ReentrantLock();
    private final Object obj = new Object();
    private BluetoothAdapter mBluetoothAdapter;

    //ctor
    public ScanDevices(Context context) {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        rxBleClient = RxBleClient.create(context);
    }

    /**
     * Stores the given context even when the instance already exists; the constructor context is
     * only used to create the RxBleClient.
     */
    public static ScanDevices getInstance(Context context) {
        mContext = context;
        if (scanDevices == null) {
            synchronized (ScanDevices.class) {
                if (scanDevices == null) {
                    scanDevices = new ScanDevices(context);
                }
            }
        }
        return scanDevices;
    }

    public ArrayList<BluetoothDevice> getBondedDevices() {
        ArrayList<BluetoothDevice> bluetoothDeviceArrayList = new ArrayList<>();
        ActivityCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_CONNECT);
        for (BluetoothDevice device : mBluetoothAdapter.getBondedDevices()) {
            bluetoothDeviceArrayList.add(device);
        }
        return bluetoothDeviceArrayList;
    }


    /**
     * Synchronized on the instance, as is doScanResult, so starting a scan and handling results
     * never interleave. Early returns, in order: Bluetooth off (posts ENABLE_BLUETOOTH instead),
     * no target MACs, a connection in progress, a scan already running.
     */
    public synchronized void startScan(String name, String reason) {
        // Set before any early return, so a later failure retry uses this name even if this call
        // did not scan.
        toScanName = name;
        try {
            MyLog.e(TAG, "startScan: " + name + " reason:" + reason);
            if (!mBluetoothAdapter.isEnabled()) {
                MyLog.i(TAG, "startScan: to open bluetooth");
                EventBus.getDefault().post(new MessageEvent("ENABLE_BLUETOOTH", ""));
                return;
            }

            clusterBleMacs.clear();
            //1个主机B的3个ble mac均为空，停止扫描，
            if (LmtApplication.hostList != null && !LmtApplication.hostList.isEmpty()) {
                //主机B
                LmtHost lmtHost = LmtApplication.hostList.get(0);
                // If hostList is null or empty, or its first entry is null, bleMac1–3 keep values
                // from an earlier call, so the empty check below can still pass.
                if (lmtHost != null) {
                    bleMac1 = lmtHost.getBle1Mac();
                    bleMac2 = lmtHost.getBle2Mac();
                    bleMac3 = lmtHost.getBle3Mac();
                }
                for (LmtHost host : LmtApplication.hostList) {
                    if (host != null && "A".equalsIgnoreCase(host.getHostType())) {
                        clusterBleMacs.add(host.getBle1Mac());
                        clusterBleMacs.add(host.getBle2Mac());
                        clusterBleMacs.add(host.getBle3Mac());
                    }
                }

            }
            // Example: the first host has three empty MACs and no host is of type "A", so this
            // returns with no scan and no timer armed.
            if (StringUtils.isEmpty(bleMac1) && StringUtils.isEmpty(bleMac2) && StringUtils.isEmpty(bleMac3) && clusterBleMacs.isEmpty()) {
                MyLog.w(TAG, "3个ble mac都为空，停止扫描");
                return;
            }

            if (BleCenterUtil.getInstance(mContext).isConnecting()) {
                MyLog.w(TAG, "蓝牙连接中，忽略scan: " + name);
                return;
            }
            if (isScanning) {
                MyLog.w(TAG, "蓝牙扫描中，忽略scan: " + name);
                return;
            }

            // The timeout task stops the scan, waits 500 ms and calls startScan again with the
            // same name, so without results it repeats roughly every 5.5 s.
            cancelscanTimeOutTimer();
            scanTimeOutTimer = new Timer();
            scanTimeOutTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    MyLog.w(TAG, "5s未扫描到信号，重启扫描");
                    stopScan("scanTimeOut5s");
                    isScanning = false;
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    startScan(name, "scanTimeOut10s");
                }

            }, 5000);
            // Marked before the scanner starts; if anything below throws, the catch clears the
            // flag, but the timer stays armed and retries later.
            isScanning = true;

            scanMap.clear();

            scanner = mBluetoothAdapter.getBluetoothLeScanner();
            // A report delay of 0 with all-matches callbacks delivers each advertisement as soon
            // as it is seen, which keeps scanMap current.
            ScanSettings settings = new ScanSettings.Builder()
                    // Scan using the highest duty cycle (low latency mode).
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    // 如果设置为 0，所有蓝牙 LE 广播都会立即交付
                    .setReportDelay(0)
                    //true：只解析旧的广播消息
                    .setLegacy(true)
                    .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                    .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
                    .setNumOfMatches(ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT)
                    .build();
            // Only devices advertising this fixed service UUID reach scanCallback.
            List<ScanFilter> filters = new ArrayList<>();
            ScanFilter scanFilter = new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e")).build();
            filters.add(scanFilter);
            ActivityCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_CONNECT);
            scanner.startScan(filters, settings, scanCallback);
            MyLog.i(TAG, "startScan end");

        } catch (Exception e) {
            MyLog.e(TAG, "startScan error:" + Log.getStackTraceString(e));
            isScanning = false;
        }
    }

    private void cancelscanTimeOutTimer() {
        if (scanTimeOutTimer != null) {
            scanTimeOutTimer.cancel();
            scanTimeOutTimer = null;
            Log.w(TAG, "cancelscanTimeOutTimer");
        }

    }


    /**
     * Applies filters first: all work must be active, the MAC must be a configured host and the
     * RSSI must be negative. Only then is the signal recorded and a connect considered.
     */
    private synchronized void doScanResult(BluetoothDevice device, int rssi) {
        try {
            //未全部工作时忽略扫描结果
            if (!MyUtil.isAllWork()) {
                return;
            }
            String bleMac = device.getAddress();
            CommUtil.getBleName(mContext, device);

            //只响应已配置主机的mac
            if (!LmtApplication.hostMacTypeMap.containsKey(bleMac)) {
                return;
            }

            //没有rssi
            if (rssi >= 0) {
                return;
            }

            // Any accepted result, not just a target MAC, cancels the 5 s restart.
            scanMap.put(bleMac, rssi);
            //已扫描到信号，取消超时重扫
            cancelscanTimeOutTimer();
            //更新rssi
            if (LmtApplication.hostMacTypeMap.containsKey(bleMac)) {
                //B主机
                if ("B".equals(LmtApplication.hostMacTypeMap.get(bleMac))) {
                    // One queue per MAC, created with a limit of 10 the first time that MAC is
                    // seen.
                    if (LmtApplication.bMacRssiQueueMap.get(bleMac) == null) {
                        LmtApplication.bMacRssiQueueMap.put(bleMac, new LimitedQueue<Integer>(10));
                    }
                    LmtApplication.bMacRssiQueueMap.get(bleMac).add(rssi);
                }
                //A主机
                else if ("A".equals(LmtApplication.hostMacTypeMap.get(bleMac))) {
                    if (LmtApplication.groupMacRssiQueueMap.get(bleMac) == null) {
                        LmtApplication.groupMacRssiQueueMap.put(bleMac, new LimitedQueue<Integer>(10));
                    }
                    LmtApplication.groupMacRssiQueueMap.get(bleMac).add(rssi);
                }
            }

            // Only primary or cluster MACs can lead to a connect; other configured hosts just
            // update their RSSI history.
            if (bleMac.equalsIgnoreCase(bleMac1) || bleMac.equalsIgnoreCase(bleMac2) || bleMac.equalsIgnoreCase(bleMac3) || clusterBleMacs.contains(bleMac)) {
                //不重复连接
                //1、判断该macId是否连接上,连接上，忽略
                BluetoothDevice connectedDevice = BleCenterUtil.getInstance(mContext).getConnectedDevice();
                // Already connected to any target MAC means no new connect is scheduled.
                if (connectedDevice != null) {
                    String connectedMacId = connectedDevice.getAddress();

                    if (connectedMacId.equalsIgnoreCase(bleMac1) || connectedMacId.equalsIgnoreCase(bleMac2) || connectedMacId.equalsIgnoreCase(bleMac3) || clusterBleMacs.contains(connectedMacId)) {
                        return;
                    }
                }

                if (!delay2ConnectFlag.get()) {

                    // Checked only when no task is pending; it blocks an immediate reschedule
                    // right after a task clears the flag.
                    if (System.currentTimeMillis() - toConnectT < 500) {
                        MyLog.w(TAG, "toConnectT < 500, return");
                        return;
                    }
                    if (BleCenterUtil.getInstance(mContext).isBleConnected()) {
                        return;
                    }
                    if (BleCenterUtil.getInstance(mContext).isConnecting()) {
                        return;
                    }
                    toConnectT = System.currentTimeMillis();
                    delay2ConnectFlag.set(true);
                    MyLog.w(TAG, "蓝牙未连接，准备连接主机,toConnectFlag=" + delay2ConnectFlag.get());

                    // Runs on a cached-pool thread 3 s after scheduling, so scanMap has gathered
                    // results from several advertisements before a choice is made.
                    ThreadUtils.SimpleTask<Void> simpleTask = new ThreadUtils.SimpleTask<Void>() {
                        @Override
                        public Void doInBackground() {
                            // Cleared first so new results may schedule another decision if this
                            // one ends without a connect.
                            delay2ConnectFlag.set(false);
                            Log.w(TAG, "开始连接主机,toConnectFlag=" + delay2ConnectFlag.get());
                            if (BleCenterUtil.getInstance(mContext).isBleConnected()) {
                                MyLog.w(TAG, "gatt 已经连接,忽略连接");
                                return null;
                            }
                            // Asks the scan to stop and waits 500 ms before reading scanMap, so
                            // the choice uses RSSI collected until then.
                            EventBus.getDefault().post(new MessageEvent("BT_STOP_SCAN", "toConnect"));
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            //依次选择rssi>=-80的ble1/ble2/ble3，否则选择集群中rssi最大的去连接
                            Integer rssi1 = scanMap.get(StringUtils.null2Length0(bleMac1));
                            Integer rssi2 = scanMap.get(StringUtils.null2Length0(bleMac2));
                            Integer rssi3 = scanMap.get(StringUtils.null2Length0(bleMac3));
                            // Example: rssi1 = -85 and rssi2 = -70, so ble2 is chosen; ble1 wins
                            // only at -80 or stronger.
                            if (rssi1 != null && rssi1 >= -80) {
                                EventBus.getDefault().post(new MessageEvent("BT_GO_CONNECT_DEVICE", bleMac1));
                                MyLog.i(TAG, "连接ble1 : %s %s", bleMac1, rssi1);
                                rssiWhenConnect = rssi1;
                            } else if (rssi2 != null && rssi2 >= -80) {
                                EventBus.getDefault().post(new MessageEvent("BT_GO_CONNECT_DEVICE", bleMac2));
                                MyLog.i(TAG, "连接ble2 : %s %s", bleMac2, rssi2);
                                rssiWhenConnect = rssi2;
                            } else if (rssi3 != null && rssi3 >= -80) {
                                EventBus.getDefault().post(new MessageEvent("BT_GO_CONNECT_DEVICE", bleMac3));
                                MyLog.i(TAG, "连接ble3 : %s %s", bleMac3, rssi3);
                                rssiWhenConnect = rssi3;
                            } else {
                                String maxRssiMac = "";
                                // The strict > against a start of -99 means a cluster MAC at -99
                                // or weaker is never chosen. If none qualify, BT_START_SCAN is
                                // posted instead.
                                int maxRssiVal = -99;
                                // Example: cluster MACs at -90 and -75, so -75 is chosen; on a tie
                                // the earlier entry in the list is kept.
                                for (String clusterMac : clusterBleMacs) {
                                    Integer clusterRssi = scanMap.get(StringUtils.null2Length0(clusterMac));
                                    if (clusterRssi != null && clusterRssi > maxRssiVal) {
                                        maxRssiVal = clusterRssi;
                                        maxRssiMac = clusterMac;
                                    }
                                }
                                if (!StringUtils.isEmpty(maxRssiMac)) {
                                    EventBus.getDefault().post(new MessageEvent("BT_GO_CONNECT_DEVICE", maxRssiMac));
                                    MyLog.i(TAG, "连接ble集群 : %s %s", maxRssiMac, maxRssiVal);
                                    rssiWhenConnect = maxRssiVal;
                                } else {
                                    MyLog.e(TAG, "maxRssiMac==null, rescan");
                                    EventBus.getDefault().post(new MessageEvent("BT_START_SCAN", "noMac2Connect"));
                                }
                            }
                            return null;
                        }

                        @Override
                        public void onSuccess(final Void result) {
                        }

                    };
                    //过3000ms后 执行连接
                    ThreadUtils.executeByCachedWithDelay(simpleTask, 3000, TimeUnit.MILLISECONDS);

                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Works whether or not a scan is running. It cancels classic discovery, stops the LE scan,
     * disposes the Rx subscription and cancels the restart timer; isScanning is cleared even if
     * one of these throws.
     */
    public void stopScan(String reason) {
        if (isScanning)
            MyLog.e(TAG, "stopScan, reason: " + reason);
        try {
            ActivityCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_SCAN);
            if (mBluetoothAdapter.isDiscovering())
                mBluetoothAdapter.cancelDiscovery();

            if (scanner != null) {
                scanner.stopScan(scanCallback);
            }

            if (scanSubscription != null) {
                scanSubscription.dispose();
                scanSubscription = null;
            }
            cancelscanTimeOutTimer();
        } catch (Exception e) {
            MyLog.e(TAG, "stopScan error", Log.getStackTraceString(e));
        }
        if (isScanning)
            MyLog.i(TAG, "stopScan end");
        isScanning = false;
    }

    public boolean isScanning() {
        return isScanning;
    }


}
