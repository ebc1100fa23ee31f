/*
 * Logs every broadcast it receives and, for MEDIA_BUTTON intents, reads the KeyEvent from
 * EXTRA_KEY_EVENT; a MEDIA_BUTTON intent without that extra throws NullPointerException at
 * getKeyCode.
 */
package com.pellera.lmt.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.pellera.common.utils.MyLog;

public class VolumeBroadcast extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {
        MyLog.e("VolumeBroadcast", "onReceive:%s " + intent.toString());

        if ("android.intent.action.MEDIA_BUTTON".equals(intent.getAction())) {
            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

            event.getKeyCode();
        }
    }
}
