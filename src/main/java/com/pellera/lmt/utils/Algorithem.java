/*
 * Estimates a 2-D position from known anchor coordinates and measured distances to them. The two
 * closed-form versions use exactly three anchors: subtracting the third circle equation from the
 * first two leaves a 2x2 linear system, solved by Cramer's rule. trilateration2 instead fits all
 * anchors at once with a Levenberg-Marquardt least-squares solver from the trilateration library.
 * main runs that solver on four sample anchors and prints the point and its distance from the
 * origin.
 */
package com.pellera.lmt.utils;

import com.lemmingapex.trilateration.NonLinearLeastSquaresSolver;
import com.lemmingapex.trilateration.TrilaterationFunction;

import org.apache.commons.math3.fitting.leastsquares.LeastSquaresOptimizer;
import org.apache.commons.math3.fitting.leastsquares.LevenbergMarquardtOptimizer;

public class Algorithem {

    public static void main(final String[] args) {
        // xy
        final double[][] positions = new double[][] { { 5.0, -6.0 }, { 13.0, -15.0 }, { 21.0, -3.0 },{
                12.4, -21.2 } };
        final double[] distances = new double[] { 8.06, 13.97, 23.32, 15.31 };

        double[] centroid = trilateration2(positions, distances);

        System.out.println(centroid[0] + " " + centroid[1] + " dist:" + getDistance(new double[]{0.0,0.0}, centroid));
    }

	/**
	 * 使用前三个节点的坐标和距离求解二维位置
	 *
	 * @return result[0] = x, result[1] = y
	 */
    private static double[] trilateration(double[][] positions, double[] distances) {
    	// Only rows 0 to 2 of positions and distances are read; any further anchors are ignored.
    	double[] result = {0, 0};
    	
    	final double x0 = positions[0][0];
    	final double y0 = positions[0][1];
    	final double d0 = distances[0];
    	final double x1 = positions[1][0];
    	final double y1 = positions[1][1];
    	final double d1 = distances[1];
    	final double x2 = positions[2][0];
    	final double y2 = positions[2][1];
    	final double d2 = distances[2];
    	
    	// Circle 0 minus circle 2 gives A0*x + B0*y = C0, and circle 1 minus circle 2 gives A1*x +
    	// B1*y = C1. Example: anchors (0,0), (4,0), (0,4) and target (1,1) give A0=0, B0=-8,
    	// C0=-8, A1=8, B1=-8, C1=0, det=64, so x=64/64=1 and y=64/64=1.
    	final double A0 = 2*(x0-x2);
    	final double B0 = 2*(y0-y2);
    	final double C0 = (Math.pow(x0, 2) - Math.pow(x2, 2) + Math.pow(y0, 2) - Math.pow(y2, 2) + Math.pow(d2, 2) - Math.pow(d0, 2));
    	final double A1 = 2*(x1-x2);
    	final double B1 = 2*(y1-y2);
    	final double C1 = (Math.pow(x1, 2) - Math.pow(x2, 2) + Math.pow(y1, 2) - Math.pow(y2, 2) + Math.pow(d2, 2) - Math.pow(d1, 2));
    	
    	// If the three anchors are collinear, det is 0, and the double division yields Infinity or
    	// NaN rather than throwing.
    	final double det = B1*A0 - B0*A1;
    	result[0] = (C0*B1 - B0*C1)/det;
    	result[1] = (A0*C1 - C0*A1)/det;
    	
    	return result;
    }
    
    public static double[] trilateration(double x0, double y0, double d0, double x1, double y1, double d1, double x2, double y2, double d2) {
    	double[] result = {0, 0};
    	
    	final double A0 = 2*(x0-x2);
    	final double B0 = 2*(y0-y2);
    	final double C0 = (Math.pow(x0, 2) - Math.pow(x2, 2) + Math.pow(y0, 2) - Math.pow(y2, 2) + Math.pow(d2, 2) - Math.pow(d0, 2));
    	final double A1 = 2*(x1-x2);
    	final double B1 = 2*(y1-y2);
    	final double C1 = (Math.pow(x1, 2) - Math.pow(x2, 2) + Math.pow(y1, 2) - Math.pow(y2, 2) + Math.pow(d2, 2) - Math.pow(d1, 2));
    	
    	result[0] = (C0*B1 - B0*C1)/(B1*A0 - B0*A1);
    	// Numerator and denominator are both negated relative to the private version, so the y
    	// result is the same.
    	result[1] = (C0*A1 - A0*C1)/(B0*A1 - B1*A0);
    	
    	return result;
    }
    
	/**
	 * Uses every anchor passed in. The point returned minimises the squared mismatch between its
	 * distance to each anchor and the given distance.
	 */
	public static double[]	trilateration2(final double[][] positions,final double[] distances){
		  final NonLinearLeastSquaresSolver solver = new NonLinearLeastSquaresSolver(new TrilaterationFunction(
		        positions, distances), new LevenbergMarquardtOptimizer());
		    final LeastSquaresOptimizer.Optimum optimum = solver.solve();

		    // error and geometry information
		    optimum.getSigma(0);
		    optimum.getCovariances(0);

		    // the answer
		    return optimum.getPoint().toArray();
	}
	
	public static float[] fit(float[] rssi,float[] distance){
		return new float[2];
	}
	
	/**
	 * 求两点距离
	 */
	private static double getDistance(final double[] p1, final double[] p2) {
	    // Planar Euclidean distance: only indices 0 and 1 are used, and the z term is fixed at
	    // zero.
	    final double x12 = (p1[0] - p2[0]) * (p1[0] - p2[0]);
	    final double y12 = (p1[1] - p2[1]) * (p1[1] - p2[1]);
	    final double z12 = 0;
	    return Math.sqrt(x12 + y12 + z12);
	}

}
