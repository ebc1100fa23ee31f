package com.pellera.lmt.utils;

import jama.Matrix;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;

import jkalman.JKalman;

import org.apache.commons.math3.filter.DefaultMeasurementModel;
import org.apache.commons.math3.filter.DefaultProcessModel;
import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;
import org.apache.commons.math3.random.JDKRandomGenerator;

public class KalmanTest {

    public static void main(String[] args) throws Exception {
        ArrayList<Integer> t = new ArrayList<>();
        t.add(-75);
        t.add(-76);
        t.add(-81);
        t.add(-75);
        t.add(-77);
        t.add(-76);
        t.add(-86);
        testJKalman(t);


        math3KalmanFilter(t);
    }

    public static void testJKalmanDemo() {
        try {

            JKalman kalman;
            int iterationCount = 200; // 迭代的次数

            // State holds x, y, vx and vy. The measurement holds x and y only.
            kalman = new JKalman(4, 2); // 卡尔曼四个状态变量是: 水平坐标，垂直坐标，速度x和y，
            // 两个观察变量分别是水平和纵坐标

            Random r = new Random(System.currentTimeMillis() % 2011);

            double dX = r.nextDouble(); // 每次循环中X方向的增量
            double dY = r.nextDouble(); // 每次循环中Y方向的增量

            Matrix s = new Matrix(4, 1); // 原始信号// S是卡尔曼中命令变量的4个状态

            Matrix c = new Matrix(4, 1); // 修正向量 // c是卡尔曼中命令变量的修正状态

            Matrix m = new Matrix(2, 1); // 观察或者测量的信号

            m.set(0, 0, 0.0);
            m.set(1, 0, 0.0);

            // 状态转移矩阵（1.水平坐标 2.垂直坐标 3.速度X（这里是水平方向）4.速度Y（这里是垂直方向））
            double[][] tr = { { 1.0, 0.0, 1.0, 0.0 }, { 0.0, 1.0, 0.0, 1.0 },
                    { 0.0, 0.0, 1.0, 0.0 }, { 0.0, 0.0, 0.0, 1.0 } };

            kalman.setTransition_matrix(new Matrix(tr));

            kalman.setError_cov_post(kalman.getError_cov_post().identity());

            System.out.println("第一位的first x:0.0, y:0.0, dx:" + dX
                    + ", dy:" + dY);
            System.out.println("no; x; y; dx; dy; predictionX; predictionY; predictionDx; predictionDy; correctionX; correctionY; correctionDx; correctionDy;");

            for (int i = 0; i < iterationCount; i++) {
                // 预测
                Matrix prediction = kalman.Predict();

                // 观察值也就是测量值 , Random.nextGaussian是满足标准
                // 高斯分布的随机数
                double accuracyPosition = r.nextGaussian();
                double accuracyVelocity = r.nextGaussian();
                // Each true measurement drifts by dX or dY plus unit Gaussian noise per step.
                m.set(0, 0, m.get(0, 0) + dX + r.nextGaussian());
                m.set(1, 0, m.get(1, 0) + dY + r.nextGaussian());

                // A standard normal value falls below -0.8 about 21% of the time. On those steps
                // only the prediction is printed and the filter is not corrected.
                if (r.nextGaussian() < -0.8) {
                    // 本次不做校正，只输出预测值
                    System.out.println(i + ";" + ";" + ";"
                            + ";" + ";" + prediction.get(0, 0) + ";"
                            + prediction.get(1, 0) + ";"
                            + prediction.get(2, 0) + ";"
                            + prediction.get(3, 0) + ";"
                    );
                } else {
                    // 用观测向量m校正预测结果
                    Matrix correction = kalman.Correct(m);
                    System.out.println(i + ";" + m.get(0, 0) + ";"
                            + m.get(1, 0) + ";" + accuracyPosition + ";"
                            + accuracyVelocity + ";"
                            + prediction.get(0, 0) + ";"
                            + prediction.get(1, 0) + ";"
                            + prediction.get(2, 0) + ";"
                            + prediction.get(3, 0) + ";"
                            + correction.get(0, 0) + ";"
                            + correction.get(1, 0) + ";"
                            + correction.get(2, 0) + ";"
                            + correction.get(3, 0) + ";"
                    );
                }
            }
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
        }
    }


