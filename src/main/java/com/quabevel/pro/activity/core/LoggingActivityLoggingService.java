/*
 * Writes each activity as one info line to the application log. The transactional variants just
 * delegate, because there is nothing to join or to open. Details are not written.
 */
package com.quabevel.pro.activity.core;

import com.quabevel.pro.activity.api.ActivityLoggingService;
import com.quabevel.pro.activity.api.representation.ActivityRepresentation;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

/**
 * Pro writes activities to the application log: nothing in Pro reads them back, so there is no
 * table and no transaction to join.
 */
@Slf4j
public class LoggingActivityLoggingService implements ActivityLoggingService {

    @Override
    public void logActivity(ActivityRepresentation activity) {
        // Only type, action, actor, object, target and title are logged; the details are dropped.
        // Null ids print as "null".
        log.info("Activity {}/{} by {} on {} for {}: {}", activity.getType(), activity.getAction(),
                activity.getActorId(), activity.getObjectId(), activity.getTargetId(), activity.getTitle());
    }

    @Override
    public void logActivityTx(ActivityRepresentation activity) {
        // Same as logActivity, since writing to the log has no transaction.
        logActivity(activity);
    }

    @Override
    public void logActivitiesTx(List<ActivityRepresentation> activities) {
        // One log line per activity, in list order; an empty list logs nothing.
        activities.forEach(this::logActivity);
    }
}
