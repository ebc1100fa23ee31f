/*
 * Logs package install, replace and remove broadcasts using the intent's data string, and
 * relaunches the app through MyUtil.startApp when the replaced package is com.pellera.lmt.
 */
package com.pellera.lmt.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.blankj.utilcode.util.AppUtils;
import com.pellera.common.utils.MyLog;
import com.pellera.lmt.utils.MyUtil;

public class UpdateReceiver extends BroadcastReceiver {
    private static final String TAG = UpdateReceiver.class.getSimpleName();
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive: "+intent.toString());
        // For package broadcasts the data string has the form package:<name>. The action is used
        // without a null check, and so is the data string in the replaced and added branches, so a
        // missing value throws NullPointerException.
        String dataString = intent.getDataString();


        if (intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED)){
            MyLog.w(TAG, "onReceive:升级了一个安装包，重新启动此程序");
            // Only a replacement of com.pellera.lmt itself restarts the app. Updates to other packages
            // are only logged.
            if (dataString.equals("package:com.pellera.lmt")) {
                MyUtil.startApp(context);
            }
        } else if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
            MyLog.d(TAG, "onReceive:安装了" + dataString);

            if (dataString.equals("package:" + AppUtils.getAppPackageName())) {
            }
        } else if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
            MyLog.d(TAG, "onReceive:卸载了" + dataString);
        }
    }
}
