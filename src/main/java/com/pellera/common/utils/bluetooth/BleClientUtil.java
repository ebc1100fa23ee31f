/*
 * Runs the device as a BLE peripheral that other devices connect to. startBroadcast begins
 * connectable advertising, and advertiseCallback.onStartSuccess then opens a GATT server with one
 * primary service. That service has a characteristic that centrals write into, whose bytes are
 * posted on EventBus as BT_SOCKET_RECEIVE, and a notify characteristic that sendData pushes bytes
 * through. The isBroadcasting and isServiceAdded flags and the bluetoothGattServer field are
 * shared by the callbacks, sendData and stopBroadcast. stopBroadcast closes the server, stops
 * advertising and resets the flags so the next start opens a fresh server.
 */
package com.pellera.common.utils.bluetooth;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.AdvertisingSet;
import android.bluetooth.le.AdvertisingSetCallback;
import android.bluetooth.le.AdvertisingSetParameters;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.PeriodicAdvertisingParameters;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.ParcelUuid;

import androidx.core.app.ActivityCompat;

import com.blankj.utilcode.util.ToastUtils;
import com.pellera.common.utils.CommUtil;
import com.pellera.common.utils.MyLog;
import com.pellera.common.utils.OutputStringUtil;
import com.pellera.common.utils.eventbus.MessageEvent;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

/**
 * 供被连接方使用
 */
public class BleClientUtil {
    private String TAG = BleClientUtil.class.getSimpleName();
    /**
     * Singleton slot for getInstance; volatile so the double-checked locking there never hands out
     * a half-built instance.
     */
    private static volatile BleClientUtil bleClientUtil;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothManager mBluetoothManager;
    /**
     * Service UUID advertised in the scan response and used for the primary GATT service that
     * initServices builds.
     */
    public static UUID UUID_SERVER = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * Despite its name, this UUID belongs to the characteristic with write properties, which is
     * the one centrals write their data into.
     */
    public static UUID UUID_CHAR_READ = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * Despite its name, this UUID belongs to the notify-only characteristic that
     * onResponseToClient uses to push data to a connected central.
     */
    public static UUID UUID_CHAR_WRITE = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * UUID of the descriptor attached to the notify characteristic; centrals write it to
     * subscribe, and onDescriptorWriteRequest acknowledges those writes.
     */
    public static UUID UUID_READ_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    BluetoothLeAdvertiser bluetoothLeAdvertiser;
    /**
     * Opened in initServices, then cleared and set to null in stopBroadcast; while it is null,
     * onResponseToClient drops every send.
     */
    private BluetoothGattServer bluetoothGattServer;
    /**
     * Both are assigned in initServices; characteristicWrite stays null until the first successful
     * advertising start.
     */
    private BluetoothGattCharacteristic characteristicRead, characteristicWrite;

    AdvertiseSettings advertiseSettings;
    AdvertiseData advertiseData;
    AdvertiseData scanResponseData;

    Context context;
    /**
     * Holds only the latest sendData subscription; each call overwrites it and leaves earlier
     * subscriptions running.
     */
    Disposable sendDisposable;
    PeriodicAdvertisingParameters periodicAdvertisingParameters;
    private BluetoothGatt mBluetoothGatt;

