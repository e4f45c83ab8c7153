/*
 * Builds the Teradata SQL text for one data import: the dictionary lookup that tells whether a
 * table exists, DROP, CREATE, RENAME, INSERT ... SELECT, and a generator for row-insert scripts.
 * generateTableDdl reads the table and its columns from the MetadataReader and wraps each column
 * in a Consumer that writes its definition into a shared StringBuilder. It hands these to
 * TableDdlGeneratorUtil, then adds the primary index clause and, for a volatile table, the commit
 * clause. The only state is the session character set given to the constructor, and appendColumn
 * alone reads it.
 */
package com.quabevel.pro.platform.teradata.core.dataimport.datainsert.sqlgenerator;

import com.quabevel.pro.platform.api.dataimport.datainsert.sqlgenerator.DataInsertSqlGenerator;
import com.quabevel.pro.platform.api.infrastructure.reader.MetadataReader;
import com.quabevel.pro.platform.api.model.Column;
import com.quabevel.pro.platform.api.model.fqn.DbObjectFqn;
import com.quabevel.pro.platform.api.sql.sqlgenerator.InsertIntoSelectFromSqlGeneratorUtil;
import com.quabevel.pro.platform.api.sql.sqlgenerator.SqlPathUtil;
import com.quabevel.pro.platform.api.sql.sqlgenerator.TableDdlGeneratorUtil;
import com.quabevel.pro.platform.commonapi.dataimport.datainsert.sqlgenerator.InsertWithRowsScriptGenerator;
import com.quabevel.pro.platform.commonapi.dataimport.datainsert.sqlgenerator.option.AdvancedQueryGeneratorOptions;
import com.quabevel.pro.platform.commonapi.dataimport.datainsert.sqlgenerator.option.DateTimeOptions;
import com.quabevel.pro.platform.commonapi.datatype.DataType;
import com.quabevel.pro.platform.commonapi.identifier.DbObjectName;
import com.quabevel.pro.platform.commonapi.identifier.SqlQuoter;
import com.quabevel.pro.platform.commonapi.model.EntityCategory;
import com.quabevel.pro.platform.commonapi.sql.sqlgenerator.drop.DefaultDropSqlGenerator;
import com.quabevel.pro.platform.teradata.core.datatype.TeradataDataTypes;
import com.quabevel.pro.platform.teradata.core.identifier.TeradataUserInputSqlQuoter;
import com.quabevel.pro.platform.teradata.core.model.objectwithcolumns.TeradataColumn;
import com.quabevel.pro.platform.teradata.core.model.objectwithcolumns.TeradataTable;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * The Teradata statements of a data import. Tables are MULTISET (CSV rows may repeat); a temporary table is a
 * VOLATILE table of the session. Character columns without a character set get UNICODE when the session
 * character set is a Unicode one, so imported text is kept as is.
 */
public class TeradataDataInsertSqlGenerator implements DataInsertSqlGenerator {
    /**
     * Strings are matched exactly and case-sensitively, so a session charset of "utf8" does not
     * count as Unicode.
     */
    private static final Set<String> UNICODE_SESSION_CHARSETS = Set.of("UTF8", "UTF16");

    private final String charset;

    public TeradataDataInsertSqlGenerator(String charset) {
        this.charset = charset;
    }

    /**
     * The object kind code (T, V, ...) of the object of that name, from the data dictionary.
     */
    @Override
    public String generateTableExists(DbObjectFqn tableFqn, SqlQuoter platformSqlQuoter) {
        // Both names are written as string literals through literal(), so a name such as a'b
        // becomes 'a''b' and cannot end the literal early.
        return "SELECT TableKind FROM DBC.TablesV WHERE DatabaseName = %s AND TableName = %s".formatted(
                literal(tableFqn.getObjectNameOrThrow(EntityCategory.DATABASES)),
                literal(tableFqn.getObjectNameOrThrow()));
    }

    @Override
    public String generateDropTable(DbObjectFqn tableFqn) {
        return DefaultDropSqlGenerator.generateDrop("TABLE", SqlPathUtil.toSqlPathString(tableFqn));
    }

    @Override
    public String generateTableDdl(DbObjectFqn tableFqn, MetadataReader tableMetadataReader) {
        return generateTableDdl(tableFqn, tableMetadataReader, false);
    }

