/*
 * Builds the filter for battery broadcasts; since ACTION_BATTERY_CHANGED is sticky, registering
 * with it returns the current battery state at once.
 */
package com.pellera.common.utils;

import android.content.Intent;
import android.content.IntentFilter;

/**
 * Intent filters for the receivers the service registers.
 */
public class IntentFilters {

    /** Battery level and charging changes. */
    public static IntentFilter batteryIntentFilter() {
        return new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
    }
}
