/*
 * Classifies phone motion as stationary, walking or running from accelerometer data. Each
 * accelerometer sample is rotated into world axes with the latest rotation-vector matrix, smoothed
 * by a 5-sample moving average and a per-axis adaptive Kalman filter, then high-pass filtered and
 * queued. Once 256 frames are queued, judgeMotionState takes their horizontal magnitude and runs
 * an FFT to get the main frequency and its power ranking. It then applies amplitude checks and
 * reports one state to the listener, keeping the newest 128 frames so consecutive windows overlap
 * by half. startDetection must be called before any samples are processed, and both startDetection
 * and stopDetection clear every buffer and filter.
 */
package com.pellera.lmt.fftacc;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.PowerManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.math3.complex.Complex;
import org.apache.commons.math3.transform.DftNormalization;
import org.apache.commons.math3.transform.FastFourierTransformer;
import org.apache.commons.math3.transform.TransformType;

/**
 * 終極版步行/跑步辨識類
 */
public class UltimateWalkRunDetector implements SensorEventListener {
    String TAG="walkrunDetector";
    // ========================== 核心參數 ==========================
    // 1. 採樣與窗口參數
    private static final int SAMPLING_RATE = 100;       // 採樣頻率100Hz
    /**
     * Passed to registerListener as 10 000 microseconds; the platform treats this only as a hint,
     * so the real rate is measured from timestamps in cacheAndJudge.
     */
    private static final int SAMPLING_INTERVAL_MS = 10; // 採樣間隔10ms
    private static final float G = 9.81f;               // 重力加速度
    /**
     * Window length for both the frame queue and the FFT. The FastFourierTransformer needs a
     * power-of-two length. At 100 Hz one window covers about 2.56 s, and after the first window a
     * new decision comes every 128 frames.
     */
    private static final int FFT_SIZE = 256;            // FFT窗口大小
    private static final int SUB_WINDOW_SIZE = 64;      // 子窗口大小
    private static final int SUB_WINDOW_COUNT = 4;      // 子窗口數量
    /**
     * movingAverageFilter returns -1 until this many samples are queued, so the first four
     * accelerometer samples after a reset produce no output.
     */
    private static final int MOVING_AVG_WINDOW = 5;     // 移動平均窗口

    // 2. 狀態識別閾值
    // 主頻范围
    private static final float WALK_FREQ_MIN = 1.00f;   // 步行頻率下限（Hz）
    /**
     * Walking and running bands leave a gap between 3.0 and 3.5 Hz, so a main frequency there
     * satisfies neither test and ends as STATIONARY.
     */
    private static final float WALK_FREQ_MAX = 3.00f;   // 步行頻率上限（Hz）
    private static final float RUN_FREQ_MIN = 3.50f;    // 跑步頻率下限（Hz）
    private static final float RUN_FREQ_MAX = 6.00f;    // 跑步頻率上限（Hz）

    // 加速度范围（m/s2）
    private static final float WALK_ACC_MIN = 0.15f * G;  // 步行加速度下限（0.15g）
    private static final float WALK_ACC_MAX = 1.1f * G;   // 步行加速度上限（1.1g）
    private static final float RUN_ACC_MIN = 0.8f * G;    // 跑步加速度下限（0.8g）
    private static final float RUN_ACC_MAX = 2 * G;       // 跑步加速度上限（2g）

