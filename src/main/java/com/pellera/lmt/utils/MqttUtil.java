/*
 * Keeps one process-wide MQTT connection and routes its traffic. init stores the credentials and
 * builds the connect options, including a retained will, and then doConnect opens an asynchronous
 * Paho client. On every successful connect, mqttCallback subscribes the per-client phone topic and
 * starts a periodic online report. Every failure path (no network, failed connect, lost
 * connection, publish while offline) ends in reconnect3s, a single 3-second retry that calls
 * doConnect again. publish sends on a pooled thread and may store unsent messages in the local
 * database. Incoming frames become EventBus events, reboots, log uploads or downloads. init must
 * run first, since context, clientId and conOpt are set only there.
 */
package com.pellera.lmt.utils;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.JsonUtils;
import com.blankj.utilcode.util.PathUtils;
import com.blankj.utilcode.util.StringUtils;
import com.blankj.utilcode.util.ThreadUtils;
import com.blankj.utilcode.util.TimeUtils;
import com.pellera.common.Common;
import com.pellera.common.utils.CommUtil;
import com.pellera.common.utils.MyLog;
import com.pellera.common.utils.OkHttpUtil;
import com.pellera.common.utils.OutputStringUtil;
import com.pellera.common.utils.ResponseCallback;
import com.pellera.common.utils.bluetooth.BleCenterUtil;
import com.pellera.common.utils.eventbus.MessageEvent;
import com.pellera.common.utils.eventbus.MessageType;
import com.pellera.lmt.AppDb;
import com.pellera.lmt.LmtApplication;
import com.pellera.lmt.R;
import com.pellera.lmt.entity.RePublishMsg;
import com.pellera.lmt.sevice.LmtService;
import com.elvishew.xlog.LogUtils;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClientPersistence;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MqttDefaultFilePersistence;
import org.greenrobot.eventbus.EventBus;

public class MqttUtil {
    private final static String TAG = MqttUtil.class.getSimpleName();
    /**
     * Volatile, so double-checked locking in getInstance never hands out a half-built instance;
     * release sets it back to null so the next getInstance builds a fresh one with new dataStore
     * and conOpt.
     */
    private static volatile MqttUtil mInstance;
    /**
     * Static and shared by all instances. It stays null until the first doConnect, and release or
     * the stalled-connect path reset it to null, so every use checks for null or goes through
     * isConnected.
     */
    private static volatile MqttAsyncClient client; // 客户端实例
    private volatile MqttClientPersistence dataStore; //序列化对象 客户端发送和接收的消息会保存到该对象上，如果不设置，则默认存储在内存中
    /**
     * Built only on the first init call; later init calls with other credentials keep these first
     * options because of the null check.
     */
    private volatile MqttConnectOptions conOpt;
    private Context context;

    /**
     * Passed to Paho's automatic reconnect option; while it is false, connectionLost schedules its
     * own retry through reconnect3s.
     */
    private boolean isAutoReconnect = false;
    private String clientId;
    String brokerUrl;
    String userName;
    String password;

    /**
     * Runs sendOnline every 30 seconds after each connect. connectComplete replaces it and
     * disConnect cancels it.
     */
    private Timer pingTimer;

    public static MqttUtil getInstance() {
        if (mInstance == null) {
            synchronized (MqttUtil.class) {
                if (mInstance == null)
                    mInstance = new MqttUtil();
            }
        }
        return mInstance;
    }

    /**
     * The order matters: disconnect while still connected (this also stops the ping timer), cancel
     * any pending retry so it cannot rebuild the client, then close and drop the client and the
     * singleton. Errors are only logged, so release never throws.
     */
    public void release() {
        MyLog.w(TAG, "release mqtt ");
        try {
            if (mInstance != null) {
                disConnect();
                if (reconnectTimer != null) {
                    reconnectTimer.cancel();
                    reconnectTimer = null;
                }
                if (client != null) {
                    client.close();
                    client = null;
                }
                mInstance = null;
            }
        } catch (Exception e) {
            MyLog.e(TAG, "release : " + e.toString());
        }
    }

