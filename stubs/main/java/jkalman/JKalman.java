// Stand-in for the JKalman library (package jkalman), written for this app's calls only.
package jkalman;

import jama.Matrix;

/**
 * Linear Kalman filter written from the standard equations.
 *
 * <pre>
 * predict: x' = A x            P' = A P A^T + Q
 * correct: K = P' H^T (H P' H^T + R)^-1
 *          x  = x' + K (z - H x')
 *          P  = (I - K H) P'
 * </pre>
 *
 * Defaults set by the constructor (dynam = state size, measure = measurement size):
 * A = identity (dynam x dynam), H = identity (measure x dynam, ones on the leading diagonal),
 * Q = 1e-5 * identity (process noise), R = 0.1 * identity (measurement noise),
 * P = identity (posterior error covariance), x = 0 (state). There is no control input.
 */
public class JKalman {

    private static final double PROCESS_NOISE = 1e-5;
    private static final double MEASUREMENT_NOISE = 0.1;

    private final Matrix identity;  // I (dynam x dynam)
    private Matrix transition;      // A
    private final Matrix measurement; // H
    private final Matrix processNoise; // Q
    private final Matrix measurementNoise; // R
    private Matrix errorCovPost;    // P
    private Matrix errorCovPre;     // P'
    private Matrix statePost;       // x
    private Matrix statePre;        // x'

    public JKalman(int dynamParams, int measureParams) throws Exception {
        if (dynamParams <= 0 || measureParams <= 0) {
            throw new IllegalArgumentException("Kalman filter: state and measurement sizes must be positive");
        }
        Matrix eye = new Matrix(dynamParams, dynamParams).identity();
        identity = eye;
        transition = eye;
        measurement = new Matrix(measureParams, dynamParams).identity();
        processNoise = eye.times(PROCESS_NOISE);
        measurementNoise = new Matrix(measureParams, measureParams).identity().times(MEASUREMENT_NOISE);
        errorCovPost = eye;
        errorCovPre = eye;
        statePost = new Matrix(dynamParams, 1);
        statePre = new Matrix(dynamParams, 1);
    }

    public void setTransition_matrix(Matrix a) {
        transition = a;
    }

    public Matrix getError_cov_post() {
        return errorCovPost;
    }

    public void setError_cov_post(Matrix p) {
        errorCovPost = p;
    }

    /** Time update; returns the predicted state x'. */
    public Matrix Predict() {
        statePre = transition.times(statePost);
        errorCovPre = transition.times(errorCovPost).times(transition.transpose()).plus(processNoise);
        // Until a correction arrives, the prediction is the best estimate.
        statePost = statePre;
        errorCovPost = errorCovPre;
        return statePre;
    }

    /** Measurement update with measurement z; returns the corrected state x. */
    public Matrix Correct(Matrix z) {
        Matrix ht = measurement.transpose();
        Matrix s = measurement.times(errorCovPre).times(ht).plus(measurementNoise);
        Matrix gain = errorCovPre.times(ht).times(s.inverse());
        statePost = statePre.plus(gain.times(z.minus(measurement.times(statePre))));
        errorCovPost = identity.minus(gain.times(measurement)).times(errorCovPre);
        return statePost;
    }
}
