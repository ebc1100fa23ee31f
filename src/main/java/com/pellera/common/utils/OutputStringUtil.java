/*
 * Turns bytes into readable hex for logging.
 */
package com.pellera.common.utils;

/**
 * Formats bytes for log lines.
 */
public class OutputStringUtil {

    /** Upper-case hex bytes separated by spaces, e.g. "AA 01 0D"; "" for null. */
    public static String toHexString(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(bytes.length * 3);
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            // Masking with 0xFF makes a byte of -1 print as "FF" instead of a sign-extended value.
            sb.append(String.format("%02X", bytes[i] & 0xFF));
        }
        return sb.toString();
    }
}
