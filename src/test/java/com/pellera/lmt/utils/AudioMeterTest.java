/*
 * Checks AudioMeter's stop around its start. A stop with nothing recording must pass. With
 * RECORD_AUDIO granted, a start must leave the AudioRecord recording, and a stop must release it.
 * A second stop must pass too.
 */
package com.pellera.lmt.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.media.AudioRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The sound level that the alarm loop's auto volume reads: LmtService.getDB starts a
 * recording and stops it 2 s later, and onDestroy stops it again.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioMeterTest {

    @Test
    public void stopReleasesTheRecorderAndAStopWithNothingRecordingPasses() {
        Application app = RuntimeEnvironment.getApplication();
        AudioMeter meter = new AudioMeter(app);
        meter.stopRecording(); // the start was refused: no RECORD_AUDIO yet

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        meter.startRecording();
        // The private recorder, read by reflection so its state can be checked after the stop has
        // run.
        AudioRecord record = ReflectionHelpers.getField(meter, "audioRecord");
        assertEquals(AudioRecord.RECORDSTATE_RECORDING, record.getRecordingState());
        meter.stopRecording();
        // Uninitialized after the stop, which is the state of a released AudioRecord.
        assertEquals(AudioRecord.STATE_UNINITIALIZED, record.getState());
        // A repeated stop after the release must not throw, as onDestroy may stop again.
        meter.stopRecording();
    }
}
