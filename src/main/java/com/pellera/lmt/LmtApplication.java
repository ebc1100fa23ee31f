/*
 * Application entry point that sets up process-wide state before any component runs. It
 * initialises MMKV storage and XLog output to a file, a UDP printer and logcat, then installs a
 * global RxJava error handler and crash reporting. It registers a Cactus keep-alive whose doWork
 * callback checks the static isForeGround and isServiceOn flags and restarts MainActivity or
 * LmtService when either is down. The many static fields are shared caches that other classes read
 * and write directly.
 */
package com.pellera.lmt;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.PathUtils;
import com.blankj.utilcode.util.ThreadUtils;
import com.pellera.common.model.LmtHost;
import com.pellera.common.model.LmtPhone;
import com.pellera.common.model.LmtPhoneAlarmParam;
import com.pellera.common.model.LmtStore;
import com.pellera.common.utils.CommUtil;
import com.pellera.common.utils.LimitedQueue;
import com.pellera.common.utils.MyLog;
import com.pellera.common.utils.UdpLogPrinter;
import com.pellera.lmt.activity.MainActivity;
import com.pellera.lmt.sevice.LmtService;
import com.elvishew.xlog.XLog;
import com.elvishew.xlog.flattener.PatternFlattener;
import com.elvishew.xlog.printer.AndroidPrinter;
import com.elvishew.xlog.printer.Printer;
import com.elvishew.xlog.printer.file.FilePrinter;
import com.elvishew.xlog.printer.file.backup.NeverBackupStrategy;
import com.elvishew.xlog.printer.file.clean.FileLastModifiedCleanStrategy;
import com.elvishew.xlog.printer.file.naming.DateFileNameGenerator;
import com.gyf.cactus.Cactus;
import com.gyf.cactus.callback.CactusBackgroundCallback;
import com.gyf.cactus.callback.CactusCallback;
import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.mmkv.MMKV;

