/*
 * merge checks the target and creates it from the source query when it is missing. Otherwise it
 * stages the source in a temporary table, hands off to writeInTransaction and drops the staging
 * table whether the write succeeds or fails. writeInTransaction takes the staging columns minus
 * the excluded ones, deletes the matching target rows, and inserts the staged rows, removing the
 * unchanged ones first when updateOnChangesIn is set. executeSuppressingFailure keeps the first
 * error as the one thrown and records cleanup errors on it.
 */
package com.quabevel.pro.platform.commonapi.aginityscript;

import com.quabevel.pro.platform.api.sql.sqlgenerator.InsertIntoSelectFromSqlGeneratorUtil;
import com.quabevel.pro.platform.commonapi.aginityscript.EntityCreator.EntityCreatorService;
import com.quabevel.pro.platform.commonapi.aginityscript.sqlgenerator.CreateDbObject;
import com.quabevel.pro.platform.commonapi.aginityscript.sqlgenerator.provider.DeleteUsingUniqueKeysSqlGeneratorProvider;
import com.quabevel.pro.platform.commonapi.aginityscript.sqlgenerator.provider.QuabevelScriptSqlGeneratorProvider;
import com.quabevel.pro.platform.commonapi.identifier.DbObjectName;
import com.quabevel.pro.platform.commonapi.identifier.DbObjectNameUtil;
import com.quabevel.pro.platform.commonapi.identifier.SqlQuoter;
import com.quabevel.pro.platform.commonapi.model.EntityCategory;
import com.quabevel.pro.platform.commonapi.sql.sqlgenerator.TransactionSqlGenerator;
import com.quabevel.pro.platform.commonapi.sql.sqlgenerator.drop.DefaultDropSqlGenerator;
import com.quabevel.pro.platform.commonapi.sql.sqlgenerator.provider.TransactionSqlGeneratorProvider;

import java.util.List;
import java.util.Map;

/**
 * Incremental merge: the source rows are staged in a temporary table, the target rows with the
 * same unique key are deleted and the staged rows inserted, in one transaction where the platform
 * has them. A missing target is created from the source query.
 */
public class MergeIncrementalDeleteInsertStrategy<P extends QuabevelScriptSqlGeneratorProvider & DeleteUsingUniqueKeysSqlGeneratorProvider> {
    protected final P sqlGeneratorProvider;
    protected final EntityExistsChecker entityExistsChecker;

    public MergeIncrementalDeleteInsertStrategy(P sqlGeneratorProvider, EntityExistsChecker entityExistsChecker) {
        this.sqlGeneratorProvider = sqlGeneratorProvider;
        this.entityExistsChecker = entityExistsChecker;
    }

    public <T, E extends Exception> T deleteInsert(Map<EntityCategory, DbObjectName> parentNames, String tableName,
            String sourceQuery, List<String> uniqueKey, List<String> excludeColumns,
            EntityCreatorService<E> service) throws E {
        // An empty updateOnChangesIn makes merge replace every target row whose key appears in the
        // staged data.
        return merge(parentNames, tableName, sourceQuery, uniqueKey, List.of(), excludeColumns, service);
    }

    /** With {@code updateOnChangesIn} columns, unchanged target rows stay and only new or changed rows are written. */
    protected <T, E extends Exception> T merge(Map<EntityCategory, DbObjectName> parentNames, String tableName,
            String sourceQuery, List<String> uniqueKey, List<String> updateOnChangesIn, List<String> excludeColumns,
            EntityCreatorService<E> service) throws E {
        SqlQuoter quoter = service.getSqlQuoter();
        DbObjectName name = DbObjectNameUtil.fromUserInput(tableName, quoter);
        RelationPath target = RelationPath.of(parentNames, name);
        // A missing target is created straight from the source query with empty properties and no
        // staging, so uniqueKey and excludeColumns are not applied and excluded columns are
        // created too.
        if (!entityExistsChecker.exists(parentNames, name, service)) {
            CreateDbObject create = sqlGeneratorProvider.getCreateTableSqlGenerator()
                    .generateTable(target, RelationProperties.EMPTY, sourceQuery);
            return service.execute(create.query(), create.range());
        }

        // Example: a target named orders stages into orders_staging_1a2b3c4d, which is created as
        // a temporary table without parents and is referenced by its bare path from here on.
        DbObjectName stagingName = RelationPath.helperName(name, "staging", quoter);
        CreateDbObject staging = sqlGeneratorProvider.getCreateTableSqlGenerator()
                .generateTempTable(stagingName, sourceQuery);
        service.execute(staging.query(), staging.range());
        RelationPath stagingPath = RelationPath.of(Map.of(), stagingName);
        // The drop is built once so that the failure path and the success path use the same
        // statement.
        String dropStaging = DefaultDropSqlGenerator.generateDrop("TABLE", stagingPath.getSqlPath());
        T result;
        try {
            result = writeInTransaction(target, stagingPath, stagingName, uniqueKey, updateOnChangesIn, excludeColumns,
                    service);
        } catch (Exception e) {
            // Rethrowing the caught Exception compiles because the try body can only throw E or
            // unchecked exceptions; an error from the drop is attached to that exception as a
            // suppressed one.
            executeSuppressingFailure(dropStaging, e, service);
            throw e;
        }
        // On success the drop runs outside the try, so an error here propagates after the data has
        // already been written.
        service.execute(dropStaging, null);
        return result;
    }

