/*
 * Drives one Bluetooth LE central link through the Android GATT API as a process-wide singleton
 * and reports results to the rest of the app by posting EventBus messages. A connect runs as a
 * chain of callbacks. connectDevice opens the GATT link, the connected callback starts service
 * discovery, and discovery enables notifications by writing a descriptor. The descriptor result
 * then requests a larger MTU and posts BT_GATT_CONNECT_OK. The connection status, isOpenNotify and
 * isMtuSeted are shared flags that gate sendData, writes and RSSI polling until every step has
 * finished. GATT requests are serialized by an isWriting flag set before each request and cleared
 * in its callback; a busy caller retries every 500 ms, and a lock held over 5 s tears the link
 * down and posts BT_START_SCAN for the app to rescan.
 */
package com.pellera.common.utils.bluetooth;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.blankj.utilcode.util.TimeUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.pellera.common.Common;
import com.pellera.common.utils.MyLog;
import com.pellera.common.utils.OutputStringUtil;
import com.pellera.common.utils.eventbus.MessageEvent;
import com.polidea.rxandroidble2.RxBleClient;
import com.polidea.rxandroidble2.RxBleConnection;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BleCenterUtil {
    /**
     * Identifiers looked up in the discovered GATT table. The characteristic under UUID_CHAR_READ
     * is the one writeRXCharacteristics writes to. UUID_CHAR_WRITE is the one whose notifications
     * enableNotification turns on. UUID_READ_DESCRIPTOR names the descriptor that receives
     * ENABLE_NOTIFICATION_VALUE.
     */
    public static UUID UUID_SERVER = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    public static UUID UUID_CHAR_READ = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    public static UUID UUID_CHAR_WRITE = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    public static UUID UUID_READ_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    Context context;
    RxBleClient rxBleClient;
    RxBleConnection rxBleConnection;
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    private BluetoothGattCharacteristic characteristicRead;
    Disposable sendDisposable;
    private BluetoothGattServer bluetoothGattServer;
    private String TAG = "BleCenterUtil";
    private static volatile BleCenterUtil bleCenterUtil;

    // 蓝牙连接状态
    private volatile int bleConnectStatus = -1;
    /**
     * Set to the wall-clock time of the last STATE_DISCONNECTED callback and reset to 0 in
     * onConnected, so 0 means the link has come up since the last drop or has never dropped;
     * outside code reads and overwrites it through the getter and setter.
     */
    private volatile long disconnectTime = 0; // gatt断开的时间
    private volatile boolean isOpenNotify = false; // 是否打开通知
    /**
     * Cleared when notifications first come on and set by onMtuChanged; together with isOpenNotify
     * and the connected status it gates sendData, writeRXCharacteristics and the RSSI reads.
     */
    private volatile boolean isMtuSeted = false; // 是否完成mtu协商
    private String bindAddress = null; // 绑定的蓝牙地址
    /**
     * Set right after connectGatt and cleared by a successful descriptor write, by reScan2Connect
     * or by disconnect; while it is true, connectDevice ignores every new request.
     */
    private volatile boolean isConnecting = false; //是否处于连接过程中
    /**
     * Counts consecutive connect timeouts seen by the 20 s watchdog; it returns to 0 once
     * notifications come on, or after the fifth timeout posts DISABLE_BLUETOOTH.
     */
    volatile int errCnt = 0; // 连接超时次数
    /**
     * Name of the device last passed to connectDevice; checkLockTimeOut rescans for this name
     * because it has no device object at hand.
     */
    String connectDevName = ""; // 要连接的蓝牙名称
    volatile long startConnectTime = 0;// 开始connect的时间
    private volatile int gattErrorCnt = 0;
    /**
     * Last newState reported by onConnectionStateChange for each MAC address, written after every
     * callback whatever its status.
     */
    private ConcurrentHashMap<String, Integer> bleMacState = new ConcurrentHashMap<>();

    /**
     * Double-checked locking on the volatile field creates the instance once and registers it with
     * EventBus once, so onMessage receives events from the first call on; the context given on
     * later calls is ignored.
     */
    public static BleCenterUtil getInstance(Context context) {
        if (bleCenterUtil == null) {
            synchronized (BleCenterUtil.class) {
                if (bleCenterUtil == null) {
                    bleCenterUtil = new BleCenterUtil(context);
                    EventBus.getDefault().register(bleCenterUtil);
                }
            }
        }
        return bleCenterUtil;
    }


    /**
     * Runs on the main thread; a DISCONNECT_GATT message becomes a disconnect with the event's
     * content as the logged reason, and other messages fall through the switch with no effect.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(MessageEvent event) {
        switch (event.getMessage()) {
            case "DISCONNECT_GATT":
                disconnect(event.content);
                break;
        }
    }

    /**
     * Resolves the system Bluetooth manager and adapter; the manager is queried later for the live
     * GATT connection state in isBleConnected and writeRXCharacteristics.
     */
    public BleCenterUtil(Context context) {
        this.context = context;
        mBluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        rxBleClient = RxBleClient.create(context);
    }

    /**
     * Emits only the service's characteristics with the indicate or notify property bit; for
     * example properties 0x10 (notify) pass, while 0x08 (write) alone is dropped.
     */
    private Observable<BluetoothGattCharacteristic> getNotifiableCharacteristics(final BluetoothGattService gattService) {
        return Observable.fromIterable(gattService.getCharacteristics())
                .filter(characteristic -> {
                    final int properties = characteristic.getProperties();
                    return ((properties & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0 || (properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0);
                });
    }

    /**
     * Synchronized entry point for a connect; it returns early while an earlier attempt is still
     * marked as connecting, or when the same address, compared case-insensitively, is already
     * fully connected.
     */
    public synchronized void connectDevice(BluetoothDevice device) {
        MyLog.i(TAG, "connectDevice: " + device.toString());
        if (isConnecting) {
            MyLog.w(TAG, "蓝牙连接中，忽略");
            return;
        }
        if (isBleConnected() && device.getAddress().equalsIgnoreCase(mBluetoothGatt.getDevice().getAddress())) {
            MyLog.w(TAG, "蓝牙已连接，忽略");
            return;
        }
        // A missing BLUETOOTH_CONNECT permission is only logged here; the connect attempt still
        // goes ahead.
        if (ActivityCompat.checkSelfPermission(
                context, Manifest.permission.BLUETOOTH_CONNECT) !=
                PackageManager.PERMISSION_GRANTED) {
            MyLog.e(TAG, "connectDevice checkSelfPermission error");
        }
        connectDevName = device.getName();
        startConnectTime = System.currentTimeMillis();
        MyLog.i(TAG, "连接ble:%s %s", connectDevName, device.getAddress());
        // autoConnect 第二个参数为 true 时，如果连接不上会一直连
        BluetoothGatt gatt = device.connectGatt(context, false, bluetoothGattCallback, BluetoothDevice.TRANSPORT_LE);// 启动ble连接
        if (ActivityCompat.checkSelfPermission(
                context, Manifest.permission.BLUETOOTH_CONNECT) ==
                PackageManager.PERMISSION_GRANTED) {
            gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH); //请求该连接的优先级为高优先级
            gatt.setPreferredPhy(BluetoothDevice.PHY_LE_1M_MASK, BluetoothDevice.PHY_LE_1M_MASK, BluetoothDevice.PHY_OPTION_NO_PREFERRED);
        }
        // isOpenNotify is cleared so a fresh descriptor write is needed on this link before any
        // data can be sent.
        isConnecting = true;
        isOpenNotify = false;
        // Any earlier watchdog is cancelled before a new one is armed, so only one reconnectTimer
        // is pending per connect.
        cancelReconnectTimer();
        // 连接超时检测：超时未完成连接则断开重扫，多次失败后重启蓝牙
        reconnectTimer = new Timer();
        reconnectTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    // The watchdog fires once, 20000 ms after the connect, and acts if any ready
                    // condition is still missing; a successful descriptor write or a failed-status
                    // connection callback cancels it before then.
                    if (!isBleConnected() ||
                            !isOpenNotify || !isMtuSeted) {
                        errCnt++;
                        MyLog.e(TAG, "连接超时，断联重开:" + errCnt);
                        disconnect("bleConnectTimeout");
                        Thread.sleep(100);
                        // Worked count: timeouts one to four (errCnt 1 to 4) post a rescan for the
                        // device name; the fifth makes errCnt 5, fails this test, resets the
                        // counter and posts DISABLE_BLUETOOTH instead.
                        if (errCnt < 5) {
                            if (ActivityCompat.checkSelfPermission(
                                    context, Manifest.permission.BLUETOOTH_CONNECT) !=
                                    PackageManager.PERMISSION_GRANTED) {
                                MyLog.e(TAG, "reconnectTimer checkSelfPermission error");
                            }
                            reScan2Connect(device.getName());
                        } else {
                            errCnt = 0;
                            MyLog.e(TAG, "connect timeout,reboot ble ");
                            EventBus.getDefault().post(new MessageEvent("DISABLE_BLUETOOTH", ""));
                        }
                    }
                } catch (Exception e) {
                    MyLog.e(TAG, Log.getStackTraceString(e));
                }
            }
        }, 20000);
    }

    /**
     * Cancels and forgets the connect watchdog; with no timer pending it does nothing, so callers
     * invoke it unconditionally.
     */
    private void cancelReconnectTimer() {
        if (reconnectTimer != null) {
            reconnectTimer.cancel();
            reconnectTimer = null;
            Log.d(TAG, "cancelTimer: reconnectTimer");
        }
    }

    /**
     * Called from the connected callback after mBluetoothGatt holds the new gatt. It clears any
     * write lock left over from an earlier link so the later descriptor write is not made to wait,
     * pauses 100 ms, and then starts service discovery, whose result comes to
     * onServicesDiscovered.
     */
    private void onConnected(BluetoothDevice device) {
        if (ActivityCompat.checkSelfPermission(
                context, Manifest.permission.BLUETOOTH_CONNECT) !=
                PackageManager.PERMISSION_GRANTED) {
            MyLog.e(TAG, "onConnected checkSelfPermission error:BLUETOOTH_CONNECT ");
        }
        unlock();
        if (mBluetoothGatt != null) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            boolean state = mBluetoothGatt.discoverServices();

            MyLog.i(TAG, "开始发现服务: " + state);
        }
        // disconnectTime back at 0 marks the link as up again.
        disconnectTime = 0;
    }


    /**
     * gatt连接状态变化的回调
     */
    private final BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback() {
        volatile long lastWriteResultTime = 0;

        // Only a GATT_SUCCESS status updates bleConnectStatus and follows newState. Any other
        // status counts as a failed link, whatever newState says: the gatt is closed, its cache
        // refreshed, a rescan posted and the watchdog cancelled.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            BluetoothDevice device = gatt.getDevice();
            String name = device.getName();
            String address = device.getAddress();
            MyLog.w(TAG, "onConnectionStateChange,mac:%s name:%s newState:%s status:%s",
                    address,
                    name,
                    newState, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                gattErrorCnt = 0;
                bleConnectStatus = newState;
                if (BluetoothProfile.STATE_CONNECTED == newState) {
                    MyLog.i(TAG, "gatt连接成功,cost:" + (System.currentTimeMillis() - startConnectTime));
                    // mBluetoothGatt is assigned here rather than in connectDevice, so
                    // isBleConnected stays false until this callback arrives.
                    mBluetoothGatt = gatt;
                    // 连接成功，开始发现服务
                    onConnected(device);
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    disconnectTime = System.currentTimeMillis();
                    MyLog.w(TAG, "gatt连接断开:%s", TimeUtils.getNowString());
                    // RSSI polling is stopped in every state other than connected, so
                    // readRemoteRssi is not issued on a link that is going down.
                    disposeRssi("DISCONNECTED");
                    EventBus.getDefault().post(new MessageEvent("BT_GATT_DISCONNECTED", ""));
                    closeGatt(gatt, "gattDisconnect"); // 断开无需重扫，交由应用层决策
                } else if (newState == BluetoothProfile.STATE_CONNECTING) {
                    MyLog.i(TAG, "gatt连接中....");
                    disposeRssi("CONNECTING");
                } else if (newState == BluetoothProfile.STATE_DISCONNECTING) {
                    MyLog.i(TAG, "gatt连接断开中....");
                    disposeRssi("DISCONNECTING");
                }
            } else {
                Integer oldState = bleMacState.get(address);
                // 关闭gatt、清理缓存后重新扫描连接
                MyLog.e(TAG, "status != 0, gatt.disconnect() && gatt.close");
                closeGatt(gatt, "status=" + status);
                clearGattCache(gatt);
                reScan2Connect(device.getName());
                cancelReconnectTimer();
            }
            // Runs after both branches, so failed callbacks also leave their newState in the map.
            bleMacState.put(address, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            MyLog.i(TAG, "gatt服务发现: " + status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                try {
                    List<BluetoothGattService> services = gatt.getServices();
                    for (BluetoothGattService service : services) {
                        MyLog.i(TAG, "Service_UUID:" + service.getUuid());
                        List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
                        for (BluetoothGattCharacteristic characteristic : characteristics) {
                            MyLog.i(TAG, "characteristic: " + characteristic.getUuid().toString());
                        }
                    }
                    // 服务发现后，开启notify
                    Thread.sleep(300);
                    // enableNotification looks the service up on mBluetoothGatt, which the
                    // connected callback set to this same gatt.
                    enableNotification(gatt.getDevice());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // If the sleep is interrupted, notifications are never enabled, so the device
                    // is rescanned instead when the permission is present.
                    if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                        reScan2Connect(gatt.getDevice().getName());
                    }
                }
            }
        }

        // Marks the MTU step done and releases the lock taken in requestMtu; neither the status
        // nor the returned mtu is checked, so any reply unblocks sendData.
        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            MyLog.i(TAG, "收到mtu: " + mtu + ", cost:" + (System.currentTimeMillis() - startConnectTime));
            isMtuSeted = true;
            unlock();
        }

        // Reads the bytes as one unsigned big-endian number, so leading zero nibbles vanish:
        // {0x00, 0x0A} gives "a", not "000a", and an empty array gives "0".
        public String bytes2hex01(byte[] bytes) {
            BigInteger bigInteger = new BigInteger(1, bytes);
            return bigInteger.toString(16);
        }

        // Completes the notify step begun in enableNotification. Only the first success after a
        // connect is acted on, because connectDevice clears isOpenNotify; a failed status is
        // logged and leaves the lock set, so recovery comes from the lock timeout or the watchdog.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            MyLog.i(TAG, "onDescriptorWrite,status:" + status + " " + descriptor.getUuid().toString());
            if (status == BluetoothGatt.GATT_SUCCESS) {
                unlock();
                if (!isOpenNotify) {
                    isOpenNotify = true;
                    isMtuSeted = false; // 需要重新设定mtu
                    // Resetting errCnt here means only consecutive timeouts count toward the
                    // five-timeout limit.
                    errCnt = 0;
                    cancelReconnectTimer(); // notify 打开，关闭超时时间
                    MyLog.i(TAG, "打开notify成功, 发送消息: BT_GATT_CONNECT_OK, cost:" + (System.currentTimeMillis() - startConnectTime));
                    // isConnecting is cleared before the MTU exchange, so connectDevice accepts a
                    // new call from this point on.
                    isConnecting = false;
                    // After 100 ms, requestMtu is issued, and BT_GATT_CONNECT_OK is posted 100 ms
                    // later with the device and no data. The event can arrive before onMtuChanged;
                    // until that callback sets isMtuSeted, sendData returns early.
                    new Timer().schedule(new TimerTask() {
                        @Override
                        public void run() {
                            try {
                                requestMtu();
                                Thread.sleep(100);
                                EventBus.getDefault().post(new MessageEvent("BT_GATT_CONNECT_OK", gatt.getDevice(), null));
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }, 100);
                }
            } else {
                MyLog.e(TAG, "onDescriptorWrite error,status:" + status);
            }
        }

        // Only defers to the superclass; read results drive no state here.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            super.onCharacteristicRead(gatt, characteristic, value, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Stored for every write result, successful or not; either ends the write's lock.
            lastWriteResultTime = System.currentTimeMillis();
            unlock();
            // A failed status is only logged; the data is not resent.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                MyLog.e(TAG, "ble send fail: " + status);
            }
        }

        // Notifications from the characteristic enabled in enableNotification are forwarded as
        // BT_SOCKET_RECEIVE, carrying the device and the bytes read from the characteristic's
        // value.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            final byte[] data = characteristic.getValue();
            EventBus.getDefault().post(new MessageEvent("BT_SOCKET_RECEIVE", gatt.getDevice(), data));
        }

        // Each successful reading is posted as a bare Integer, so subscribers match on the Integer
        // type rather than on a MessageEvent.
        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, final int rssi, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                EventBus.getDefault().post(rssi);
            } else {
                MyLog.w(TAG, "rssistate:%s", status);
            }
        }
    };
    /**
     * 0 means no request is pending; otherwise it holds the time lock() was taken, which
     * checkLockTimeOut compares against a 5000 ms limit.
     */
    long lockTime = 0;
    volatile Timer reconnectTimer = null;
    /**
     * Delay in ms before a caller that found isWriting set tries again.
     */
    final int lockReWriteTime = 500;
    /**
     * Allows one GATT request in flight. It is set by lock() before each MTU request, descriptor
     * setup or characteristic write. It is cleared by the matching callback, by a request that
     * fails to start, or by disconnect and onConnected.
     */
    volatile boolean isWriting = false;
    volatile ReentrantLock reentrantLock = new ReentrantLock();

    /**
     * The info argument is not recorded; only the flag and its timestamp change.
     */
    private void lock(String info) {
        isWriting = true;
        lockTime = System.currentTimeMillis();
    }

    private void unlock() {
        isWriting = false;
        lockTime = 0;
    }

    /**
     * Asks for a 247-byte MTU once no other request holds the lock. While busy it reschedules
     * itself every 500 ms, and it gives up once checkLockTimeOut has torn the link down. Without
     * the permission it returns silently, leaving isMtuSeted false.
     */
    private void requestMtu() {
        MyLog.i(TAG, "requestMtu");
        try {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            if (isWriting) {
                if (checkLockTimeOut()) {
                    return;
                }
                Log.e(TAG, "requestMtu: wait");
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        requestMtu();
                    }
                }, lockReWriteTime);
                return;
            }
            lock("requestMtu");
            mBluetoothGatt.requestMtu(247);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears isConnecting so the next connectDevice is accepted, then asks the app to scan for the
     * name through BT_START_SCAN; the scan and the reconnect happen wherever that event is
     * handled.
     */
    private void reScan2Connect(String devName) {
        isConnecting = false;
        MyLog.w(TAG, "reScan2Connect:%s", devName);
        EventBus.getDefault().post(new MessageEvent("BT_START_SCAN", devName));
    }

    /**
     * Releases the given gatt's client resources; a null gatt is ignored, and without the
     * permission nothing is closed. It never touches mBluetoothGatt, so callers that need that
     * field cleared do it themselves.
     */
    private void closeGatt(BluetoothGatt gatt, String reason) {
        if (gatt != null) {
            try {
                MyLog.w(TAG, "closeGatt reason: " + reason);
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                    gatt.close();
                    MyLog.w(TAG, "closeGatt end:" + gatt.getDevice().getAddress());
                } else {
                    MyLog.e(TAG, "closeGatt checkSelfPermission error ");
                }
            } catch (Exception e) {
                MyLog.e(TAG, "close error: " + Log.getStackTraceString(e));
            }
        }
    }

    /**
     * Turns on notifications for the UUID_CHAR_WRITE characteristic, first locally and then by
     * writing its descriptor. If the service is absent it posts a rescan and stops. If the
     * descriptor is absent nothing happens, and the connect watchdog handles the stall.
     */
    private void enableNotification(BluetoothDevice device) {
        try {
            MyLog.i(TAG, "打开notify..");
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                MyLog.e(TAG, "enableNotification checkSelfPermission error:BLUETOOTH_CONNECT ");
            }
            BluetoothGattService rxService = mBluetoothGatt.getService(UUID_SERVER);
            if (rxService == null) {
                // The long toast is shown only when the local adapter's name is LMT; the rescan
                // happens in either case.
                if ("LMT".equals(mBluetoothAdapter.getName())) {
                    ToastUtils.showLong("操作过于频繁，请稍后重试");
                }
                MyLog.w(TAG, "打开通知失败! rxService == null, 重新扫描连接");
                reScan2Connect(device.getName());
                return;
            }
            BluetoothGattCharacteristic notifyCharacteristic = rxService.getCharacteristic(UUID_CHAR_WRITE);
            int charaProperties = notifyCharacteristic.getProperties();
            if ((charaProperties | BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                BluetoothGattDescriptor descriptor = notifyCharacteristic.getDescriptor(UUID_READ_DESCRIPTOR);
                if (descriptor != null) {
                    // Waits for the lock in the same way as requestMtu, retrying itself with the
                    // same device every 500 ms.
                    if (isWriting) {
                        if (checkLockTimeOut()) {
                            return;
                        }
                        Log.e(TAG, "writeDescriptor: wait");
                        new Timer().schedule(new TimerTask() {
                            @Override
                            public void run() {
                                enableNotification(device);
                            }
                        }, lockReWriteTime);
                        return;
                    }
                    lock("setCharacteristicNotification");
                    // setCharacteristicNotification enables local delivery to
                    // onCharacteristicChanged; if it reports false, it is tried once more after
                    // 100 ms.
                    boolean result = mBluetoothGatt.setCharacteristicNotification(notifyCharacteristic, true);
                    if (!result) {
                        MyLog.e(TAG, "setCharacteristicNotification:" + result);
                        Thread.sleep(100);
                        result = mBluetoothGatt.setCharacteristicNotification(notifyCharacteristic, true);
                    }
                    // The descriptor write's result arrives in onDescriptorWrite, which releases
                    // the lock taken above.
                    Thread.sleep(500);
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    if (mBluetoothGatt.writeDescriptor(descriptor)) {
                        MyLog.i(TAG, "打开notify end");
                    } else {
                        MyLog.w(TAG, "打开notify fail");
                    }
                }
            }
        } catch (Exception e) {
            MyLog.w(TAG, "enableNotification error:" + Log.getStackTraceString(e));
        }
    }

    /**
     * Returns true after releasing the lock, disconnecting and rescanning for connectDevName, but
     * only when a lock has been held over 5000 ms. For example, locked at t=0 and checked at 5500
     * ms gives true, while a check at 4800 ms returns false and the caller schedules another 500
     * ms retry. A lockTime of 0 never times out.
     */
    private boolean checkLockTimeOut() {
        if (lockTime != 0 && System.currentTimeMillis() - lockTime > 5000) {
            MyLog.e(TAG, "checkLockTimeOut, reScan2Connect");
            unlock();
            disconnect("checkLockTimeOut");
            reScan2Connect(connectDevName);
            return true;
        }
        return false;
    }

    /**
     * One write, started at once; the 100 ms delay only spaces repeats, and a count of 1 has none.
     */
    public void sendData(byte[] data) {
        sendData(data, 1, 100);
    }

    /**
     * Refuses to start unless the link is connected, notifications are on and the MTU step is
     * done, disposing any earlier repeat run in that case. intervalRange emits loopCount ticks,
     * the first at once and then one every delay ms; for example, loopCount 3 with delay 100
     * writes at about 0, 100 and 200 ms. Each tick rechecks readiness and ends the run once it is
     * lost.
     */
    public synchronized void sendData(final byte[] data, int loopCount, int delay) {
        if (!isBleConnected()) {
            Log.w(TAG, "sendData error, not connected ");
            if (sendDisposable != null && !sendDisposable.isDisposed()) sendDisposable.dispose();
            return;
        }
        if (!isOpenNotify) {
            Log.w(TAG, "sendData error, isOpenNotify = false");
            if (sendDisposable != null && !sendDisposable.isDisposed()) sendDisposable.dispose();
            return;
        }
        if (!isMtuSeted) {
            Log.w(TAG, "sendData error, isMtuSeted = false");
            if (sendDisposable != null && !sendDisposable.isDisposed()) sendDisposable.dispose();
            return;
        }
        try {
            // Each call replaces sendDisposable with its own subscription.
            sendDisposable = Observable.intervalRange(0, loopCount, 0, delay, TimeUnit.MILLISECONDS)
                    .subscribeOn(Schedulers.single())
                    .observeOn(Schedulers.io())
                    .subscribe((l) -> {
                        if (sendDisposable != null && sendDisposable.isDisposed()) return;
                        if (!isBleConnected() || !isOpenNotify || !isMtuSeted) {
                            Log.w(TAG, "sendData not connected");
                            if (sendDisposable != null && !sendDisposable.isDisposed())
                                sendDisposable.dispose();
                            sendDisposable = null;
                            return;
                        }
                        // Hex logging happens only for frames whose first byte equals Common.HEAD.
                        if (data[0] == Common.HEAD) {
                            Log.d(TAG, "sendData: " + data.length + " " + OutputStringUtil.toHexString(data));
                        }
                        writeRXCharacteristics(data);
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Performs one write of value to the UUID_CHAR_READ characteristic. Each readiness failure
     * clears the lock before returning, except the disabled-adapter check.
     */
    private synchronized void writeRXCharacteristics(byte[] value) {
        try {
            ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT);
            if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                MyLog.w(TAG, "writeRXCharacteristics 未打开蓝牙");
                return;
            }
            if (!isBleConnected()) {
                Log.w(TAG, "writeRXCharacteristics error, not connected ");
                unlock();
                return;
            }
            if (!isOpenNotify) {
                Log.w(TAG, "writeRXCharacteristics error, isOpenNotify = false");
                unlock();
                return;
            }
            if (!isMtuSeted) {
                Log.w(TAG, "writeRXCharacteristics error, isMtuSeted = false");
                unlock();
                return;
            }
            // 判断蓝牙是否ok
            if (mBluetoothGatt != null) {
                BluetoothGattService rxService = mBluetoothGatt.getService(UUID_SERVER);
                if (rxService == null) {
                    MyLog.w(TAG, "写入失败 RxService == null");
                    unlock();
                    return;
                }
                BluetoothGattCharacteristic txchar = rxService.getCharacteristic(UUID_CHAR_READ);
                // WRITE_TYPE_DEFAULT asks the peer for a response, which is what makes
                // onCharacteristicWrite fire and release the lock.
                txchar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                txchar.setValue(value);
                // Checks the system's view of the link as well as the flags. If the system reports
                // it down, the gatt is disconnected, closed and cleared, so isBleConnected turns
                // false for later sends.
                if (BluetoothProfile.STATE_CONNECTED == mBluetoothManager.getConnectionState(mBluetoothGatt.getDevice(), BluetoothProfile.GATT)) {
                    if (isWriting) {
                        if (checkLockTimeOut()) {
                            return;
                        }
                        MyLog.i(TAG, "ble send: wait " + value.length);
                        // A busy lock defers this write by 500 ms with the same bytes; deferrals
                        // repeat until the lock is released or checkLockTimeOut tears the link
                        // down.
                        new Timer().schedule(new TimerTask() {
                            @Override
                            public void run() {
                                writeRXCharacteristics(value); // 稍后重新写入
                            }
                        }, lockReWriteTime);
                        return;
                    }
                    lock("writeCharacteristic");
                    boolean state = mBluetoothGatt.writeCharacteristic(txchar);
                    // false means the write was not started, so no callback will release the lock
                    // and it is released here.
                    if (!state) {
                        MyLog.e(TAG, "ble send failed, state:" + state);
                        unlock();
                    }
                } else {
                    unlock();
                    MyLog.w(TAG, "ble send error, getConnectionState:notconnected");
                    disconnect("getConnectionState:notconnected");
                    closeGatt(mBluetoothGatt, "getConnectionState:notconnected");
                    mBluetoothGatt = null;
                }
            } else {
                unlock();
            }
        } catch (Exception e) {
            e.printStackTrace();
            unlock();
        }
    }

    /**
     * Asks the stack to disconnect but does not close; the close and BT_GATT_DISCONNECTED come
     * from the STATE_DISCONNECTED callback. mBluetoothGatt is kept, and is closed and cleared here
     * only if disconnect throws. The lock and isConnecting are reset whatever happens, which lets
     * a new connect start.
     */
    public void disconnect(String reason) {
        MyLog.e(TAG, "disconnect reason: " + reason);
        try {
            disposeRssi("disconnect:" + reason);
            if (mBluetoothGatt != null) {
                if (ActivityCompat.checkSelfPermission(
                        context, Manifest.permission.BLUETOOTH_CONNECT) ==
                        PackageManager.PERMISSION_GRANTED) {
                    mBluetoothGatt.disconnect();
                    MyLog.w(TAG, "disconnect end:" + mBluetoothGatt.getDevice().getAddress());
                } else {
                    MyLog.e(TAG, "disconnect checkSelfPermission error, : " + mBluetoothGatt);
                }
            }
        } catch (Exception e) {
            MyLog.e(TAG, "disconnect error: " + Log.getStackTraceString(e));
            closeGatt(mBluetoothGatt, "disconnect error");
            mBluetoothGatt = null;
        }
        unlock();
        isConnecting = false;
    }

    /**
     * All three must agree: the last successful callback reported connected, a gatt exists, and
     * the system manager reports that gatt's device as connected. The initial status of -1 gives
     * false before any callback.
     */
    public boolean isBleConnected() {
        if (bleConnectStatus == BluetoothProfile.STATE_CONNECTED && mBluetoothGatt != null
                && BluetoothProfile.STATE_CONNECTED ==
                mBluetoothManager.getConnectionState(mBluetoothGatt.getDevice(), BluetoothProfile.GATT)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Null unless isBleConnected holds.
     */
    public BluetoothDevice getConnectedDevice() {
        return isBleConnected() ? mBluetoothGatt.getDevice() : null;
    }

    public long getDisconnectTime() {
        return disconnectTime;
    }

    public void setDisconnectTime(long disconnectTime) {
        this.disconnectTime = disconnectTime;
    }

    /**
     * Stops RSSI polling if it is running; the reason is used only in the log line, and with
     * nothing running the call does nothing.
     */
    public synchronized void disposeRssi(String reason) {
        try {
            if (rssiDisposable != null && !rssiDisposable.isDisposed()) {
                rssiDisposable.dispose();
                rssiDisposable = null;
                MyLog.w(TAG, "停止获取RSSI:" + reason);
            }
        } catch (Exception e) {
            Log.e(TAG, "disposeRssi: ", e);
        }
    }

    public boolean isConnecting() {
        return isConnecting;
    }

    /**
     * Current RSSI polling subscription; null or disposed means no polling is running.
     */
    volatile Disposable rssiDisposable;

    /**
     * Restarts polling by disposing the old subscription and then requesting readRemoteRssi every
     * 40 ms, about 25 times a second, while the link is fully ready. Results arrive in
     * onReadRemoteRssi. Ticks while the link is not ready are skipped, but the interval keeps
     * running.
     */
    public synchronized void pollRssi(String reason) {
        disposeRssi("pollRssi");
        MyLog.i(TAG, "开始获取RSSI:" + reason);
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            MyLog.e(TAG, "pollRssi checkSelfPermission error");
        }
        rssiDisposable = Observable.interval(40, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.newThread())
                .subscribe((l) -> {
                    try {
                        if (isBleConnected() && isOpenNotify && isMtuSeted && mBluetoothGatt != null) {
                            mBluetoothGatt.readRemoteRssi();
                        }
                    } catch (Exception e) {
                        MyLog.e(TAG, Log.getStackTraceString(e));
                    }
                });
    }

    /**
     * When connected, restarts RSSI polling if its subscription is missing or disposed, for
     * example after a disconnect stopped it and the link has since come back.
     */
    public void checkBle() {
        if (isBleConnected()) {
            if (rssiDisposable == null || rssiDisposable.isDisposed()) {
                MyLog.w(TAG, "获取RSSI线程丢失，拉起");
                pollRssi("checkRssi");
            }
            Log.d(TAG, String.format("checkBle, isOpenNotify:%s isMtuSeted:%s", isOpenNotify, isMtuSeted));
        }
    }

    /**
     * 清理gatt缓存
     */
    public boolean clearGattCache(BluetoothGatt gatt) {
        // Invokes a public method named refresh on the gatt by reflection and returns its Boolean
        // result. getMethod throws NoSuchMethodException rather than returning null when no such
        // method exists, which lands in a catch below and yields false.
        try {
            MyLog.i(TAG, "clearGattCache start");
            Method refreshMethod = gatt.getClass().getMethod("refresh");
            if (refreshMethod != null) {
                refreshMethod.setAccessible(true);
                Boolean refreshed = (Boolean) refreshMethod.invoke(gatt);
                refreshMethod.setAccessible(false);
                MyLog.w(TAG, "clearGattCache end:" + refreshed + " mac:" + gatt.getDevice().getAddress());
                return refreshed;
            }
        } catch (NoSuchMethodException e) {
            MyLog.e(TAG, "clearGattCache error:" + Log.getStackTraceString(e));
        } catch (InvocationTargetException e) {
            MyLog.e(TAG, "clearGattCache error:" + Log.getStackTraceString(e));
        } catch (IllegalAccessException e) {
            MyLog.e(TAG, "clearGattCache error:" + Log.getStackTraceString(e));
        }
        return false;
    }


}
