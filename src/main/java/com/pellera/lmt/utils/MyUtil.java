/*
 * Static helpers for a device app, in two groups. The first group decides whether the shop setup
 * may work: isAllWork combines the store, host and phone checks with the time window, and they all
 * read the shared static store, hostList and phone objects from LmtApplication, which can be null.
 * The second group controls the device: it reads MAC addresses, starts the app and its foreground
 * service, installs an APK through PackageInstaller, changes status-bar and secure settings, and
 * restarts the process. Timed work runs on java.util.Timer tasks that post EventBus MessageEvents,
 * so subscribers decide what happens next.
 */
package com.pellera.lmt.utils;

import static com.pellera.lmt.LmtApplication.hostList;
import static com.pellera.lmt.LmtApplication.phone;
import static com.pellera.lmt.LmtApplication.store;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.Attribution;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.blankj.utilcode.util.StringUtils;
import com.blankj.utilcode.util.ThreadUtils;
import com.blankj.utilcode.util.TimeUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.pellera.common.model.LmtHost;
import com.pellera.common.utils.CommUtil;
import com.pellera.common.utils.MyLog;
import com.pellera.common.utils.NotificationUtils;
import com.pellera.common.utils.eventbus.MessageEvent;
import com.pellera.lmt.R;
import com.pellera.lmt.activity.MainActivity;
import com.pellera.lmt.sevice.LmtService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.SortedMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import org.greenrobot.eventbus.EventBus;

public class MyUtil {
    static final String TAG = MyUtil.class.getSimpleName();
    /**
     * Bit flags in the form disableStatusBar forwards to StatusBarManager.disable; DISABLE_NONE
     * (0) sets no bits.
     */
    public static final int DISABLE_NONE = 0x0000;
    public static final int DISABLE_EXPAND = 0x00010000;
    public static final int DISABLE_EXPAND_LOW = 0x00000001;
    static boolean demoDutyState;


    /**
     * The checks run in order and stop at the first failure: store, then at least one usable host
     * (A or B), then phone, then the clock window. Any runtime exception from the shared objects
     * gives false instead of propagating.
     */
    public static boolean isAllWork(){
        try {
            if (!MyUtil.isStoreWork()){
                return false;
            }
            if (!MyUtil.isAWork() && !MyUtil.isBWork()){
                return false;
            }
            if (!isPhoneWork()){
                return false;
            }
            if (!isWorkTime()){
                return false;
            }
        }catch (Exception e){
            MyLog.e(TAG,"isAllWork error:"+ Log.getStackTraceString(e));
            return false;
        }
        return true;
    }

    /**
     * A phone counts as working only when it exists, its status is not 1, and it is bound to a
     * host id that is neither empty nor "0".
     */
    public static boolean isPhoneWork(){
        return phone !=null && 1 != phone.getStatus()
                && !StringUtils.isEmpty(phone.getHostId())
                && !"0".equals(phone.getHostId());
    }

    public static boolean isStoreWork(){
        return store !=null && store.getStatus()!= 1;
    }

    /**
     * Only the first element of hostList is checked. Any status other than 1 passes, so a status
     * of 2 counts as working here.
     */
    public static boolean isAWork(){
        try {
            return hostList != null && !hostList.isEmpty()
                    && hostList.get(0)!=null && hostList.get(0).getStatus() != 1;
        }catch (Exception e){
            MyLog.e(TAG,"isAWork error:"+Log.getStackTraceString(e));
            return false;
        }
    }
    /**
     * Unlike isAWork, this scans every host and needs type "B" with a status of exactly 0, so a B
     * host with status 2 does not count.
     */
    public static boolean isBWork(){
        try {
            if (hostList != null && !hostList.isEmpty()){
                for (LmtHost host : hostList){
                    if (host !=null && "B".equals(host.getHostType()) &&
                            host.getStatus() == 0
                    ){
                        return true;
                    }
                }
            }
        }catch (Exception e){
            MyLog.e(TAG,"isAWork error:"+Log.getStackTraceString(e));
        }
        return false;
    }


