package com.quabevel.pro.platform.api.dataimport.datainsert;

import com.quabevel.pro.platform.commonapi.dataimport.ExistingTableAction;
import com.quabevel.pro.platform.commonapi.dataimport.datainsert.sqlgenerator.option.DateTimeOptions;
import com.quabevel.pro.platform.commonapi.datatype.descriptor.PlatformFieldRepresentation;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * An import as the import form sends it: the target table, the connection overrides that place it
 * (for example the database), its columns in the order of the imported values, and the options.
 */
public record DataInsertParams(
        String tableName,
        Map<String, Object> connectionOverrides,
        List<PlatformFieldRepresentation> schema,
        boolean isTemporary,
        ExistingTableAction existingTableAction,
        @Nullable DateTimeOptions dateTimeOptions,
        @Nullable Map<String, Object> advancedTableConfiguration,
        Map<String, Object> extraProperties) {
}
