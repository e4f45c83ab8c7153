/*
 * Produces a MySQL DELETE that removes target rows for which a row exists in the source, written
 * as a WHERE EXISTS subquery over the source path. The DELETE FROM head and the WHERE predicate
 * come from the base class; only the subquery wrapper around them is built here.
 */
package com.quabevel.pro.platform.mysql.core.sql.sqlgenerator.aginityscript;

import com.quabevel.pro.platform.commonapi.aginityscript.sqlgenerator.BaseDeleteUsingUniqueKeysSqlGenerator;
import com.quabevel.pro.platform.commonapi.identifier.SqlQuoter;
import com.quabevel.pro.platform.commonapi.sql.SqlPathSource;

import java.util.List;

public class MySqlDeleteUsingUniqueKeysSqlGenerator extends BaseDeleteUsingUniqueKeysSqlGenerator {

    public MySqlDeleteUsingUniqueKeysSqlGenerator(SqlPathSource target, SqlPathSource source, List<String> uniqueKeys,
            List<String> deleteIfDifferent, SqlQuoter quoter) {
        super(target, source, uniqueKeys, deleteIfDifferent, quoter);
    }

    @Override
    public String generateDelete() {

        var sb = new StringBuilder();

        appendDeleteFrom(sb);

        sb.append("WHERE").append(' ')
                .append("EXISTS").append(' ')
                .append('(').append("\n")
                .append("SELECT").append(' ').append("1").append("\n")
                .append("FROM").append(' ').append(source.getSqlPath()).append("\n");

        // The inherited predicate lands inside the subquery, after the FROM source line and before
        // the closing parenthesis appended next, so it can refer to both tables.
        appendWhere(sb);

        sb.append("\n").append(')');

        return sb.toString();
    }

}
