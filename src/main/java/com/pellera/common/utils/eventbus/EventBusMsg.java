/*
 * Holds a message name and any payload object for posting on EventBus; both fields are public and
 * mutable.
 */
package com.pellera.common.utils.eventbus;

/** An EventBus event carrying a message name and an object, such as a received DatagramPacket. */
public class EventBusMsg {
    public String message;
    public Object object;

    public EventBusMsg(String message, Object object) {
        this.message = message;
        this.object = object;
    }
}
