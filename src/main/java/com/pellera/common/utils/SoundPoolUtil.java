/*
 * One lazily made instance owns the pool and the ids of the loaded sound and the current stream.
 * initSound must run before playSound or stopSound, since both use the pool without a null check.
 * Loading is asynchronous, so a play that comes too early may produce no sound. All three methods
 * are synchronized, so a re-init cannot swap the pool out from under a play or stop.
 */
package com.pellera.common.utils;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;

/**
 * Plays one alarm sound in a loop through a SoundPool with media audio attributes, so it plays on
 * STREAM_MUSIC, the stream whose volume the service sets. The pool holds a single stream, so a new
 * playSound replaces a sound that is still playing.
 */
public class SoundPoolUtil {
    private static volatile SoundPoolUtil instance;

    private SoundPool soundPool;
    private int soundId;
    private int streamId;

    private SoundPoolUtil() {
    }

    public static SoundPoolUtil getInstance() {
        if (instance == null) {
            synchronized (SoundPoolUtil.class) {
                if (instance == null) {
                    instance = new SoundPoolUtil();
                }
            }
        }
        return instance;
    }

    /** Loads the raw sound into a new pool, releasing the pool of an earlier call. */
    public synchronized void initSound(Context context, int rawId) {
        if (soundPool != null) {
            // Releases the old pool, which stops its stream and frees its sound.
            soundPool.release();
        }
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        soundPool = new SoundPool.Builder()
                .setMaxStreams(1)
                .setAudioAttributes(attributes)
                .build();
        soundId = soundPool.load(context, rawId, 1);
        // Reset, so a stop before the first play does not reach a stream id from the released
        // pool.
        streamId = 0;
    }

    public synchronized void playSound() {
        // A loop count of -1 repeats until stopSound; the returned id is kept so stop can target
        // this stream.
        streamId = soundPool.play(soundId, 1f, 1f, 1, -1, 1f);
    }

    public synchronized void stopSound() {
        // If the stream already ended or never started, this has no effect.
        soundPool.stop(streamId);
    }
}
