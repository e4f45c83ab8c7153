/*
 * Immutable Lombok value built through its builder; DbObjectsService treats any objectType other
 * than TABLE_COLUMNS as a request for tables.
 */
package com.quabevel.pro.lsp.core;

import com.quabevel.pro.platform.commonapi.model.EntityCategory;

import lombok.Builder;
import lombok.Value;

import javax.annotation.Nullable;

/** Which objects of a connection to list; a null database or schema leaves that level open. */
@Value
@Builder
public class DbObjectFilter {
    String connectionId;
    @Nullable
    String dbName;
    @Nullable
    String schemaName;
    EntityCategory objectType;
}
