// Stand-in for the Jama matrix library (package jama), written for this app's calls only.
package jama;

/**
 * Dense real matrix. The constructors, get, set and identity() are what KalmanTest calls;
 * times, transpose, plus, minus and inverse are the arithmetic jkalman.JKalman needs (public
 * only because JKalman lives in another package).
 */
public class Matrix {

    private final int rows;
    private final int cols;
    private final double[][] a;

    /** A rows x cols matrix of zeros. */
    public Matrix(int rows, int cols) {
        this.rows = rows;
        this.cols = cols;
        this.a = new double[rows][cols];
    }

    /** A copy of the given rectangular array. */
    public Matrix(double[][] values) {
        this(values.length, values.length == 0 ? 0 : values[0].length);
        for (int i = 0; i < rows; i++) {
            if (values[i].length != cols) {
                throw new IllegalArgumentException("All rows must have the same length");
            }
            System.arraycopy(values[i], 0, a[i], 0, cols);
        }
    }

    public double get(int i, int j) {
        return a[i][j];
    }

    public void set(int i, int j, double value) {
        a[i][j] = value;
    }

    /** A new matrix of this matrix's size with ones on the leading diagonal, zeros elsewhere. */
    public Matrix identity() {
        return identity(rows, cols);
    }

    private static Matrix identity(int rows, int cols) {
        Matrix m = new Matrix(rows, cols);
        for (int i = 0; i < Math.min(rows, cols); i++) {
            m.a[i][i] = 1.0;
        }
        return m;
    }

    private Matrix copy() {
        return new Matrix(a);
    }

    public Matrix times(Matrix b) {
        if (cols != b.rows) {
            throw new IllegalArgumentException("Matrix inner dimensions must agree");
        }
        Matrix c = new Matrix(rows, b.cols);
        for (int i = 0; i < rows; i++) {
            for (int k = 0; k < cols; k++) {
                double aik = a[i][k];
                for (int j = 0; j < b.cols; j++) {
                    c.a[i][j] += aik * b.a[k][j];
                }
            }
        }
        return c;
    }

    public Matrix times(double s) {
        Matrix c = new Matrix(rows, cols);
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                c.a[i][j] = s * a[i][j];
            }
        }
        return c;
    }

    public Matrix transpose() {
        Matrix t = new Matrix(cols, rows);
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                t.a[j][i] = a[i][j];
            }
        }
        return t;
    }

    public Matrix plus(Matrix b) {
        return addScaled(b, 1.0);
    }

    public Matrix minus(Matrix b) {
        return addScaled(b, -1.0);
    }

    private Matrix addScaled(Matrix b, double s) {
        if (rows != b.rows || cols != b.cols) {
            throw new IllegalArgumentException("Matrix dimensions must agree");
        }
        Matrix c = new Matrix(rows, cols);
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                c.a[i][j] = a[i][j] + s * b.a[i][j];
            }
        }
        return c;
    }

    /** Inverse of a square matrix by Gauss-Jordan elimination with partial pivoting. */
    public Matrix inverse() {
        if (rows != cols) {
            throw new IllegalArgumentException("Matrix must be square");
        }
        int n = rows;
        double[][] m = copy().a;
        Matrix inv = identity(n, n);
        double[][] r = inv.a;
        for (int col = 0; col < n; col++) {
            int pivot = col;
            for (int i = col + 1; i < n; i++) {
                if (Math.abs(m[i][col]) > Math.abs(m[pivot][col])) {
                    pivot = i;
                }
            }
            if (m[pivot][col] == 0.0) {
                throw new ArithmeticException("Matrix is singular");
            }
            double[] t = m[col]; m[col] = m[pivot]; m[pivot] = t;
            t = r[col]; r[col] = r[pivot]; r[pivot] = t;
            double p = m[col][col];
            for (int j = 0; j < n; j++) {
                m[col][j] /= p;
                r[col][j] /= p;
            }
            for (int i = 0; i < n; i++) {
                if (i != col && m[i][col] != 0.0) {
                    double f = m[i][col];
                    for (int j = 0; j < n; j++) {
                        m[i][j] -= f * m[col][j];
                        r[i][j] -= f * r[col][j];
                    }
                }
            }
        }
        return inv;
    }
}
