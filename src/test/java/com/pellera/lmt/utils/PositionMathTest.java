/*
 * Checks the position math with a known answer. The target (3, 4) lies inside a 10 by 10 square of
 * anchors, and exact distances or the RSSI derived from them must bring it back within 1e-6. It
 * also checks that KalmanFilter settles on a constant input, and that KalmanTest.createFrom1D cuts
 * the variance of a noisy series by more than four times.
 */
package com.pellera.lmt.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Test;

public class PositionMathTest {

    /**
     * The distances to TARGET are 5 from (0, 0), about 8.062 from (10, 0), about 6.708 from (0,
     * 10) and about 9.220 from (10, 10).
     */
    private static final double[][] CORNERS = {{0, 0}, {10, 0}, {0, 10}, {10, 10}};
    private static final double[] TARGET = {3, 4};

    private static double distanceToTarget(double[] corner) {
        return Math.hypot(corner[0] - TARGET[0], corner[1] - TARGET[1]);
    }

    @Test
    public void trilateration2RecoversPositionFromExactDistances() {
        // Exact distances, so the solve must return TARGET up to rounding.
        double[] distances = Arrays.stream(CORNERS).mapToDouble(PositionMathTest::distanceToTarget).toArray();
        assertArrayEquals(TARGET, Algorithem.trilateration2(CORNERS, distances), 1e-6);
    }

    @Test
    public void multilateration2DRecoversPositionFromRssiOfExactDistances() {
        // Each anchor reads -40 dBm at 1 m, with a path-loss exponent of 2.5.
        double plv0 = -40, d0 = 1, n = 2.5;
        List<AP> aps = new ArrayList<>();
        double[] rssi = new double[CORNERS.length];
        for (int i = 0; i < CORNERS.length; i++) {
            aps.add(new AP(CORNERS[i][0], CORNERS[i][1], 0, plv0, d0, n));
            // Inverse of the path-loss model d = d0 * 10^((plv0 - rssi) / (10 n)).
            rssi[i] = plv0 - 10 * n * Math.log10(distanceToTarget(CORNERS[i]) / d0);
        }
        // For the anchor at (0, 0), d = 5 gives rssi = -40 - 25 * log10(5), about -57.47, and the
        // model turns that back into 5 m.
        assertArrayEquals(TARGET, Multilateration.multilateration(aps, rssi, false), 1e-6);
    }

    @Test
    public void kalmanFilterSettlesOnConstant() {
        KalmanFilter filter = new KalmanFilter();
        double estimate = 0;
        // 200 steps of the same reading, so the estimate must end within 0.001 of -72.
        for (int i = 0; i < 200; i++) {
            estimate = filter.filter(-72.0);
        }
        assertEquals(-72.0, estimate, 1e-3);
    }

    @Test
    public void jkalmanCreateFrom1DSmoothsNoisySeries() throws Exception {
        // A fixed seed, so the series, and so the outcome, is the same every run.
        Random random = new Random(9);
        List<Integer> noisy = new ArrayList<>();
        for (int i = 0; i < 100; i++) {
            // Values from 45 to 55, since nextInt(11) gives 0 to 10.
            noisy.add(50 + random.nextInt(11) - 5);
        }
        List<Integer> smoothed = KalmanTest.createFrom1D(noisy);
        assertEquals(noisy.size(), smoothed.size());
        // The smoothed series keeps its length, and its variance must be under a quarter of the
        // input's.
        assertTrue(variance(smoothed) < variance(noisy) / 4);
    }

    /**
     * The population variance, the mean of the squared deviations; an empty list gives 0.
     */
    private static double variance(List<Integer> values) {
        double mean = values.stream().mapToDouble(Integer::doubleValue).average().orElse(0);
        return values.stream().mapToDouble(v -> (v - mean) * (v - mean)).average().orElse(0);
    }
}
