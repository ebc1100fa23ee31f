/*
 * Holds one spectrum bin. The fields are package-private with setters only, so code outside fftacc
 * can write them but not read them.
 */
package com.pellera.lmt.fftacc;

/**
 * One bin of an FFT power spectrum: its index, frequency in Hz and single-sided amplitude.
 */
public class FftBean {
    int index;
    float freq;
    float power;

    public void setIndex(int index) {
        this.index = index;
    }

    public void setFreq(float freq) {
        this.freq = freq;
    }

    public void setPower(float power) {
        this.power = power;
    }
}