    /**
     * Builds the advertising configuration only and touches no Bluetooth hardware; the adapter and
     * advertiser are fetched later in startBroadcast.
     */
    public BleClientUtil(Context context) {
        this.context = context;
        // Connectable so centrals can open a GATT connection after seeing the advertisement; a
        // timeout of 0 keeps advertising until stopBroadcast stops it.
        advertiseSettings = new AdvertiseSettings.Builder()
                .setConnectable(true)
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED)
                .setTimeout(0) //0代表一直广播
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM)
                .build();

        new AdvertisingSetParameters.Builder()
                .setConnectable(true)
                .setInterval(500)
                .build();

        // The primary advertising packet carries no extra fields, so the service UUID and name
        // ride in the scan response instead.
        advertiseData = new AdvertiseData.Builder()
                .setIncludeTxPowerLevel(false) //包含发射功率等级
                .build();
        // Size check for the 31-byte scan response: the 128-bit UUID takes 1+1+16=18 bytes, TX
        // power 1+1+1=3, and the name "lmt" 1+1+3=5, for 26 in total. A longer adapter name can
        // push it past 31 and cause ADVERTISE_FAILED_DATA_TOO_LARGE.
        scanResponseData = new AdvertiseData.Builder()
                .addServiceUuid(new ParcelUuid(UUID_SERVER))
                .setIncludeDeviceName(true) //包含蓝牙名称
                .setIncludeTxPowerLevel(true) //包含发射功率等级
                .build();

        periodicAdvertisingParameters = new PeriodicAdvertisingParameters.Builder()
                .setInterval(500)
                .build();
    }

    /**
     * Only the first call's context is kept; later calls return the same instance and ignore their
     * argument.
     */
    public static BleClientUtil getInstance(Context context) {
        if (bleClientUtil == null) {
            synchronized (BleClientUtil.class) {
                if (bleClientUtil == null) {
                    bleClientUtil = new BleClientUtil(context);
                }
            }
        }
        return bleClientUtil;
    }

    /***
     * 处理客户端连接回调
     */
    private BluetoothGattServerCallback bluetoothGattServerCallback = new BluetoothGattServerCallback() {

        // Only logs; connection state is not stored, so sendData needs the caller to supply a
        // device that is still connected.
        @Override
        public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
            super.onConnectionStateChange(device, status, newState);
            if (newState == BluetoothGattServer.STATE_CONNECTED) {
                MyLog.d(TAG, "gatt server 已连接 %s %s ", CommUtil.getBleName(context, device), device.getAddress());
            } else if (newState == BluetoothGattServer.STATE_DISCONNECTED) {
                MyLog.e(TAG, "gatt server 已断开 %s %s ", CommUtil.getBleName(context, device), device.getAddress());
            }
        }

        @Override
        public void onServiceAdded(int status, BluetoothGattService service) {
            super.onServiceAdded(status, service);
            MyLog.d(TAG, String.format("onServiceAdded: status = %s uuid:%s", status, service.getUuid()));
        }

        // Always answers with GATT_SUCCESS, echoing the requested offset and sending the
        // characteristic's whole current value.
        @Override
        public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic characteristic) {
            MyLog.d(TAG, String.format("onCharacteristicReadRequest：device name = %s, address = %s", CommUtil.getBleName(context, device), device.getAddress()));
            MyLog.d(TAG, String.format("onCharacteristicReadRequest：requestId = %s, offset = %s", requestId, offset));
            ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT);
            bluetoothGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, characteristic.getValue());
        }

        // Every characteristic write is answered with GATT_SUCCESS and an echo of the written
        // bytes. The bytes are then posted as BT_SOCKET_RECEIVE with the sending device, and the
        // characteristic UUID is not checked.
        @Override
        public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
            MyLog.d(TAG, String.format("3.读取：device name = %s, address = %s len:%s %s", CommUtil.getBleName(context, device), device.getAddress(), value.length, OutputStringUtil.toHexString(value)));
            ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT);
            bluetoothGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
            // Posted after the response is sent, so EventBus subscribers see the data only once
            // the write has been acknowledged.
            EventBus.getDefault().post(new MessageEvent("BT_SOCKET_RECEIVE", device, value)); //接收数据
        }

        // Acknowledges descriptor writes, including notification subscriptions, without storing
        // the value. No state records whether a central subscribed, so onResponseToClient notifies
        // regardless.
        @Override
        public void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
            MyLog.d(TAG, String.format("2.onDescriptorWriteRequest：device name = %s, address = %s", CommUtil.getBleName(context, device), device.getAddress()));

            ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT);
            bluetoothGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
        }

        @Override
        public void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattDescriptor descriptor) {
            MyLog.e(TAG, String.format("onDescriptorReadRequest：device name = %s, address = %s", CommUtil.getBleName(context, device), device.getAddress()));
            MyLog.e(TAG, String.format("onDescriptorReadRequest：requestId = %s", requestId));

            ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT);
            // Succeeds with a null value, so a read of the descriptor returns no bytes.
            bluetoothGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, null);

        }

        // Called after each notifyCharacteristicChanged from onResponseToClient is delivered; only
        // logs the status.
        @Override
        public void onNotificationSent(BluetoothDevice device, int status) {
            super.onNotificationSent(device, status);
            MyLog.d(TAG, String.format("5.onNotificationSent：device name = %s, address = %s", CommUtil.getBleName(context, device), device.getAddress()));
            MyLog.d(TAG, String.format("5.onNotificationSent：status = %s", status));
        }

        // The negotiated MTU is only logged, and no field keeps it.
        @Override
        public void onMtuChanged(BluetoothDevice device, int mtu) {
            super.onMtuChanged(device, mtu);
            MyLog.e(TAG, String.format("onMtuChanged：mtu = %s", mtu));
        }

        @Override
        public void onExecuteWrite(BluetoothDevice device, int requestId, boolean execute) {
            super.onExecuteWrite(device, requestId, execute);
            MyLog.e(TAG, String.format("onExecuteWrite：requestId = %s", requestId));
        }
    };

    /**
     * Makes sure onStartSuccess builds the GATT service only once per advertising session;
     * stopBroadcast resets it when it stops the advertiser.
     */
    volatile boolean isServiceAdded = false;
    /**
     * Set true in onStartSuccess and false on failure or stop; stopBroadcast does nothing while it
     * is false.
     */
    volatile boolean isBroadcasting = false;

    /**
     * A missing permission is only logged and the start goes ahead anyway. The result comes later
     * through advertiseCallback, not through this method.
     */
    public void startBroadcast() {
        // 检查权限
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            MyLog.e(TAG, "startBroadcast checkSelfPermission error:BLUETOOTH_CONNECT ");
        }

        // mBluetoothManager is also used by initServices, so startBroadcast must run before
        // advertising succeeds and the server is opened.
        mBluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        // This adapter name is what setIncludeDeviceName puts into the scan response.
        mBluetoothAdapter.setName("lmt");
        bluetoothLeAdvertiser = mBluetoothAdapter.getBluetoothLeAdvertiser();
        // A null advertiser triggers a retry every 1000 ms with no limit, each on a new Timer,
        // until an advertiser is available.
        if (bluetoothLeAdvertiser == null) {
            MyLog.e(TAG, "BluetoothLeAdvertiser为null,重试");
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    startBroadcast();
                }
            }, 1000);
            return;
        } else {
            MyLog.d(TAG, "开启广播: ");
        }
        try {
            // Asynchronous: success or failure is reported to advertiseCallback. A thrown
            // exception is only logged, and the flags stay unchanged.
            bluetoothLeAdvertiser.startAdvertising(advertiseSettings, advertiseData, scanResponseData, advertiseCallback);
        } catch (Exception ex) {
            MyLog.e(TAG, "startBroadcast", ex);
        }
    }

    /**
     * Teardown order is: post BT_BROADCAST_END, clear and close the GATT server, stop advertising,
     * wait 100 ms, then clear isBroadcasting. If advertising never succeeded, the method returns
     * at once and nothing is torn down.
     */
    public void stopBroadcast() {
        if (!isBroadcasting) {
            return;
        }
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
            MyLog.e(TAG, "stopBroadcast checkSelfPermission error:BLUETOOTH_CONNECT ");
        }
        MyLog.d(TAG, "停止广播: ");
        EventBus.getDefault().post(new MessageEvent("BT_BROADCAST_END", ""));
        try {
            if (bluetoothGattServer != null) {
                // Services are cleared before close. Nulling the field makes later sends return
                // early and lets initServices open a new server next time.
                bluetoothGattServer.clearServices();
                bluetoothGattServer.close();
                bluetoothGattServer = null;
                MyLog.e(TAG, "bluetoothGattServer.close() ");
            }
        } catch (Exception ex) {
            MyLog.e(TAG, "stopBroadcast", ex);
        }


        try {
            if (bluetoothLeAdvertiser != null && advertiseCallback != null) {
                bluetoothLeAdvertiser.stopAdvertising(advertiseCallback);
                // Nulling the advertiser makes startBroadcast fetch a fresh one. Resetting
                // isServiceAdded here lets the next onStartSuccess rebuild the service.
                bluetoothLeAdvertiser = null;
                isServiceAdded = false;
            }

            // Blocks the calling thread for 100 ms before isBroadcasting is cleared.
            Thread.sleep(100);
        } catch (Exception ex) {
            MyLog.e(TAG, "stopBroadcast", ex);
        }
        isBroadcasting = false;
    }


    /***
     * 初始化service
     */
    private void initServices() {
        // Called only from onStartSuccess. It opens the server through the mBluetoothManager set
        // in startBroadcast, then builds the service with one writable characteristic and one
        // notify characteristic carrying its subscribe descriptor.
        MyLog.d(TAG, "initServices: ");
        // 检查必需的权限
        ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN);
        // If this returns null, the method shows a toast and returns. The caller still sets
        // isServiceAdded, so no retry happens until stopBroadcast resets it.
        bluetoothGattServer = mBluetoothManager.openGattServer(context, bluetoothGattServerCallback);
        if (bluetoothGattServer == null) {
            MyLog.e(TAG, "openGattServer error: bluetoothGattServer == null");
            ToastUtils.showLong("蓝牙广播开启失败，请重新打开应用重试");
            return;
        }
        BluetoothGattService service = new BluetoothGattService(UUID_SERVER, BluetoothGattService.SERVICE_TYPE_PRIMARY);

        //可写，可写无response
        characteristicRead = new BluetoothGattCharacteristic(UUID_CHAR_READ,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);

        // This characteristic accepts writes both with and without response; incoming bytes arrive
        // at onCharacteristicWriteRequest.
        service.addCharacteristic(characteristicRead);


        //notify可通知改变
        characteristicWrite = new BluetoothGattCharacteristic(UUID_CHAR_WRITE,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        // Centrals write this descriptor to turn on notifications for characteristicWrite.
        BluetoothGattDescriptor descriptor = new BluetoothGattDescriptor(UUID_READ_DESCRIPTOR, BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristicWrite.addDescriptor(descriptor);
        service.addCharacteristic(characteristicWrite);

        // The returned flag only says whether the request was accepted; the final status arrives
        // in onServiceAdded.
        boolean isSuccess = bluetoothGattServer.addService(service);//添加服务
        MyLog.d(TAG, "2. 服务初始化:%s ", isSuccess);
    }

    /***
     * 开启广播回调
     */
    AdvertiseCallback advertiseCallback = new AdvertiseCallback() {
        @Override
        public void onStartSuccess(AdvertiseSettings settingInEffect) {
            MyLog.d(TAG, "开启广播 成功:");
            // The flag is set before the event is posted, so a subscriber reacting to
            // BT_BROADCAST_START sees isBroadcasting as true.
            isBroadcasting = true;
            EventBus.getDefault().post(new MessageEvent("BT_BROADCAST_START", ""));
            if (settingInEffect != null) {
                MyLog.d(TAG, "onStartSuccess TxPowerLv="
                        + settingInEffect.getTxPowerLevel()
                        + " mode=" + settingInEffect.getMode()
                        + " timeout=" + settingInEffect.getTimeout());
            } else {
                MyLog.d(TAG, "onStartSuccess, settingInEffect is null");
            }
            // Guards against a second server when advertising restarts without stopBroadcast,
            // because the flag survives until stopBroadcast resets it.
            if (!isServiceAdded) {
                initServices();
                isServiceAdded = true;
            }
        }

        @Override
        public void onStartFailure(int errorCode) {
            // Every failure code ends in the DISABLE_BLUETOOTH event and a toast; a code not
            // matched below only skips the detail log.
            MyLog.e(TAG, "开启广播 失败: " + errorCode);
            isBroadcasting = false;
            if (errorCode == ADVERTISE_FAILED_DATA_TOO_LARGE) {
                MyLog.e(TAG, "Failed to start advertising as the advertise data to be broadcasted is larger than 31 bytes.");
            } else if (errorCode == ADVERTISE_FAILED_TOO_MANY_ADVERTISERS) {
                MyLog.e(TAG, "Failed to start advertising because no advertising instance is available.");
            } else if (errorCode == ADVERTISE_FAILED_ALREADY_STARTED) {
                MyLog.e(TAG, "Failed to start advertising as the advertising is already started");
            } else if (errorCode == ADVERTISE_FAILED_INTERNAL_ERROR) {
                MyLog.e(TAG, "Operation failed due to an internal error");
            } else if (errorCode == ADVERTISE_FAILED_FEATURE_UNSUPPORTED) {
                MyLog.e(TAG, "This feature is not supported on this platform");
            }
            // 统一处理
            EventBus.getDefault().post(new MessageEvent("DISABLE_BLUETOOTH", ""));
            ToastUtils.showShort("蓝牙广播失败，重启蓝牙中");
        }
    };
    /**
     * Each override calls super and logs; none of them changes state in this class.
     */
    AdvertisingSetCallback advertisingSetCallback = new AdvertisingSetCallback() {
        @Override
        public void onAdvertisingSetStarted(AdvertisingSet advertisingSet, int txPower, int status) {
            super.onAdvertisingSetStarted(advertisingSet, txPower, status);
            MyLog.e(TAG, "onAdvertisingSetStarted: ");
        }

        @Override
        public void onAdvertisingSetStopped(AdvertisingSet advertisingSet) {
            super.onAdvertisingSetStopped(advertisingSet);
            MyLog.e(TAG, "onAdvertisingSetStopped: ");
        }

        @Override
        public void onAdvertisingEnabled(AdvertisingSet advertisingSet, boolean enable, int status) {
            super.onAdvertisingEnabled(advertisingSet, enable, status);
            MyLog.d(TAG, "onAdvertisingEnabled: ");
        }

        @Override
        public void onAdvertisingDataSet(AdvertisingSet advertisingSet, int status) {
            super.onAdvertisingDataSet(advertisingSet, status);
            MyLog.d(TAG, "onAdvertisingDataSet: ");
        }

        @Override
        public void onScanResponseDataSet(AdvertisingSet advertisingSet, int status) {
            super.onScanResponseDataSet(advertisingSet, status);
            MyLog.d(TAG, "onScanResponseDataSet: ");
        }

        @Override
        public void onAdvertisingParametersUpdated(AdvertisingSet advertisingSet, int txPower, int status) {
            super.onAdvertisingParametersUpdated(advertisingSet, txPower, status);
            MyLog.d(TAG, "onAdvertisingParametersUpdated: ");
        }

        @Override
        public void onPeriodicAdvertisingParametersUpdated(AdvertisingSet advertisingSet, int status) {
            super.onPeriodicAdvertisingParametersUpdated(advertisingSet, status);
            MyLog.d(TAG, "onPeriodicAdvertisingParametersUpdated: ");
        }

        @Override
        public void onPeriodicAdvertisingDataSet(AdvertisingSet advertisingSet, int status) {
            super.onPeriodicAdvertisingDataSet(advertisingSet, status);
            MyLog.d(TAG, "onPeriodicAdvertisingDataSet: ");
        }

        @Override
        public void onPeriodicAdvertisingEnabled(AdvertisingSet advertisingSet, boolean enable, int status) {
            super.onPeriodicAdvertisingEnabled(advertisingSet, enable, status);
            MyLog.d(TAG, "onPeriodicAdvertisingEnabled: ");
        }
    };


    /***
     * 通知客户端响应
     */
    private synchronized void onResponseToClient(BluetoothDevice device, byte[] value) {
        // synchronized so that setValue and notify from concurrent sendData runs stay paired, and
        // one send cannot replace the value before another's notify. device and value must be
        // non-null, because the log line dereferences both before the null checks.
        ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN);
        MyLog.d(TAG, String.format("4.onResponseToClient：device name = %s, address = %s bytes:%s", CommUtil.getBleName(context, device), device.getAddress(), value.length));
        if (characteristicWrite == null) {
            MyLog.e(TAG, "onResponseToClient characteristicWrite == null");
            return;
        }
        if (bluetoothGattServer == null) {
            MyLog.e(TAG, "onResponseToClient bluetoothGattServer == null");
            return;
        }
        characteristicWrite.setValue(value);
        // Passing false sends a notification, not an indication, so the central returns no
        // confirmation; isSend only reports whether the send was queued.
        boolean isSend = bluetoothGattServer.notifyCharacteristicChanged(device, characteristicWrite, false);
        MyLog.d(TAG, "onResponseToClient.响应:" + isSend);
    }

    /***
     * 发送数据
     */
    public void sendData(BluetoothDevice device, byte[] data) {
        // Default: one send, 100 ms after the call.
        sendData(device, data, 1, 100);
    }


    /**
     * Emits sendCount ticks, the first after 100 ms and then one every delay ms, and each tick
     * notifies the same data. For example, sendCount 3 with delay 50 sends at 100, 150 and 200 ms.
     * A count of 0 sends nothing, and a negative count throws IllegalArgumentException, which is
     * caught and printed here.
     */
    public void sendData(BluetoothDevice device, byte[] data, int sendCount, int delay) {
        try {

            // Timing runs on the single scheduler and each notify runs on an io thread; the
            // synchronized onResponseToClient serializes overlapping sends.
            sendDisposable = Observable.intervalRange(0, sendCount, 100, delay, TimeUnit.MILLISECONDS)
                    .subscribeOn(Schedulers.single()).observeOn(Schedulers.io())
                    .subscribe(p -> {
                        onResponseToClient(device, data);
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
