/*
 * Produces a MySQL multi-table UPDATE that copies column values from a source table into a target
 * table. Both tables are listed in the UPDATE clause, and the WHERE condition appended by the base
 * class relates them. The constructor keeps its own references to target, source, set columns and
 * quoter so that the overriding SET builder can use them; the WHERE step is inherited unchanged.
 */
package com.quabevel.pro.platform.mysql.core.sql.sqlgenerator.aginityscript;

import com.quabevel.pro.platform.commonapi.aginityscript.sqlgenerator.BaseUpdateFromUsingUniqueKeysSqlGenerator;
import com.quabevel.pro.platform.commonapi.identifier.SqlQuoter;
import com.quabevel.pro.platform.commonapi.sql.SqlPathSource;

import java.util.List;
import java.util.stream.Collectors;

public class MySqlUpdateFromUsingUniqueKeysSqlGenerator extends BaseUpdateFromUsingUniqueKeysSqlGenerator {

    private final SqlPathSource target;
    private final SqlPathSource source;
    private final List<String> setColumns;
    private final SqlQuoter quoter;

    public MySqlUpdateFromUsingUniqueKeysSqlGenerator(SqlPathSource target, SqlPathSource source, List<String> setColumns, List<String> uniqueKeys,
            SqlQuoter quoter) {
        super(target, source, setColumns, uniqueKeys, quoter);

        this.target = target;
        this.source = source;
        // List.copyOf takes an unmodifiable snapshot, so later changes to the caller's list do not
        // alter the SET clause; it throws on a null list or a null element.
        this.setColumns = List.copyOf(setColumns);
        this.quoter = quoter;
    }

    @Override
    public String generateUpdate() {

        var sb = new StringBuilder();

        sb.append("UPDATE").append(' ')
                .append(target.getSqlPath()).append(',').append(' ')
                .append(source.getSqlPath()).append("\n");

        // SET has to follow the table list and precede WHERE, giving MySQL's UPDATE t1, t2 SET ...
        // WHERE ... order.
        appendSet(sb);
        appendWhere(sb);

        return sb.toString();
    }

    @Override
    protected void appendSet(StringBuilder sb) {

        sb.append("SET").append("\n");

        sb.append(setColumns.stream()
                .map(column -> {
                    var quotedColumn = quoter.quoteIdentifierIfNotQuoted(column);
                    // Each column is quoted once and used on both sides: column a with target path
                    // t and source path s yields t.A = s.A, where A is the quoted form of a. An
                    // empty column list leaves SET followed by an empty line.
                    return target.getSqlPath() + "." + quotedColumn + " = " + source.getSqlPath() + "." + quotedColumn;
                })
                .collect(Collectors.joining(",\n"))
        ).append("\n");
    }

}
