/*
 * Carries an event name with either text, or a Bluetooth device and a byte payload. Which fields
 * are set depends on the constructor used, and only the name is final.
 */
package com.pellera.common.utils.eventbus;

import android.bluetooth.BluetoothDevice;

/**
 * An EventBus event: a message name with its text content, or with the Bluetooth device and the
 * bytes that came from or go to it.
 */
public class MessageEvent {
    public final String message;
    public String content;
    public byte[] bytes;
    private BluetoothDevice bluetoothDevice;

    /**
     * Leaves bytes and the device null.
     */
    public MessageEvent(String message, String content) {
        this.message = message;
        this.content = content;
    }

    /**
     * Leaves content null; the bytes array is kept as given, not copied.
     */
    public MessageEvent(String message, BluetoothDevice bluetoothDevice, byte[] bytes) {
        this.message = message;
        this.bluetoothDevice = bluetoothDevice;
        this.bytes = bytes;
    }

    public String getMessage() {
        return message;
    }

    public String getContent() {
        return content;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }
}
