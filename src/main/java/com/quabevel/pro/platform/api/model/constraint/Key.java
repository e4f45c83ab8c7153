/*
 * Base type of constraints; columns are held by name only.
 */
package com.quabevel.pro.platform.api.model.constraint;

import com.quabevel.pro.platform.api.model.DbObject;
import com.quabevel.pro.platform.commonapi.identifier.DbObjectName;

import java.util.List;

/**
 * A constraint over columns of its table.
 */
public interface Key extends DbObject {
    /**
     * ColumnUtil.getColumnForName resolves these names against the columns of the table.
     */
    List<DbObjectName> getColumns();

    /**
     * Whether the server generated the name rather than the user giving it.
     */
    Boolean getIsNameGenerated();
}
