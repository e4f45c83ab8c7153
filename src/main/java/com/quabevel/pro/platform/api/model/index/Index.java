/*
 * An index with its type and its key parts, which may be columns or expressions.
 */
package com.quabevel.pro.platform.api.model.index;

import com.quabevel.pro.platform.api.model.DbObject;

import java.util.List;

public interface Index extends DbObject {
    IndexType getType();

    List<? extends IndexColumn> getIndexColumns();
}
