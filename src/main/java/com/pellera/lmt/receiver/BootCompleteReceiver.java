/*
 * Reacts to boot-completed, locked-boot-completed and external-applications-available broadcasts
 * by launching the app through MyUtil.startApp after a 3-second delay; user-present and screen-on
 * broadcasts are only logged.
 */
package com.pellera.lmt.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.pellera.common.utils.MyLog;
import com.pellera.lmt.utils.MyUtil;

import java.util.Timer;
import java.util.TimerTask;

public class BootCompleteReceiver extends BroadcastReceiver {
    final String TAG = BootCompleteReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        try {

            if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
                    || Intent.ACTION_LOCKED_BOOT_COMPLETED.equals(intent.getAction())
                    || Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE.equals(intent.getAction())
            ) {
                MyLog.e(TAG, "开机广播: " + intent.getAction());
                //延时调用
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        MyUtil.startApp(context);
                    }
                }, 3000);
            } else if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
                MyLog.e(TAG, "ACTION_USER_PRESENT");

            } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                MyLog.e(TAG, "ACTION_SCREEN_ON");
            }

        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
    }
}
