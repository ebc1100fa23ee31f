// Stand-in for the Cactus keep-alive library (not served here). The notification and music
// settings have nothing to act on here; on register it starts the keep-alive the way the library
// reports it: each CactusCallback gets doWork with the number of times the keep-alive has started.
package com.gyf.cactus;

import android.app.PendingIntent;
import android.content.Context;

import com.gyf.cactus.callback.CactusBackgroundCallback;
import com.gyf.cactus.callback.CactusCallback;

import java.util.ArrayList;
import java.util.List;

public final class Cactus {
    private static int workTimes;

    private final List<CactusCallback> callbacks = new ArrayList<>();

    private Cactus() {
    }

    /** Each call starts a new set of callbacks; the start count is shared. */
    public static Cactus getInstance() {
        return new Cactus();
    }

    public Cactus isDebug(boolean debug) {
        return this;
    }

    public Cactus setChannelId(String channelId) {
        return this;
    }

    public Cactus setChannelName(String channelName) {
        return this;
    }

    public Cactus setTitle(String title) {
        return this;
    }

    public Cactus setContent(String content) {
        return this;
    }

    public Cactus setSmallIcon(int smallIcon) {
        return this;
    }

    public Cactus setPendingIntent(PendingIntent pendingIntent) {
        return this;
    }

    public Cactus setBackgroundMusicEnabled(boolean enabled) {
        return this;
    }

    public Cactus setMusicEnabled(boolean enabled) {
        return this;
    }

    public Cactus hideNotification(boolean hide) {
        return this;
    }

    public Cactus setCrashRestartUIEnabled(boolean enabled) {
        return this;
    }

    public Cactus setOnePixEnabled(boolean enabled) {
        return this;
    }

    public Cactus addBackgroundCallback(CactusBackgroundCallback callback) {
        return this;
    }

    public Cactus addCallback(CactusCallback callback) {
        callbacks.add(callback);
        return this;
    }

    /** Starts the keep-alive: every registered callback's doWork gets the start count. */
    public void register(Context context) {
        int times;
        synchronized (Cactus.class) {
            times = ++workTimes;
        }
        for (CactusCallback callback : callbacks) {
            callback.doWork(times);
        }
    }
}