    /**
     * Times are compared as "HH:mm" strings, which sorts correctly only because both sides are
     * zero-padded to two digits. Both ends are inclusive: with the defaults 10:00–22:00, 22:00
     * returns true and 22:01 returns false.
     */
    public static boolean isWorkTime(){
        if (store ==null){
            return false;
        }
        String start = store.getStartTime();
        if (StringUtils.isEmpty(start)){
            start = "10:00";
        }
        String end = store.getEndTime();
        if (StringUtils.isEmpty(end)){
            end = "22:00";
        }
        Calendar calendar = Calendar.getInstance();
        String now = String.format("%02d:%02d",calendar.get(Calendar.HOUR_OF_DAY),calendar.get(Calendar.MINUTE));
        return now.compareTo(start) >=0 && now.compareTo(end) <=0;
    }

    /**
     * Requires store to be non-null, because there is no null check here. Empty start or end times
     * show the same defaults that isWorkTime uses.
     */
    public static String getWorkTime(){
        String start = store.getStartTime();
        String end = store.getEndTime();
        start = StringUtils.isEmpty(start)?"10:00":start;
        end = StringUtils.isEmpty(end)?"22:00":end;
        return start +" ~ " + end;
    }

    /**
     * Moves the clock forward by minute and then tests whether that time is still strictly before
     * the start. With minute=30 and start 10:00, 09:20 becomes 09:50 (true) and 09:40 becomes
     * 10:10 (false). Because only the hour and minute are kept, 23:50 plus 30 wraps to 00:20,
     * which also gives true.
     */
    public static boolean isBeforeStartTime(int minute){
        if (store ==null){
            return true;
        }
        String start = store.getStartTime();
        if (StringUtils.isEmpty(start)){
            start = "10:00";
        }
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MINUTE,minute);
        String now = String.format("%02d:%02d", calendar.get(Calendar.HOUR_OF_DAY),calendar.get(Calendar.MINUTE));

