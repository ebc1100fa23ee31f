/*
 * Checks FFT.fft against an eight-point real signal whose spectrum is known exactly. Each bin's
 * real and imaginary parts are compared with a 1e-9 tolerance.
 */
package com.pellera.lmt.fftacc;

import static org.junit.Assert.assertEquals;

import org.apache.commons.math3.complex.Complex;
import org.junit.Test;

public class FFTTest {

    @Test
    public void fftOfDcPlusCosineGivesKnownSpectrum() {
        // Eight samples, a power of two. The DC term sums to 8·1 = 8 in bin 0. The cosine's
        // amplitude of 1 splits as 8/2 = 4 into bin 2 and into its mirror bin 8−2 = 6.
        int n = 8;
        Complex[] signal = new Complex[n];
        for (int t = 0; t < n; t++) {
            // 1 + cos(2π·2t/8): DC of 1 and a cosine at bin 2.
            signal[t] = new Complex(1 + Math.cos(2 * Math.PI * 2 * t / n), 0);
        }
        // Expected: X[0] = 8, X[2] = X[6] = 4 (real), every other bin 0.
        double[] expectedReal = {8, 0, 4, 0, 0, 0, 4, 0};

        Complex[] spectrum = FFT.fft(signal);

        for (int k = 0; k < n; k++) {
            // Each bin is asserted separately with its index in the message, so a failure names
            // the bin.
            assertEquals("re[" + k + "]", expectedReal[k], spectrum[k].getReal(), 1e-9);
            assertEquals("im[" + k + "]", 0, spectrum[k].getImaginary(), 1e-9);
        }
    }
}
