package com.quabevel.pro.license.api;

/**
 * Receives limit-state observations so downstream services can react to threshold crossings
 * without coupling to the accounting internals.
 */
public interface LimitStateObserver {

    /**
     * Notified whenever a user's state for a limit is observed.
     *
     * @param usage the fully-resolved usage snapshot
     */
    void observe(LimitUsageSnapshot usage);
}
