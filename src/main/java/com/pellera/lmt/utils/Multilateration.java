/*
 * Estimates a 2D or 3D position from the signal strengths heard at known access points. Each RSSI
 * becomes a distance through a log-distance path-loss model. Levenberg–Marquardt least squares
 * then starts at the origin and searches for the point whose straight-line distances to the access
 * points best match those values. errorFunction supplies the residuals and the model lambda
 * supplies the Jacobian. main runs the method on sample readings and prints the results.
 */
package com.pellera.lmt.utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math3.fitting.leastsquares.LeastSquaresBuilder;
import org.apache.commons.math3.fitting.leastsquares.LeastSquaresOptimizer;
import org.apache.commons.math3.fitting.leastsquares.LeastSquaresProblem;
import org.apache.commons.math3.fitting.leastsquares.LevenbergMarquardtOptimizer;
import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.util.Pair;

public class Multilateration {

    // 路径损耗模型：RSSI = A - 10 * n * log10(d)
    public static double calculateDistance(double rssi, AP ap) {
        // Inverts the model as d = referenceDistance * 10^((referencePower - rssi) / (10 n)). For
        // example, referencePower -50, n 2, referenceDistance 1 and rssi -60 give 10^0.5 ≈ 3.16. A
        // signal stronger than referencePower gives less than referenceDistance.
        return ap.referenceDistance * Math.pow(10, (ap.referencePower - rssi) / (10 * ap.n));
    }

    // 计算点到各AP的距离与给定距离之差
    public static double[] errorFunction(double[] params, List<AP> aps, double[] distances, boolean isThreeDimensional) {
        // Each residual is the geometric distance minus the measured one. In 2D, z is fixed at 0,
        // but the access point heights still count.
        double x = params[0];
        double y = params[1];
        double z = isThreeDimensional ? params[2] : 0.0;  // 根据维度决定是否使用z

        double[] errors = new double[aps.size()];
        for (int i = 0; i < aps.size(); i++) {
            AP ap = aps.get(i);
            double calculatedDistance = Math.sqrt(Math.pow(x - ap.x, 2) + Math.pow(y - ap.y, 2) + Math.pow(z - ap.z, 2));
            errors[i] = calculatedDistance - distances[i];  // 返回的是每个 AP 的误差值
        }
        return errors;
    }

    // 最小二乘方法
    public static double[] leastSquares(double[] initialGuess, List<AP> aps, double[] distances, boolean isThreeDimensional) {
        LeastSquaresProblem problem = new LeastSquaresBuilder()
                .start(initialGuess)
                .model(point -> {
                    double[] p = point.toArray();
                    // Each row is the unit vector from an access point to the current point. This
                    // is the derivative of that residual with respect to x, y and, in 3D, z. In
                    // 2D, p.length is 2, so only the first two columns are filled.
                    double[][] jacobian = new double[aps.size()][p.length];
                    for (int i = 0; i < aps.size(); i++) {
                        double[] d = {p[0] - aps.get(i).x, p[1] - aps.get(i).y, (isThreeDimensional ? p[2] : 0.0) - aps.get(i).z};
                        // r has a floor of 1e-12, which avoids dividing by zero when the estimate
                        // lands exactly on an access point.
                        double r = Math.max(Math.sqrt(d[0] * d[0] + d[1] * d[1] + d[2] * d[2]), 1e-12);
                        for (int k = 0; k < p.length; k++) jacobian[i][k] = d[k] / r;
                    }
                    return new Pair<>(new ArrayRealVector(errorFunction(p, aps, distances, isThreeDimensional)), new Array2DRowRealMatrix(jacobian));
                })
                .target(new double[aps.size()])
                .maxEvaluations(1000)
                .maxIterations(1000)
                .build();

        LevenbergMarquardtOptimizer optimizer = new LevenbergMarquardtOptimizer();
        // The zero target makes the optimizer minimise the sum of squared residuals. Exceeding
        // 1000 evaluations or iterations makes Commons Math throw instead of returning a point.
        LeastSquaresOptimizer.Optimum optimum = optimizer.optimize(problem);

        return optimum.getPoint().toArray();
    }

    // 执行2D或3D定位
    public static double[] multilateration(List<AP> aps, double[] rssiValues, boolean isThreeDimensional) {
        // 计算AP到每个点的距离
        double[] distances = new double[aps.size()];
        // rssiValues is paired with aps by index, so it must be at least as long as aps.
        for (int i = 0; i < aps.size(); i++) {
            distances[i] = calculateDistance(rssiValues[i], aps.get(i));
        }

        // 初始估算值，二维情况下为[0.0, 0.0]，三维情况下为[0.0, 0.0, 0.0]
        double[] initialGuess = isThreeDimensional ? new double[]{0.0, 0.0, 0.0} : new double[]{0.0, 0.0};

        // 使用最小二乘法优化位置
        return leastSquares(initialGuess, aps, distances, isThreeDimensional);
    }

    public static void main(String[] args) {
        // 初始化接入点信息
        List<AP> aps = new ArrayList<>();
        aps.add(new AP(0, 0, 0, -50.36, 1.0, 2.0));
        aps.add(new AP(0, 4.2, 0, -58, 1.0, 2.0));
        aps.add(new AP(3.6, 4.2, 0, -55.79, 1.0, 2.0));
        aps.add(new AP(3.6, 0, 0, -52.72, 1.0, 2.0));

        int i, j;

        // 动态选择AP的数量，最多选择4个AP，至少3个
        int numAps = Math.max(3, Math.min(4, aps.size()));  // 至少使用3个AP，最多使用4个AP

        // 模拟两组RSSI数据
        double[][] allRssiValues = {
                {-50, -55, -60, -65},
                {-52, -56, -61, -63}
        };

        // 存储所有的二维定位结果
        List<double[]> twoDResults = new ArrayList<>();

        // 进行多次定位
        for (i = 0; i < allRssiValues.length; i++) {
            // 获取当前数据集所使用的RSSI
            double[] rssiValues = allRssiValues[i];

            // 使用前numAps个AP进行二维定位计算
            double[] position2D = multilateration(aps.subList(0, numAps), rssiValues, false);
            // Both sample sets use the same first numAps access points, so the results can be
            // compared directly.
            twoDResults.add(position2D);
        }

        // 输出所有的二维定位结果
        for (i = 0; i < twoDResults.size(); i++) {
            double[] position = twoDResults.get(i);
            System.out.printf("\n估计2D位置 %d: (%.2f, %.2f)", i + 1, position[0], position[1]);

            // 打印出使用的AP信息
            System.out.println("\n使用的AP信息:");
            // The printed RSSI is the sample input at index j, not the referencePower stored in
            // the access point.
            for (j = 0; j < numAps; j++) {
                AP ap = aps.get(j);
                System.out.printf("AP%d: (%.2f, %.2f, %.2f) - RSSI: %.2f\n",
                        j + 1, ap.x, ap.y, ap.z, allRssiValues[i][j]);
            }
        }
    }
}
