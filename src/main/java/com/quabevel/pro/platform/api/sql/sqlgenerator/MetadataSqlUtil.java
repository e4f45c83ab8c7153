/*
 * Adds a name filter to metadata queries built with a ScriptBuilder, turning DbObjectName values
 * into literals.
 */
package com.quabevel.pro.platform.api.sql.sqlgenerator;

import com.quabevel.pro.platform.commonapi.identifier.DbObjectName;
import com.quabevel.pro.platform.commonapi.metadatareader.ScriptBuilder;

import java.util.List;

import javax.annotation.Nullable;

public final class MetadataSqlUtil {
    private MetadataSqlUtil() {
    }

    /**
     * Appends "column = 'name'" for one name and "column IN ('a', 'b')" for more; names are compared unquoted.
     * Null names (a whole-schema read) add no filter.
     */
    public static ScriptBuilder appendNameFilter(ScriptBuilder sb, String column, @Nullable List<DbObjectName> names) {
        // Returns the builder unchanged, so a null list reads every name.
        if (names == null) {
            return sb;
        }
        if (names.size() == 1) {
            return sb.append(column + " = ").literal(names.get(0).getUnquotedName());
        }
        // For names a and b this appends column IN (, then each unquoted name as a literal with
        // commas between them, then the closing parenthesis.
        sb.append(column + " IN (");
        for (int i = 0; i < names.size(); i++) {
            sb.append(i == 0 ? "" : ", ").literal(names.get(i).getUnquotedName());
        }
        return sb.append(")");
    }
}
