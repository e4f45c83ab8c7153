/*
 * Immutable through Lombok; the builder default is an empty primary index, so a table built
 * without setting one gets NO PRIMARY INDEX in its DDL.
 */
package com.quabevel.pro.platform.teradata.core.model.objectwithcolumns.property;

import com.quabevel.pro.platform.commonapi.identifier.DbObjectName;

import java.util.List;

import lombok.Builder;
import lombok.Value;

/**
 * Table options; an empty primary index makes a NO PRIMARY INDEX table.
 */
@Value
@Builder
public class TeradataTableProperties {
    @Builder.Default
    List<DbObjectName> primaryIndex = List.of();
}
