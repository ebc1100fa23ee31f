package com.pellera.lmt.sevice;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.SensorEventListener;
import android.media.AudioManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.NetworkUtils;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.StringUtils;
import com.blankj.utilcode.util.TimeUtils;
import com.pellera.common.model.LmtAlarmLog;
import com.pellera.common.model.LmtHost;
import com.pellera.common.model.LmtPhone;
import com.pellera.common.utils.CommUtil;
import com.pellera.common.utils.MyLog;
import com.pellera.common.utils.OutputStringUtil;
import com.pellera.common.utils.UdpUtil;
import com.pellera.common.utils.bluetooth.BleCenterUtil;
import com.pellera.common.utils.bluetooth.BleClientUtil;
import com.pellera.common.utils.eventbus.MessageEvent;
import com.pellera.lmt.LmtApplication;
import com.pellera.lmt.R;
import com.pellera.lmt.utils.AudioMeter;
import com.pellera.lmt.utils.MqttUtil;
import com.pellera.lmt.utils.MyUtil;
import java.util.Calendar;
import java.util.concurrent.ConcurrentHashMap;

import org.greenrobot.eventbus.EventBus;

public class LmtService extends Service implements SensorEventListener {
    // 最近一次收到主机 pong 的时间
    public static volatile long lastPongTime;

    private String TAG = "LmtService";

    private Context context;
    // 当前蓝牙连接设备
    volatile BluetoothDevice connectedDevice;
    volatile LmtHost myHost = null;

    private volatile View blackView;
    private volatile View alertView;
    private volatile View warnView;
    private volatile TextView blackTips;
    private volatile TextView blackPhone;

    private volatile boolean isCalling;// 是否正在呼叫中

    private volatile boolean isOverlayInited;//浮层初始化

    private volatile int callBackLeftTime;// 呼叫倒计时
    private volatile TextView alarmMsg;

    volatile boolean isBleRealConnected;

    volatile LmtHost curAlertBHost;//最近一次alertB的主机
    volatile int alertIdA;//告警编号
    volatile int alertIdB;//告警编号


    private volatile ConcurrentHashMap<Integer, LmtAlarmLog> curAlarmLogMap;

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

