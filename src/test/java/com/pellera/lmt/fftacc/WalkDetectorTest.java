/*
 * Feeds UltimateWalkRunDetector with synthetic sensor events through Robolectric's SensorManager
 * shadow and collects every MotionState it reports into a list via the callback. send() stamps
 * each event with a timestamp that advances by interval, so the detector sees a steady rate, which
 * walk() sets to 100 Hz or 50 Hz. The sensors are added to the shadow before startDetection() and
 * before send() looks them up by type. The fixed Random seed makes the noise, and so the outcome,
 * the same from run to run.
 */
package com.pellera.lmt.fftacc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.pellera.lmt.fftacc.UltimateWalkRunDetector.MotionState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Motion: a phone lying flat, then carried at 2 steps/s, fed at 100 Hz through the
 * SensorManager as the service's startWork does. The detector reads the horizontal plane only:
 * walking shows as lateral sway at the stride rate (1 Hz), whose magnitude repeats at 2 Hz.
 */
@RunWith(RobolectricTestRunner.class)
public class WalkDetectorTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    /**
     * Fixed seed 17 gives the same noise sequence every run, so a result near a threshold passes
     * or fails consistently.
     */
    private final Random noise = new Random(17);
    /**
     * Event time in nanoseconds. It starts at 1 s and grows by interval before each event.
     */
    private long nanos = 1_000_000_000L;
    /**
     * Gap between events in nanoseconds: 10,000,000 ns is 10 ms, which is 100 Hz, until walk()
     * resets it.
     */
    private long interval = 10_000_000L;

    @Test
    public void stillPhoneIsStationaryAndWalkingIsWalking() {
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
        List<MotionState> states = new ArrayList<>();
        UltimateWalkRunDetector detector = new UltimateWalkRunDetector(app, states::add);
        detector.startDetection();
        send(Sensor.TYPE_ROTATION_VECTOR, 0, 0, 0, 1); // lying flat: device axes = world axes

        // 600 samples at 100 Hz are 6 s of a still phone: gravity on z, plus noise with sigma 0.05
        // on every axis.
        for (int i = 0; i < 600; i++) {
            send(Sensor.TYPE_ACCELEROMETER, gaussian(0.05), gaussian(0.05), 9.81 + gaussian(0.05));
        }
        // At least one state must have been reported in those 6 s, and every one of them must be
        // STATIONARY.
        assertFalse(states.isEmpty());
        states.forEach(s -> assertEquals(MotionState.STATIONARY, s));

        states.clear();
        walk(100);
        // Only the last reported state has to be WALKING; the states reported earlier during the
        // walk are not checked.
        assertEquals(MotionState.WALKING, states.get(states.size() - 1));
    }

    /**
     * The same walk from a phone with no rotation-vector sensor, whose accelerometer runs at 50 Hz
     * and whose gyroscope reports low accuracy: the samples stay in device coordinates, the
     * frequencies follow the real rate, and only the accelerometer's accuracy gates its samples.
     */
    @Test
    public void walkingIsFoundAtFiftyHertzWithoutRotationSensorAndWithALowAccuracyGyroscope() {
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        List<MotionState> states = new ArrayList<>();
        UltimateWalkRunDetector detector = new UltimateWalkRunDetector(app, states::add);
        detector.startDetection();
        detector.onAccuracyChanged(sensors.getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_STATUS_ACCURACY_LOW);
        walk(50);
        assertEquals(MotionState.WALKING, states.get(states.size() - 1));
    }

    /** 600 accelerometer samples of the walk at 2 steps/s, at this rate. */
    private void walk(int hz) {
        // At 50 Hz this is 20,000,000 ns. The sample count stays at 600, so 100 Hz gives 6 s of
        // walking and 50 Hz gives 12 s.
        interval = 1_000_000_000L / hz;
        for (int i = 0; i < 600; i++) {
            // step is 2π·2·t, one cycle per step at 2 steps/s; at 100 Hz, i = 25 gives t = 0.25 s
            // and step = π. x uses step/2, one cycle per stride at 1 Hz, while y and the bounce on
            // z follow the 2 Hz step rate.
            double t = i / (double) hz, step = 2 * Math.PI * 2 * t;
            send(Sensor.TYPE_ACCELEROMETER, 1.5 * Math.sin(step / 2) + gaussian(0.1),
                    0.75 * Math.sin(step) + gaussian(0.1), 9.81 + 2.5 * Math.sin(step) + gaussian(0.1));
        }
    }

    private double gaussian(double sigma) {
        return sigma * noise.nextGaussian();
    }

    /**
     * Converts the doubles to the float values a SensorEvent carries, advances the clock, and
     * delivers one event of the given type to every registered listener.
     */
    private void send(int type, double... values) {
        float[] v = new float[values.length];
        for (int i = 0; i < v.length; i++) {
            v[i] = (float) values[i];
        }
        // The clock is advanced before the event is built, so the first event is stamped 1 s +
        // interval and no two events share a time.
        nanos += interval;
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(type)).setValues(v).setTimestamp(nanos).build());
    }
}
