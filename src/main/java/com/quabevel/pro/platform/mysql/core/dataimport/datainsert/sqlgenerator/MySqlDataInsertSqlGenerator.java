/*
 * Produces the MySQL statements the data-insert flow runs: a table-existence query, drop, create,
 * rename, insert-select, and a generator for row-insert scripts. Statements name the table through
 * a database-qualified path built from its FQN. The rename quotes the new name with the user-input
 * quoter supplier given at construction, and the existence query derives its user-input quoter
 * from the connection quoter passed in. Apart from that supplier the class holds no state, so each
 * method builds its SQL independently of earlier calls.
 */
package com.quabevel.pro.platform.mysql.core.dataimport.datainsert.sqlgenerator;

import com.quabevel.pro.platform.api.dataimport.datainsert.sqlgenerator.DataInsertSqlGenerator;
import com.quabevel.pro.platform.api.infrastructure.reader.MetadataReader;
import com.quabevel.pro.platform.api.model.Column;
import com.quabevel.pro.platform.api.model.fqn.DbObjectFqn;
import com.quabevel.pro.platform.api.sql.sqlgenerator.InsertIntoSelectFromSqlGeneratorUtil;
import com.quabevel.pro.platform.commonapi.dataimport.datainsert.sqlgenerator.InsertWithRowsScriptGenerator;
import com.quabevel.pro.platform.commonapi.dataimport.datainsert.sqlgenerator.option.AdvancedQueryGeneratorOptions;
import com.quabevel.pro.platform.commonapi.dataimport.datainsert.sqlgenerator.option.DateTimeOptions;
import com.quabevel.pro.platform.commonapi.identifier.SqlQuoter;
import com.quabevel.pro.platform.commonapi.identifier.SqlQuoterContainer;
import com.quabevel.pro.platform.commonapi.sql.sqlgenerator.drop.DefaultDropSqlGenerator;
import com.quabevel.pro.platform.mysql.core.identifier.MySqlUserInputSqlQuoter;
import com.quabevel.pro.platform.mysql.core.sql.MySqlRenameSqlGenerator;
import com.quabevel.pro.platform.mysql.core.sql.MySqlSqlPathAndOverridesGenerator;
import com.quabevel.pro.platform.mysql.core.sql.sqlgenerator.datainsert.MySqlInsertWithRowsScriptGenerator;
import com.quabevel.pro.platform.mysql.core.sql.sqlgenerator.datainsert.MySqlObjectWithColumnsExistsGenerator;
import com.quabevel.pro.platform.mysql.core.sql.sqlgenerator.datainsert.MySqlTableDdlGenerator;

import java.util.List;
import java.util.function.Supplier;

import javax.annotation.Nullable;

public class MySqlDataInsertSqlGenerator implements DataInsertSqlGenerator {
    private final Supplier<SqlQuoter> userInputSqlQuoterSupplier;

    /**
     * Without a supplied quoter, one without server state is used, so SQL can be generated without
     * a live connection.
     */
    public MySqlDataInsertSqlGenerator() {
        this(MySqlUserInputSqlQuoter::withoutServerState);
    }

    public MySqlDataInsertSqlGenerator(Supplier<SqlQuoter> userInputSqlQuoterSupplier) {
        this.userInputSqlQuoterSupplier = userInputSqlQuoterSupplier;
    }

    @Override
    public String generateTableExists(DbObjectFqn tableFqn, SqlQuoter platformSqlQuoter) {
        // The exists generator gets two quoters, a user-input one derived from the connection
        // quoter and the connection quoter itself; MySqlDataInsert.tableExists reads a single type
        // value from the query's result.
        return new MySqlObjectWithColumnsExistsGenerator(
                tableFqn,
                new SqlQuoterContainer(
                        MySqlUserInputSqlQuoter.fromConnectionQuoter(platformSqlQuoter),
                        platformSqlQuoter))
                .generateExists();
    }

    @Override
    public String generateDropTable(DbObjectFqn tableFqn) {
        // Uses the database-qualified path, so the table is named together with its database
        // rather than relying on the connection's current one.
        return DefaultDropSqlGenerator
                .generateDrop("TABLE", MySqlSqlPathAndOverridesGenerator.getMySqlDbObjectInDatabaseQualifiedSqlPath(tableFqn));
    }

    @Override
    public String generateTableDdl(DbObjectFqn tableFqn, MetadataReader tableMetadataReader) {
        return new MySqlTableDdlGenerator(tableFqn, tableMetadataReader).generateTableDdl();
    }

    @Override
    public String generateTableDdl(DbObjectFqn tableFqn, MetadataReader tableMetadataReader, boolean isTemporary) {
        // Same as the two-argument form, except the caller can ask for a temporary table.
        return new MySqlTableDdlGenerator(tableFqn, tableMetadataReader, isTemporary).generateTableDdl();
    }

    @Override
    public String generateRenameWithNewName(DbObjectFqn tableFqn, String newName) {
        // Only the new name is quoted, and only if it is not quoted already; qualifyTarget
        // combines it with the table's FQN to form the rename target, while the source uses the
        // qualified path.
        return MySqlRenameSqlGenerator.generateRenameSql(
                MySqlSqlPathAndOverridesGenerator.getMySqlDbObjectInDatabaseQualifiedSqlPath(tableFqn),
                MySqlRenameSqlGenerator.qualifyTarget(tableFqn,
                        userInputSqlQuoterSupplier.get().quoteIdentifierIfNotQuoted(newName)));
    }

    @Override
    public String generateInsertIntoSelectFrom(DbObjectFqn targetFqn, DbObjectFqn sourceFqn,
            List<Column> sourceColumns, @Nullable DateTimeOptions dateTimeOptions) {
        // Both target and source are written as database-qualified paths, and both list the source
        // columns, so the values go in by name whatever the target's column order.
        List<String> columnNames = sourceColumns.stream().map(Column::getName).toList();
        // The same name list is used on both sides, so the target must have a column with each
        // source column's name.
        return InsertIntoSelectFromSqlGeneratorUtil.generateInsertIntoSelectFrom(
                MySqlSqlPathAndOverridesGenerator.getMySqlDbObjectInDatabaseQualifiedSqlPath(targetFqn), columnNames,
                MySqlSqlPathAndOverridesGenerator.getMySqlDbObjectInDatabaseQualifiedSqlPath(sourceFqn), columnNames);
    }

    @Override
    public InsertWithRowsScriptGenerator getInsertIntoTableGenerator(DbObjectFqn tableFqn,
            List<Column> columns, AdvancedQueryGeneratorOptions queryOptions) {
        // Row inserts are handed to a script generator built for this table, column list and query
        // options; unlike rename, no quoter is passed here.
        return new MySqlInsertWithRowsScriptGenerator(tableFqn, columns, queryOptions);
    }
}
