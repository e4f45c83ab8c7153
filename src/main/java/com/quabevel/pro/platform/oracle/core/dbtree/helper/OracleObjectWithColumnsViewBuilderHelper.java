/*
 * Stateless static helpers for Oracle tree nodes. One picks the action tags of a column node; the
 * other turns a dictionary COMPRESSION value into display text.
 */
package com.quabevel.pro.platform.oracle.core.dbtree.helper;

import com.quabevel.pro.platform.api.dbtree.cache.nodeid.treepath.TreePath;
import com.quabevel.pro.platform.commonapi.dbtree.action.NodeActionGroup;
import com.quabevel.pro.platform.oracle.core.model.objectwithcolumns.column.OracleColumn;

import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

/**
 * Column and compression display rules shared by the Oracle tree builders.
 */
public final class OracleObjectWithColumnsViewBuilderHelper {

    private OracleObjectWithColumnsViewBuilderHelper() {
    }

    /**
     * Columns of user tables can be dropped and renamed; others (system objects, views) have no actions.
     */
    public static List<Object> getColumnExtraTagKeys(OracleColumn column, boolean isColumnModifiable,
            TreePath treePath) {
        // The result depends only on the flag, and both returned lists are immutable.
        return isColumnModifiable ? List.of(NodeActionGroup.DROPPABLE, NodeActionGroup.RENAMABLE) : List.of();
    }

    /**
     * The dictionary's COMPRESSION value as shown: ENABLED becomes "Enabled"; NONE and null show nothing.
     */
    @Nullable
    public static String compressionToUi(@Nullable String compression) {
        // NONE is matched in any case, so "none" also shows nothing.
        if (compression == null || "NONE".equalsIgnoreCase(compression)) {
            return null;
        }
        // The value is lower-cased with an English locale and only its first character is
        // upper-cased, so later words stay lower-case. For example, "QUERY HIGH" becomes "Query
        // high".
        String lower = compression.toLowerCase(Locale.ENGLISH);
        return Character.toUpperCase(lower.charAt(0)) + lower.substring(1);
    }
}
