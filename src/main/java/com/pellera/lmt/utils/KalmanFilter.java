/*
 * Scalar Kalman filter that smooths a stream of readings starting from an estimate of -60; each
 * filter call predicts, corrects, and returns the new estimate.
 */
package com.pellera.lmt.utils;

/**
 * 卡尔曼滤波器
 *
 */
public class KalmanFilter {
    private double x = -60; // 状态估计
    private double P = 1; // 误差协方差
    private double Q = 0.01; // 过程噪声协方差
    private double R = 1; // 测量噪声协方差

    public double filter(double measurement) {
        // 预测步
        double x_pre = x;
        double P_pre = P + Q;

        // 校正步
        double K = P_pre / (P_pre + R);
        x = x_pre + K * (measurement - x_pre);
        P = (1 - K) * P_pre;

        return x;
    }

    public void setR(double r) {
        this.R = r;
    }

    public void setQ(double q) {
        this.Q = q;
    }

}
