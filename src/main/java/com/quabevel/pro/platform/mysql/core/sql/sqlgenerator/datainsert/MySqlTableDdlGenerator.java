/*
 * Produces a CREATE TABLE or CREATE TEMPORARY TABLE statement for an existing MySQL table by
 * reading its column metadata. Each column is rendered as its name, its formatted data type and,
 * when not nullable, NOT NULL. Column rendering is deferred: each column becomes a callback that
 * the shared DDL utility invokes while it writes the statement, and a semicolon closes the result.
 */
package com.quabevel.pro.platform.mysql.core.sql.sqlgenerator.datainsert;

import com.quabevel.pro.platform.api.infrastructure.reader.MetadataReader;
import com.quabevel.pro.platform.api.model.fqn.DbObjectFqn;
import com.quabevel.pro.platform.api.sql.sqlgenerator.TableDdlGeneratorUtil;
import com.quabevel.pro.platform.commonapi.datatype.DataTypeUtils;
import com.quabevel.pro.platform.commonapi.model.EntityCategory;
import com.quabevel.pro.platform.mysql.core.model.objectwithcolumns.MySqlColumn;
import com.quabevel.pro.platform.mysql.core.sql.MySqlSqlPathAndOverridesGenerator;

public class MySqlTableDdlGenerator {

    private static final String TEMPORARY_TABLE = "TEMPORARY TABLE";
    private final DbObjectFqn tableFqn;
    private final MetadataReader metadataReader;

    /**
     * False when the object is built through the two-argument constructor.
     */
    private final boolean isTemporary;

    public MySqlTableDdlGenerator(DbObjectFqn tableFqn, MetadataReader metadataReader) {
        this(tableFqn, metadataReader, false);
    }

    public MySqlTableDdlGenerator(DbObjectFqn tableFqn, MetadataReader metadataReader,
            boolean isTemporary) {
        this.tableFqn = tableFqn;
        this.metadataReader = metadataReader;
        this.isTemporary = isTemporary;
    }

    public String generateTableDdl() {
        StringBuilder sb = new StringBuilder();

        // Components read for TABLE_COLUMNS are cast to MySqlColumn, so a component of any other
        // type fails with ClassCastException.
        TableDdlGeneratorUtil.appendCreate(MySqlSqlPathAndOverridesGenerator.getMySqlDbObjectInDatabaseQualifiedSqlPath(tableFqn),
                isTemporary ? TEMPORARY_TABLE : "TABLE",
                metadataReader.readComponentsByFqn(tableFqn, EntityCategory.TABLE_COLUMNS).stream()
                        .map(MySqlColumn.class::cast)
                        .<java.util.function.Consumer<StringBuilder>>map(col -> sbb -> appendColumnDefinition(col, sbb))
                        .toList(),
                null,
                sb);

        sb.append(';');

        return sb.toString();
    }

    private static void appendColumnDefinition(MySqlColumn col, StringBuilder sb) {
        // The name is appended as stored, without quoting; a non-nullable column id gives id, its
        // formatted type, then NOT NULL. Nullability is the only constraint emitted.
        sb.append(col.getName())
                .append(' ')
                .append(DataTypeUtils.defaultFormatDataType(col.getDataType()));
        if (!col.isNullable()) {
            sb.append(' ')
                    .append("NOT NULL");
        }
    }
}
