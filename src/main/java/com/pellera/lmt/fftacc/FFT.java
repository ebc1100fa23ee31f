/*
 * Computes a radix-2 FFT: fft copies the input into bit-reversed order through bitReverse, then
 * runs log2(N) butterfly stages over that copy and returns it. log2 doubles as the length check
 * and throws IllegalArgumentException unless N is a power of two.
 */
package com.pellera.lmt.fftacc;

import org.apache.commons.math3.complex.Complex;

/**
 * 快速傅里叶变换(Fast Fourier Transform)
 *
 */
public class FFT {
    public static Complex[] fft(Complex[] x) {
        int N = x.length;

        // 位逆序重排
        Complex[] X = bitReverse(x);

        // 蝶形运算
        for (int s = 1; s <= log2(N); s++) {
            // Stage s merges blocks of m = 2^s points with the twiddle factor wm = e^(-2πi/m), so
            // N = 8 runs stages with m = 2, 4 and 8.
            int m = 1 << s;
            double angle = -2 * Math.PI / m;
            Complex wm = new Complex(Math.cos(angle), Math.sin(angle));
            for (int k = 0; k < N; k += m) {
                Complex w = new Complex(1, 0);
                for (int j = 0; j < m / 2; j++) {
                    Complex t = w.multiply(X[k + j + m / 2]);
                    Complex u = X[k + j];
                    X[k + j] = u.add(t);
                    X[k + j + m / 2] = u.subtract(t);
                    w = w.multiply(wm);
                }
            }
        }

        return X;
    }

    private static int log2(int N) {
        if ((N & (N - 1)) != 0) {
            throw new IllegalArgumentException("输入长度必须为2的幂");
        }
        return (int)(Math.log(N) / Math.log(2));
    }

    private static Complex[] bitReverse(Complex[] x) {
        int N = x.length;
        Complex[] X = new Complex[N];

        for (int i = 0; i < N; i++) {
            int j = 0;
            int temp = i;
            // Reverses the low log2(N) bits of i: for N = 8, i = 1 (001) lands at j = 4 (100).
            for (int k = 0; k < log2(N); k++) {
                j <<= 1;
                j |= (temp & 1);
                temp >>= 1;
            }
            X[j] = x[i];
        }

        return X;
    }
}
