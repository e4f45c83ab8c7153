/*
 * Helpers that resolve the column names held by keys and indexes against the columns of their
 * table.
 */
package com.quabevel.pro.platform.api.model;

import com.quabevel.pro.common.exceptions.QuabevelRuntimeException;
import com.quabevel.pro.platform.api.model.fqn.DbObjectFqn;
import com.quabevel.pro.platform.commonapi.identifier.DbObjectName;

import java.util.List;

public final class ColumnUtil {
    private ColumnUtil() {
    }

    /**
     * The column of {@code columns} with the given name; {@code ownerFqn} (a key or index) only
     * names the owner in the error when there is none.
     */
    public static <C extends Column> C getColumnForName(DbObjectName columnName, List<C> columns, DbObjectFqn ownerFqn) {
        // Matches by DbObjectName equality; when names repeat, the first in list order wins, and a
        // missing name throws instead of returning null.
        return columns.stream()
                .filter(column -> column.getObjectName().equals(columnName))
                .findFirst()
                .orElseThrow(() -> new QuabevelRuntimeException(
                        "Column %s of %s is not among the columns of its table".formatted(columnName, ownerFqn)));
    }

    /**
     * The name of the column at a 1-based position of an object, for catalogs that list key columns by position.
     */
    @FunctionalInterface
    public interface GetColumnNameForPosition {
        /**
         * Position 1 names the first column of the object.
         */
        DbObjectName getColumnName(DbObjectFqn objectFqn, int position);
    }
}
