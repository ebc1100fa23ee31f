/*
 * Restarts the app through MyUtil.rebootApp on every broadcast it receives, whatever the action,
 * unless MyUtil.isWorkTime reports work time, in which case it only logs.
 */
package com.pellera.lmt.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pellera.common.utils.MyLog;
import com.pellera.lmt.utils.MyUtil;

public class RebootReceiver extends BroadcastReceiver {
    String TAG = RebootReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        rebootApp(context);
    }


    private void rebootApp(Context context) {
        if (MyUtil.isWorkTime()) {
            MyLog.e(TAG, "work time ,not reboot");
            return;
        }
        MyUtil.rebootApp(context);
    }
}
