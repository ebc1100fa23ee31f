/*
 * Smooths readings with a one-dimensional Kalman filter. A caller can continue a series across
 * calls by passing back the returned p, and the last filtered value as xhat.
 */
package com.pellera.common.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * A scalar Kalman filter for a series of readings such as RSSI.
 */
public class WeaveFilter {
    /** Process noise: how much the true value may drift between readings. */
    private static final double Q = 1e-5;
    /** Measurement noise of one reading. */
    private static final double R = 0.01;

    /**
     * Filters the first size values of data. xhat and p are the state and error covariance left
     * by the previous call; null starts from data[0] and 1.0. Returns "data" (double[], the
     * filtered series) and "p" (Double, the final error covariance).
     */
    public static Map<String, Object> kalman(double[] data, int size, Double xhat, Double p) {
        double[] result = new double[size];
        double x = xhat != null ? xhat : (size > 0 ? data[0] : 0);
        double pk = p != null ? p : 1.0;
        // size must not exceed data.length. At size 0 the result is empty and p comes back
        // unchanged.
        for (int i = 0; i < size; i++) {
            double pPrior = pk + Q;
            // Gain example on a first call: pk 1.0 gives k about 0.990, after which pk falls to
            // about 0.0099, so the next reading gets k about 0.498.
            double k = pPrior / (pPrior + R);
            x = x + k * (data[i] - x);
            pk = (1 - k) * pPrior;
            result[i] = x;
        }
        Map<String, Object> map = new HashMap<>();
        map.put("data", result);
        map.put("p", pk);
        return map;
    }
}
