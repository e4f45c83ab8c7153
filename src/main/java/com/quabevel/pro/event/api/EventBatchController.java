/*
 * Events and notifications held by an open batch are flushed or cleaned independently, each kind
 * by its own method.
 */
package com.quabevel.pro.event.api;

/** Holds back events and notifications published on the current thread until flushed or cleaned. */
public interface EventBatchController {

    void startBatch();

    void flushNotificationBatch();

    void flushEventBatch();

    void cleanNotificationBatch();

    void cleanEventBatch();
}
