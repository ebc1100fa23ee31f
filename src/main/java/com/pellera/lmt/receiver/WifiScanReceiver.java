/*
 * Turns Wi-Fi scan results into fingerprint lines. For each scan-results broadcast, a pooled
 * worker checks location permission and records the level of every AP whose SSID contains lmt_.
 * For each such AP matched to a host, it appends the host's three BLE readings and the AP's BSSID
 * and level to one line, which is kept in wifiFingerList when anything matched. The pass also
 * records 802.11mc responders and the strongest matched level; RTT state broadcasts only log
 * availability.
 */
package com.pellera.lmt.receiver;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.net.wifi.rtt.WifiRttManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.blankj.utilcode.util.StringUtils;
import com.blankj.utilcode.util.ThreadUtils;
import com.blankj.utilcode.util.TimeUtils;
import com.pellera.common.Common;
import com.pellera.common.model.LmtHost;
import com.pellera.common.utils.MyLog;
import com.pellera.lmt.LmtApplication;
import com.pellera.lmt.utils.ScanDevices;
import com.tencent.mmkv.MMKV;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class WifiScanReceiver extends BroadcastReceiver {
    private static final String TAG = "WifiScanReceiver";


    /**
     * The list is static, so every receiver instance appends to the same one; each entry is a
     * timestamp followed by key=value pairs and ends in CRLF.
     */
    public static CopyOnWriteArrayList<String> wifiFingerList = new CopyOnWriteArrayList<String>();

    private volatile ConcurrentHashMap<String, Integer> wifiScanMap = new ConcurrentHashMap<String, Integer>();


    /**
     * This is assigned only when a scan-results broadcast arrives, so the RTT state branch logs
     * unavailable on an instance that has not yet handled one.
     */
    WifiRttManager wifiRttManager;

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            wifiRttManager = (WifiRttManager) context.getSystemService(Context.WIFI_RTT_RANGING_SERVICE);
            ThreadUtils.getCachedPool().submit(new Runnable() {
                @Override
                public void run() {
                    if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        MyLog.e(TAG, "WifiScanReceiver checkSelfPermission error");
                        return;
                    }
                    List<ScanResult> wifiScanList = wifiManager.getScanResults();

                    wifiScanMap.clear();

                    //记录WIFI扫描的时间
                    String line = "'" + TimeUtils.getNowString(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")) + "," ;
                    int count = 0;
                    for (ScanResult scanResult : wifiScanList) {
                        // The SSID filter is case-insensitive, and so is the removal of the "lmt_"
                        // prefix below: "LMT_A1" is compared with the host ID as "A1".
                        if (!StringUtils.isTrimEmpty(scanResult.SSID) && scanResult.SSID.toUpperCase().contains("lmt_".toUpperCase())) {

                            //记录wifi信号强度
                            wifiScanMap.put(scanResult.BSSID, scanResult.level);

                            // Hosts of type B are skipped, as are hosts without an ID; the break
                            // below stops at the first match, so a scan result adds at most one
                            // segment and counts once.
                            for (LmtHost lmtHost : LmtApplication.allHost) {
                                //排除基站
                                if("B".equalsIgnoreCase(lmtHost.getHostType())){
                                    continue;
                                }
                                if (StringUtils.isEmpty(lmtHost.getHostId())) {
                                    continue;
                                }
                                // Matching is by containment after the prefix is dropped: SSID
                                // lmt_a1 becomes A1 and matches any host whose upper-cased ID
                                // contains A1, such as X-A1.
                                if (lmtHost.getHostId().toUpperCase().contains(scanResult.SSID.toUpperCase().replace("LMT_",""))) {

                                    // Appends mac=value for the host's three BLE MACs, read from
                                    // ScanDevices.scanMap with a null MAC looked up as an empty
                                    // string, then BSSID=level, with each pair followed by a
                                    // comma.
                                    line +=

                                            lmtHost.getBle1Mac() + "=" + ScanDevices.scanMap.get(StringUtils.null2Length0(lmtHost.getBle1Mac())) + ","
                                            + lmtHost.getBle2Mac() + "=" + ScanDevices.scanMap.get(StringUtils.null2Length0(lmtHost.getBle2Mac())) + ","
                                            + lmtHost.getBle3Mac() + "=" + ScanDevices.scanMap.get(StringUtils.null2Length0(lmtHost.getBle3Mac())) + ","
                                            +  scanResult.BSSID + "=" + scanResult.level + ","
                                    ;
                                    count++;
                                    // wifirssi holds the strongest matched level so far and
                                    // defaults to -99: a stored -70 is replaced by -65 but not by
                                    // -80.
                                    if (scanResult.level > MMKV.defaultMMKV().getInt("wifirssi", -99)) {
                                        MMKV.defaultMMKV().putInt("wifirssi", scanResult.level);
                                    }
                                    break;
                                }
                            }
                        }
                        //记录支持80211mc的wifi
                        if(scanResult.is80211mcResponder()){
                            Common.rttSupportedAPs.put(scanResult.SSID,scanResult);
                        }
                    }
                    line+="\r\n";
                    // A scan with no matched host leaves only the timestamp, so that line is
                    // dropped.
                    if (count > 0) {
                        wifiFingerList.add(line);
                    }
                }
            });
        }else if(WifiRttManager.ACTION_WIFI_RTT_STATE_CHANGED.equalsIgnoreCase(action)){
            Log.d(TAG, "ACTION_WIFI_RTT_STATE_CHANGED: "+intent.getDataString());
            if(wifiRttManager!=null && wifiRttManager.isAvailable()){
                Log.d(TAG, "rtt state: 可用");
            }else {
                Log.d(TAG, "rtt state: 不可用");
            }
        }
    }


}
