/*
 * Builds a duplicates query with a row limit by calling the builder steps in clause order. The
 * steps are SELECT, then SelectSqlBuilder's duplicates body with the SELECT_TO_EXECUTE columns,
 * then SelectWithLimitSqlBuilder's limit, then the closing semicolon. The limit therefore lands
 * after HAVING and before the semicolon.
 */
package com.quabevel.pro.platform.commonapi.sql.sqlgenerator.builder;

import com.quabevel.pro.platform.commonapi.sql.sqlgenerator.SqlKind;

import java.util.List;
import java.util.function.Function;

import javax.annotation.Nullable;

/** SELECT of the first groups of rows that occur more than once. */
public final class SelectDuplicatesWithLimitSqlBuilder {
    private SelectDuplicatesWithLimitSqlBuilder() {
    }

    public static String generateSql(String tableOrView, Function<SqlKind, List<String>> columnsSupplier,
            @Nullable Character alias) {
        StringBuilder sb = new StringBuilder();
        SelectSqlBuilder.appendSelect(sb);
        SelectSqlBuilder.appendFindDuplicatesScriptBody(tableOrView, SqlKind.SELECT_TO_EXECUTE, columnsSupplier, alias, sb);
        SelectWithLimitSqlBuilder.appendLimit(sb);
        SelectSqlBuilder.finish(sb);
        return sb.toString();
    }
}
