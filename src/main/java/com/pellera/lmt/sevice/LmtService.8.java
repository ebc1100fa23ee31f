package com.pellera.lmt.sevice;
import android.app.Service;
import android.content.Context;
import android.hardware.SensorEventListener;
import android.util.Log;
import com.blankj.utilcode.util.NetworkUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.pellera.common.model.LmtHost;
import com.pellera.common.utils.LimitedQueue;
import com.pellera.common.utils.MyLog;
import com.pellera.common.utils.bluetooth.BleCenterUtil;
import com.pellera.common.utils.eventbus.MessageEvent;
import com.pellera.lmt.LmtApplication;
import com.pellera.lmt.utils.AudioMeter;
import com.pellera.lmt.utils.MyUtil;
import com.pellera.lmt.utils.StepDetector;
import com.tencent.mmkv.MMKV;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class LmtService extends Service implements SensorEventListener {
    private String TAG = "LmtService";

    public static volatile boolean isCharging;

    private static volatile boolean isShowWarn;

    /**
     * Same unit as rssiToDistance results.
     */
    private static volatile float ALERT_DISTANCE = 3.0f;
    private static volatile float WARN_DISTANCE = 1.5f;

    private volatile boolean isFaceHost;
    private volatile boolean isAngleStable;
    private volatile long lastLowLightTime;
    private volatile long lastNearTime;

    private volatile boolean isNear;
    private static float STATIC_N = 3.8f;
    private static float FACE_N = 2.2f;
    private static float BACK_N = 2.4f;
    private static int STATIC_A = 60;
    private static int FACE_A = 55;
    private static int BACK_A = 60;

    volatile LmtHost myHost = null;
    volatile boolean isNearMyHost;
    volatile double myHostRssiDiff;
    volatile boolean isInBlack;

    boolean hasWifiRtt;

    volatile int lastScreenOriention;

    StepDetector stepDetector;
    volatile AudioMeter audioMeter;
    volatile int curVolume;
    volatile int maxVolume;
    volatile double delta;

    volatile LimitedQueue<Double> rssiQueue1s;
    volatile LimitedQueue<Boolean> accStopQueue3s;
    volatile LimitedQueue<Double> accValQueue1s;
    volatile LimitedQueue<Double> accValQueue3s;
    volatile LimitedQueue<Boolean> walkQueue2s;
    volatile LimitedQueue<Double> rssiQueue3s;
    volatile LimitedQueue<Double> magneticQueue3s;
    volatile LimitedQueue<Float> angleQueue5s;
    volatile LimitedQueue<Boolean> turnQueue3s;
    volatile LimitedQueue<Double> distQueue2s;
    volatile boolean isWalking;
    volatile boolean isTurn;
    volatile double magneticVal;

    volatile LmtHost curAlertBHost;

    volatile double maxScanBRssi;
    volatile double maxScanARssi;
    volatile double maxConnectRssi1s;
    double curRssi;  //取A B中的最大值

    double maxDist2s;
    double minDist2s;
    volatile int lastAlarmType;

    float pitch;
    float azimuth;
    float roll;

    private Context context;
    volatile long unChargeTime;

    private volatile double rttDis;
    double avg;
    LimitedQueue<Double> rssiAvgQueue5s;
    double variance;
    private double avgSlop5s;
    private volatile int avgDownCnt;
    private volatile int slopDownCnt;

    volatile boolean isAccStopIn1s;
    volatile boolean isAccStopIn3s;

    /**
     * Distance is 10^((|rssi| - A) / (10 * N)). For rssi -70, A 60 and N 2.5 this is 10^0.4, about
     * 2.5. The sign of rssi is ignored.
     */
    public double rssiToDistance(double rssi, int A, double N) {
        return Math.pow(10d, (Math.abs(rssi) - A) / (10 * N));
    }

    /**
     * This reads the first element before looping, so the queue must not be empty.
     */
    private double avgQueueI(LimitedQueue<Integer> list) {
        int min = list.get(0);
        int max = list.get(0);
        double total = 0;
        for (int rssi : list) {
            //找最小值
            if (min > rssi) {
                min = rssi;
            }
            //找最大值
            if (max < rssi) {
                max = rssi;
            }
            total += rssi;
        }
        return total / list.size();
    }

    /**
     * This reads the first element, so the queue must not be empty.
     */
    private double minQueueD(LimitedQueue<Double> list) {
        double min = list.get(0);
        double max = list.get(0);
        for (double val : list) {
            //找最小值
            if (min > val) {
                min = val;
            }
            //找最大值
            if (max < val) {
                max = val;
            }
        }
        return min;
    }

    /**
     * This reads the first element, so the queue must not be empty.
     */
    private int minQueueI(LimitedQueue<Integer> list) {
        int min = list.get(0);
        int max = list.get(0);
        for (int val : list) {
            //找最小值
            if (min > val) {
                min = val;
            }
            //找最大值
            if (max < val) {
                max = val;
            }
        }
        return min;
    }

    /**
     * An empty queue gives -99, a floor below any expected RSSI, instead of failing.
     */
    private double maxQueueD(LimitedQueue<Double> list) {
        if (list.isEmpty()) {
            return -99;
        }
        double min = list.get(0);
        double max = list.get(0);
        for (double val : list) {
            //找最小值
            if (min > val) {
                min = val;
            }
            //找最大值
            if (max < val) {
                max = val;
            }
        }
        return max;
    }

    /**
     * An empty queue gives 0.0 / 0, which is NaN.
     */
    private double avgQueueD(LimitedQueue<Double> list) {
        double total = 0;
        for (double rssi : list) {
            total += rssi;
        }
        return total / list.size();
    }

    /**
     * An empty array gives NaN.
     */
    private double avgArray(double[] array) {
        double total = 0;
        for (double val : array) {
            total += val;
        }
        return total / array.length;
    }

    /**
     * This reads the first element, so the list must not be empty.
     */
    private double maxList(List<Integer> list) {

        double max = list.get(0);
        for (double val : list) {
            //找最大值
            if (val > max) {
                max = val;
            }
        }
        return max;
    }

    /**
     * This reads array[0] first, so an empty array throws ArrayIndexOutOfBoundsException.
     */
    private double maxArrayD(double[] array) {
        double max = array[0];
        for (int i = 0; i < array.length; i++) {
            //找最大值
            if (array[i] > max) {
                max = array[i];
            }
        }
        return max;
    }

    /**
     * An empty array throws ArrayIndexOutOfBoundsException.
     */
    private int maxArrayI(int[] array) {
        int max = array[0];
        for (int i = 0; i < array.length; i++) {
            //找最大值
            if (array[i] > max) {
                max = array[i];
            }
        }
        return max;
    }

    /**
     * Like maxQueueD, an empty queue gives -99.
     */
    private int maxQueueI(LimitedQueue<Integer> list) {
        if (list.isEmpty()) {
            return -99;
        }
        int max = list.get(0);
        for (double val : list) {
            //找最大值
            if (val > max) {
                max = (int) val;
            }
        }
        return max;
    }


    public String getParam() {
        return "静止_A:" + STATIC_A + ",静止_N:" + STATIC_N + ",面向_A:" + FACE_A + ",面向_N:" + FACE_N + ",背向_A:" + BACK_A + ",背向_N:" + BACK_N;
    }

    /**
     * The order of checks sets priority. Besides 0 (normal), codes 1 and -2 are alerts, 5 is a
     * warning and 13 is out of position. When no rule decides, the previous type is kept.
     */
    private int getAlarmType() {

        if (!MyUtil.isAllWork()) {
            return 0;
        }
        // isTurn compares with the azimuth from the previous call, so it must run before the
        // current azimuth is added below.
        if (!angleQueue5s.isEmpty()) {
            isTurn = !isBetweenAngle(angleQueue5s.getLast(), 6);
        }
        turnQueue3s.add(isTurn);
        angleQueue5s.add(azimuth);
        isAccStopIn1s = isAccStopIn1s();
        accStopQueue3s.add(isAccStopIn1s);
        isAccStopIn3s = isAccStopIn3s();
        //此处对加速度进行进一步处理，取平均值加入到新队列。

        if (accValQueue1s.size() >= 10) {
            final double avgacc = avgQueueD(accValQueue1s);
            accValQueue3s.add(avgacc);
        }

        final boolean isBleConnected = BleCenterUtil.getInstance(context).isBleConnected();
        final boolean isWifiConnected = NetworkUtils.isWifiConnected();
        if (!magneticQueue3s.isEmpty()) {
            magneticVal = magneticQueue3s.getLast();
        }

        walkQueue2s.add(isWalking);
        int walkCntIn3s = walkCntIn3s();

        maxScanARssi = getMaxScanARssi();

        maxConnectRssi1s = maxQueueD(rssiQueue1s);
        // An empty connection queue gives -99 here, so a scanned value wins whenever one exists.
        curRssi = Math.max(maxConnectRssi1s, maxScanARssi);

        Double[] copyRssi1s = rssiQueue1s.toArray(new Double[0]);
        variance = calculateVariance(copyRssi1s);
        double slope = getSlop(copyRssi1s);

        this.slope = slope;
        avgSlop5s = getSlop(rssiAvgQueue5s.toArray(new Double[0]));
        // slopDownCnt counts falling slopes. A slope between -1 and 1 leaves it unchanged, and
        // only a rise above 1 resets it.
        if (slope < -1) {
            slopDownCnt++;
        } else if (slope > 1) {
            slopDownCnt = 0;
        }
        Log.d(TAG, String.format("curRssi:%.1f (%.1f %.1f) variance: %.2f slop:%.2f slopDownCnt:%s avg:%.1f avgSlop5s:%.2f avgDownCnt:%s", curRssi, maxScanARssi, maxConnectRssi1s, variance, slope, slopDownCnt, avg, avgSlop5s, avgDownCnt));

        double dist = 0;
        // A curRssi of 0 leaves dist at 0 and does not feed distQueue2s.
        if (curRssi != 0) {
            dist = rssiToDistance(curRssi, myHost.getA1(), myHost.getN().floatValue());
            distQueue2s.add(dist);
        }
        String extraStr = "";
        if (rttDis > 0) {
            extraStr = String.format(" rtt:%.1f", rttDis);
        } else if (hasWifiRtt) {
            extraStr = " rtt";
        }
        EventBus.getDefault().post(new MessageEvent("RSSI_VALUE", String.format("%.1f(%.1f %.1f)~%.1f (%.1f,%s) %s", curRssi, maxScanARssi, maxConnectRssi1s, dist, ALERT_DISTANCE, myHost.getA1(), extraStr)));
        maxDist2s = maxQueueD(distQueue2s);
        minDist2s = minQueueD(distQueue2s);
        //走的判定

        final boolean walkIn2S = isWalkIn2S();
        final boolean bAlert = isBAlert(maxScanARssi, dist);
        boolean isFastDown = false;
        boolean isFastUp = false;
        double fastVal = 0;
        // Fast changes are judged only when rssiQueue1s holds 25 samples and rssiQueue3s has an
        // earlier value. curRssi is added to rssiQueue3s only later, so getLast() here is still
        // the previous call's value.
        if (!rssiQueue1s.isEmpty() && rssiQueue1s.size() == 25) { //1s前有rssi值。
            if (!rssiQueue3s.isEmpty()) { //2s前有rssi值。
                final double diffIn1s = getDiffIn1s();
                final double diffIn2S = curRssi - rssiQueue3s.getLast();
                // A change of 12 or more in either window counts. Both flags can be set at once,
                // and then fastVal ends as the rise.
                if (diffIn1s <= -12 || diffIn2S <= -12) {
                    isFastDown = true;
                }
                if (diffIn1s >= 12 || diffIn2S >= 12) {
                    isFastUp = true;
                }
                if (isFastDown) {
                    fastVal = Math.min(diffIn1s, diffIn2S);
                    // A fast drop only lowers delta. With diffIn1s -14 and diffIn2S -8, fastVal is
                    // -14 and delta falls to -14 if it was higher.
                    if (delta > fastVal) {
                        delta = fastVal;
                    }
                    MyLog.e(TAG, "fastDown diff1s:%.2f diff2s:%.2f, delta->%.2f", diffIn1s, diffIn2S, delta);
                }
                if (isFastUp) {
                    fastVal = Math.max(diffIn1s, diffIn2S);
                    // A fast rise adds to delta but caps it at 0. With delta -20 and a rise of 12,
                    // delta becomes -8.
                    delta += fastVal;
                    if (delta > 0) {
                        delta = 0;
                    }
                    MyLog.e(TAG, "fastUp diff1s:%.2f diff2s:%.2f, delta->%.2f", diffIn1s, diffIn2S, delta);
                }
            }
        }

        rssiQueue3s.add(curRssi);
        // Fewer than 3 entries in the 3 s queue cannot support a decision, so the previous type is
        // held.
        if (rssiQueue3s.size() < 3) { //3秒队列不满报警无效.
            return lastAlarmType;
        }
        avgQueueD(rssiQueue3s);
        addDiffList();
        double magneticMinDiff2s = getMagneticDiffIn2s();
        double rssiDownVal = getRssiDownIn2s();
        int curDB = audioMeter == null ? 0 : audioMeter.getCurDB();

        String debugInfo = String.format("rssi:%s delta:%.1f dis:%.1f?%.1f step:%s\n\tB:%s?%.1f G:%.1f?%s an:%s/%s\n\twalk:%s walkIn2S:%s %s\n\tAccStop1s:%s AccStop3s:%s %s\n\tMagnDiff: %.1f rssiDownIn2s: %.1f\n\trssi3s:%s\n\tdiff:%s fastDown:%s fastUp:%s\n\tturn:%s face:%s angle:%.0f/%.0f/%.0f %s\n\tscreen:%s isNear:%s magn:%.1f\n\tisNearMyHost:%s rssiDiff:%.1f\n\tcurDB:%s volume:%s/%s",
                String.format("%.1f", curRssi), delta, dist, ALERT_DISTANCE, stepDetector.getStepCnt(),
                bAlert, maxScanBRssi, maxScanARssi, LmtApplication.store.getClusterRssi(), myHost.getA1(), myHost.getN(),
                isWalking, walkIn2S, walkQueue2s.print(),
                isAccStopIn1s, isAccStopIn3s, accStopQueue3s.print(),
                magneticMinDiff2s, rssiDownVal, rssiQueue3s.print(),
                fastVal, isFastDown, isFastUp,
                isTurn, isFaceHost, azimuth, pitch, roll, isAngleStable ? "stable" : "notStatble",
                isPortScreen() ? "port" : "land", isNear, magneticVal,
                isNearMyHost, myHostRssiDiff,
                curDB, curVolume, maxVolume
        );
        MyLog.d(TAG, debugInfo);
        if (LmtApplication.isForeGround && LmtApplication.isShowDebug) {
            ToastUtils.showShort(debugInfo);
        }
        if (!isWifiConnected) {
            MyLog.e(TAG, "isWifiConnected: %s", isWifiConnected);
        }
        // Out of position wins over every later check, charging included.
        if (isInBlack && MyUtil.isStoreWork() && MyUtil.isAWork()) {
            if (lastAlarmType != 13) {
                MyLog.e(TAG, "work and inblack -> out position");
            }
            return 13;
        }

        if (isStopAndCharging()) {
            return 0;
        }
        if (bAlert) {
            MyLog.e(TAG, "bAlert: %s %s %s %s", bAlert, curAlertBHost.getHostName(), curAlertBHost.getBle1Mac(), curAlertBHost.getA1());
            return -2;
        }
        // For 2.5 s after unChargeTime the previous type is kept.
        if (System.currentTimeMillis() - unChargeTime < 2500) {
            MyLog.i(TAG, "unChargeTime < 2.5s %s", System.currentTimeMillis() - unChargeTime);
            return lastAlarmType;
        }
        // Alerts are sticky. They clear only when isAutoCancel() allows it and minDist2s is under
        // 4/5 of ALERT_DISTANCE, which is 2.4 for 3.0.
        if (lastAlarmType == 1 || lastAlarmType == -2) {
            if (!isAutoCancel()) {
                return lastAlarmType;
            } else if (minDist2s >= ALERT_DISTANCE * 4f / 5) {
                MyLog.w(TAG, "last alert, minDis %.1f >= ALERT_DISTANCE, -> continue", minDist2s);
                return lastAlarmType;
            }
        }
        if (!isBleConnected && MyUtil.isAWork()) {
            MyLog.w(TAG, "isBleConnected: %s", isBleConnected);
            // A stored time of 0 means unset, so only the first moment of disconnection is
            // recorded.
            if (BleCenterUtil.getInstance(context).getDisconnectTime() == 0) {
                BleCenterUtil.getInstance(context).setDisconnectTime(System.currentTimeMillis());

                MyLog.w(TAG, "蓝牙未连接时间: %s", System.currentTimeMillis());
            }
            final int wifiRssi = MMKV.defaultMMKV().getInt("wifirssi", -99);
            // With A 45 and N 2.5, a wifirssi of -70 gives 10^(25/25) = 10. The default -99 gives
            // about 144.
            double wifiDis = rssiToDistance(wifiRssi, 45, 2.5);
            Log.d(TAG, "wifirssi: " + wifiRssi + " wifiDis:" + wifiDis);

            if (walkCntIn3s >= 3 && minDist2s >= ALERT_DISTANCE && magneticMinDiff2s >= 1) {
                MyLog.e(TAG, String.format("ble disconnect, walks && minDist2s >= ALERT_DISTANCE && magneticDiffIn2s >= 1, -> alert "));
                return 1;
            }
        }

        if (!isWalking && isCharging) {
            if (lastAlarmType != 0) {
                MyLog.e(TAG, "isCharging, -> normal", maxDist2s);
            }
            return 0;
        }
        // Between 4/5 of ALERT_DISTANCE and ALERT_DISTANCE (2.4 to 3.0) no normal is returned.
        // This band keeps the state from flipping back and forth.
        if (maxDist2s <= ALERT_DISTANCE) {
            // A warning also needs minDist2s of at least WARN_DISTANCE, movement within the last
            // second and isShowWarn.
            if (minDist2s >= WARN_DISTANCE && !isAccStopIn1s && isShowWarn) {
                MyLog.e(TAG, "minDist2s >= WARN_DISTANCE && !isAccStopIn1s, -> warn", minDist2s);
                return 5;
            }
            if (maxDist2s <= ALERT_DISTANCE * 4f / 5) {
                if (lastAlarmType != 0) {
                    MyLog.e(TAG, "maxDist2s:%.1f <= ALERT_DISTANCE, -> normal", maxDist2s);
                }
                return 0;
            }
        }
        if (minDist2s >= ALERT_DISTANCE) {
            if (!isWalking && (isAngleStable)) {
                if (lastAlarmType != 1) {
                    MyLog.w(TAG, "!isWalking && isAngleStable -> normal");
                }
            }
            if (lastNearTime != 0) {
                System.currentTimeMillis();
            }
            long lowlightTime = 0;
            if (lastLowLightTime != 0) {
                lowlightTime = System.currentTimeMillis() - lastLowLightTime;
            } else {
                lowlightTime = 0;
            }
            // lowlightTime stays 0 while lastLowLightTime is unset, so this rule needs a recorded
            // low-light time at least 2.5 s old.
            if (lowlightTime >= 2500 && avgDownCnt >= 1) {
                MyLog.e(TAG, "lowlightTime && downCnt >= 1 -> alert");
                return 1;
            }
            // These rules are tried in order. Less walking needs more counted drops, up to 5 drops
            // with no walking at all.
            if (walkCntIn3s >= 3 && avgDownCnt >= 1) {
                MyLog.e(TAG, "walks && downCnt >= 1, -> alert");
                return 1;
            } else if (walkCntIn3s >= 2 && avgDownCnt >= 2) {
                MyLog.e(TAG, "walks && downCnt >= 2, -> alert");
                return 1;
            } else if (isWalking && slopDownCnt >= 3 && avgDownCnt >= 3) {
                MyLog.e(TAG, "walk && downCnt >= 3, -> alert");
                return 1;
            } else if (avgDownCnt >= 5) {
                MyLog.e(TAG, "downCnt >= 5, -> alert");
                return 1;
            }
        }

        return lastAlarmType;
    }

    private double slope;
    private boolean isPortScreen() {
        return lastScreenOriention % 2 == 0;
    }

    private int rssiDownCntIn3s() {
        int cnt = 0;
        // Counts the steps where a value is lower than the one before it.
        for (int i = 0; i < rssiQueue3s.size() - 1; i++) {
            if (rssiQueue3s.get(i) - rssiQueue3s.get(i + 1) > 0) {
                cnt++;
            }
        }
        if (cnt >= 2) {
            MyLog.e(TAG, "rssiDownCntIn5s:%s", cnt);
        }
        return cnt;
    }

    private double rssiDownValIn3s() {
        // A positive result means the oldest entry was higher than the newest, so the signal
        // dropped.
        double downVal = rssiQueue3s.get(0) - rssiQueue3s.getLast();
        if (downVal >= 10) {
            MyLog.e(TAG, "rssiDownValIn5s:%s", downVal);
        }
        return downVal;
    }

    private double getRssiDownIn2s() {
        if (rssiQueue3s.size() >= 2) {
            // The previous value minus the latest. A positive result is a drop.
            return rssiQueue3s.get(rssiQueue3s.size() - 2) - rssiQueue3s.getLast();
        }
        return 0;
    }

    private double getMagneticDiffIn2s() {
        if (magneticQueue3s.size() >= 2) {
            // The size of the last magnetic change, in either direction.
            return Math.abs(magneticQueue3s.getLast() - magneticQueue3s.get(magneticQueue3s.size() - 2));
        }
        return 0;
    }


    private double getMinMagneticDiffIn3s() {
        if (magneticQueue3s.size() >= 3) {
            return Math.min(Math.abs(magneticQueue3s.get(0) - magneticQueue3s.get(1)), Math.abs(magneticQueue3s.get(0) - magneticQueue3s.get(1)));
        }
        return 0;
    }


    /**
     * This needs at least 6 samples and returns 0 if reading fails. last6 is filled from the
     * newest backward. If the newest six peak at -60 and the oldest six at -75, the result is +15.
     */
    private double getDiffIn1s() {
        //后6个的最大值与前6个的最大值之差
        try {
            double[] first6 = new double[6];
            double[] last6 = new double[6];
            final int size = rssiQueue1s.size();
            for (int i = 0; i < 6; i++) {
                first6[i] = rssiQueue1s.get(i);
                last6[i] = rssiQueue1s.get(size - 1 - i);
            }
            return maxArrayD(last6) - maxArrayD(first6);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "getDiff: " + rssiQueue1s.print());
            return 0;
        }

    }

}
