/*
 * Holds the two alarm distances exactly as the server sends them, as text.
 */
package com.pellera.common.model;

/**
 * Alarm distances for this phone, read by Gson from the "phoneAlarmParam" object of
 * getInfoByPhoneId. Both are numeric text in metres, parsed with Float.parseFloat.
 */
public class LmtPhoneAlarmParam {
    /** Warning distance. */
    private String green;
    /** Alert distance. */
    private String yellow;

    /**
     * Returns the raw text; a null or non-numeric value makes Float.parseFloat throw in the
     * caller.
     */
    public String getGreen() {
        return green;
    }

    public String getYellow() {
        return yellow;
    }
}