    public static void testJKalman(ArrayList<Integer> t) throws Exception {

        List<Float> ii = new ArrayList<>();
        ii.add(2.1f);
        ii.add(2.2f);
        ii.add(2.3f);
        ii.add(2.5f);
        ii.add(2.8f);
        ii.add(2.9f);
        ii.add(3.1f);
        ii.add(3.2f);
        ii.add(3.4f);
        ii.add(3.7f);

        System.out.println("JKalman前" + t);

        List<Integer> integers = createFrom1D(t);

        System.out.println("JKalman后" + integers );
    }


    /**
     * Creates a list of new values filtered with the Kalman filter from the 1-D
     * (Output) data points of an input stream by applying the 2-D Kalman
     * filter.
     *
     * @param in
     *            {@link List} of 1-D points on which the Kalman filter is to be
     *            applied
     *
     * @return
     *            the {@link List} of kalman filtered values
     */
    public static List<Integer> createFrom1D(final ConcurrentLinkedQueue<Integer> in)
            throws Exception {
        final JKalman kalman;

        // State vector with 2 dimensions: current value, velocity.
        kalman = new JKalman(2, 1);

        // Measurement vector size 1.
        final Matrix y = new Matrix(1, 1);

        // Transition matrix [[ 1 0 ], [ 0 1 ]].
        final double[][] tr = new double[][] { { 1.0, 0.0 }, { 0.0, 1.0 } };

        kalman.setTransition_matrix(new Matrix(tr));

        // Posterior error covariance starts as the identity matrix.
        kalman.setError_cov_post(kalman.getError_cov_post().identity());

        final List<Integer> out = new ArrayList<>();

        in.stream()
                .forEach(value -> {
                    y.set(0, 0, value);
                    kalman.Predict();
                    // The int cast truncates toward zero, so -75.6 becomes -75. Output has one
                    // value per input, in input order.
                    out.add((int)kalman.Correct(y).get(0, 0));
                });

        return out;
    }


    /**
     * Creates a list of new values filtered with the Kalman filter from the 1-D
     * (Output) data points of an input stream by applying the 2-D Kalman
     * filter.
     *
     * @param in
     *            {@link List} of 1-D points on which the Kalman filter is to be
     *            applied
     *
     * @return
     *            the {@link List} of kalman filtered values
     */
    public static List<Integer> createFrom1D(final List<Integer> in)
            throws Exception {
        final JKalman kalman;

        // State vector with 2 dimensions: current value, velocity.
        kalman = new JKalman(2, 1);

        // Measurement vector size 1.
        final Matrix y = new Matrix(1, 1);

        // Transition matrix [[ 1 0 ], [ 0 1 ]].
        final double[][] tr = new double[][] { { 1.0, 0.0 }, { 0.0, 1.0 } };

        kalman.setTransition_matrix(new Matrix(tr));

        kalman.setError_cov_post(kalman.getError_cov_post().identity());

        final List<Integer> out = new ArrayList<>();

        in.stream()
                .forEach(value -> {
                    y.set(0, 0, value);
                    kalman.Predict();
                    out.add((int)kalman.Correct(y).get(0, 0));
                });

        return out;
    }