    @Override
    public String generateTableDdl(DbObjectFqn tableFqn, MetadataReader tableMetadataReader, boolean isTemporary) {
        // A table the reader cannot find ends in a NoSuchElementException, and the cast expects
        // the reader to return a TeradataTable.
        TeradataTable table = (TeradataTable) tableMetadataReader.readByFqn(tableFqn).orElseThrow();
        // Each column becomes a deferred appender rather than a finished string, so appendCreate
        // writes the definitions straight into the builder.
        List<Consumer<StringBuilder>> columns = tableMetadataReader
                .readComponentsByFqn(tableFqn, EntityCategory.TABLE_COLUMNS).stream()
                .map(TeradataColumn.class::cast)
                .<Consumer<StringBuilder>>map(column -> sb -> appendColumn(column, sb))
                .toList();
        StringBuilder sb = new StringBuilder();
        TableDdlGeneratorUtil.appendCreate(SqlPathUtil.toSqlPathString(tableFqn),
                isTemporary ? "MULTISET VOLATILE TABLE" : "MULTISET TABLE", columns, null, sb);
        List<DbObjectName> primaryIndex = table.getProperties().getPrimaryIndex();
        // An empty index list gives NO PRIMARY INDEX; the list [id, code] gives "PRIMARY INDEX
        // (id, code)", each on its own line after the column list.
        sb.append(primaryIndex.isEmpty()
                ? "\nNO PRIMARY INDEX"
                : primaryIndex.stream().map(DbObjectName::getName)
                        .collect(Collectors.joining(", ", "\nPRIMARY INDEX (", ")")));
        // Rows of a Teradata volatile table are deleted at each commit by default, so without this
        // clause the inserted data would be gone before it could be used.
        if (isTemporary) {
            sb.append("\nON COMMIT PRESERVE ROWS");
        }
        return sb.append(';').toString();
    }

    @Override
    public String generateRenameWithNewName(DbObjectFqn tableFqn, String newName) {
        // An empty parent path marks a volatile table, which has no database, so the new name gets
        // a temporary fqn; otherwise the table is renamed within the same parent.
        DbObjectFqn renamed = tableFqn.getParentFqnOrThrow().isEmpty()
                ? TeradataTable.tempFqn(new DbObjectName(quote(newName)))
                : TeradataTable.fqn(tableFqn.getParentFqnOrThrow(), new DbObjectName(quote(newName)));
        return "RENAME TABLE %s TO %s;".formatted(SqlPathUtil.toSqlPathString(tableFqn),
                SqlPathUtil.toSqlPathString(renamed));
    }

    @Override
    public String generateInsertIntoSelectFrom(DbObjectFqn targetFqn, DbObjectFqn sourceFqn,
            List<Column> sourceColumns, @Nullable DateTimeOptions dateTimeOptions) {
        // The same names are used on both sides, so the target needs columns with exactly the
        // source's names.
        List<String> columnNames = sourceColumns.stream().map(Column::getName).toList();
        return InsertIntoSelectFromSqlGeneratorUtil.generateInsertIntoSelectFrom(
                SqlPathUtil.toSqlPathString(targetFqn), columnNames, SqlPathUtil.toSqlPathString(sourceFqn), columnNames);
    }

    @Override
    public InsertWithRowsScriptGenerator getInsertIntoTableGenerator(DbObjectFqn tableFqn, List<Column> columns,
            AdvancedQueryGeneratorOptions queryOptions) {
        return new TeradataInsertWithRowsScriptGenerator(SqlPathUtil.toSqlPathString(tableFqn), columns, queryOptions);
    }

    /**
     * Writes "name TYPE[(precision[, scale])] [CHARACTER SET x] [STORAGE FORMAT y] [NOT NULL]".
     * For example, a non-nullable varchar with precision 100 and no charset, in a UTF8 session,
     * gives "label VARCHAR(100) CHARACTER SET UNICODE NOT NULL".
     */
    private void appendColumn(TeradataColumn column, StringBuilder sb) {
        DataType type = column.getDataType();
        sb.append(column.getName()).append(' ').append(type.getName().toUpperCase(Locale.ROOT));
        if (type.getPrecision() != null) {
            sb.append('(').append(type.getPrecision());
            // A scale is written only inside a precision, so a scale without a precision is left
            // out.
            if (type.getScale() != null) {
                sb.append(", ").append(type.getScale());
            }
            sb.append(')');
        }
        String characterSet = column.getCharacterSet();
        // A charset set on the column always wins; UNICODE fills in only when it is missing, the
        // type is CHAR, VARCHAR or CLOB, and the session is UTF8 or UTF16.
        if (characterSet == null && isCharacterType(type.getName()) && UNICODE_SESSION_CHARSETS.contains(charset)) {
            characterSet = "UNICODE";
        }
        if (characterSet != null) {
            sb.append(" CHARACTER SET ").append(characterSet);
        }
        if (column.getStorageFormat() != null) {
            sb.append(" STORAGE FORMAT ").append(column.getStorageFormat());
        }
        if (!column.isNullable()) {
            sb.append(" NOT NULL");
        }
    }

    private static boolean isCharacterType(String typeName) {
        return TeradataDataTypes.isOneOf(typeName, TeradataDataTypes.CHAR, TeradataDataTypes.VARCHAR,
                TeradataDataTypes.CLOB);
    }

    private static String quote(String name) {
        return TeradataUserInputSqlQuoter.TERADATA_INPUT_SQL_QUOTER.quoteIdentifierIfNotQuoted(name);
    }

    /**
     * The unquoted name is used so that the literal matches the name as stored in the dictionary,
     * and embedded single quotes are doubled.
     */
    private static String literal(DbObjectName name) {
        return "'" + name.getUnquotedName().replace("'", "''") + "'";
    }
}
