/*
 * Immutable, builder-made record of trigger metadata: body, timing, event, action order, definer,
 * creation time, SQL mode, and client, connection and database character settings.
 */
package com.quabevel.pro.platform.mysql.core.model.objectwithcolumns.trigger.property;

import java.sql.Timestamp;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.Getter;
import lombok.experimental.FieldDefaults;

@Getter
@Builder(setterPrefix = "with")
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
public class MySqlTriggerProperties {
    String definition;
    String timing;
    String event;
    int actionOrder;
    String definer;
    Timestamp created;
    String sqlMode;
    String characterSetClient;
    String collationConnection;
    String databaseCollation;
}