        StringUtils.isEmpty(cancelType);
    }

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
            alarmMsg.setText(msg);
            warnView.setVisibility(View.VISIBLE);
        }

        isCalling = true;
        // 呼叫通知后，播放提示音
        playSound(true);
        callBackLeftTime = leftTime;
    }

    private void stopCall() {
        MyLog.d(TAG, "stopCall 结束寻呼: ");
        if (isOverlayInited) {
            warnView.setVisibility(View.GONE);
        }

        playSound(false);

        isCalling = false;
    }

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

    volatile int curVolume;    // 当前媒体音量
    volatile int maxVolume;

    // 按配置设置系统媒体音量
    private void setMaxVolume(final Context context) {
        try {
            AudioManager mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // 获得当前音量
            curVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            // 获得最大音量
            maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // 获取系统配置音量

            int finalVolume = LmtApplication.store.getVoiceVolume();
            if ((LmtApplication.store.getAutoVolume() != null && LmtApplication.store.getAutoVolume() == 1) && audioMeter != null) {
                int curDB = (audioMeter == null ? 0 : audioMeter.getCurDB());
                if (curDB > 0) {
                    // 自动音量在环境分贝基础上再加10
                    finalVolume = curDB + 10;
                    Log.d(TAG, "setMaxVolume auto: " + finalVolume);
                }
            }

            // 按百分比设置音量
            curVolume = (int) ((maxVolume / 100f) * finalVolume);
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, curVolume, 0);
        } catch (Exception e) {
            MyLog.e(TAG, "setMaxVolume error:" + Log.getStackTraceString(e));
        }
    }

    volatile AudioMeter audioMeter;

    WifiManager wifiManager;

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

    private void dealBleData(final BluetoothDevice device, byte[] data) {
        if (data.length < 2) {
            return;
        }
        //AA开头、0D结尾的数据包
        if (data[0] == (byte) 0xAA && data[data.length - 1] == 0x0D) {
            //绑定主机命令：获取门店ID、主机ID，wifi名称和密码
            if (data[1] == 0x12) {
                if (data.length < 106) {
                    return;
                }
                byte[] bytes = new byte[20];
                System.arraycopy(data, 2, bytes, 0, 20);
                String storeId = new String(bytes).trim();

                System.arraycopy(data, 22, bytes, 0, 20);
                String hostId = new String(bytes).trim();

                byte[] bytes2 = new byte[32];
                System.arraycopy(data, 42, bytes2, 0, 32);
                String wifi = new String(bytes2).trim();
                System.arraycopy(data, 74, bytes2, 0, 32);
                String wifiPwd = new String(bytes2).trim();

                MyLog.d(TAG, "dealData storeId: " + storeId + " hostId:" + hostId + " wifi: " + wifi);

                LmtApplication.phone.setStoreId(storeId);
                LmtApplication.phone.setHostId(hostId);

                //判断当前wifi是否是主机wifi
                if (wifi.equals(NetworkUtils.getSSID())) {

                }
                sendPhoneInfo2Manager(device);
            } else if (data[1] == 0x30) {
                EventBus.getDefault().post(new MessageEvent("GET_INFO_BY_PHONE_ID", "ble30"));
            } else if (data[1] == 0x54) {
                EventBus.getDefault().post(new MessageEvent("17", "ble"));
            }
        } else if (data[0] == (byte) 0xAB && data[1] == (byte) 0xCD) {
            lastPongTime = System.currentTimeMillis();
        }
    }

    private void dealUdpData(byte[] data, String sender) {
        if (data.length < 2) {
            return;
        }
        //AA开头、0D结尾的数据包
        if (data[0] == (byte) 0xAA && data[data.length - 1] == 0x0D) {
            if (data[1] == 0x04) {
                MyLog.w(TAG, "dealUdpData, 呼叫展机");
                EventBus.getDefault().post(new MessageEvent("CALL", ""));
            } else if (data[1] == 0x06) {
                MyLog.w(TAG, "dealUdpData, 全局整理");
                EventBus.getDefault().post(new MessageEvent("CALL", "homing"));
            } else if (data[1] == 0x54) {
                EventBus.getDefault().post(new MessageEvent("17", "udp"));
            }
        } else if (data[0] == (byte) 0xAB && data[1] == (byte) 0xCD) {
            lastPongTime = System.currentTimeMillis();
        }
    }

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
        UdpUtil.getInstance().sendMessage(cmd, myHost.getWifiIp(), 8888);
        //通过蓝牙发送
        if (isBleRealConnected && BleCenterUtil.getInstance(context).getConnectedDevice() != null) {
            BleCenterUtil.getInstance(context).sendData(cmd);
        }

        for (LmtHost host : LmtApplication.hostList) {
            MyLog.w(TAG, "send ping by mqtt");
            if (host != null && "A".equalsIgnoreCase(host.getHostType())) {
                UdpUtil.getInstance().sendMessage(cmd, host.getWifiIp(), 8888);
                MqttUtil.getInstance().publish("/lmt/host/" + host.getHostId(), 2, cmd, false, false);
            }
        }
    }

    private void sendPhoneInfo2Manager(BluetoothDevice device) {
        MyLog.d(TAG, "sendPhoneInfo2Manager: ");
        byte[] data = getPhoneInfoBytes();
        BleClientUtil.getInstance(context).sendData(device, data, 2, 1000);
    }

    private void sendPhoneInfo2Server() {
        MyLog.d(TAG, "sendPhoneInfo2Server: ");
        byte[] data = getPhoneInfoBytes();
        MqttUtil.getInstance().publish("/lmt/server", 2, data, false, false);
    }

    private byte[] getPhoneInfoBytes() {
        //AA 21 20 20 20 20 20 20 20 3 13
        byte[] data = new byte[146];
        //AA 21
        data[0] = (byte) 0xAA;
        data[1] = 0x21;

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
        data[145] = 0x0D;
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
        cmd[0] = (byte) 0xAA;
        cmd[1] = 0x02;
        CommUtil.arraycopy(LmtApplication.phone.getPhoneId(), 0, cmd, 2, 20);
        cmd[22] = (byte) alarmType;
        cmd[23] = (byte) ((alertIdA >> 8) & 0xff);
        cmd[24] = (byte) (alertIdA & 0xff);
        cmd[25] = 0x0D;
        //类型1、2、4通过蓝牙和UDP上报
        if (alarmType == 1 || alarmType == 2 || alarmType == 4) {
            //发送蓝牙消息
            BleCenterUtil.getInstance(context).sendData(cmd, 2, 1000);

            if (!LmtApplication.hostList.isEmpty()) {
                LmtHost curConnectedHost = getConnectedHost();
                if (curConnectedHost == null) {
                    curConnectedHost = myHost;
                }

                //发送UDP数据
                UdpUtil.getInstance().sendMessage(cmd, curConnectedHost.getWifiIp(), 8888);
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
        String lastBleMac = connectedDevice != null ? connectedDevice.getAddress() : "";
        if (StringUtils.isEmpty(lastBleMac)) {
            return null;
        }

        for (LmtHost host : LmtApplication.hostList) {
            //如果连接过ble1,ble2，ble3, 则默认当前连接当前host
            if (!lastBleMac.equals(host.getBle1Mac()) && !lastBleMac.equals(host.getBle2Mac()) && !lastBleMac.equals(host.getBle3Mac())) {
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
        if (!MyUtil.isBWork() || !MyUtil.isWorkTime()) {
            return;
        }

        //AA 02
        //PHONEID 20
        //ALARM TYPE 1
        //告警编号 2 0x00 0x00
        //13
        byte[] cmd = new byte[26];
        cmd[0] = (byte) 0xAA;
        cmd[1] = 0x02;
        CommUtil.arraycopy(LmtApplication.phone.getPhoneId(), 0, cmd, 2, 20);
        cmd[22] = (byte) alarmType;
        cmd[23] = (byte) ((alertIdB >> 8) & 0xff);
        cmd[24] = (byte) (alertIdB & 0xff);
        cmd[25] = 0x0D;
        //发送MQTT数据
        MqttUtil.getInstance().publish("/lmt/host/" + curAlertBHost.getHostId(), 2, cmd, false, false);
        //发送UDP数据
        UdpUtil.getInstance().sendMessage(cmd, curAlertBHost.getWifiIp(), 8888);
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
            alertIdA = SPUtils.getInstance().getInt("alertIdA", 0);
        }

        //AA 01
        //PHONEID 20
        //告警编号 2 0x00 0x00
        //13
        byte[] cmd = new byte[25];
        cmd[0] = (byte) 0xAA;
        cmd[1] = 0x01;
        CommUtil.arraycopy(LmtApplication.phone.getPhoneId(), 0, cmd, 2, 20);
        cmd[22] = (byte) ((alertIdA >> 8) & 0xff);
        cmd[23] = (byte) (alertIdA & 0xff);
        cmd[24] = 0x0D;

        //发送蓝牙消息
        BleCenterUtil.getInstance(context).sendData(cmd, 2, 1000);
        for (LmtHost host : LmtApplication.hostList) {
            //发送UDP数据
            if (host != null && "A".equalsIgnoreCase(host.getHostType())) {
                UdpUtil.getInstance().sendMessage(cmd, host.getWifiIp(), 8888);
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
            alertIdB = SPUtils.getInstance().getInt("alertIdB", 0);
        }

        //AA 01
        //PHONEID 20
        //告警编号 2 0x00 0x00
        //13
        byte[] cmd = new byte[25];
        cmd[0] = (byte) 0xAA;
        cmd[1] = 0x01;
        CommUtil.arraycopy(LmtApplication.phone.getPhoneId(), 0, cmd, 2, 20);
        cmd[22] = (byte) ((alertIdB >> 8) & 0xff);
        cmd[23] = (byte) (alertIdB & 0xff);
        cmd[24] = 0x0D;

        //发送MQTT数据
        MqttUtil.getInstance().publish("/lmt/host/" + curAlertBHost.getHostId(), 2, cmd, false, false);
        //发送UDP数据
        UdpUtil.getInstance().sendMessage(cmd, curAlertBHost.getWifiIp(), 8888);
        MyLog.d(TAG, "sendCancelAlarm2BHost end, alertIdB:%s :%s ", alertIdB, OutputStringUtil.toHexString(cmd));
    }

    /**
     * 向主机发送绑定命令
     */
    private void sendBindMac2Host() {
        if (connectedDevice == null) {
            return;
        }

        //AA
        //03
        //PHONEID 20
        //13
        byte[] cmd = new byte[23];
        cmd[0] = (byte) 0xAA;
        cmd[1] = 0x03;
        CommUtil.arraycopy(LmtApplication.phone.getPhoneId(), 0, cmd, 2, 20);
        cmd[22] = 0x0D;

        BleCenterUtil.getInstance(context).sendData(cmd, 3, 3000);
        MyLog.d(TAG, "sendBindMac2Host");
    }


    //获取当前时间，发送给主机
    private void sendTime2Host() {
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
        cmd[0] = (byte) 0xAA;
        cmd[1] = 0x05;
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
        cmd[9] = 0x0D;

        //发送UDP数据
        UdpUtil.getInstance().sendMessage(cmd, myHost.getWifiIp(), 8888);

        //发送蓝牙消息
        BleCenterUtil.getInstance(context).sendData(cmd, 1, 1000);

        MyLog.d(TAG, "sendTime2Host");
    }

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

    private void sendAutoCancelAlarmLog2Server(int type, int cancelType) {
        LmtPhone phone = LmtApplication.phone;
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
}