    /**
     * 创建MQTT连接api
     *
     * @param context     上下文
     * @param brokerUrl   服务器地址
     * @param userName    登录名称
     * @param password    登录密码
     * @param clientId    客户端id
     */
    public void init(Context context, String brokerUrl, String userName, String password, String clientId) {
        // The password is masked in the log.
        MyLog.d(TAG, "init url: %s, clientId :%s userName:%s password:%s", brokerUrl, clientId, userName, "***");

        this.context = context;
        this.clientId = clientId;
        this.brokerUrl = brokerUrl;
        this.userName = userName;
        this.password = password;

        String dir = PathUtils.getInternalAppFilesPath(); //本地存储读写数据路径
        // The file persistence under the app's internal files directory is created once and reused
        // for every client built later.
        if (dataStore == null) {
            dataStore = new MqttDefaultFilePersistence(dir);
        }

        if (conOpt == null) {
            conOpt = new MqttConnectOptions();
            conOpt.setMqttVersion(MqttConnectOptions.MQTT_VERSION_DEFAULT);//mqtt版本
            // With a clean session the broker forgets subscriptions between connections, which is
            // why connectComplete subscribes again after every connect.
            conOpt.setCleanSession(true);//是否清除session
            conOpt.setAutomaticReconnect(isAutoReconnect);
            conOpt.setConnectionTimeout(30);// 设置连接超时时间
            conOpt.setKeepAliveInterval(30);// 设置发送心跳间隔
            conOpt.setMaxInflight(1000); //同时发送消息的数量
            // A blank user name or password is left unset instead of being sent as an empty
            // credential.
            if (!StringUtils.isTrimEmpty(userName)) {
                conOpt.setUserName(userName);
            }
            if (!StringUtils.isTrimEmpty(password)) {
                conOpt.setPassword(password.toCharArray());
            }
            // setWill reads clientId, so clientId must already be assigned above.
            setWill();
        }
        // This check comes after the options are built, so an empty id keeps conOpt but never
        // connects.
        if (TextUtils.isEmpty(clientId)) {
            MyLog.e(TAG, "init error: clientId = null, return");
            return;
        }
        // Without network, init hands off to the retry timer instead of attempting a connect that
        // would fail.
        if (!CommUtil.isAvailable()) {
            MyLog.e(TAG, "init error: network error, reconnect");
            reconnect3s("netNotAvailable");
            return;
        }

        doConnect();
    }

    /**
     * A non-null value means a retry is already pending; reconnect3s uses this to keep at most one
     * scheduled retry.
     */
    volatile Timer reconnectTimer;

