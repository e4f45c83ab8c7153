/*
 * One key part of an index, with its sort order.
 */
package com.quabevel.pro.platform.api.model.index;

import com.quabevel.pro.platform.commonapi.identifier.DbObjectName;
import com.quabevel.pro.platform.commonapi.model.OrderType;

/**
 * One key part of an index: a column or, for a functional key part, an expression.
 */
public interface IndexColumn {
    DbObjectName getColumnName();

    String getExpression();

    OrderType getOrderType();

    /**
     * Tells whether this part is an expression rather than a column.
     */
    boolean isExpression();
}
