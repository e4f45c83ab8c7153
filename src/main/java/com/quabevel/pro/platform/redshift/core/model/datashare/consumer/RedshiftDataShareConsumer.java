package com.quabevel.pro.platform.redshift.core.model.datashare.consumer;

import java.time.OffsetDateTime;

/**
 * An account or cluster a data share is shared with.
 */
public record RedshiftDataShareConsumer(RedshiftDataShareConsumerKind kind, String id, OffsetDateTime sharedOn) {
}