    // 步數范围
    private static final int WALK_CYCLE_MIN = 2; // 步行步數下限
    private static final int WALK_CYCLE_MAX = 8; // 步行步數上限
    private static final int RUN_CYCLE_MIN = 7;  // 跑步步數下限
    private static final int RUN_CYCLE_MAX = 12; // 跑步步數上限
    // 卡尔曼滤波切换噪声模式的方差阈值
    private static final float NOISE_THRESHOLD = 48.118053f;
    /**
     * Share of the 256 window samples that must fall inside an acceleration band; 0.6 × 256 =
     * 153.6, so at least 154 samples are needed.
     */
    private static final float VALID_RANGE_RATIO = 0.6f;   // 有效范围判定比例
    // 穩定性判定閾值：相邻样本最大变化（0.5g）
    private static final float STABILITY_THRESHOLD = 0.5f * G;
    // 静止判定：平均运动幅度下限（0.05g）
    private static final float STATIONARY_AVG_ACC = 0.05f * G;
    private static final float FREQ_STABILITY_THRESHOLD = 0.5f;
    private static final float VERTICAL_MOTION_RATIO = 0.6f;
    // 卡尔曼双级参数
    private static final float KALMAN_Q_NOISY = 0.01f;  // 噪声抑制模式Q
    private static final float KALMAN_R_NOISY = 0.2f;  // 噪声抑制模式R
    private static final float KALMAN_Q_STABLE = 0.001f;// 稳定观察模式Q
    private static final float KALMAN_R_STABLE = 0.05f;// 稳定观察模式R
    // ========================== 优化因子阈值 ==========================
    private static final float ENERGY_CYCLE_DEV_THRESHOLD = 0.3f; // 能量周期偏差阈值（30%）
    /**
     * checkStepPhaseConsistency passes only when valid peak/valley pairs make up at least this
     * share of all counted peaks.
     */
    private static final float STEP_PHASE_MATCH_RATIO = 0.85f;    // 步态相位一致性（85%）
    private static final int GYRO_VALID_COUNT = 3;                // 陀螺仪有效峰值（3个）
    private static final float GYRO_ROT_THRESHOLD = 0.3f;         // 陀螺仪旋转分量阈值（0.3rad/s）
    private static final int SCREEN_ON_RUN_CYCLE_BOOST = 2;       // 屏幕亮时跑步步数加成
    private static final float SCREEN_ON_FREQ_ENERGY_BOOST = 0.1f;// 屏幕亮时频率能量比加成
    // ========================== 滤波参数 ==========================
    // 1. 最小采样间隔
    private static final long MIN_INTERVAL_NS = (long) (1000 / SAMPLING_RATE * 1e6); // 10ms間隔（適配100Hz）
    // 2. 高通滤波衰减系数
    private static final float HIGH_PASS_ALPHA = 0.92f;
    // 静止判定：主频功率下限
    private static final float MAIN_FREQ_ENERGY_RATIO = 0.50f;
    // 能量波动上限（标准差/均值）
    private static final float ENERGY_DISCRETE_THRESHOLD = 1.2f;

    // ========================== 通用工具类：自适应卡尔曼滤波 ==========================
    private static class AdaptiveKalmanFilter {
        private boolean isInit = false;
        private float x = 0.0f;
        private float P = 1.0f;

        /**
         * The first call after construction or reset returns z unchanged and seeds the state.
         * Later calls blend the prediction with z. Example in stable mode right after seeding
         * (P=1): PPred = 1.001, K = 1.001/1.051 ≈ 0.952, so the estimate moves 95% of the way
         * toward z.
         */
        public float filter(float z, float noiseVariance) {
            // 根据信号方差切换参数
            float Q = noiseVariance > NOISE_THRESHOLD ? KALMAN_Q_NOISY : KALMAN_Q_STABLE;
            float R = noiseVariance > NOISE_THRESHOLD ? KALMAN_R_NOISY : KALMAN_R_STABLE;

            if (!isInit) {
                x = z;
                P = 1.0f;
                isInit = true;
                return x;
            }
            // No motion model is applied, so only P grows during prediction, by Q.
            float xPred = x;
            float PPred = P + Q;
            // K always lies strictly between 0 and 1 because PPred and R are positive, so the new
            // estimate always lies between the old estimate and z.
            float K = PPred / (PPred + R);
            x = xPred + K * (z - xPred);
            P = (1 - K) * PPred;
            return x;
        }

        /**
         * After a reset the next filter call re-seeds from its measurement rather than blending
         * with the stale estimate.
         */
        public void reset() {
            isInit = false;
            x = 0.0f;
            P = 1.0f;
        }
    }

    // ========================== 成员变量 ==========================
    private final SensorManager sensorManager;
    private final Sensor accelerometer;
    private final Sensor rotationVector;
    private final WalkRunListener listener;
    private final PowerManager powerManager;
    private final Sensor gyroscope; // 陀螺仪
    // 三轴独立卡尔曼滤波器
    private final AdaptiveKalmanFilter kalmanX = new AdaptiveKalmanFilter();
    private final AdaptiveKalmanFilter kalmanY = new AdaptiveKalmanFilter();
    private final AdaptiveKalmanFilter kalmanZ = new AdaptiveKalmanFilter();
    // 缓存队列
    private final Queue<Float> avgXQueue = new LinkedList<>();
    private final Queue<Float> avgYQueue = new LinkedList<>();
    private final Queue<Float> avgZQueue = new LinkedList<>();
    /**
     * Absolute world-unrelated device z-axis angular rates, capped at 256 entries by
     * handleGyroscopeEvent and cleared with the other caches.
     */
    private final Queue<Float> gyroZQueue = new LinkedList<>(); // 陀螺仪Z轴队列
    // 高通滤波、FFT相关变量
    private float lastHpX = 0.0f, lastHpY = 0.0f, lastHpZ = 0.0f;
    private boolean isDetecting = false;
    /**
     * Timestamp of the latest accelerometer event. It is set before the accuracy check and pushed
     * alongside each frame in cacheAndJudge.
     */
    private long lastSampleTime = 0L;
    /**
     * Starts at HIGH so samples are accepted until an accuracy callback reports otherwise.
     */
    private int sensorAccuracy = SensorManager.SENSOR_STATUS_ACCURACY_HIGH;