import io.reactivex.functions.Consumer;
import io.reactivex.plugins.RxJavaPlugins;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class LmtApplication extends Application {
    final String TAG = "LmtApp";


    /**
     * Set to the application instance in onCreate, so it is null until the process has started.
     */
    public static Context context = null;
    /**
     * Replaced as a whole rather than edited in place by readers, which is why it is volatile. It
     * starts as an empty phone object, not null.
     */
    public static volatile LmtPhone phone = new LmtPhone();
    public static CopyOnWriteArrayList<LmtHost> hostList = new CopyOnWriteArrayList<>();
    public static CopyOnWriteArrayList<LmtHost> allHost = new CopyOnWriteArrayList<>();
    //host:type 映射
    public static ConcurrentHashMap<String, String> hostMacTypeMap = new ConcurrentHashMap<>();//hostMac ,hostType
    //host:b
    public static ConcurrentHashMap<String, String[]> hostIdMacsMap = new ConcurrentHashMap<>();//hostId,b[]
    public static ConcurrentHashMap<String, String> bMacIpMap = new ConcurrentHashMap<>();//b,ip

    /**
     * Each device entry keeps only a bounded run of recent RSSI readings in its LimitedQueue.
     */
    public static ConcurrentHashMap<String, LimitedQueue<Integer>> bMacRssiQueueMap = new ConcurrentHashMap<>();//b,rssi
    public static ConcurrentHashMap<String, LimitedQueue<Integer>> groupMacRssiQueueMap = new ConcurrentHashMap<>();//groupB,avg(rssi)

    /**
     * These flags are read from Timer threads in doWork, and volatile makes writes from other
     * threads visible there.
     */
    public static volatile boolean isForeGround = false;
    public static volatile boolean isServiceOn = false;

    public static volatile boolean isShowDebug=false;

    public static volatile LmtStore store;
    public static volatile LmtPhoneAlarmParam phoneAlarmParam;

    UdpLogPrinter udpPrinter;
    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        // MMKV must be initialised before any MMKV instance is used; the returned path is its
        // storage root.
        String mmkvRootDir = MMKV.initialize(this);
        System.out.println("mmkv root: " + mmkvRootDir);

        // A minimum level of Integer.MIN_VALUE lets every log level through. Each record goes to
        // all three printers: a daily file, UDP and logcat.
        XLog.init(
                Integer.MIN_VALUE,
                new Printer[]{
                        new FilePrinter
                                .Builder(PathUtils.getInternalAppFilesPath()+"/log")
                                .fileNameGenerator(new DateFileNameGenerator())
                                .backupStrategy(new NeverBackupStrategy())
                                .cleanStrategy(new FileLastModifiedCleanStrategy(7*24*3600_000L))//7天清理
                                //tag，时间戳 m(日志内容)
                                .flattener(new PatternFlattener("{d yyyy-MM-dd HH:mm:ss.SSS} {l}/{t}: {m}"))
                                .build(),
                        udpPrinter = new UdpLogPrinter(),
                        new AndroidPrinter(true)
                }
        );


        // Listing the log files runs on a pooled thread so file I/O stays off the main thread
        // during start-up.
        ThreadUtils.getCachedPool().submit(
                () -> {
                    for (File file: FileUtils.listFilesInDir(PathUtils.getInternalAppFilesPath()+"/log")) {
                        MyLog.d(TAG,"文件:"+file.getAbsolutePath()+" 大小："+FileUtils.getSize(file));
                    }
                }
        );


        MyLog.d(TAG,"onCreate: ");

        // This runs before crash reporting and the keep-alive start, so RxJava errors raised from
        // then on reach the handler.
        setRxJavaErrorHandler();  // 全局捕获rx java error

        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);

        Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
            }
        };
        timer.schedule(task,5_000);

        // The keep-alive is registered last, after logging is ready, so its callbacks can log.
        cactusKeepLive(context);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        MyLog.e(TAG,"onTerminate");
    }

    private void cactusKeepLive(Context context){
        try {
            Cactus.getInstance()
                    .isDebug(false)
                    .setChannelId("default")
                    .setChannelName("默认")
                    .setTitle(getResources().getString(R.string.app_name))
                    .setContent(getResources().getString(R.string.running))
                    .setSmallIcon(R.mipmap.lmt)
                    .setPendingIntent(CommUtil.getMainPendingIntent(context, MainActivity.class))
                    .setBackgroundMusicEnabled(false)
                    .setMusicEnabled(false)
                    .hideNotification(true)
                    .setCrashRestartUIEnabled(true)
                    .setOnePixEnabled(false)
                    .addBackgroundCallback(new CactusBackgroundCallback() {
                        @Override
                        public void onBackground(boolean background) {
                            MyLog.w(TAG,background?"退到后台":"跑到前台");
                        }
                    })
                    .addCallback(new CactusCallback() {
                        @Override
                        public void onStop() {
                            MyLog.w(TAG,"onStop");
                        }

                        @Override
                        public void doWork(int times) {

                            MyLog.w(TAG,"doWork:" + times);

                            // Each call with times >= 1 starts two new Timer threads. After 3 s one
                            // starts the activity if it is not in the foreground; after 10 s the
                            // other starts the service if it is not running.
                            if (times >= 1) {
                                Timer activityTimer = new Timer();
                                activityTimer.schedule(
                                        new TimerTask() {
                                            @Override
                                            public void run() {
                                                // isForeGround is kept by other code. When it is
                                                // false, MainActivity is launched again.
                                                if(!isForeGround){
                                                    MyLog.w(TAG,"MainActivity未打开，open it");
                                                    Intent intent = new Intent(context, MainActivity.class);
                                                    // FLAG_ACTIVITY_NEW_TASK is required because the
                                                    // start comes from a non-Activity context.
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    context.startActivity(intent);
                                                }else{
                                                    MyLog.w(TAG,"MainActivity已打开");
                                                }
                                            } },3_000
                                );
                                Timer serviceTimer = new Timer();
                                serviceTimer.schedule(
                                        new TimerTask() {
                                            @Override
                                            public void run() {
                                                if(!isServiceOn){
                                                    MyLog.w(TAG,"LmtService未启动，open it");
                                                    // startForegroundService needs API 26 or above. The
                                                    // started service must promote itself to the
                                                    // foreground within Android's time limit or the
                                                    // system stops it.
                                                    startForegroundService(new Intent(context, LmtService.class));
                                                    MyLog.i(TAG,"startService:LmtService");
                                                }else{
                                                    MyLog.d(TAG,"LmtService已启动");
                                                }
                                            } },10_000
                                );
                            }
                        }
                    })
                    .register(context);

        } catch (Exception e) {
            // Registration failures are only printed, and the app keeps running without the
            // keep-alive.
            e.printStackTrace();
        }
    }



    private void setRxJavaErrorHandler() {
        // With a handler set, RxJava errors that have no subscriber to receive them are logged
        // instead of being sent to the thread's uncaught-exception handler, which would crash the
        // process.
        RxJavaPlugins.setErrorHandler(new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                MyLog.e(TAG,"RxJavaErrorHandler: " + Log.getStackTraceString(throwable));

            }
        });
    }
}