    private <T, E extends Exception> T writeInTransaction(RelationPath target, RelationPath staging,
            DbObjectName stagingName, List<String> uniqueKey, List<String> updateOnChangesIn,
            List<String> excludeColumns, EntityCreatorService<E> service) throws E {
        SqlQuoter quoter = service.getSqlQuoter();
        // Excluded names are unquoted so that a quoted or unquoted spelling of Load_Ts both
        // exclude a column named LOAD_TS, because the filter below compares them with the column's
        // unquoted name and ignores case.
        List<String> excluded = excludeColumns.stream().map(quoter::unquoteIdentifierIfQuoted).toList();
        // Columns come from the staging table rather than the target, and getName keeps their
        // quoted form for use in SQL.
        List<String> columns = service.getColumns(Map.of(), stagingName).stream()
                .map(TableColumnsProvider.Column::name)
                .filter(column -> excluded.stream().noneMatch(column.getUnquotedName()::equalsIgnoreCase))
                .map(DbObjectName::getName)
                .toList();
        // A transaction is used only when the provider also implements
        // TransactionSqlGeneratorProvider; otherwise each statement stands alone and nothing is
        // rolled back.
        TransactionSqlGenerator transaction = sqlGeneratorProvider instanceof TransactionSqlGeneratorProvider provider
                ? provider.getTransactionSqlGenerator()
                : null;
        try {
            if (transaction != null) {
                service.execute(transaction.generateStartTransaction(), null);
            }
            // Removes the target rows whose unique key is found in staging; updateOnChangesIn is
            // passed to the generator to limit this to rows that changed in those columns.
            service.execute(sqlGeneratorProvider.getDeleteUsingUniqueKeysSqlGenerator(target, staging, uniqueKey,
                    updateOnChangesIn, quoter).generateDelete(), null);
            // Example with key id and updateOnChangesIn [x]: the target holds id 1 with x=a and id
            // 2 with x=b, and staging holds id 1 with x=a, id 2 with x=c and id 3. The first
            // delete removes target row 2, the second removes staged row 1, and the insert adds
            // rows 2 and 3.
            if (!updateOnChangesIn.isEmpty()) {
                // the target keeps its unchanged rows, so they must not be inserted again
                service.execute(sqlGeneratorProvider.getDeleteUsingUniqueKeysSqlGenerator(staging, target, uniqueKey,
                        List.of(), quoter).generateDelete(), null);
            }
            // The same column list appears on both sides, so excluded columns are not written and
            // the target fills them by its own rules; the insert's result is what the method
            // returns.
            T result = service.execute(InsertIntoSelectFromSqlGeneratorUtil.generateInsertIntoSelectFrom(
                    target.getSqlPath(), columns, staging.getSqlPath(), columns), null);
            if (transaction != null) {
                service.execute(transaction.generateCommitTransaction(), null);
            }
            return result;
        } catch (Exception e) {
            if (transaction != null) {
                // A failing rollback is attached to the original error, which is still the one
                // thrown.
                executeSuppressingFailure(transaction.generateRollbackTransaction(), e, service);
            }
            throw e;
        }
    }

    /**
     * Runs a cleanup statement and attaches any exception it throws to failure; it never throws
     * itself.
     */
    private static <E extends Exception> void executeSuppressingFailure(String sql, Exception failure,
            EntityCreatorService<E> service) {
        try {
            service.execute(sql, null);
        } catch (Exception e) {
            failure.addSuppressed(e);
        }
    }
}
