package com.quabevel.pro.savedataset.api;

import com.quabevel.pro.platform.commonapi.dataimport.ExistingTableAction;
import com.quabevel.pro.platform.commonapi.datatype.descriptor.PlatformFieldRepresentation;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * The table to save into: the connection, the overrides that place the table (for example its
 * database) and its columns in the order of the row values. No action means ABORT when the table
 * exists.
 */
public record StartSessionRepresentation(String connectionId,
                                         String tableName,
                                         @Nullable Map<String, Object> connectionOverrides,
                                         List<PlatformFieldRepresentation> columns,
                                         @Nullable ExistingTableAction existingTableAction) {
}
