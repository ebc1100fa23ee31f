/*
 * Wraps the system vibrator in a lazy singleton, so setShock and setCancel act on the same
 * vibration.
 */
package com.pellera.common.utils;

import android.content.Context;
import android.os.VibrationEffect;
import android.os.Vibrator;

/** Starts and cancels a repeating vibration. */
public class ShockUtil {
    /**
     * The leading 0 means no delay before the first 800 ms buzz.
     */
    private static final long[] PATTERN = {0, 800, 400};
    private static volatile ShockUtil instance;

    private final Vibrator vibrator;

    private ShockUtil(Context context) {
        vibrator = context.getSystemService(Vibrator.class);
    }

    public static ShockUtil getInstance(Context context) {
        if (instance == null) {
            synchronized (ShockUtil.class) {
                if (instance == null) {
                    instance = new ShockUtil(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /** Vibrates 800 ms on, 400 ms off, until setCancel. */
    public void setShock() {
        // A repeat index of 0 restarts the waveform from its start, so the vibration never stops
        // by itself.
        vibrator.vibrate(VibrationEffect.createWaveform(PATTERN, 0));
    }

    public void setCancel() {
        vibrator.cancel();
    }
}
