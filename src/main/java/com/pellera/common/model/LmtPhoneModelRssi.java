/*
 * Read-only holder for the phone model's display name.
 */
package com.pellera.common.model;

/**
 * Per-model settings, read by Gson from the "phoneModelRssi" object of getInfoByPhoneId. Only the
 * display name of the phone model is used.
 */
public class LmtPhoneModelRssi {
    private String phoneName;

    public String getPhoneName() {
        return phoneName;
    }
}
