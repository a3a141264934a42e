package com.quavirex.poslib.deviceinterface;

/**
 * Enums for representing device card processing states
 */
public enum DeviceState {
    INSERT_CARD,
    PROCESSING,
    INFO,
    REMOVE_CARD,
    FAILED,
    DECLINED,
    APPROVED,
    /**
     * The device pauses in this state until the online response is supplied.
     */
    AWAITING_ONLINE_RESPONSE
}
