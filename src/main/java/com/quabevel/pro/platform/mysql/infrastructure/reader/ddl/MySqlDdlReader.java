package com.quabevel.pro.platform.mysql.infrastructure.reader.ddl;

import com.quabevel.pro.common.exceptions.QuabevelRuntimeException;
import com.quabevel.pro.platform.api.dbtree.action.ExecutableScriptWithOverrides;
import com.quabevel.pro.platform.api.infrastructure.reader.DdlReader;
import com.quabevel.pro.platform.api.model.fqn.DbObjectFqn;
import com.quabevel.pro.platform.commonapi.identifier.DbObjectName;
import com.quabevel.pro.platform.commonapi.model.EntityCategory;
import com.quabevel.pro.platform.commonapi.query.execution.DataProvider;
import com.quabevel.pro.platform.commonapi.query.execution.DataProviderCreationOptions;
import com.quabevel.pro.platform.commonapi.sql.sqlgenerator.ExecutableSqlScript;
import com.quabevel.pro.platform.mysql.core.MySqlEntityCategories;
import com.quabevel.pro.platform.mysql.core.MySqlPlatformInstance;
import com.quabevel.pro.platform.mysql.core.sql.MySqlSqlPathAndOverridesGenerator;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

/**
 * Reader of {@link ExecutableScriptWithOverrides}s for MySQL database objects, served by the server's own
 * {@code SHOW CREATE} statement instead of a client-side generated script.
 *
 * <p><b>Scope: column-bearing database objects and triggers.</b> FQNs of other categories are filtered out
 * and produce no script.</p>
 *
 * <p>Each script carries the overrides of the object's database and is bound to the object's own FQN.</p>
 */
@AllArgsConstructor
public class MySqlDdlReader implements DdlReader {

    private final List<DbObjectFqn> fqns;
    private final MySqlPlatformInstance platformInstance;

    /**
     * Reads the executable {@code SHOW CREATE} script for every served FQN in input FQNs order,
     * connecting to each involved database once.
     *
     * @throws QuabevelRuntimeException if reading from a database fails with an {@link SQLException}
     */
    @Override
    public List<ExecutableScriptWithOverrides> readScripts() {
        var servedFqns = this.fqns.stream()
                .filter(MySqlDdlReader::isServedByServerDdl)
                .toList();
        // Empty or fully filtered input returns before any data provider is opened.
        if (servedFqns.isEmpty()) {
            return List.of();
        }

        // Group by database so each database is read through a single data provider.
        var partitioned = groupByDatabase(servedFqns);

        // Keyed by FQN, so an FQN listed twice is read twice, keeps the last script, and appears
        // at both of its positions in the result.
        var scriptsByFqn = new HashMap<DbObjectFqn, ExecutableScriptWithOverrides>();
        partitioned.values().forEach(group -> readDatabaseGroup(group, scriptsByFqn));
        // servedFqns enumerates the whole contract, so pulling the scripts back by it restores the input order.
        return servedFqns.stream().map(scriptsByFqn::get).toList();
    }

    /** True for the categories this reader handles: a database object carrying columns and a trigger.*/
    private static boolean isServedByServerDdl(DbObjectFqn fqn) {
        // An FQN without a category throws here, which fails the call before any database is read.
        var category = fqn.getCategoryOrThrow();
        return category.is(MySqlEntityCategories.MYSQL_OBJECT_WITH_COLUMNS_CATEGORIES) || category.is(EntityCategory.TRIGGERS);
    }

    /**
     * Resolves all FQNs of one database through a single data provider on that database and stores each
     * resulting script in the given map, so the caller can restore the input order for the whole contract.
     */
    private void readDatabaseGroup(List<DbObjectFqn> databaseFqns,
                                   Map<DbObjectFqn, ExecutableScriptWithOverrides> scriptsByFqn) {
        // Every FQN in a group shares one database, and groupingBy never yields an empty list, so
        // the first FQN's overrides stand for the whole group and get(0) cannot fail.
        var overrides = MySqlSqlPathAndOverridesGenerator.getMySqlDbObjectInDatabaseOverrides(databaseFqns.get(0));
        try (var dataProvider = this.platformInstance.createDataProvider(
                overrides, DataProviderCreationOptions.USE_CACHED_CONNECTIONS)) {
            for (var fqn : databaseFqns) {
                scriptsByFqn.put(fqn, toExecutableScript(fqn, dataProvider));
            }
        } catch (SQLException e) {
            // A failure in any database aborts the whole call, and scripts already read for other
            // databases are dropped.
            throw new QuabevelRuntimeException(e);
        }
    }

