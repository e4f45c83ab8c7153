/*
 * Builds a query against information_schema.tables that returns the table_type of the object named
 * by the fqn, filtering on its database (table_schema) and table name. Each filter is written by
 * the base class, which compares according to identifier case sensitivity and embeds the names as
 * literals using the quote and escape characters defined here.
 */
package com.quabevel.pro.platform.mysql.core.sql.sqlgenerator.datainsert;

import com.quabevel.pro.platform.api.model.fqn.DbObjectFqn;
import com.quabevel.pro.platform.api.sql.sqlgenerator.AbstractObjectExistsGenerator;
import com.quabevel.pro.platform.commonapi.identifier.SqlQuoterContainer;
import com.quabevel.pro.platform.commonapi.sql.sqlgenerator.builder.SelectSqlBuilder;
import com.quabevel.pro.platform.mysql.core.MySqlEntityCategories;

import java.util.List;

public class MySqlObjectWithColumnsExistsGenerator extends AbstractObjectExistsGenerator {

    private static final char SQL_LITERAL_QUOTE = '\'';

    public MySqlObjectWithColumnsExistsGenerator(DbObjectFqn objectFqn, SqlQuoterContainer sqlQuoterContainer) {
        super(objectFqn, sqlQuoterContainer);
    }

    @Override
    public String generateExists() {
        StringBuilder sb = new StringBuilder();

        SelectSqlBuilder.appendSelect(sb);

        SelectSqlBuilder.appendChildren(sb,
                List.of("table_type")
        );

        SelectSqlBuilder.appendFrom(sb, "information_schema.tables");

        SelectSqlBuilder.appendWhere(sb);

        // The database part of the fqn supplies the table_schema value, and the object's own
        // unquoted name supplies table_name; the two comparisons are joined by AND.
        appendColumnComparisonAccordingToIdentifierCaseSensitivity(sb,
                objectFqn.getObjectNameOrThrow(MySqlEntityCategories.MYSQL_DATABASE_CATEGORIES).getUnquotedName(),
                "table_schema");

        sb.append("\n    ").append("AND").append(' ');

        appendColumnComparisonAccordingToIdentifierCaseSensitivity(sb, objectFqn.getUnquotedNameOrThrow(),
                "table_name");

        return sb.toString();
    }

    @Override
    protected char getQuoteChar() {
        return SQL_LITERAL_QUOTE;
    }

    @Override
    protected char getEscapeChar() {
        // The escape character is the quote itself, the standard SQL doubling form, unlike the
        // backslash escape used by the insert generator.
        return SQL_LITERAL_QUOTE;
    }
}
