/*
 * Defines the string keys that tag messages of the app, with no methods and no logic. Most keys
 * are short numeric strings and the rest spell out their own field name. Every numeric value is
 * distinct, and each word-valued key equals its own name, so no two final constants share a value.
 * The one mutable member is isBJ, a shared static that any code can overwrite.
 */
package com.pellera.common.utils.eventbus;

public class MessageType {
    /**
     * The numeric codes in use run from "1" to "51". The values "29", "30", "39", "44" and "46" to
     * "50" are not taken, so a new numeric code should use one of those or a number above 51 to
     * stay distinct.
     */
    public final static String SHOWHINT = "15";
    public final static String NOSHOWHINT = "16";
    public final static String LANGUAGE = "14";

    public final static String BLUETOOTHCONNECTED = "6";

    /**
     * From here on, a word-valued key holds the exact text of its field name. For example,
     * SHOW_WAITING is "SHOW_WAITING". Keeping that pattern makes a clash impossible unless two
     * fields have the same name.
     */
    public final static String IS_WORK_CHANGED="IS_WORK_CHANGED";
    public final static String DISMISS_WAITING = "DISMISS_WAITING";
    public final static String SHOW_WAITING = "SHOW_WAITING";

    /**
     * This field is neither final nor synchronized. Any class can reassign it, and readers see
     * whichever value was last written. It starts as "0", which no other constant uses.
     */
    public static String isBJ="0";

    //bluetooth open and close
    public static final String ENABLE_BLUETOOTH = "ENABLE_BLUETOOTH";
    public static final String DISABLE_BLUETOOTH = "DISABLE_BLUETOOTH";

    public static final String REBOOT  = "REBOOT";

    public static final String RSSI_VALUE = "RSSI_VALUE";
    public static final String RSSI_DISTANCE = "RSSI_DISTANCE";

    public static final String OPEN_BT_DISCOVERABLE_SERVICE = "OPEN_BT_DISCOVERABLE_SERVICE";
    public static final String CLOSE_BT_DISCOVERABLE_SERVICE = "CLOSE_BT_DISCOVERABLE_SERVICE";
    //wifi open and close
    public static final String ENABLE_WIFI = "ENABLE_WIFI";
    public static final String DISABLE_WIFI = "DISABLE_WIFI";

    //bluetooth
    public static final String BT_START_SCAN = "BT_START_SCAN";
    public static final String BT_STOP_SCAN = "BT_STOP_SCAN";
    public static final String BT_SCAN_RESULT = "BT_SCAN_RESULT";
    public static final String DISCONNECT_GATT = "DISCONNECT_GATT";
    public static final String BT_GATT_CONNECT_OK = "BT_GATT_CONNECT_OK";
    public static final String BT_GATT_DISCONNECTED = "BT_GATT_DISCONNECTED";
    public static final String BT_GO_CONNECT_DEVICE = "BT_GO_CONNECT_DEVICE";
    public static final String BT_GO_DISCONNECT_DEVICE = "BT_GO_DISCONNECT_DEVICE";
    public static final String BT_SOCKET_RECEIVE = "BT_SOCKET_RECEIVE";
    public static final String BT_SOCKET_SEND = "BT_SOCKET_SEND";
    public static final String BT_SOCKET_CLOSE = "BT_SOCKET_CLOSE";
    public static final String BT_BROADCAST_START = "BT_BROADCAST_START";
    public static final String BT_BROADCAST_END = "BT_BROADCAST_END";

    public static final String SET_BT_DISCOVERABLE = "SET_BT_DISCOVERABLE";

    public static final String CALL = "CALL";
    public static final String SEARCHBLUETOOTHTYPE = "3";
    public static final String SEARCHCOMPLETEDDATA = "4";
    public static final String CONTENTSUCCESS = "2";
    public static final String CONTENTTYPE = "5";
    public static final String CHECK_UPDATE = "CHECK_UPDATE";
    public static final String DOWNLOAD_DONE = "DOWNLOAD_DONE";
    public static final String INSTALL_APK = "INSTALL_APK";

    public static final String CHANGE_PHONE_TYPE = "CHANGE_PHONE_TYPE";

    /**
     * The call and keep-alive codes are not in number order. STARTCALLSTATE is "28" while its
     * partner STOPCALLSTATE is "10", so pairs cannot be found by adjacent numbers.
     */
    public static final String STARTCALL = "7";
    public static final String STOPCALL = "8";
    public static final String STARTKEEPALIVE = "9";
    public static final String STARTCALLSTATE = "28";
    public static final String STOPCALLSTATE = "10";
    public static final String UNBIND = "11";