    /**
     * Creates a list of new values filtered with the Kalman filter from the 2-D
     * (Output) data points of an input stream by applying the 2-D Kalman
     * filter.
     *
     * @param in
     *            {@link List} of 2-D points on which the Kalman filter is to be
     *            applied
     *
     * @return
     *            the {@link List} of kalman filtered values
     */
    public static List<float[]> createFrom2D(final List<float[]> in)
            throws Exception {
        final JKalman kalman;

        // State vector with 4 dimensions (x,y,dx/dt,dy/dt).
        kalman = new JKalman(4, 2);

        // Measurement vector size 2.
        final Matrix y = new Matrix(2, 1);

        // Transition matrix: constant velocity model.
        final double[][] tr = new double[][] { { 1.0, 0.0, 1.0, 0.0 },
                { 0.0, 1.0, 0.0, 1.0 }, { 0.0, 0.0, 1.0, 0.0 },
                { 0.0, 0.0, 0.0, 1.0 } };
        kalman.setTransition_matrix(new Matrix(tr));
        kalman.setError_cov_post(kalman.getError_cov_post().identity());

        final float[] tempOutArray = new float[2];

        final List<float[]> out = new ArrayList<>();

        // Predict must run before Correct on each point, or the correction uses a stale prior.
        in.stream().forEach(pointArray -> {
            y.set(0, 0, pointArray[0]);
            y.set(1, 0, pointArray[1]);

            kalman.Predict();

            final Matrix x = kalman.Correct(y);

            tempOutArray[0] = (float) x.get(0, 0);
            tempOutArray[1] = (float) x.get(1, 0);

            // tempOutArray is reused across points. Without the clone, every list entry would
            // alias one array holding the last point.
            out.add(tempOutArray.clone());
        });

        return out;
    }



    /**
     * Creates a list of new values filtered with the Kalman filter from the 3-D
     * (Output) data points of an input stream by applying the 2-D Kalman
     * filter.
     *
     * @param in
     *            {@link List} of 3-D points on which the Kalman filter is to be
     *            applied
     *
     * @return
     *            the {@link List} of kalman filtered values
     */
    public static List<float[]> createFrom3D(final List<float[]> in)
            throws Exception {
        final JKalman kalman;

        // State vector with 6 dimensions (x,y,z,dx/dt,dy/dt,dz/dt).
        kalman = new JKalman(6, 3);

        // Measurement vector size 3.
        final Matrix y = new Matrix(3, 1);

        // Transition matrix: constant velocity model.
        final double[][] tr = new double[][] { { 1.0, 0.0, 0.0, 1.0, 0.0, 0.0 },
                { 0.0, 1.0, 0.0, 0.0, 1.0, 0.0 },
                { 0.0, 0.0, 1.0, 0.0, 0.0, 1.0 },
                { 0.0, 0.0, 0.0, 1.0, 0.0, 0.0 },
                { 0.0, 0.0, 0.0, 0.0, 1.0, 0.0 },
                { 0.0, 0.0, 0.0, 0.0, 0.0, 1.0 } };

        kalman.setTransition_matrix(new Matrix(tr));
        kalman.setError_cov_post(kalman.getError_cov_post().identity());

        final float[] tempOutArray = new float[3];

        final List<float[]> filtered = new ArrayList<>();

        in.stream().forEach(pointArray -> {
            // Data vector with measures.
            y.set(0, 0, pointArray[0]);
            y.set(1, 0, pointArray[1]);
            y.set(2, 0, pointArray[2]);

            kalman.Predict();

            // Best estimation of new state from measurement data.
            final Matrix x = kalman.Correct(y);
            tempOutArray[0] = (float) x.get(0, 0);
            tempOutArray[1] = (float) x.get(1, 0);
            tempOutArray[2] = (float) x.get(2, 0);

            // Save state values to plot.
            filtered.add(tempOutArray.clone());
        });

        return filtered;
    }


    /**
     * Filter acceleration signal from accelerometer in m/s^2 to obtain only
     * orientation related components.
     */
    public static List<float[]> createLowPassFilter(final List<float[]> saList) {
        // Uses an alpha of 0.8.
        return createLowPassFilter(saList, 0.8f);
    }

    /**
     * Filter acceleration signal from accelerometer in m/s^2 to obtain only
     * orientation related components.
     *
     * @param saList acceleration signal list
     * @param gravityConstant recomended = 0.8, alpha constant
     */
    public static List<float[]> createLowPassFilter(final List<float[]> saList,
                                                    final float gravityConstant) {

        final float[] filteredSa = new float[3];
        final float[] gravity = new float[3];

        final List<float[]> filteredSaList = new ArrayList<>();

        saList.stream()
                .forEach(saArray -> {
                    if (saArray != null && saArray.length == 3) {
                        applyLowPassFilter(saArray, filteredSa, gravity, gravityConstant);
                        filteredSaList.add(filteredSa.clone());
                    }
                });
        return filteredSaList;
    }

