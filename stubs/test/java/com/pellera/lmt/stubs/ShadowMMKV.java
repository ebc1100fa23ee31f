// Stand-in for MMKV's native layer (libmmkv.so is built for Android and cannot load on the JVM):
// a Robolectric shadow, registered for every run in robolectric.properties, that keeps the values
// the app stores in memory. Only the members the app calls are shadowed.
package com.pellera.lmt.stubs;

import android.content.Context;

import com.tencent.mmkv.MMKV;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(MMKV.class)
public class ShadowMMKV {
    /**
     * The handle is ignored and every MMKV instance shares this one static map, unlike MMKV, which
     * keeps each instance's keys apart. A write here always reports success.
     */
    private static final Map<String, Integer> INTS = new ConcurrentHashMap<>();
    private static MMKV instance;

    @Resetter
    public static void reset() {
        INTS.clear();
        instance = null;
    }

    @Implementation
    protected static String initialize(Context context) {
        return context.getFilesDir().getAbsolutePath() + "/mmkv";
    }

    @Implementation
    protected static synchronized MMKV defaultMMKV() {
        if (instance == null) {
            instance = ReflectionHelpers.callConstructor(MMKV.class,
                    ReflectionHelpers.ClassParameter.from(long.class, 1L));
        }
        return instance;
    }

    @Implementation
    protected boolean encodeInt(long handle, String key, int value) {
        INTS.put(key, value);
        return true;
    }

    @Implementation
    protected int decodeInt(long handle, String key, int defaultValue) {
        Integer value = INTS.get(key);
        return value == null ? defaultValue : value;
    }
}
