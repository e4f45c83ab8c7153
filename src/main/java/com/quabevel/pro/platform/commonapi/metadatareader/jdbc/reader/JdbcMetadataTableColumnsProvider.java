/*
 * Looks up one table's column names. The parent names are taken from the map under the two
 * categories given at construction and passed in stored form to JDBC getColumns. Each COLUMN_NAME
 * row then becomes a name quoted for the connection's platform.
 */
package com.quabevel.pro.platform.commonapi.metadatareader.jdbc.reader;

import com.quabevel.pro.platform.commonapi.aginityscript.TableColumnsProvider;
import com.quabevel.pro.platform.commonapi.datatype.AbstractDataTypeConverter;
import com.quabevel.pro.platform.commonapi.identifier.DbObjectName;
import com.quabevel.pro.platform.commonapi.identifier.DbObjectNameUtil;
import com.quabevel.pro.platform.commonapi.identifier.SqlQuoterContainer;
import com.quabevel.pro.platform.commonapi.model.EntityCategory;
import com.quabevel.pro.platform.commonapi.query.execution.DataProvider;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Table columns read through JDBC {@link DatabaseMetaData#getColumns}: the first parent level is
 * passed as the catalog and the second as the schema.
 */
public class JdbcMetadataTableColumnsProvider implements TableColumnsProvider {
    private final DataProvider dataProvider;
    private final SqlQuoterContainer quoterContainer;
    /**
     * Key in the parent-name map whose value is passed as the catalog argument.
     */
    private final EntityCategory catalogCategory;
    /**
     * Key in the parent-name map whose value is passed as the schema pattern.
     */
    private final EntityCategory schemaCategory;

    // The columns carry names only, so the type converter is not needed here.
    public JdbcMetadataTableColumnsProvider(DataProvider dataProvider, SqlQuoterContainer quoterContainer,
            AbstractDataTypeConverter dataTypeConverter, EntityCategory catalogCategory, EntityCategory schemaCategory) {
        this.dataProvider = dataProvider;
        this.quoterContainer = quoterContainer;
        this.catalogCategory = catalogCategory;
        this.schemaCategory = schemaCategory;
    }

    @Override
    public List<Column> getColumns(Map<EntityCategory, DbObjectName> parentNames, DbObjectName tableName)
            throws SQLException {
        // The metadata is fetched from the data provider on every call.
        DatabaseMetaData metadata = dataProvider.getMetadata();
        // The driver's escape for the LIKE wildcards, used to make the schema and table names
        // match literally.
        String escape = metadata.getSearchStringEscape();
        var columns = new ArrayList<Column>();
        // The catalog argument is a plain name, not a pattern, so it is not escaped. A parent
        // missing from the map passes null, which JDBC takes as not narrowing the search. "%" asks
        // for every column. Try-with-resources closes the result set even when reading fails.
        try (var set = metadata.getColumns(unquoted(parentNames.get(catalogCategory)),
                pattern(unquoted(parentNames.get(schemaCategory)), escape),
                pattern(tableName.getUnquotedName(), escape), "%")) {
            while (set.next()) {
                // These names come from the database, so the platform quoter, not the user-input
                // one, makes their SQL form.
                columns.add(new Column(DbObjectNameUtil.readDbObjectName(set.getString("COLUMN_NAME"),
                        quoterContainer.getPlatformSqlQuoter())));
            }
        }
        return columns;
    }

    private static String unquoted(DbObjectName name) {
        // A missing parent stays null instead of failing.
        return name == null ? null : name.getUnquotedName();
    }

    // Schema and table arguments are LIKE patterns, so their wildcards are escaped to match literally.
    private static String pattern(String name, String escape) {
        // Without an escape string the name is passed unchanged, so an underscore in it also
        // matches any single character.
        if (name == null || escape == null || escape.isEmpty()) {
            return name;
        }
        // The escape itself is doubled first; doing that last would double the escapes just added.
        // With escape \, my_tab% becomes my\_tab\%.
        return name.replace(escape, escape + escape).replace("_", escape + "_").replace("%", escape + "%");
    }
}
