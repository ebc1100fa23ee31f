/*
 * Counts steps from the z-axis of accelerometer samples. calc_step rounds each value to one
 * decimal and feeds detectorNewStep, which asks DetectorPeak whether the signal just turned from
 * rising to falling. A peak counts as a step when it comes 200–2000 ms after the previous peak and
 * rises at least ThreadValue above the last valley. Peak_Valley_Thread and averageValue map the
 * mean of the last five values to a threshold tier.
 */
package com.pellera.lmt.utils;

import android.content.Context;
import android.util.Log;

import com.pellera.common.utils.MyLog;

import java.util.Timer;

/**
 * 基于加速度传感的计步主程序
 */
public class StepDetector {
    private final String TAG = "StepDetector";
    /**
     * Last rounded z value, shared across instances because it is static.
     */
    public static float average;
    final int valueNum = 5;
    float[] tempValue = new float[valueNum];
    int tempCount = 0;
    boolean isUp = false;
    int upCnt = 0;
    int downCnt = 0;
    int upTotalCnt = 0;
    int downTotalCnt = 0;
    float upVal = 0;
    float downVal = 0;
    long upTime;
    long downTime;
    long lastUpTime;
    long lastDownTime;
    boolean isLastUp = false;
    float lastVal = 0;

    final float initialValue = 0.7f;
    float ThreadValue = 2.0f;

    float minValue = 11.0f;
    float maxValue = 19.6f;

    private int CountTimeState = 0;
    private int lastStep = -1;
    private Timer timer;
    private long duration = 3500;
    volatile int stepCnt = 0;

    public static int TEMP_STEP = 0;

    public StepDetector(Context context) {

    }

    public synchronized void calc_step(float[] values) {
        // Rounds to one decimal, e.g. 9.87 → 98.7 → 99 → 9.9.
        average = (float) (Math.round(values[2] * 10.0) / 10.0);
        detectorNewStep(average);
    }

    public void initStepCnt() {
        stepCnt = 0;
    }

    public int getStepCnt() {
        return stepCnt;
    }

    /*
     * 检测步子，并开始计步
     * 1.传入sersor中的数据
     * 2.如果检测到了波峰，并且符合时间差以及阈限的条件，则判定为1步
     */
    public void detectorNewStep(float value) {
        // A zero lastVal means no previous sample, so a real 0.0 reading is also treated as a
        // fresh start.
        if (lastVal == 0) {
            lastVal = value;
        } else {
            if (DetectorPeak(value, lastVal)) {

                // The first peak compares against lastUpTime 0, so its gap is huge and it is not
                // counted. Example: peaks 600 ms apart with upVal 11.5 and downVal 9.2 give a 2.3
                // difference ≥ 2.0, which counts a step.
                long diffUpTime = upTime - lastUpTime;
                float diffVal = upVal - downVal;
                if ((diffUpTime >= 200 && diffUpTime <= 2000) && (diffVal >= ThreadValue)) {
                    preStep();
                    stepCnt++;
                    Log.d(TAG, String.format("stepCnt %s: diffUpTime:%s diffVal:%s > %s", stepCnt, diffUpTime, diffVal
                            , ThreadValue));
                }
            }

        }
        lastVal = value;
    }

    private void preStep() {
        MyLog.d(TAG, "preStep");
    }

    /*
     * 检测波峰
     * 以下条件判断为波峰：
     * 1.目前点为下降的趋势
     * 2.之前的点为上升的趋势：isUp为true
     */
    public boolean DetectorPeak(float newValue, float oldValue) {
        // Equal values leave all state unchanged. A rise after falling records the valley value
        // and time; a fall after rising records the peak value and time and returns true.
        boolean isPeak = false;
        isLastUp = isUp;

        if (newValue != oldValue) {
            if (newValue > oldValue) {
                if (isUp) {   // 此时走势向上为接着上升
                    upCnt++;

                } else {
                    downTotalCnt = downCnt;
                    downCnt = 0;
                    downVal = oldValue;

                    lastDownTime = downTime;
                    downTime = System.currentTimeMillis();

                    isUp = true;
                }

            } else {
                if (isUp) {
                    // 向下减小
                    upTotalCnt = upCnt;
                    upCnt = 0;

                    upVal = oldValue;

                    lastUpTime = upTime;
                    upTime = System.currentTimeMillis();

                    isUp = false;

                    isPeak = true;
                } else {
                    // 此时走势向下 为接着下降
                    downCnt++;

                }
            }

        }

        return isPeak;
    }


    /**
     * Returns ThreadValue until five values are buffered. After that it returns the tier of the
     * buffer's average taken before the new value is added, then shifts the buffer left and
     * appends the value.
     */
    public float Peak_Valley_Thread(float value) {
        float tempThread = ThreadValue;
        if (tempCount < valueNum) {
            tempValue[tempCount] = value;
            tempCount++;
        } else {
            tempThread = averageValue(tempValue, valueNum);

            // 前移数组
            System.arraycopy(tempValue, 1, tempValue, 0, valueNum - 1);
            tempValue[valueNum - 1] = value;

        }
        return tempThread;

    }

    /**
     * Example: five values summing to 25 average 5.0, which falls in the 4–7 band and gives 2.3.
     */
    public float averageValue(float value[], int n) {
        float ave = 0;
        for (int i = 0; i < n; i++) {
            ave += value[i];
        }
        ave = ave / valueNum;
        if (ave >= 8)
            ave = (float) 4.3;
        else if (ave >= 7 && ave < 8)
            ave = (float) 3.3;
        else if (ave >= 4 && ave < 7)
            ave = (float) 2.3;
        else if (ave >= 3 && ave < 4)
            ave = (float) 2.0;
        else {
            ave = (float) 1.7;
        }
        return ave;
    }


}