    // 世界坐标系变换相关变量
    private float[] rotationMatrix = {1, 0, 0, 0, 1, 0, 0, 0, 1};
    private float[] worldAcceleration = new float[3];
    /**
     * High-pass filtered world-axis frames, at most 256. After each decision cacheAndJudge swaps
     * in a new list holding the newest half.
     */
    private LinkedList<Float[]> motion3DQueue = new LinkedList<>();
    // 各帧的采样时间（纳秒），与motion3DQueue一一对应，用于计算实际采样率
    private LinkedList<Long> sampleTimeQueue = new LinkedList<>();
    /**
     * Starts at the nominal 100 Hz and is replaced after each full window. It sets FFT bin spacing
     * and thus every frequency threshold.
     */
    private float sampleRate = SAMPLING_RATE;
    // ========================== 枚举&接口 ==========================
    public enum MotionState {
        UNKOWN, STATIONARY, WALKING, RUNNING
    }

    public interface WalkRunListener {
        void onMotionStateDetected(MotionState state);

        /**
         * Default no-op, so implementers may ignore errors. It is called from the constructor for
         * missing sensors and once per accelerometer sample while accuracy is low.
         */
        default void onSensorError(String error) {
        }
    }


    /**
     * A missing accelerometer or gyroscope is reported through the listener; a missing rotation
     * vector is not. Samples then stay in device axes.
     */
    public UltimateWalkRunDetector(Context context, WalkRunListener listener) {
        this.listener = listener;
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        this.accelerometer = sensorManager != null ? sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) : null;
        this.gyroscope = sensorManager != null ? sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) : null;
        this.rotationVector = sensorManager != null ? sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) : null;
        this.powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        // Errors are sent synchronously from inside the constructor, before the caller receives
        // the new instance.
        if (accelerometer == null && listener != null) {
            listener.onSensorError("设备不支持加速度传感器");
        }
        if (gyroscope == null && listener != null) {
            listener.onSensorError("设备不支持陀螺仪（部分抗干扰功能失效）");
        }
    }

    // ========================== 核心接口 ==========================
    public void startDetection() {
        // Prevents registering the same listener twice.
        if (isDetecting) return;
        // 采样间隔以微秒计
        if (accelerometer != null) {
            // The third argument is the sampling period in microseconds: 10 ms × 1000 = 10 000.
            sensorManager.registerListener(this, accelerometer, SAMPLING_INTERVAL_MS * 1000);
        }
        if (gyroscope != null) {
            sensorManager.registerListener(this, gyroscope, SAMPLING_INTERVAL_MS * 1000);
        }
        if (rotationVector != null) {
            sensorManager.registerListener(this, rotationVector, SAMPLING_INTERVAL_MS * 1000);
        }
        isDetecting = true;
        // Each session starts with empty queues, unseeded Kalman filters and zero high-pass state.
        resetAllCaches();
    }

    public void stopDetection() {
        if (!isDetecting) return;
        // Unregisters all sensors for this listener at once.
        sensorManager.unregisterListener(this);
        isDetecting = false;
        resetAllCaches();
    }

    public boolean isDetecting() {
        return isDetecting;
    }

    // 世界坐标系变换
    public void updateRotationVector(float[] values) {
        // Until the first rotation-vector event the matrix is the identity, so samples stay in
        // device coordinates. Without that sensor this stays so for the whole session.
        SensorManager.getRotationMatrixFromVector(rotationMatrix, values);
    }

    /**
     * Multiplies the row-major rotation matrix by the device vector. With the matrix from
     * getRotationMatrixFromVector, this maps device axes to world axes, with world z pointing up.
     */
    public void transformAccelerationToWorld(float[] deviceAcc, float[] worldAcc) {
        worldAcc[0] = rotationMatrix[0] * deviceAcc[0] + rotationMatrix[1] * deviceAcc[1] + rotationMatrix[2] * deviceAcc[2];
        worldAcc[1] = rotationMatrix[3] * deviceAcc[0] + rotationMatrix[4] * deviceAcc[1] + rotationMatrix[5] * deviceAcc[2];
        worldAcc[2] = rotationMatrix[6] * deviceAcc[0] + rotationMatrix[7] * deviceAcc[1] + rotationMatrix[8] * deviceAcc[2];
    }

    /**
     * Allocates a fresh array on every call, so the result is never shared between samples.
     */
    public float[] getWorldAcceleration(float[] deviceAcc) {
        float[] worldAcc = new float[3];
        transformAccelerationToWorld(deviceAcc, worldAcc);
        return worldAcc;
    }

    // ========================== 传感器回调 ==========================
    @Override
    public void onSensorChanged(SensorEvent event) {
        // Events that arrive while not detecting are dropped for all three sensor types.
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER && isDetecting) {
            handleAccelerometerEvent(event);
        } else if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE && isDetecting) {
            handleGyroscopeEvent(event);
        } else if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR && isDetecting) {
            updateRotationVector(event.values);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        if (sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // Only the accelerometer's accuracy gates its samples.
            sensorAccuracy = accuracy;
        }
    }

    /**
     * 加速度处理：世界坐标变换→移动平均→卡尔曼滤波→高通滤波→存入缓存
     */
    private void handleAccelerometerEvent(SensorEvent event) {
        // Accuracy values below MEDIUM (LOW and UNRELIABLE) reject the sample; the error callback
        // then fires for every rejected sample.
        lastSampleTime = event.timestamp;
        if (sensorAccuracy < SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM) {
            if (listener != null) {
                listener.onSensorError("传感器精度低，请保持手机稳定");
            }
            return;
        }
        // The world vector still contains gravity, about 9.81 on world z. The Kalman estimate
        // absorbs it, and the high-pass step removes it.
        float[] worldAcc = getWorldAcceleration(event.values);
        float x = worldAcc[0];
        float y = worldAcc[1];
        float z = worldAcc[2];
        float avgX = movingAverageFilter(x, avgXQueue);
        float avgY = movingAverageFilter(y, avgYQueue);
        float avgZ = movingAverageFilter(z, avgZQueue);
        // 移动平均窗口未满时跳过
        if (avgX != -1 && avgY != -1 && avgZ != -1) {
            // Averaging the three axis variances gives one figure that selects the same Kalman
            // mode for all axes.
            float variance = (calculateVariance(avgXQueue) + calculateVariance(avgYQueue) + calculateVariance(avgZQueue))
                    / 3.0f;
            float kalX = kalmanX.filter(avgX, variance);
            float kalY = kalmanY.filter(avgY, variance);
            float kalZ = kalmanZ.filter(avgZ, variance);
            // The raw world value, not the moving average, minus the slow Kalman estimate leaves
            // the fast part of the signal. The 0.92 feedback then adds a decaying memory of
            // earlier outputs.
            float hpX = highPassFilter(x, kalX, lastHpX);
            float hpY = highPassFilter(y, kalY, lastHpY);
            float hpZ = highPassFilter(z, kalZ, lastHpZ);
            lastHpX = hpX;
            lastHpY = hpY;
            lastHpZ = hpZ;
            cacheAndJudge(hpX, hpY, hpZ);
        }
    }

    // 缓存陀螺仪Z轴角速度绝对值
    private void handleGyroscopeEvent(SensorEvent event) {
        // Keeps only the magnitude of rotation about the device z axis; the queue never exceeds
        // 256 entries.
        gyroZQueue.offer(Math.abs(event.values[2]));
        if (gyroZQueue.size() > FFT_SIZE) {
            gyroZQueue.poll();
        }
    }

    // ========================== 辅助算法 ==========================
    // 加速度范围匹配比例
    private float checkAccRangeMatch(Float[] motionTotal, float minAcc, float maxAcc) {
        // Both bounds are inclusive. Example: 180 of 256 samples within the band returns 180/256 ≈
        // 0.70, which meets VALID_RANGE_RATIO.
        int matchCount = 0;
        for (float acc : motionTotal) {
            float absAcc = Math.abs(acc);
            if (absAcc >= minAcc && absAcc <= maxAcc) {
                matchCount++;
            }
        }
        return (float) matchCount / motionTotal.length;
    }

    // 平均运动幅度
    private float calculateAvgMotionAmplitude(Float[] motionTotal) {
        float sum = 0.0f;
        for (float value : motionTotal) {
            sum += Math.abs(value);
        }
        return sum / motionTotal.length;
    }

    // 统计幅值在有效范围内的样本数
    private int countValidRangeData(Float[] motionTotal) {
        int validCount = 0;
        for (float value : motionTotal) {
            float absValue = Math.abs(value);
            if (absValue >=WALK_ACC_MIN && absValue <= RUN_ACC_MAX) {
                validCount++;
            }
        }
        return validCount;
    }

    /**
     * 有效峰值计数
     * @param motionTotal 合成幅值数组
     * @return 有效峰值数量
     */
    private int countValidPeaks(Float[] motionTotal) {
        // Strict comparisons on both sides mean a flat top of two equal samples is not counted as
        // a peak.
        int count = 0;
        // 遍历索引：从1到length-2（保留前后索引避免越界）
        for (int i = 1; i < motionTotal.length - 1; i++) {
            float prev = motionTotal[i - 1];
            float current = motionTotal[i];
            float next = motionTotal[i + 1];
            // 仅峰值（两侧都低）
            if (current > prev && current > next) {
                //过滤小于0.1g噪声
                if(Math.abs( current)>0.1f * G){
                        count++;
                        Log.d(TAG, "countValidPeaks: " + i*sampleRate/FFT_SIZE+" cur:"+current);
                }
            }
        }
        return count;
    }

    // 重置所有缓存
    private void resetAllCaches() {
        // Clears the frame queue and timestamp queue together so they stay the same length.
        avgXQueue.clear();
        avgYQueue.clear();
        avgZQueue.clear();
        motion3DQueue.clear();
        sampleTimeQueue.clear();
        gyroZQueue.clear();

        kalmanX.reset();
        kalmanY.reset();
        kalmanZ.reset();

        lastHpX = lastHpY = lastHpZ = 0.0f;
        lastSampleTime = 0L;
    }

    /**
     * 缓存高通滤波后的三轴数据，满窗后判定状态并保留后一半
     *
     * @param x 滤波后的x
     * @param y、z 同x
     */
    private void cacheAndJudge(float x, float y, float z) {
        // Frames and timestamps are added and removed in lockstep, so index k in both queues
        // refers to the same sample.
        motion3DQueue.offer(new Float[]{x, y, z});
        sampleTimeQueue.offer(lastSampleTime);
        // 保持最多256帧数据
        if (motion3DQueue.size() > FFT_SIZE) {
            motion3DQueue.poll();
            sampleTimeQueue.poll();
        }
        // Size first reaches 256 after 256 frames. Because 128 are kept afterwards, it reaches 256
        // again after every further 128 frames.
        if (motion3DQueue.size() == FFT_SIZE) {
            // The registered rate is only a hint, so the window's timestamps give the real rate.
            sampleRate = (FFT_SIZE - 1) * 1e9f / (sampleTimeQueue.getLast() - sampleTimeQueue.getFirst());
            // 状态判定
            MotionState state = judgeMotionState();
            if (listener != null) {
                listener.onMotionStateDetected(state);
            }
            //删除前一半
            motion3DQueue=new LinkedList<>( motion3DQueue.subList(FFT_SIZE/2,motion3DQueue.size()));
            sampleTimeQueue = new LinkedList<>(sampleTimeQueue.subList(FFT_SIZE / 2, sampleTimeQueue.size()));
        }
    }

    // ========================== 核心判定逻辑 ==========================
    // 信号稳定性：相邻样本变化均小于阈值
    private boolean checkSignalStability(Float[] motionDatas) {
        // Returns false at the first adjacent difference of 4.905 m/s² or more. An empty or
        // single-element array returns true.
        for (int i = 1; i < motionDatas.length; i++) {
            float diff = Math.abs(motionDatas[i] - motionDatas[i - 1]);
            if (diff < STABILITY_THRESHOLD) { // 变化幅度未超阈值，继续检查
                continue;
            }
            return false;
        }
        return true;
    }

    /**
     * 能量分布一致性判定：能量（模平方）的标准差/均值不超过阈值
     */
    private boolean checkEnergyDistribution(Float[] motionTotal) {
        // 计算能量分布：模平方
        Float[] energy = new Float[motionTotal.length];
        float energyMean = 0.0f;

        for (int i = 0; i < motionTotal.length; i++) {
            energy[i] = motionTotal[i] * motionTotal[i]; // 模平方=能量
            energyMean += energy[i];
        }
        energyMean /= motionTotal.length;

        // 计算能量方差
        float energyVariance = 0.0f;
        for (float e : energy) {
            energyVariance += Math.pow(e - energyMean, 2);
        }
        energyVariance /= energy.length;
        float energyStd = (float) Math.sqrt(energyVariance);
        float energyFluctuation = energyStd / energyMean; // 波动率=标准差/均值

        Log.d(TAG, "checkEnergyDistribution: "+energyFluctuation);
        return energyFluctuation <= ENERGY_DISCRETE_THRESHOLD;
    }

    /**
     * 步态相位一致性（峰谷比值1.2-1.8的比例≥85%）
     */
    private boolean checkStepPhaseConsistency(Float[] motionTotal) {
        // A peak sets isInPeak; the next valley after it searches back for the closest local
        // maximum and forms a peak/valley ratio. Example: peak 6 and valley 4 give 1.5, which
        // counts. The share of valid pairs over all peaks must reach 0.85.
        int validPairs = 0;
        int peakCount = 0;
        boolean isInPeak = false;

        // 提取峰值（局部极大）和谷值（局部极小）
        for (int i = 1; i < motionTotal.length - 1; i++) {
            float prev = motionTotal[i - 1];
            float current = motionTotal[i];
            float next = motionTotal[i + 1];

            // 峰值（局部极大，幅值>0.15g 过滤噪声）
            if (current > prev && current > next && Math.abs(current) > WALK_ACC_MIN) {
                peakCount++;
                isInPeak = true;
                continue;
            }

            // 谷值（局部极小，幅值>0.1g）
            if (isInPeak && current < prev && current < next && Math.abs(current) > 0.1f * G) {
                // 向前查找最近的峰值
                float prevPeak =0;
                // j stops at 1, so j-1 and j+1 stay in bounds. If no earlier maximum is found,
                // prevPeak stays 0 and the ratio is 0, which is not valid.
                for(int j=i-1;j>=0;j--){
                    if(j>0&&motionTotal[j]>motionTotal[j-1]&&motionTotal[j]>motionTotal[j+1]){
                        prevPeak=motionTotal[j];
                        break;
                    }
                }
                // 峰谷比值计算（取绝对值，避免符号误判）
                float ratio = Math.abs(prevPeak) / Math.abs(current);
                // 有效相位（峰谷比1.2-1.8）
                if (ratio >= 1.2f && ratio <= 1.8f) {
                    validPairs++;
                }
                isInPeak = false;
            }
        }

        // 一致性比例：峰值≥2个时才计算
        float matchRatio = peakCount >= 2 ? (float) validPairs / peakCount : 0.0f;
        Log.d(TAG, "checkStepPhaseConsistency: "+matchRatio);
        return matchRatio >= STEP_PHASE_MATCH_RATIO ;
    }
    /**
     * 峰谷数量规律性
     */
    private boolean checkStepRegularity(Float[] motionTotal) {
        // Counts local maxima and minima whose magnitude exceeds 0.1g. Example: 10 peaks and 8
        // valleys give 8/10 = 0.8, which passes; no peaks or no valleys fails.
        ArrayList<Float> peakHeights = new ArrayList<>();
        ArrayList<Float> valleyHeights = new ArrayList<>();

        for (int i = 1; i < motionTotal.length - 1; i++) {
            float prev = motionTotal[i - 1];
            float current = motionTotal[i];
            float next = motionTotal[i + 1];

            if (current > prev && current > next && Math.abs(current) > 0.1f * G) {
                peakHeights.add(current);
            }
            if (current < prev && current < next && Math.abs(current) > 0.1f * G) {
                valleyHeights.add(current);
            }
        }

        if (peakHeights.isEmpty() || valleyHeights.isEmpty()) {
            return false;
        }

        // 规律性比例：峰谷数量比越接近1，规律性越好
        float regularityRatio = (float) Math.min(peakHeights.size(), valleyHeights.size()) /
                Math.max(peakHeights.size(), valleyHeights.size());
        Log.d(TAG, "checkStepRegularity: "+regularityRatio);
        // 容错20%
        return regularityRatio >= 0.8f;
    }
    /**
     * 垂直运动占比（Z轴幅值占总幅值≥60%）
     */
    private boolean checkVerticalMotionRatio(Float[][] fftData) {
        // Each sample's |z| is at most its vector norm, so the ratio lies in [0, 1]; an all-zero
        // window yields 0 and fails.
        float verticalSum = 0.0f;
        float totalSum = 0.0f;

        for (Float[] sample : fftData) {
            float zAxis = Math.abs(sample[2]); // Z轴垂直
            float totalAccel = (float) Math.sqrt(sample[0] * sample[0] + sample[1] * sample[1] + sample[2] * sample[2]);

            verticalSum += zAxis;
            totalSum += totalAccel;
        }

        float ratio = totalSum != 0 ? verticalSum / totalSum : 0.0f;
        Log.d(TAG, "checkVerticalMotionRatio: "+ratio);
        return ratio >= VERTICAL_MOTION_RATIO ;
    }

    /**
     * 计算有效加速度均值
     */
    private float calculateAvgAmplitude(Float[] motionTotal) {
        // Mean of absolute values. The magnitudes passed in are already non-negative, so this is
        // their plain mean.
        float sum = 0.0f;
        for (float value : motionTotal) {
            sum += Math.abs(value);
        }
        return sum / motionTotal.length;
    }

    /**
     * 计算队列数据的方差
     */
    private float calculateVariance(Queue<Float> data) {
        // Population variance (divides by n, not n-1) of the queue's current contents; an empty
        // queue returns 0.
        Float[] dataArray = data.toArray(new Float[0]);
        if (dataArray.length == 0) return 0.0f;

        float mean = 0.0f;
        for (float value : dataArray) {
            mean += value;
        }
        mean /= dataArray.length;

        float variance = 0.0f;
        for (float value : dataArray) {
            variance += (float) Math.pow(value - mean, 2);
        }
        variance /= dataArray.length;
        return variance;
    }

    /**
     * Refilled on every FFT with one entry per bin below Nyquist (128 at size 256), then sorted by
     * power, highest first. judgeMotionState reads its top entries.
     */
    CopyOnWriteArrayList<FftBean> fftBeans=new CopyOnWriteArrayList<>();

    /**
     * FFT计算主频，同时按功率降序填充fftBeans
     * @param data 合成幅值时域数据（256帧/窗口）
     */
    private FftBean calculateMainFrequency(Float[] data) {
        // Arrays are sized from data.length but the loops run to FFT_SIZE, so data must hold
        // exactly 256 values.
        int fftSize = data.length;
        float[] real = new float[fftSize];
        float[] imag = new float[fftSize];


        // 加汉宁窗（减少频谱泄漏）
        for (int i = 0; i < FFT_SIZE; i++) {
            real[i] = (float) (data[i] * 0.5 * (1 - Math.cos(2 * Math.PI * i / FFT_SIZE)));
            imag[i] = 0.0f;
        }

        // FFT计算
        FastFourierTransformer transformer = new FastFourierTransformer(DftNormalization.STANDARD);
        int halfSize = fftSize / 2;
        float[] power = new float[halfSize]; // 幅值谱数组
        fftBeans.clear();
        try {
            // 生成Complex[]类型的时域数据
            Complex[] timeDomain = new Complex[FFT_SIZE];
            for (int i = 0; i < FFT_SIZE; i++) {
                timeDomain[i] = new Complex(real[i], imag[i]);
            }
            // 执行FFT（TransformType.FORWARD = 时域转频域）
            Complex[] freqComplex = transformer.transform(timeDomain, TransformType.FORWARD);

            // 提取单边幅值：|X|*2/N
            for (int i = 0; i < halfSize; i++) {
                // The Hann window halves the coherent gain, so a sine of amplitude A centred on a
                // bin shows about A/2 here. Example: amplitude 2 gives about 1.0.
                power[i] =(float) (freqComplex[i].abs()) *2/ FFT_SIZE;
                FftBean fftBean=new FftBean();
                fftBean.setIndex(i);
                fftBean.setFreq(i * sampleRate / fftSize);
                fftBean.setPower(power[i]);
                fftBeans.add(fftBean);
            }
            Log.d(TAG, "power: " +Arrays.toString(power));
        } catch (Exception e) {
            Log.e(TAG, "FFT计算失败: " + e.getMessage());
        }

        // 查找主频（1-6Hz范围内功率最大的索引）
        float freqResolution =  sampleRate / FFT_SIZE; // 频率分辨率：100Hz时约0.39Hz
        int startIdx = 0;
        int endIdx = halfSize;
        float maxPower = 0.0f;
        int mainFreqIdx = 0;

        // With strict > and a starting maximum of 0, the earliest bin wins ties. At 100 Hz only
        // bins 3 to 15 (1.17 to 5.86 Hz) fall in [1, 6).
        for (int i = startIdx; i < endIdx; i++) {
            float freq = i * freqResolution ;
            if (power[i] > maxPower && freq >= 1.0f && freq < 6.0f) {
                maxPower = power[i];
                mainFreqIdx = i;
            }
        }
        Arrays.sort(power);
        // Sorted highest power first; List.sort is stable, so equal powers keep bin order.
        Collections.sort(fftBeans, (o1, o2) -> {
            return Float.compare(o2.power,o1.power);
        });
        Log.d(TAG, String.format("mainFreq:%.2f maxPower:%.2f", mainFreqIdx * freqResolution, maxPower));
        // A separate object from the fftBeans entries, so callers compare it to them by frequency
        // value.
        FftBean fftBean=new FftBean();
        fftBean.setIndex(mainFreqIdx);
        fftBean.setFreq( mainFreqIdx * freqResolution);
        fftBean.setPower(maxPower);
        return fftBean;

    }

    private MotionState judgeMotionState() {
        // 获取缓存的三轴数据
        Float[][] fftData = motion3DQueue.toArray(new Float[0][]);
        // 计算水平面合成幅值
        Float[] motionTotal = new Float[FFT_SIZE];
        for (int i = 0; i < FFT_SIZE; i++) {
            float x = fftData[i][0];
            float y = fftData[i][1];
            float z = fftData[i][2];

            // 模长计算：仅x、y两轴，忽略z轴
            motionTotal[i] = (float) Math.sqrt(x * x + y * y);
        }
        Log.d(TAG, "motionTotal: "+Arrays.toString(motionTotal));
        // 平均运动幅度
        float avgMotion = calculateAvgAmplitude(motionTotal);
        Log.d(TAG, String.format("avgMotion:%.2f", avgMotion));
        //获取主频
        FftBean mainFreq = calculateMainFrequency(motionTotal);
        // 判定：主频是否位于功率前三
        final int checkLen = Math.min(fftBeans.size(), 3);
        boolean isMainFreqValid = false;
        for (int i = 0; i < checkLen; i++) {
             // Exact float equality works here because dividing by 256 is exact in binary, so
             // i*rate/256 and i*(rate/256) give identical values for the same bin.
             if (fftBeans.get(i).freq==mainFreq.freq) {
                isMainFreqValid=true;
                 break;
            }
        }
        // 在功率前六中检查二次、三次谐波
        boolean isDoublePeakValid=false;
        // Scans the six strongest bins overall; fftBeans holds 128 entries here, so index 5 exists
        // after a successful FFT.
        for (int i = 0; i <  6; i++) {
            FftBean tempBean=fftBeans.get(i);
            Log.d(TAG, String.format("前%s: index:%s freq:%.2f power:%.2f",i,tempBean.index,tempBean.freq,tempBean.power));
            // Twice the main frequency falls exactly on bin 2i, and at 100 Hz bins are 0.39 Hz
            // apart, so at most that one bin is within 0.25 Hz. The second-harmonic amplitude must
            // be 25–45% of the main peak.
            if (Math.abs(tempBean.freq - mainFreq.freq*2)<=0.25){
                float powerRatio=tempBean.power/mainFreq.power;
               // Example: main bin 6 (2.34 Hz, amplitude 0.8) and bin 12 (4.69 Hz, amplitude 0.28)
               // give a ratio of 0.35, so the second harmonic is valid.
               isDoublePeakValid=powerRatio>0.25&&powerRatio<0.45;
                Log.d(TAG, String.format("二次谐波: index:%s freq:%.2f power:%.2f 比例：%.2f",tempBean.index,tempBean.freq,tempBean.power,powerRatio));
            }
            // The third-harmonic ratio is only logged and affects no decision.
            if (Math.abs(tempBean.freq - mainFreq.freq*3)<=0.25){
                float powerRatio=tempBean.power/mainFreq.power;

                Log.d(TAG, String.format("三次谐波: index:%s freq:%.2f power:%.2f 比例：%.2f",tempBean.index,tempBean.freq,tempBean.power,powerRatio));
            }
        }
        //        判定信号稳定性
        boolean isSignalStable = checkSignalStability(motionTotal);
        Log.d(TAG, "isSignalStable: " + isSignalStable+" isMainPeakIn3:"+isMainFreqValid);
        //        静止
        if (avgMotion < STATIONARY_AVG_ACC ||mainFreq.power<MAIN_FREQ_ENERGY_RATIO) {
            return MotionState.STATIONARY;
        }

        // 跑步判定
        boolean isRunFreq = mainFreq.freq >= RUN_FREQ_MIN && mainFreq.freq <= RUN_FREQ_MAX;
        float matchRateRun = checkAccRangeMatch(motionTotal, RUN_ACC_MIN, RUN_ACC_MAX);
        boolean isRunAcc =  matchRateRun >=VALID_RANGE_RATIO;
        Log.d(TAG, "isRunAcc: " + matchRateRun);
        // Running needs the main peak in the top three and a main frequency in 3.5–6 Hz (at
        // 100 Hz bins 9–15, 3.52–5.86 Hz; the search stops below 6 Hz). It also needs one of: at
        // least 60% of samples in 0.8g–2g, a valid second harmonic, or a peak amplitude above 1.
        if (isMainFreqValid&&isRunFreq &&(isRunAcc||isDoublePeakValid||mainFreq.power>1)) {
            return MotionState.RUNNING;
        }
        // 步行判定
        boolean isWalkFreq =mainFreq.freq >= WALK_FREQ_MIN && mainFreq.freq <= WALK_FREQ_MAX;
        boolean isWalkAcc = checkAccRangeMatch(motionTotal, WALK_ACC_MIN, WALK_ACC_MAX)>=VALID_RANGE_RATIO;
        Log.d(TAG, "isWalkAcc: " + checkAccRangeMatch(motionTotal, WALK_ACC_MIN, WALK_ACC_MAX));
        // Walking covers 1–3 Hz (at 100 Hz bins 3–7, 1.17–2.73 Hz). At 100 Hz bin 8 (3.125 Hz)
        // matches neither band and ends as STATIONARY.
        if (isMainFreqValid&&isWalkFreq&&(isWalkAcc||isDoublePeakValid||mainFreq.power>1)) {
            return MotionState.WALKING;
        }
        // Reached when the frequency falls in neither band, the main peak is outside the top
        // three, or no amplitude condition holds.
        return MotionState.STATIONARY;
    }

    /**
     * 高通滤波：原始值减卡尔曼估计值，叠加上次输出的衰减
     */
    private float highPassFilter(float rawValue, float estimate, float lastOutput) {
        // Example: raw 10.0, estimate 9.8 and last output 0.5 give 0.2 + 0.46 = 0.66.
        return rawValue - estimate + lastOutput * HIGH_PASS_ALPHA;
    }


    // 移動平均濾波，窗口未满时返回-1
    private float movingAverageFilter(float currentValue, Queue<Float> dataQueue) {
        // Adds the new value, drops the oldest beyond five, then averages. Example: 1, 2, 3, 4, 5
        // give 3.0.
        dataQueue.offer(currentValue);
        if (dataQueue.size() > MOVING_AVG_WINDOW) {
            dataQueue.poll();
        }
        if (dataQueue.size() != MOVING_AVG_WINDOW) {
            return -1;
        }
        float sum = 0f;
        for (float data : dataQueue) {
            sum += data;
        }
        return sum / MOVING_AVG_WINDOW;
    }
}
