/*
 * Shows the phone's identity, store, host, Bluetooth, MQTT and Wi-Fi state, read from
 * LmtApplication's static fields and helper utilities, and redraws it when a state-change event
 * arrives on EventBus. The subscription lasts from onCreate to onDestroy, so events also update
 * the views while the activity is paused. The service panel and the call button only post events;
 * the work happens in whatever subscribes to them.
 */
package com.pellera.lmt.activity;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.view.View;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.NetworkUtils;
import com.pellera.common.Common;
import com.pellera.common.model.LmtHost;
import com.pellera.common.utils.CommUtil;
import com.pellera.common.utils.MyLog;
import com.pellera.common.utils.bluetooth.BleCenterUtil;
import com.pellera.common.utils.eventbus.MessageEvent;
import com.pellera.lmt.LmtApplication;
import com.pellera.lmt.databinding.ActivityMainBinding;
import com.pellera.lmt.utils.MqttUtil;
import com.pellera.lmt.utils.MyUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Main screen: shows the phone's binding and link state, refreshed by the events the app posts,
 * and a hidden service panel (long press on the logo) whose buttons post the restart events.
 */
public class MainActivity extends Activity {
    private static final String TAG = "MainActivity";
    private ActivityMainBinding binding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityMainBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // The long press only shows the panel; nothing here hides it again.
        binding.logo.setOnLongClickListener(v -> {
            binding.hide.llHide.setVisibility(View.VISIBLE);
            return true;
        });
        binding.hide.btRebootApp.setOnClickListener(v -> post("REBOOT"));
        binding.hide.btRebootBle.setOnClickListener(v -> post("DISABLE_BLUETOOTH"));
        // Wi-Fi is restarted as two events, disable then enable, while the Bluetooth button posts
        // only a disable.
        binding.hide.btRebootWifi.setOnClickListener(v -> {
            post("DISABLE_WIFI");
            post("ENABLE_WIFI");
        });
        // The switch is set from the static flag before the listener is attached, so this initial
        // setChecked does not write the flag back.
        binding.hide.switchDemo.setChecked(LmtApplication.isShowDebug);
        binding.hide.switchDemo.setOnCheckedChangeListener(
                (button, checked) -> LmtApplication.isShowDebug = checked);
        binding.btCallHost.setOnClickListener(v -> callHost());

        // Registering before the first refresh means any state event posted from here on triggers
        // another refresh. It is paired with unregister in onDestroy.
        EventBus.getDefault().register(this);
        refresh();
    }

    @Override
    protected void onResume() {
        super.onResume();
        LmtApplication.isForeGround = true;
        // Refreshes values that no event reports, such as the IP and the Wi-Fi SSID, each time the
        // screen comes back.
        refresh();
    }

    @Override
    protected void onPause() {
        super.onPause();
        LmtApplication.isForeGround = false;
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Runs on the main thread because it writes views. message must not be null, since a switch on
     * a null String throws NullPointerException; names not listed are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(MessageEvent m) {
        switch (m.getMessage()) {
            case "GET_INFO_BY_PHONE_ID_OK":
            case "GET_INFO_BY_PHONE_ID_FAIL":
            case "IS_WORK_CHANGED":
            case "MQTT_CONNECT_SUCCESS":
            case "MQTT_DISCONNECT":
            case "BT_GATT_CONNECT_OK":
            case "BT_GATT_DISCONNECTED":
                refresh();
                break;
            case "RSSI_VALUE":
                binding.rssi.setText("RSSI: " + m.getContent());
                break;
            // The broadcast labels replace the Bluetooth MAC line only until the next refresh,
            // which writes the MAC back into the same view.
            case "BT_BROADCAST_START":
                binding.ble.setText("蓝牙: 广播中");
                break;
            case "BT_BROADCAST_END":
                binding.ble.setText("蓝牙: 广播结束");
                break;
        }
    }

    /**
     * Reads everything fresh from static application state, so it can run any number of times.
     * Only the first entry of hostList is shown; an empty list or a missing store shows an empty
     * name.
     */
    private void refresh() {
        binding.sn.setText("SN: " + LmtApplication.phone.getPhoneId());
        binding.model.setText("型号: " + LmtApplication.phone.getPhoneModel());
        binding.versionName.setText("版本: " + AppUtils.getAppVersionName());
        binding.ip.setText("IP: " + NetworkUtils.getIpAddressByWifi());
        binding.store.setText("门店: " + (LmtApplication.store == null ? "" : LmtApplication.store.getStoreName()));
        binding.storeState.setText("门店状态: " + (MyUtil.isStoreWork() ? "启用" : "停用"));
        LmtHost host = LmtApplication.hostList.isEmpty() ? null : LmtApplication.hostList.get(0);
        binding.host.setText("主机: " + (host == null ? "" : host.getHostName()));
        // The host counts as enabled when either isAWork or isBWork is true.
        binding.hostState.setText("主机状态: " + (MyUtil.isAWork() || MyUtil.isBWork() ? "启用" : "停用"));
        binding.phoneState.setText("手机状态: " + (MyUtil.isPhoneWork() ? "启用" : "停用"));
        binding.work.setText("工作: " + (MyUtil.isAllWork() ? "工作中" : "未工作"));
        binding.dutyTime.setText("营业时间: " + (LmtApplication.store == null ? "" : MyUtil.getWorkTime()));
        BluetoothDevice device = BleCenterUtil.getInstance(this).getConnectedDevice();
        binding.ble.setText("蓝牙: " + LmtApplication.phone.getBleMac());
        binding.bleState.setText("蓝牙连接: " + (device == null ? "未连接" : device.getAddress()));
        binding.mqtt.setText("MQTT: " + (MqttUtil.getInstance().isConnected() ? "已连接" : "未连接"));
        binding.wifiState.setText("WiFi: " + (NetworkUtils.isWifiConnected() ? NetworkUtils.getSSID() : "未连接"));
    }

    /** Sends the call frame AA 04 phoneId(20) 0D to the connected host, if one is connected. */
    private void callHost() {
        BluetoothDevice device = BleCenterUtil.getInstance(this).getConnectedDevice();
        if (device == null) {
            MyLog.w(TAG, "callHost: no host connected");
            return;
        }
        // Nothing is sent directly here: the frame goes out as a BT_SOCKET_SEND event that carries
        // the connected device.
        byte[] cmd = new byte[23];
        cmd[0] = Common.HEAD;
        cmd[1] = Common.CMD_CALL;
        CommUtil.arraycopy(LmtApplication.phone.getPhoneId(), 0, cmd, 2, 20);
        cmd[22] = Common.TAIL;
        EventBus.getDefault().post(new MessageEvent("BT_SOCKET_SEND", device, cmd));
    }

    /**
     * Posts a name-only event whose content is an empty string rather than null.
     */
    private void post(String message) {
        EventBus.getDefault().post(new MessageEvent(message, ""));
    }
}
