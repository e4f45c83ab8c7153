/*
 * Command handler that reads the databases visible through the context's provider and returns
 * their names as a sorted list.
 */
package com.quabevel.pro.platform.mysql.core.command.handler;

import com.quabevel.pro.platform.api.infrastructure.MetadataReaderContext;
import com.quabevel.pro.platform.api.model.DbObject;
import com.quabevel.pro.platform.api.model.DbObjectComparator;
import com.quabevel.pro.platform.commonapi.MetadataReaderCall;
import com.quabevel.pro.platform.commonapi.command.handler.CommandExecutionContext;
import com.quabevel.pro.platform.commonapi.command.handler.CommandHandler;
import com.quabevel.pro.platform.mysql.infrastructure.reader.MySqlDatabaseReader;

public class MySqlGetDatabasesCommandHandler implements CommandHandler {
    @Override
    public Object execute(CommandExecutionContext context) {
        // No specific database is given (null), and the read is tagged with the DROPDOWN call
        // kind.
        var databases = MySqlDatabaseReader.readDatabases(
                new MetadataReaderContext(
                        context.getProvider(),
                        null,
                        MetadataReaderCall.DROPDOWN
                )
        );

        // Sorting runs on the database objects before mapping to names, so the order is whatever
        // DB_OBJECT_COMPARATOR defines; the list from toList cannot be modified.
        return databases.stream()
                .sorted(DbObjectComparator.DB_OBJECT_COMPARATOR)
                .map(DbObject::getName)
                .toList();
    }
}