    /**
     * Filter acceleration signal from the accelerometer in m/s^2 to obtain only
     * orientation related components.
     *
     * @param gravityConstant recomended = 0.8
     */
    static void applyLowPassFilter(final float[] currentSaValues,
                                   final float[] filteredSa, final float[] gravity, final float gravityConstant) {

        // Isolate the force of gravity with the low-pass filter.
        gravity[0] = gravityConstant * gravity[0]
                + (1 - gravityConstant) * currentSaValues[0];
        gravity[1] = gravityConstant * gravity[1]
                + (1 - gravityConstant) * currentSaValues[1];
        gravity[2] = gravityConstant * gravity[2]
                + (1 - gravityConstant) * currentSaValues[2];
        // Remove the gravity contribution with the high-pass filter.
        filteredSa[0] = currentSaValues[0] - gravity[0];
        filteredSa[1] = currentSaValues[1] - gravity[1];
        filteredSa[2] = currentSaValues[2] - gravity[2];
    }



////////////////////////////math 3///////////////////////////////////////
    public static void math3KalmanFilter(ArrayList<Integer> t) {
        /**
         * 第一步：定义模型参数
         * *
         * 1，stateTransition就是用来计算本周期预测值的那个公式
         * 2，control我们这不用，无视
         * 3，processNoise-->Q
         * 3，initialStateEstimate-->x
         * 4，measurementMatrix -->h数组，这个已经固定写在公式里了，写个常数一就行
         * 5，measurementNoise
         *
         */
        RealMatrix a = new Array2DRowRealMatrix(new double[] { 1 });//stateTransition
        RealMatrix b = null;//control
        RealVector x = new ArrayRealVector(new double[] { 10 });//initialStateEstimate
        RealMatrix h = new Array2DRowRealMatrix(new double[] { 1 });//measurementMatrix
        // A very small process noise makes the filter trust its prediction and lag behind the
        // oscillation.
        RealMatrix q = new Array2DRowRealMatrix(new double[] { 0.00001 });//processNoise
        RealMatrix s = new Array2DRowRealMatrix(new double[] { 1 });//initialErrorCovariance
        RealMatrix r = new Array2DRowRealMatrix(new double[] { 0.1 });//measurementNoise
        //第二步：定义ProcessModel和MeasurementModel
        DefaultProcessModel pm
                = new DefaultProcessModel(a, b, q, x, s);
        DefaultMeasurementModel mm
                = new DefaultMeasurementModel(h, r);
        //第三步：定义一个滤波器
        org.apache.commons.math3.filter.KalmanFilter filter
                = new org.apache.commons.math3.filter.KalmanFilter(pm, mm);


        //第四步：定义两个向量
        RealVector u = new ArrayRealVector(1);
        RealVector z = new ArrayRealVector(1);
        new JDKRandomGenerator();
        //第五步：开始循环了
        for (int i = 0; i < 60; i++) {
            //这个predict就是计算x k+1的
            filter.predict();
            //生成我们的震荡
            u.setEntry(0, Math.sin(2 * Math.PI * i / 6.0));
            // 把震荡加到x里面 也就是现实中的真实位置
            x = (a.operate(x)).add(u);
            //生成的误差是零所以不用生成，如果不是零，可以参考生成震荡
            z.setEntry(0, 0.0);
            //校正卡尔曼公式
            filter.correct((h.operate(x)).add(z));
            //得到卡尔曼预测值
            double yp = filter.getStateEstimation()[0];
            System.out.println(yp);
            // This is the absolute difference between the true value and the estimate, not a
            // square.
            double squareError = Math.abs(x.getEntry(0) - filter.getStateEstimation()[0]);


            System.out.println("diff = " + squareError);
        }

    }

}
