/*
 * Maps a motion model's winning output index to a state; the constant order is that mapping.
 */
package com.pellera.common.utils;

/**
 * The phone's motion state, as classified by the motion model from its four output scores.
 */
public enum MobileStatus {
    STATIC,
    WALK,
    RUN,
    JUMP;

    /** The state for a model output index 0..3, or null for any other index (such as -1). */
    public static MobileStatus parseType(int type) {
        MobileStatus[] values = values();
        if (type < 0 || type >= values.length) {
            return null;
        }
        // Index 0 is STATIC, 1 WALK, 2 RUN and 3 JUMP, so reordering the constants changes what
        // each index means.
        return values[type];
    }
}
