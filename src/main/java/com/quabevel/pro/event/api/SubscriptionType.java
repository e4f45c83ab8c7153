/*
 * Chooses how events reach the subscribers registered under one name.
 */
package com.quabevel.pro.event.api;

public enum SubscriptionType {
    /** One subscriber of the name handles each event. */
    UNICAST,
    /** Every subscriber handles each event. */
    BROADCAST
}