        return now.compareTo(start) < 0;
    }

    public static String getThreadName(){
        return Thread.currentThread().getName();
    }

    /**
     * Only the interface named wlan0 is used. null is returned when it is missing, when it has no
     * hardware address, or when enumeration fails.
     */
    public static String getWifiMac() {
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                if (!nif.getName().equalsIgnoreCase("wlan0")) continue;

                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null) {
                    return null;
                }

                StringBuilder mac = new StringBuilder();
                for (byte b : macBytes) {
                    // Each byte becomes two uppercase hex digits followed by a colon; the trailing
                    // colon is removed below, giving a form such as 0A:1B:…:FF.
                    mac.append(String.format("%02X:",b));
                }

                if (mac.length() > 0) {
                    mac.deleteCharAt(mac.length() - 1);
                }
                return mac.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads the adapter's private mService field by reflection and calls getAddress on that
     * object. Any reflection failure falls back to the public adapter.getAddress().
     */
    public static String getBluetoothMac(BluetoothAdapter adapter) {
        if(null == adapter){
            return null;
        }
        Field field;

        Method getAddress;

        try {
            Class adapterClass = adapter.getClass();
            Class<?> iBluetoothClass = Class.forName("android.bluetooth.IBluetooth");
            field = adapterClass.getDeclaredField("mService");
            field.setAccessible(true);

            getAddress = iBluetoothClass.getMethod("getAddress");
            Object bluetoothService = field.get(adapter);
            // The method is looked up on the runtime class of the service object, and that lookup
            // is the one invoked.
            getAddress = bluetoothService.getClass().getMethod("getAddress");
            return (String)getAddress.invoke(field.get(adapter));
        } catch (Exception e) {
            e.printStackTrace();
            return adapter.getAddress();
        }
    }


    /**
     * A failure to post the notification is caught, so the foreground LmtService still starts.
     * FLAG_IMMUTABLE is required for PendingIntents on newer Android targets.
     */
    public static void startApp(Context context){
        Log.d(TAG,"startApp: ");
        try {
            Log.d(TAG, "startApp: android 10 or higher");
            Intent intent = new Intent(context, MainActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
            NotificationUtils.getInstance(context)
                    .sendNotification(1, pendingIntent,
                            context.getString(R.string.app_name),
                            "BOOT COMPLETED");
        }catch (Exception e){
            Log.e(TAG,"startApp error: "+Log.getStackTraceString(e));
        }
        Intent intent = new Intent(context, LmtService.class);
        context.startForegroundService(intent);
        Log.d(TAG, "startApp: start LmtService");
    }

    public static void checkUpdate(int seconds){
        // Each call creates its own Timer thread. The task cancels itself on its first run, so the
        // 5000 ms period never repeats: seconds=60 posts CHECK_UPDATE once after 60000 ms.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                MyLog.w(TAG,"checkUpdate 检测升级...");
                EventBus.getDefault().post(new MessageEvent("CHECK_UPDATE", ""));
                this.cancel();
            }
        }, seconds *1000, 5000L);
    }

    /**
     * Runs on a cached pool thread and returns at once; errors are only logged, so the caller
     * never learns whether the install succeeded.
     */
    public static void silenceInstall(Context context,String apk){
        MyLog.d(TAG,"silenceInstall");
        ThreadUtils.getCachedPool().submit(new Runnable() {
            @Override
            public void run() {
                PackageInstaller installer = context.getPackageManager().getPackageInstaller();
                PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                try {
                    int sessionId = installer.createSession(params);
                    PackageInstaller.Session session = installer.openSession(sessionId);
                    // The APK is streamed in 4096-byte chunks into a session entry named
                    // "package". fsync runs before the streams are closed so the bytes are
                    // persisted before commit.
                    OutputStream os = session.openWrite("package", 0, -1);

                    InputStream is = Files.newInputStream(new File(apk).toPath());
                    byte[] buffer = new byte[4096];
                    int n;
                    while ((n = is.read(buffer)) != -1) {
                        os.write(buffer, 0, n);
                    }
                    session.fsync(os);
                    is.close();
                    os.close();

                    // 定义安装结果通知的 PendingIntent
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                            sessionId,
                            new Intent("ACTION_INSTALL_COMPLETE"),
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    // The result is delivered as a broadcast with action ACTION_INSTALL_COMPLETE.
                    // Using sessionId as the request code gives each session its own PendingIntent
                    // instead of updating a shared one.
                    session.commit(pendingIntent.getIntentSender());
                } catch (Exception e) {
                    MyLog.e(TAG, "静默安装失败：%s" + e.toString());
                }
            }
        });
    }

    /**
     * StatusBarManager.disable is reached by reflection on the "statusbar" system service; value
     * is a bit mask like the constants above. Failures, such as a missing permission, are only
     * logged.
     */
    public static void disableStatusBar(Context context, int value){
        Log.d(TAG, "disableStatusBar: "+value);

        try {
            Object service = context.getSystemService("statusbar");
            Class<?> statusBarManagerClass = Class.forName("android.app.StatusBarManager");
            Method disable = statusBarManagerClass.getMethod("disable", Integer.TYPE);
            disable.invoke(service, value);
        } catch (Exception e) {
            MyLog.e(TAG,"disableStatusBar error:"+e.toString());
            e.printStackTrace();
        }

    }

    public static void disableFloatBar(Context context) {
        try {
            // An absent multi_win_interact setting reads as 1 and is therefore written as 0; an
            // absent float_task_state reads as 0 and is left alone. Writing Settings.Secure needs
            // WRITE_SECURE_SETTINGS, and a denial lands in the catch.
            if (Settings.Secure.getInt(context.getContentResolver(), "multi_win_interact", 1) == 1) {
                Settings.Secure.putInt(context.getContentResolver(), "multi_win_interact", 0);
            }
            if (Settings.Secure.getInt(context.getContentResolver(),"float_task_state",0) == 1){
                Settings.Secure.putInt(context.getContentResolver(), "float_task_state", 0);
            }
            MyLog.w(TAG,"disableFloatBar: ");
        }catch (Exception e){
            MyLog.e(TAG,"disableStatusBar error:"+e.toString());
            e.printStackTrace();
        }

    }
    public static void enableFloatBar(Context context) {
        try {
            // With the same defaults, an absent multi_win_interact reads as 1 and is not written,
            // while an absent float_task_state reads as 0 and is set to 1.
            if (Settings.Secure.getInt(context.getContentResolver(), "multi_win_interact", 1) == 0) {
                Settings.Secure.putInt(context.getContentResolver(), "multi_win_interact", 1);
            }
            if (Settings.Secure.getInt(context.getContentResolver(),"float_task_state",0) == 0){
                Settings.Secure.putInt(context.getContentResolver(), "float_task_state", 1);
            }
            MyLog.w(TAG,"enableFloatBar: ");
        }catch (Exception e){
            MyLog.e(TAG,"enableFloatBar error:"+e.toString());
            e.printStackTrace();
        }
    }

    public static void enablePowerSave(Context context){
        // enablePowerSave and disablePowerSave send opposite action names to the same target
        // package, with no extra argument.
        CommUtil.sendBroadcast2Demo(context,"com.pellera.lmt2demo","ENABLE_POWER_SAVE",null);
    }

    public static void disablePowerSave(Context context){
        CommUtil.sendBroadcast2Demo(context,"com.pellera.lmt2demo","DISABLE_POWER_SAVE",null);
    }




    public static void disableDutyState(Context context) {
    }

    public static void enableDutyState(Context context, String connectMac) {
    }

    /**
     * The DISABLE_BLUETOOTH event is posted first, and the process is killed only after 3000 ms,
     * so the toast and event subscribers have time to run before the process ends.
     */
    public static void rebootApp(Context context) {
        MyLog.w(TAG,"rebootApp: ");
        ToastUtils.showLong(R.string.reboot_app);
        EventBus.getDefault().post(new MessageEvent("DISABLE_BLUETOOTH", ""));
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                MyLog.w(TAG,"rebootApp :%s",android.os.Process.myPid());
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);   //常规java、c#的标准退出法，返回值为0代表正常退出
            }

        },3*1000);
    }

    /**
     * Usage stats are empty unless the app has been granted usage access. In that case, and when
     * nothing qualifies, the method returns "".
     */
    public static String getTopAppName(Context context){
        String topPackageName = "";
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);

        long time = System.currentTimeMillis();
        // We get usage stats for the last 10 minutes
        List<UsageStats> statsList = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, time - 1000*60*10, time);
        if (statsList != null && statsList.size() > 0) {
            SortedMap<Long, UsageStats> runningTask = new TreeMap<Long, UsageStats>();
            for (UsageStats usageStats : statsList) {
                long last = usageStats.getLastTimeUsed();
                // Entries never used, and packages whose names contain "com.android", are skipped,
                // so system apps cannot be reported as the top app.
                if (last <=0 || usageStats.getPackageName().contains("com.android")){
                    continue;
                }
                // Entries are keyed by last-used time. On an exact tie, an existing entry is
                // replaced only if it is a launcher package, so another app wins over the launcher
                // at the same instant.
                if (!runningTask.containsKey(last) ||
                        runningTask.get(last).getPackageName().contains("launcher")
                ){
                    runningTask.put(last, usageStats);
                }
            }
            if (!runningTask.isEmpty()) {
                // lastKey is the greatest timestamp in the sorted map, so the most recently used
                // package wins.
                UsageStats latest = runningTask.get(runningTask.lastKey());
                topPackageName = latest.getPackageName();
                try {
                    // 获取Application
                    PackageManager packageManager = context.getPackageManager();
                    // A NameNotFoundException is only logged; topPackageName was already set, so
                    // it is still returned.
                    PackageInfo packageInfo = packageManager.getPackageInfo(topPackageName, 0);
                    ApplicationInfo applicationInfo = packageInfo.applicationInfo;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        // 获取Attribution 归属信息
                        Attribution[] attributions = packageInfo.attributions;
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                MyLog.d(TAG,"getTopAppName end: %s %s ",TimeUtils.date2String(new Date(latest.getLastTimeUsed())),latest.getPackageName());
            }
        }
        return topPackageName;
    }




    /**
     * Maps the whole file read-only. The mapping stays valid after try-with-resources closes the
     * channel, because a mapped buffer does not depend on its channel. A missing file raises an
     * IOException to the caller.
     */
    public static MappedByteBuffer loadModelFile(String modelPath) throws IOException {
        // 找到模型文件
        File file = new File(modelPath);
        // 打开模型文件流
        try (FileInputStream dis = new FileInputStream(file);
             FileChannel fileChannel = dis.getChannel()) {
            // 将模型加载到内存节省内存
            return fileChannel.map(FileChannel.MapMode.READ_ONLY, 0, fileChannel.size());
        }
    }
}
