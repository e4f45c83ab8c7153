/*
 * Records activity log entries, either inside the caller's transaction or in a transaction of its
 * own, one entry or a list at a time.
 */
package com.quabevel.pro.activity.api;

import com.quabevel.pro.activity.api.representation.ActivityRepresentation;

import java.util.List;

public interface ActivityLoggingService {

    /**
     * Joins the caller's transaction.
     */
    void logActivity(ActivityRepresentation activity);

    /**
     * Runs in a transaction of its own.
     */
    void logActivityTx(ActivityRepresentation activity);

    void logActivitiesTx(List<ActivityRepresentation> activities);
}
