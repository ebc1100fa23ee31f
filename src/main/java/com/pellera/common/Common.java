/*
 * Holds the app's shared constants: build switches, UDP ports, per-environment server settings,
 * preference keys, protocol byte codes, and numeric codes for alarms, devices and stop reasons.
 * When the class first loads, SERVER_TYPE is read once from the SPUtils store, defaulting to PROD.
 * The static block then copies that environment's five settings into the mutable API_URL,
 * MQTT_URL, MQTT_NAME, MQTT_PSW and DOWNLOAD_URL fields, which the per-environment constants only
 * feed. A changed stored type takes effect only when the class loads again in a new process.
 */
package com.pellera.common;

import android.net.wifi.ScanResult;

import com.blankj.utilcode.util.SPUtils;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class Common {

    /**
     * 是否需要更新
     */
    public static final boolean isUpdateOn = true;

    /**
     * Like isUpdateOn and LOG_DETAILS, this is a compile-time constant, so javac copies its value
     * into every class that reads it, and those classes must be recompiled after a change.
     */
    public static final boolean useHwDemo = false;
    public static final String action_demo2lmt = "com.pellera.demo2lmt";
    public static final String action_lmt2demo = "com.pellera.lmt2demo";

    /**
     * The manager prefix differs from the phone prefix only in case. A name such as lmt_host1
     * passes a case-sensitive startsWith test for both lmt and lmt_host, so test the longer prefix
     * first when telling them apart.
     */
    public static final String BT_PREFIX_MANAGER = "LMT";
    public static final String BT_PREFIX_PHONE = "lmt";
    public static final String BT_PREFIX_HOST = "lmt_host";
    public static final boolean LOG_DETAILS = false;
    /**
     * The three ports differ, so sockets bound to each on one device do not collide.
     */
    public static final int LOG_UDP_PORT = 6666;
    public static final int MANAGER_UDP_SERVER_PORT = 9999;
    public static final int PHONE_HOST_UDP_SERVER_PORT = 8888;
    public static final String API_URL_DEV = "http://dev-server.example:8090/api/";
    public static final String MQTT_URL_DEV = "tcp://dev-server.example:1883";
    public static final String MQTT_NAME_DEV = "";
    public static final String MQTT_PSW_DEV = "";
    public static final String DOWNLOAD_URL_DEV = "http://dev-server.example:90/";

    public static final String API_URL_TEST = "http://test-server.example:8090/api/";
    public static final String MQTT_URL_TEST = "tcp://mqtt-test.example:1884";
    public static final String MQTT_NAME_TEST = "";
    public static final String MQTT_PSW_TEST = "";
    public static final String DOWNLOAD_URL_TEST = "http://test-server.example:90/";
    public static final String API_URL_PRO = "http://prod-server.example:8090/api/";
    public static final String MQTT_URL_PRO = "tcp://prod-server.example:1883";
    public static final String MQTT_NAME_PRO = "mqtt_user";
    public static final String MQTT_PSW_PRO = "YOUR_MQTT_PASSWORD";
    public static final String DOWNLOAD_URL_PRO = "http://prod-server.example:90/";
    /**
     * 服务器类型的缓存
     */
    public static final int SERVER_TYPE = SPUtils.getInstance().getInt("SERVER_TYPE", Common.PROD);
    public static final int DEV = 1;
    public static final int TEST = 2;
    public static final int PROD = 3;
    /**
     * These are not final, so any code may overwrite them after the static block, and nothing here
     * derives them again.
     */
    public static String API_URL;
    public static String MQTT_URL;
    public static String MQTT_NAME;
    public static String MQTT_PSW;
    public static String DOWNLOAD_URL;

    /**
     * 按服务器类型选择地址，未知类型按正式服处理
     */
    static {
        // Static initialisers run in source order, so this block runs after SERVER_TYPE is set.
        // Example: a stored 2 selects the test set, while a stored 0 or 4 falls to the last branch
        // and gets the same production set as 3.
        if (SERVER_TYPE == DEV) {
            API_URL = API_URL_DEV;
            MQTT_URL = MQTT_URL_DEV;
            MQTT_NAME = MQTT_NAME_DEV;
            MQTT_PSW = MQTT_PSW_DEV;
            DOWNLOAD_URL = DOWNLOAD_URL_DEV;
        } else if (SERVER_TYPE == TEST) {
            API_URL = API_URL_TEST;
            MQTT_URL = MQTT_URL_TEST;
            MQTT_NAME = MQTT_NAME_TEST;
            MQTT_PSW = MQTT_PSW_TEST;
            DOWNLOAD_URL = DOWNLOAD_URL_TEST;
        } else if (SERVER_TYPE == PROD) {
            API_URL = API_URL_PRO;
            MQTT_URL = MQTT_URL_PRO;
            MQTT_NAME = MQTT_NAME_PRO;
            MQTT_PSW = MQTT_PSW_PRO;
            DOWNLOAD_URL = DOWNLOAD_URL_PRO;
        } else {
            API_URL = API_URL_PRO;
            MQTT_URL = MQTT_URL_PRO;
            MQTT_NAME = MQTT_NAME_PRO;
            MQTT_PSW = MQTT_PSW_PRO;
            DOWNLOAD_URL = DOWNLOAD_URL_PRO;
        }
    }

    public static final String SP_PHONE_DATA = "SP_PHONE_DATA";
    public static final String SP_PHONE_NAME = "SP_PHONE_NAME";
    public static final String SP_TOKEN = "SP_TOKEN";
    /**
     * 0xaa is 170, which is outside the byte range, so the cast is required and stores -86.
     * Compare received bytes with HEAD, not with the int 0xaa, which never equals a signed byte.
     */
    public static final byte HEAD = (byte) 0xaa;
    public static final byte TAIL = (byte) 0x0d;
    /**
     * Command codes are distinct single bytes, and more of them (0x04 and 0x10 to 0x21) are
     * declared below, so check the whole list before picking a new value.
     */
    public static final byte CMD_CANCEL_HOST_ALARM = (byte) 0x00;
    public static final byte CMD_CANCEL_PHONE_ALARM = (byte) 0x01;
    public static final byte CMD_ALARM = (byte) 0x02;
    public static final byte CMD_BIND_MAC = (byte) 0x03;
    public static final byte CMD_SEND_TIME = (byte) 0x05;
    public static final byte CMD_HOMING = (byte) 0x06;
    public static final byte CMD_SEND_DB = (byte) 0x07;
    public static final byte CMD_REFRESH_INFO = (byte) 0x30;
    public static final byte CMD_PULL_LOG = (byte) 0x31;
    public static final byte CMD_CHECK_UPDATE = (byte) 0x32;
    public static final byte CMD_NOTIFY_ALARM = (byte) 0x33;
    public static final byte CMD_REBOOT = (byte) 0x34;
    public static final byte CMD_REMOTE_CONTROL_MSG = (byte) 0x54;
    /**
     * 呼叫/解除哨兵之间警报
     */
    public static final byte CMD_CALL = (byte) 0x04;
    /**
     * 哨兵初始化
     */
    public static final byte CMD_INIT_HOST = (byte) 0x10;
    /**
     * 哨兵初始化返回
     */
    public static final byte CMD_INIT_HOST_BACK = (byte) 0x20;
    /**
     * 手机初始化
     */
    public static final byte CMD_INIT_PHONE = (byte) 0x12;
    /**
     * 手机同步数据返回
     */
    public static final byte CMD_INIT_PHONE_BACK = (byte) 0x21;
    public static final byte CMD_UP_ALARM_LOG = (byte) 0x40;
    public static final byte CMD_UP_BLE_STATE = (byte) 0x41;
    public static final byte CMD_UP_ONLINE = (byte) 0x42;


    /**
     * Negative codes, AT_NORMAL at zero and the codes 1 to 13 form three bands, so code > 0
     * selects only the positive alarm types.
     */
    public static final int AT_UNKOWN = -1;
    public static final int AT_B_ALERT = -2;
    public static final int AT_LOW_LIGHT = -3;

    public static final int AT_NORMAL = 0;

    public static final int AT_ALERT = 1;
    public static final int AT_NOT_BACK = 2;
    public static final int AT_LOW_BATTERY = 3;
    public static final int AT_BLE_DISCONNECT = 4;
    /**
     * 故障预警
     */
    public static final int AT_WARN = 5;
    /**
     * 哨兵蓝牙异常警报
     */
    public static final int AT_HOST_BLE_ERROR = 6;
    /**
     * 哨兵重启警报
     */
    public static final int AT_HOST_REBOOT = 7;
    /**
     * 哨兵启动异常警报
     */
    public static final int AT_HOST_BOOT_ERROR = 8;
    /**
     * 哨兵连接网络异常警报
     */
    public static final int AT_HOST_WIFI_ERROR = 9;

    /**
     * 哨兵和服务器不能连接
     */
    public static final int AT_HOST_WIFI_CONN_FAIL = 10;
    /**
     * 哨兵跌落警报
     */
    public static final int AT_HOST_DUTY_OFF = 11;
    /**
     * 自动复链
     */
    public static final int AT_HOST_RESET_WIFI = 12;
    /**
     * 哨兵位置超过可控范围
     */
    public static final int AT_OUT_POSITION = 13;

    public static final int RSSI_REGIST = -80;
    /**
     * 检测周期
     */
    public static final int RSSI_PERIOD = 40;

    public static final int DEV_HOST_A = 1;
    public static final int DEV_PHONE_APP_HW_AOSP = 2;
    public static final int DEV_MANAGER_APP = 3;
    public static final int DEV_HOST_B = 4;
    public static final int DEV_PHONE_APP_HMOS = 5;
    public static final int DEV_MANAGER_APP_HMOS = 6;
    public static final int DEV_PHONE_APP_DFS = 7;


    /**
     * The string is parsed while the class initialises, so a malformed value would throw there and
     * fail the whole class. The field is not final.
     */
    public static UUID MYUUID_D = UUID.fromString("8ce255c0-200a-11e0-ac64-0800200c9a66");


    /**
     * One process-wide map that threads may read and write without outside locking. A null key or
     * value throws NullPointerException.
     */
    public static ConcurrentHashMap<String, ScanResult> rttSupportedAPs = new ConcurrentHashMap<>();
    /**
     * These use the same numbers as CANCEL_TYPE_APP, AUTO and KEY below: manual or app is 1, auto
     * is 2, key is 3.
     */
    public static final int AUTO_STOP_ALARM = 2;
    public static final int MANU_STOP_ALARM = 1;
    public static final int KEY_STOP_ALARM = 3;

    public static final int NOTIFY_MANAGER_ALARM = 1;
    public static final int NOTIFY_MANAGER_ALARM_CANCEL = 2;


    /**
     * These reuse 1 and 2, which DEV_HOST_A and DEV_PHONE_APP_HW_AOSP also use, so a bare number
     * does not show which set it belongs to.
     */
    public static final int DEV_TYPE_HOST = 1;
    public static final int DEV_TYPE_PHONE = 2;

    public static final int CANCEL_TYPE_APP = 1;
    public static final int CANCEL_TYPE_AUTO = 2;
    public static final int CANCEL_TYPE_KEY = 3;


    /**
     * WORK_STATE_NO is 0, so an int field that was never assigned already reads as not working.
     */
    public static final int WORK_STATE_YES = 1;
    public static final int WORK_STATE_NO = 0;
}
