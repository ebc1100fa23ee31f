/*
 * Starts or removes a Bluetooth pairing by looking up a public no-argument method on the given
 * class and invoking it on the device.
 */
package com.pellera.common.utils.bluetooth;

import android.bluetooth.BluetoothDevice;

import java.lang.reflect.Method;

/**
 * Calls the bonding methods of a BluetoothDevice through reflection.
 */
public class ClsUtils {

    /** Starts pairing with device; true if the request was accepted. */
    public static boolean createBond(Class<?> btClass, BluetoothDevice device) throws Exception {
        Method createBondMethod = btClass.getMethod("createBond");
        // A null or non-Boolean return counts as false, while lookup and invocation failures
        // propagate to the caller.
        return Boolean.TRUE.equals(createBondMethod.invoke(device));
    }

    /** Removes the pairing with device; true if the request was accepted. */
    public static boolean removeBond(Class<?> btClass, BluetoothDevice device) throws Exception {
        Method removeBondMethod = btClass.getMethod("removeBond");
        return Boolean.TRUE.equals(removeBondMethod.invoke(device));
    }
}
