/*
 * Event kinds for MessageEvent; SWITCH_ON is the sole value.
 */
package com.solvodex.nightlight.mode.common;

public final class EventTypes {
    public enum SwitchType {
        SWITCH_ON
    }
}
