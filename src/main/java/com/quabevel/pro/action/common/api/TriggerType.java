/*
 * Lists the events that can start a project action; review creation is the only one so far.
 */
package com.quabevel.pro.action.common.api;

/** What starts a project action. */
public enum TriggerType {
    REVIEW_CREATED
}
