/*
 * Static Android helpers that copy a string's UTF-8 bytes into a buffer, build an immutable
 * activity PendingIntent and send "cmd"/"data" broadcasts. They also read device identifiers
 * (Wi-Fi MAC, Bluetooth address, build serial) and a Bluetooth device name, check connectivity and
 * format seconds. The methods share no mutable state. The Wi-Fi reader falls back to the shell
 * reader when the interface reports no hardware address, and the Bluetooth reader falls back to
 * reflection when the adapter reports none.
 */
package com.pellera.common.utils;

import android.Manifest;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.blankj.utilcode.util.NetworkUtils;
import com.blankj.utilcode.util.StringUtils;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CommUtil {

    static final String TAG = "CommUtil";
    public static final String WIRELESS_ANTI_THEFT_HOST_ADDRESS = "wireless_anti-theft_host_address";
    public static final String WIRELESS_ANTI_THEFT_DUTY_STATE = "wireless_anti-theft_duty_state";

    /**
     * Copies the smaller of the encoded size and length, so "abc" with length 8 copies 3 bytes.
     * dest must be a byte array with room at destPos, and srcPos plus that count must stay within
     * the encoded bytes, or System.arraycopy throws.
     */
    public static void arraycopy(String data, int srcPos, Object dest, int destPos, int length) {
        byte[] mybytes = data.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(mybytes, srcPos, dest, destPos, mybytes.length < length ? mybytes.length : length);
    }

    /**
     * Uses request code 0 and FLAG_IMMUTABLE; Android 12 and later require an explicit mutability
     * flag.
     */
    public static PendingIntent getMainPendingIntent(Context context, Class<?> cls) {
        Intent intent = new Intent(context, cls);
        return PendingIntent.getActivity(
                context, 0,intent,
                PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * 测试崩溃捕获功能执行
     */
    public static void testCrash() {
        // After 3000 ms the Timer thread throws ArithmeticException, so the exception reaches the
        // uncaught-exception handling under test rather than the caller.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                //模拟崩溃
                int a = 1 / 0;
            }
        }, 3000);
    }

    /**
     * Unlike sendBroadcast, this adds "data" only when it is non-empty, and it logs before
     * sending.
     */
    public static void sendBroadcast2Demo(Context context, String action, String cmd, String data) {
        Intent it = new Intent(action);
        it.putExtra("cmd", cmd);
        if (!StringUtils.isEmpty(data)) {
            it.putExtra("data", data);
        }
        MyLog.d(TAG, "sendBroadcast2Demo: " + action + " " + it.getExtras().toString());
        context.sendBroadcast(it);
    }

    /**
     * Takes the first interface named wlan0, ignoring case, and writes each byte as two uppercase
     * hex digits joined by colons, so bytes 0x02, 0xAB give "02:AB". With no wlan0 or on an
     * exception it returns null.
     */
    private static String getWifiMac(WifiManager wifiManager) {
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                if (!nif.getName().equalsIgnoreCase("wlan0")) {
                    continue;
                }
                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null) {
                    return getWifiMacByShell();
                }

                StringBuilder mac = new StringBuilder();
                for (byte b : macBytes) {
                    mac.append(String.format("%02X:", b));
                }

                // Removes the trailing colon; an empty address array yields an empty string.
                if (mac.length() > 0) {
                    mac.deleteCharAt(mac.length() - 1);
                }
                return mac.toString();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Runs cat on the sysfs address file and returns the first output line trimmed, or null if
     * there is no output or an IOException occurs.
     */
    public static String getWifiMacByShell() {
        String line = "";
        String macSerial = null;
        String ret = null;
        try {
            Process process = Runtime.getRuntime().exec("cat /sys/class/net/wlan0/address ");
            LineNumberReader input = new LineNumberReader(new InputStreamReader(process.getInputStream()));
            // Exits on the first non-null line, or when readLine returns null at end of output.
            for (; null != line; ) {
                line = input.readLine();
                if (line != null) {
                    macSerial = line.trim();// 去空格
                    break;
                }
            }
            ret = macSerial;
            input.close();
            process.destroy();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return ret;
    }

    /**
     * A null adapter gives null. When the adapter reports no address, this reads its private
     * mService field by reflection and invokes getAddress on that object's runtime class. Any
     * reflection failure yields an empty string, not null.
     */
    private static String getBluetoothMac(BluetoothAdapter mBluetoothAdapter) {
        if (mBluetoothAdapter == null) {
            return null;
        }
        String address = null;
        if (mBluetoothAdapter.getAddress() != null) {
            address = mBluetoothAdapter.getAddress();

        } else {
            Class<?> aClass = mBluetoothAdapter.getClass();
            try {
                Class<?> iBluetoothClass = Class.forName("android.bluetooth.IBluetooth");
                Field mServiceField = aClass.getDeclaredField("mService");
                //因为这个属性是私有的，要用 setAccessible 获取访问权限
                mServiceField.setAccessible(true);
                Method getAddressMethod = iBluetoothClass.getMethod("getAddress");
                Method getAddress = mServiceField.get(mBluetoothAdapter).getClass()
                        .getMethod("getAddress");
                address = (String) getAddress.invoke(mServiceField.get(mBluetoothAdapter));
            } catch (Exception e) {
                e.printStackTrace();
                address = "";
            }
        }
        return address;
    }

    /**
     * Build.getSerial throws SecurityException when the caller lacks permission; the exception is
     * logged and the empty string is returned.
     */
    public static String getSerial() {
        String serial = "";
        try {
            serial = Build.getSerial();
        } catch (Exception e) {
            MyLog.e(TAG, Log.getStackTraceString(e));
        }

        return serial;
    }

    /**
     * Always sets "data", even when it is null or empty, and logs after sending.
     */
    public static void sendBroadcast(Context context, String action, String cmd, String data) {
        Intent it = new Intent(action);
        it.putExtra("cmd", cmd);
        it.putExtra("data", data);
        context.sendBroadcast(it);
        MyLog.d(TAG, "sendBroadcast: " + action + " " + it.getExtras().toString());
    }

    /**
     * On Android 12 and later, getName needs BLUETOOTH_CONNECT, so without that permission this
     * returns null instead of calling it.
     */
    public static String getBleName(Context context, BluetoothDevice device) {
        if (device != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(context,
                    Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return null;
            }
            return device.getName();
        }
        return null;
    }

    /**
     * True only when NetworkUtils reports the network both connected and available.
     */
    public static boolean isAvailable() {
        return NetworkUtils.isConnected() && NetworkUtils.isAvailable();
    }

    /**
     * Fields are not zero-padded: 3725 gives 3725/3600 = 1, 125/60 = 2, 3725%60 = 5, so the result
     * is "1:2:5".
     */
    public static Object secondsTostr(long s) {
        return s / 3600 + ":" + (s % 3600) / 60 + ":" + s % 60;
    }
}