    public static final String STOPKEEPALIVED = "40";
    public static final String STARTKEEPALIVED = "41";
    public static final String SHOW_TEST_DATA = "42";
    public static final String SENSOR_CONFIG = "43";
    /**
     * "51" is the highest numeric value in use.
     */
    public static final String SWITCH_ALARM_MODE = "51";

    public static final String UNBINDSATTE = "12";
    public static final String UNBINDSUCCESS = "13";

    public static final String CODERESULT = "33";

    public static final String OPENBLUETOOTHSUCCESS = "1";
    //取消报警
    public static final String CANCELALARM = "17";

    /**
     * This key is separate from CANCELALARM ("17"), so the two cancel paths can be told apart by
     * value.
     */
    public static final String CANCELALARM_MQTT = "45";


    public static final String SHOWELECTRICITYWARNING = "21";
    public static final String TIMEOUT = "34";

    public static final String DEVICENOPOWER = "36";
    public static final String FIRSTLOGINHAVEDATA = "20";

    public static final String FinishB = "31";
    public static final String FinishY = "32";

    public static final String SEARCHTYPE = "19";



    public static final String GO_LOGIN_PAGE = "GO_LOGIN_PAGE";
    public static final String LOGIN_SUCCESS = "LOGIN_SUCCESS";

    /**
     * The lookup keys below mostly come in threes: a request key, an _OK key and a _FAIL key with
     * the same stem. GET_HOST_LIST is the exception, since its request key appears here before its
     * _OK and _FAIL keys.
     */
    public static final String GET_HOST_LIST = "GET_HOST_LIST";
    public static final String GET_PHONE_LIST = "GET_PHONE_LIST";
    public static final String GET_PHONE_LIST_OK = "GET_PHONE_LIST_OK";
    public static final String GET_PHONE_LIST_FAIL = "GET_PHONE_LIST_FAIL";

    public static final String GET_HOST_LIST_OK = "GET_HOST_LIST_OK";
    public static final String GET_HOST_LIST_FAIL = "GET_HOST_LIST_FAIL";

    public static final String GET_CLUSTER_LIST = "GET_CLUSTER_LIST";
    public static final String GET_CLUSTER_LIST_FAIL = "GET_CLUSTER_LIST_FAIL";
    public static final String GET_CLUSTER_LIST_OK = "GET_CLUSTER_LIST_OK";

    public static final String GET_USER_INFO = "GET_USER_INFO";
    public static final String GET_USER_INFO_FAIL = "GET_USER_INFO_FAIL";
    public static final String GET_USER_INFO_OK = "GET_USER_INFO_OK";

    public static final String GO_EDIT_STORE = "GO_EDIT_STORE";
    public static final String MQTT_CONNECT_SUCCESS = "MQTT_CONNECT_SUCCESS";

    public static final String GET_INFO_BY_PHONE_ID = "GET_INFO_BY_PHONE_ID";

    public static final String GET_INFO_BY_PHONE_ID_OK = "GET_INFO_BY_PHONE_ID_OK";
    public static final String GET_INFO_BY_PHONE_ID_FAIL = "GET_INFO_BY_PHONE_ID_FAIL";

    public static final String GET_KEY_LIST = "GET_KEY_LIST";
    public static final String GET_KEY_LIST_OK = "GET_KEY_LIST_OK";
    public static final String GET_KEY_LIST_FAIL = "GET_KEY_LIST_FAIL";

    public static final String GET_HOST_PHONE_LIST = "GET_HOST_PHONE_LIST";
    public static final String GET_HOST_PHONE_LIST_OK = "GET_HOST_PHONE_LIST_OK";
    public static final String GET_HOST_PHONE_LIST_FAIL = "GET_HOST_PHONE_LIST_FAIL";

    public static final String GET_ALARM_LIST = "GET_ALARM_LIST";
    public static final String GET_ALARM_LIST_OK = "GET_ALARM_LIST_OK";
    public static final String GET_ALARM_LIST_FAIL = "GET_ALARM_LIST_FAIL";

    public static final String SHOW_CLUSTER_EDIT = "SHOW_CLUSTER_EDIT";

    /**
     * These values ("18" to "27" and "35") fill gaps in the numeric range. Check the full list
     * above before reusing any number.
     */
    public static final String LIANJIE = "26";
    public static final String NEWCONTENT = "27";
    public static final String RECEIVE = "25";
    public static final String SEND = "24";
    public static final String STARTALARM = "23";
    public static final String CANCELWARNING = "22";
    public static final String HOMEFINISH = "18";
    public static final String SEARCH = "35";
    public static final String MQTT_DISCONNECT = "MQTT_DISCONNECT";

    //设置要不要显示设置按钮
    public final static String SHOWSETTINGICON = "37";

    public final static String TESTCONTENT = "38";
}
