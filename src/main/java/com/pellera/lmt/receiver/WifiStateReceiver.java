/*
 * Reacts to two Wi-Fi broadcasts. State changes are logged, and a fully disabled radio triggers an
 * ENABLE_WIFI event on EventBus; network changes are only logged, and other actions are ignored.
 */
package com.pellera.lmt.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.pellera.common.utils.MyLog;
import com.pellera.common.utils.eventbus.MessageEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * Logs Wi-Fi state and network changes; when Wi-Fi turns off it asks the service to turn it back
 * on, as the Bluetooth receiver does for Bluetooth.
 */
public class WifiStateReceiver extends BroadcastReceiver {
    private static final String TAG = "WifiStateReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
            // A missing extra reads as WIFI_STATE_UNKNOWN, which is logged and otherwise ignored.
            int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
            MyLog.w(TAG, "wifi state: " + state);
            // Only the final disabled state triggers re-enabling; the disabling, enabling and
            // enabled states are just logged.
            if (state == WifiManager.WIFI_STATE_DISABLED) {
                EventBus.getDefault().post(new MessageEvent("ENABLE_WIFI", ""));
            }
        } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
            // info may be null, in which case the word null is logged.
            NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            MyLog.w(TAG, "wifi network: " + (info == null ? "null" : info.getDetailedState()));
        }
    }
}
