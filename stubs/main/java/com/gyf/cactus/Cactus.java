// Stand-in for the Cactus keep-alive library (not served here). It keeps the builder settings the
// app passes and, on register, starts the keep-alive the way the library reports it: each
// CactusCallback gets doWork with the number of times the keep-alive has started.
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
    private final List<CactusBackgroundCallback> backgroundCallbacks = new ArrayList<>();
    String channelId;
    String channelName;
    String title;
    String content;
    int smallIcon;
    PendingIntent pendingIntent;
    boolean hideNotification;

    private Cactus() {
    }

    /** Each call starts a new set of settings and callbacks; the start count is shared. */
    public static Cactus getInstance() {
        return new Cactus();
    }

    public Cactus isDebug(boolean debug) {
        return this;
    }

    public Cactus setChannelId(String channelId) {
        this.channelId = channelId;
        return this;
    }

    public Cactus setChannelName(String channelName) {
        this.channelName = channelName;
        return this;
    }

    public Cactus setTitle(String title) {
        this.title = title;
        return this;
    }

    public Cactus setContent(String content) {
        this.content = content;
        return this;
    }

    public Cactus setSmallIcon(int smallIcon) {
        this.smallIcon = smallIcon;
        return this;
    }

    public Cactus setPendingIntent(PendingIntent pendingIntent) {
        this.pendingIntent = pendingIntent;
        return this;
    }

    public Cactus setBackgroundMusicEnabled(boolean enabled) {
        return this;
    }

    public Cactus setMusicEnabled(boolean enabled) {
        return this;
    }

    public Cactus hideNotification(boolean hide) {
        this.hideNotification = hide;
        return this;
    }

    public Cactus setCrashRestartUIEnabled(boolean enabled) {
        return this;
    }

    public Cactus setOnePixEnabled(boolean enabled) {
        return this;
    }

    public Cactus addBackgroundCallback(CactusBackgroundCallback callback) {
        backgroundCallbacks.add(callback);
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