    /** Groups the FQNs by their database name, keeping the order in which the databases first appear. */
    private static Map<DbObjectName, List<DbObjectFqn>> groupByDatabase(List<DbObjectFqn> servedFqns) {
        return servedFqns.stream()
                .collect(Collectors.groupingBy(
                        fqn -> fqn.getObjectNameOrThrow(MySqlEntityCategories.MYSQL_DATABASE_CATEGORIES),
                        LinkedHashMap::new, Collectors.toList()));
    }

    /**
     * Wraps one FQN's server-reported DDL into an executable script carrying the overrides of its database.
     */
    private static ExecutableScriptWithOverrides toExecutableScript(DbObjectFqn fqn, DataProvider dataProvider) {
        var script = new ExecutableSqlScript(readShowCreate(fqn, dataProvider), true);
        var overrides = MySqlSqlPathAndOverridesGenerator.getMySqlDbObjectInDatabaseOverrides(fqn);
        // the script is bound to the object's own FQN
        return new ExecutableScriptWithOverrides(script, overrides, List.of(fqn));
    }

    /** Reads the server-reported DDL of one FQN, adds a missing terminating semicolon and returns the resulting statement.*/
    private static String readShowCreate(DbObjectFqn fqn, DataProvider dataProvider) {
        var kind = DdlKind.of(fqn);
        var databasename = fqn.getObjectNameOrThrow(MySqlEntityCategories.MYSQL_DATABASE_CATEGORIES).getUnquotedName();
        // Example: table orders in database shop gives SHOW CREATE TABLE `shop`.`orders`.
        var query = "SHOW CREATE %s %s.%s".formatted(kind.showKeyword, quoteIdentifier(databasename),
                quoteIdentifier(fqn.getUnquotedNameOrThrow()));
        var ddl = (String) dataProvider.getSingleRowOrThrow(query, null).getByName(kind.ddlColumnLabel);
        return enforceTrailingSemicolon(ddl);
    }

    // The SHOW CREATE statement keyword and the column holding the DDL differ per kind.
    private enum DdlKind {

        /**
         * Labels must match exactly the result column names MySQL returns for each SHOW CREATE
         * form, because the DDL is looked up by this label.
         */
        TABLE_DDL("TABLE", "Create Table"),
        VIEW_DDL("VIEW", "Create View"),
        TRIGGER_DDL("TRIGGER", "SQL Original Statement");

        private final String showKeyword;
        private final String ddlColumnLabel;

        DdlKind(String showKeyword, String ddlColumnLabel) {
            this.showKeyword = showKeyword;
            this.ddlColumnLabel = ddlColumnLabel;
        }

        /**
         * Tables are tested first, then triggers. Every other served category falls through to the
         * view form, which means any column-bearing object that is not a table.
         */
        static DdlKind of(DbObjectFqn fqn) {
            var category = fqn.getCategoryOrThrow();
            if (category.is(MySqlEntityCategories.MYSQL_TABLE_CATEGORIES)) {
                return TABLE_DDL;
            } else if (category.is(EntityCategory.TRIGGERS)) {
                return TRIGGER_DDL;
            }

            // everything else is read as a view
            return VIEW_DDL;
        }
    }

    /** Quotes a MySQL identifier with backticks, doubling any backtick it contains.*/
    private static String quoteIdentifier(String identifier) {
        // Example: a`b becomes `a``b`, so a backtick inside the name cannot end the quoted
        // identifier.
        return "`" + identifier.replace("`", "``") + "`";
    }

    /** Trims the statement and appends a ';' unless it is empty or already ends with one.*/
    private static String enforceTrailingSemicolon(String ddl) {
        // The DDL value must not be null. Example: "CREATE VIEW v AS SELECT 1  " becomes "CREATE
        // VIEW v AS SELECT 1;".
        var trimmed = ddl.trim();
        if (trimmed.isEmpty()) {
            return trimmed;
        }
        return trimmed.endsWith(";") ? trimmed : trimmed + ";";
    }
}