    /**
     * Extra requests made while a retry is pending are only logged. The task clears the field
     * before it acts, so that doConnect's failure paths or the recursive call can schedule the
     * next retry. Without network it keeps rescheduling itself every 3 seconds with no limit.
     */
    private void reconnect3s(String reason) {
        if (reconnectTimer == null) {
            MyLog.w(TAG, "reconnect3s reason:" + reason);
            reconnectTimer = new Timer();
            reconnectTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    reconnectTimer = null;
                    if (CommUtil.isAvailable()) {
                        doConnect();
                    } else {
                        reconnect3s("notAvailable");
                    }
                }
            }, 3000);
        } else {
            MyLog.w(TAG, String.format("reconnect3s reason:%s, wait", reason));
        }
    }

    /**
     * Builds a 25-byte frame: head, command, type byte, status 0 at byte 3, client id in bytes 4
     * to 23, and tail at byte 24. It is registered with QoS 2 and retained, so the broker
     * publishes it on the online topic if the connection drops without a disconnect.
     */
    private void setWill() {
        // 服务器保存遗嘱消息(在客户端意外断开时发送)
        String topic = "/lmt/online";
        byte[] data = new byte[25];
        data[0] = Common.HEAD; //帧头
        data[1] = Common.CMD_UP_ONLINE;
        data[2] = 0x02;  // 遗嘱消息
        data[3] = 0x00;
        CommUtil.arraycopy(clientId, 0, data, 4, 20);
        data[24] = Common.TAIL; // 帧尾
        conOpt.setWill(topic, data, 2, true);
        MyLog.d(TAG, "setWill:%s %s", topic, Arrays.toString(data));
    }

    /**
     * Does nothing until hostId is set. It uses the will's layout with status 1, adds a position
     * flag at byte 24 and a Bluetooth-connected flag at byte 25, and puts the tail at byte 26,
     * which gives 27 bytes. Because it is retained on the same topic, it replaces the will's
     * retained value while the client is online. It is never cached on failure.
     */
    public void sendOnline() {
        if (StringUtils.isEmpty(LmtApplication.phone.getHostId())) return;
        String topic = "/lmt/online";
        byte[] data = new byte[27];
        data[0] = Common.HEAD; //帧头
        data[1] = Common.CMD_UP_ONLINE;
        data[2] = 0x02;  // 推送消息
        data[3] = 0x01;  // 当前在线状态
        CommUtil.arraycopy(clientId, 0, data, 4, 20);
        data[24] = (byte) (LmtService.isInPosition ? 1 : 0);
        data[25] = (byte) (BleCenterUtil.getInstance(context).isBleConnected() ? 1 : 0);
        data[26] = Common.TAIL; // 帧尾
        publish(topic, 2, data, true, false);
    }

    /**
     * 开启mqtt连接
     */
    public synchronized void doConnect() {
        // Synchronized, so timer threads and callers cannot build two clients or start two
        // connects at once.
        try {
            if (isConnected()) {
                MyLog.d(TAG, "doConnect, connected, ignore");
                return;
            }
            MyLog.d(TAG, "doConnect");
            // The client is created lazily. The callback is attached only here, so a client
            // rebuilt after a stalled connect gets the callback again.
            if (client == null) {
                client = new MqttAsyncClient(brokerUrl, "lmt_" + clientId, dataStore);
                MyLog.d(TAG, "new MqttAndroidClient()");

                String NOTIFICATION_CHANNEL_ID = "default";
                String NOTIFICATION_CHANNEL_NAME = "默认";
                createNotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME);
                Notification notification = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                        .setOngoing(true)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setPriority(100)
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .build();
                //设置客户端回调
                client.setCallback(mqttCallback);
            }
            if (client != null) {
                // An attempt that started less than 30 s ago is left alone. An older one counts as
                // stuck: the client is force-disconnected, closed and dropped, and a retry is
                // scheduled with a new client. For example, a connect started at t=0 followed by
                // doConnect at t=31 s takes the second branch; the 30 s matches the connection
                // timeout set in init.
                if (isConnecting) {
                    if (System.currentTimeMillis() - startConnectTime < 30000) {
                        MyLog.e(TAG, "createConnect: isConnecting, return");
                    } else {
                        try {
                            client.disconnectForcibly();
                        } catch (Exception e) {
                            MyLog.e(TAG, "disconnectForcibly error:" + Log.getStackTraceString(e));
                        }
                        client.close();
                        client = null;
                        reconnect3s("isConnecting");
                        MyLog.e(TAG, "createConnect: isConnecting, close client and reconnect3s");
                    }
                    return;
                }
                // Set before connect so concurrent callers see the attempt. connectListener,
                // connectComplete, connectionLost or the catch below clear it.
                isConnecting = true;
                try {
                    // This timestamp feeds the 30-second staleness check above.
                    startConnectTime = System.currentTimeMillis();
                    client.connect(conOpt, context, connectListener);
                } catch (MqttException e) {
                    isConnecting = false;
                    MyLog.e(TAG, "mqtt connect error: " + Log.getStackTraceString(e));
                    reconnect3s("connect error");
                }
            }
        } catch (Exception e) {
            MyLog.e(TAG, "error:" + Log.getStackTraceString(e));
        }
    }

    /**
     * Volatile because Paho callback threads and timer threads write it.
     */
    volatile boolean isConnecting = false;
    /**
     * Success only clears the flag; the subscribe and ping setup is done in
     * mqttCallback.connectComplete. Failure also schedules a retry.
     */
    IMqttActionListener connectListener = new IMqttActionListener() {
        @Override
        public void onSuccess(IMqttToken asyncActionToken) {
            MyLog.w(TAG, "doConnect onSuccess");
            isConnecting = false;
        }

        @Override
        public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
            MyLog.e(TAG, "doConnect onFailure:" + Log.getStackTraceString(exception));
            isConnecting = false;
            reconnect3s("onFailure");
        }
    };
    long startConnectTime = 0;

    /**
     * 向Topic发送消息
     *
     * @param topicName      topic
     * @param qos            qos
     * @param payload        消息payload
     * @param retained       消息是否保留
     * @param cacheWhenError 异常时 是否缓存
     */
    public void publish(String topicName, int qos, byte[] payload, boolean retained, boolean cacheWhenError) {
        // Runs on a cached pool thread, so callers never block on the network. The payload is
        // logged as hex and as UTF-8 text.
        ThreadUtils.getCachedPool().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    MyLog.d(TAG, "publish Topic:" + topicName
                            + " len:" + payload.length
                            + " DATA:" + OutputStringUtil.toHexString(payload)
                            + " str:" + new String(payload, StandardCharsets.UTF_8));
                    // When not connected, the message is cached if requested and a reconnect is
                    // requested. When the send throws, the message is only cached and no reconnect
                    // is requested.
                    if (isConnected()) {
                        MqttMessage message = new MqttMessage(payload);
                        message.setPayload(payload);
                        message.setRetained(retained);
                        message.setQos(qos);
                        client.publish(topicName, message);
                    } else {
                        MyLog.w(TAG, String.format("publish fail, not connected: client=%s", client));
                        if (cacheWhenError) {
                            cacheMqttMsg(topicName, qos, payload, retained);
                        }
                        reconnect3s("publish fail");
                    }
                } catch (Exception e) {
                    MyLog.e(TAG, "publish error : " + Log.getStackTraceString(e));
                    if (cacheWhenError) {
                        cacheMqttMsg(topicName, qos, payload, retained);
                    }
                }
            }
        });
    }

    /**
     * Messages on the online topic and messages starting with the pong marker bytes are never
     * stored. Stored rows get a timestamp with millisecond precision.
     */
    private void cacheMqttMsg(String topicName, int qos, byte[] payload, boolean retained) {
        if ("/lmt/online".equals(topicName))
            return;

        if (payload[0] == (byte) 0xAB && payload[1] == (byte) 0xCD)  // pong
            return;
        // 缓存数据库
        String now = TimeUtils.getNowString(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS"));
        final RePublishMsg msg = new RePublishMsg();
        msg.setTime(now);
        msg.setTopic(topicName);
        msg.setPayload(payload);
        msg.setRetained(retained);
        // While the database is not available, a new one-shot timer retries every 3 seconds until
        // the insert can happen.
        if (AppDb.getDb(context) == null) {
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    MyLog.e(TAG, "re cacheMqttMsg");
                    cacheMqttMsg(topicName, qos, payload, retained);
                }
            }, 3000);
            return;
        }
        AppDb.getDb(context).getRepublishMsgDao().insert(msg);
        MyLog.d(TAG, "cacheMqttMsg save db ok: " + topicName + " " + new String(payload));
    }

    //向Topic发送消息
    public void publish(String topicName, int qos, String msg, boolean retained) {
        // The String overload converts with the platform default charset and always asks for
        // caching on failure.
        publish(topicName, qos, msg.getBytes(), retained, true);
    }

    /**
     * Only logs the outcome; a failed subscription is not retried.
     */
    IMqttActionListener subscribeListener = new IMqttActionListener() {
        @Override
        public void onSuccess(IMqttToken asyncActionToken) {
            MyLog.w(TAG, "subscribe onSuccess:%s ", Arrays.toString(asyncActionToken.getTopics()));
        }

        @Override
        public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
            MyLog.e(TAG, "subscribe onFailure:%s  client:%s  isConnected:%s", Arrays.toString(asyncActionToken.getTopics()), client, client.isConnected());
        }
    };

    /**
     * A subscribe request made while disconnected is dropped. Topics are restored only by the
     * subscribe call in connectComplete.
     */
    public void subscribe(String topicName, int qos) {
        if (isConnected()) {
            try {
                client.subscribe(topicName, qos, context, subscribeListener);
                MyLog.d(TAG, "subscribe end: %s %s", topicName, qos);
            } catch (MqttException e) {
                MyLog.d(TAG, "subscribe error:%s > %s", topicName, Log.getStackTraceString(e));
            }
        } else {
            MyLog.d(TAG, "subscribe:%s fail > 未连接", topicName);
        }
    }

    /**
     * Does not require a live connection; if the client refuses the call, the MqttException is
     * logged.
     */
    public void unSubscribe(String topicName) {
        try {
            if (client != null && !StringUtils.isTrimEmpty(topicName)) {
                client.unsubscribe(topicName);
                MyLog.d(TAG, "unSubscribe end: %s", topicName);
            }
        } catch (MqttException e) {
            MyLog.d(TAG, "unSubscribe error:%s > %s", topicName, Log.getStackTraceString(e));
        }
    }

    private void disConnect() {
        // The ping timer is stopped first, so sendOnline cannot publish to a client that is
        // disconnecting. A normal disconnect does not release the will.
        if (this.pingTimer != null) {
            this.pingTimer.cancel();
            this.pingTimer = null;
        }
        if (isConnected()) { // mqtt已连接
            try {
                if (client != null) {
                    client.disconnect();
                }
            } catch (MqttException e) {
                MyLog.d(TAG, "disConnect error > " + Log.getStackTraceString(e));
                e.printStackTrace();
            }
        }
    }

    //创建Mqtt 连接回调
    private final MqttCallback mqttCallback = new MqttCallbackExtended() {
        @Override
        public void connectionLost(Throwable cause) {
            MyLog.e(TAG, "connectionLost : " + Log.getStackTraceString(cause));
            // pingTimer is not cancelled here. Its next sendOnline finds no connection and itself
            // requests a reconnect.
            EventBus.getDefault().post(new MessageEvent("MQTT_DISCONNECT", ""));
            isConnecting = false;
            if (!isAutoReconnect) {
                reconnect3s("connectionLost");
            }
        }

        @Override
        public void connectComplete(boolean reconnect, String serverURI) {
            isConnecting = false;
            MyLog.w(TAG, "connectComplete reconnect: " + reconnect + " serverURI: " + serverURI);
            // 订阅消息Topic
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    subscribe("/lmt/phone/" + clientId, 2);
                }
            }, 500);
            EventBus.getDefault().post(new MessageEvent("MQTT_CONNECT_SUCCESS", ""));

            if (pingTimer != null) {
                pingTimer.cancel();
                pingTimer = null;
            }
            pingTimer = new Timer();
            pingTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    sendOnline();
                }
            }, 2000, 30000);
        }
        // Holds the pending refresh event so that a burst of refresh commands collapses into one.
        Timer getInfoTimer = null;

        @Override
        public void messageArrived(String topicName, MqttMessage message) {
            try {
                byte[] data = message.getPayload();
                String msg = new String(message.getPayload(), StandardCharsets.UTF_8);
                // A frame must begin with the head byte and end with the tail byte; byte 1 then
                // selects the command.
                if (data[0] == Common.HEAD && data[data.length - 1] == Common.TAIL) { // 帧头、帧尾
                    if (data[1] == Common.CMD_CANCEL_PHONE_ALARM) {
                        EventBus.getDefault().post(new MessageEvent(MessageType.CANCELALARM, "app"));
                    } else if (data[1] == Common.CMD_REFRESH_INFO) {
                        // Each refresh cancels the pending one and restarts the 2-second delay.
                        // For example, commands at t=0 and t=1.5 s produce a single
                        // GET_INFO_BY_PHONE_ID event at t=3.5 s.
                        if (getInfoTimer != null) {
                            getInfoTimer.cancel();
                            getInfoTimer = null;
                        }
                        getInfoTimer = new Timer();
                        getInfoTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                EventBus.getDefault().post(new MessageEvent("GET_INFO_BY_PHONE_ID", "mqtt30"));
                                getInfoTimer = null;
                            }
                        }, 2000);  // 延时发送，期间重复收到的请求只处理一次
                    } else if (data[1] == Common.CMD_PULL_LOG) {
                        // Compression and upload run off the callback thread. The log directory is
                        // zipped into a file named after phoneId and posted to uploadLogFile. The
                        // response and any upload failure are ignored.
                        ThreadUtils.getCachedPool().submit(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    String logDir = PathUtils.getInternalAppFilesPath() + "/log";
                                    String zipFile = logDir + "-" + LmtApplication.phone.getPhoneId() + ".zip";

                                    LogUtils.compress(logDir, zipFile);
                                    MyLog.d(TAG, "日志压缩：" + zipFile + " size:" + FileUtils.getSize(zipFile));

                                    HashMap<String, Object> params = new HashMap<>();
                                    params.put("devType", 2);
                                    params.put("devId", LmtApplication.phone.getPhoneId());
                                    OkHttpUtil.getInstance(context).postFile(Common.API_URL + "uploadLogFile", params, zipFile, new ResponseCallback() {
                                        @Override
                                        public void onResponse(String body) {
                                        }

                                        @Override
                                        public void onFailure(Exception e) {
                                        }
                                    });
                                } catch (Exception e) {
                                    MyLog.e(TAG, "日志上报失败" + e.toString());
                                }
                            }
                        });
                    } else if (data[1] == Common.CMD_CHECK_UPDATE) {
                        EventBus.getDefault().post(new MessageEvent("CHECK_UPDATE", "manual"));
                    } else if (data[1] == Common.CMD_CALL) {
                        MyLog.w(TAG, "mqtt, CMD_CALL");
                        EventBus.getDefault().post(new MessageEvent("CALL", ""));
                    } else if (data[1] == Common.CMD_HOMING) {
                        EventBus.getDefault().post(new MessageEvent("CALL", "homing"));
                    } else if (data[1] == Common.CMD_REBOOT) { // CMD_REBOOT_APP
                        MyUtil.rebootApp(context);
                    } else if (data[1] == Common.CMD_REMOTE_CONTROL_MSG) {
                        EventBus.getDefault().post(new MessageEvent(MessageType.CANCELALARM, "key"));
                    }
                } else if (data[0] == (byte) 0xAB && data[1] == (byte) 0xCD) { // pong
                    // Pong arrival time is handed to LmtService through its static field.
                    LmtService.lastPongTime = System.currentTimeMillis();
                } else {
                    // Anything that is neither a frame nor a pong is read as JSON with cmd and
                    // data. update downloads only URLs that start with Common.DOWNLOAD_URL.
                    String cmd = JsonUtils.getString(msg, "cmd");
                    String url = JsonUtils.getString(msg, "data");
                    if ("reboot".equalsIgnoreCase(cmd)) {
                        MyUtil.rebootApp(context);
                    } else if ("update".equalsIgnoreCase(cmd) && url.startsWith(Common.DOWNLOAD_URL)) {
                        OkHttpUtil.getInstance(context).downloadFile(url, "lmt.apk", null, true);
                    }
                }
            } catch (Exception e) {
                // Any error while parsing or dispatching is logged, so no exception escapes to the
                // Paho client.
                MyLog.e(TAG, "messageArrived error: " + e);
            }
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
        }
    };

    ///MQTT是否已连接
    public boolean isConnected() {
        return (client != null && client.isConnected());
    }

    /**
     * 在O版本创建一个NotificationChannel
     */
    @NonNull
    @TargetApi(Build.VERSION_CODES.O)
    private String createNotificationChannel(String channelId, String channelName) {
        NotificationChannel chan = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_NONE);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        // 创建通知渠道
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);
        return channelId;
    }
}
