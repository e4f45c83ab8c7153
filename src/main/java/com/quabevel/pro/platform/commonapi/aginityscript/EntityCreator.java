/*
 * Interface between the script runtime and a platform's way of publishing query results. Each
 * operation takes the parent names keyed by category, a name given by the user and the source
 * query, and it runs its statements through EntityCreatorService. The generic type E lets the
 * service's own checked exception pass through unchanged, and T is whatever execute returns for
 * the statement that writes the data.
 */
package com.quabevel.pro.platform.commonapi.aginityscript;

import com.quabevel.pro.platform.api.dataimport.datainsert.SqlGenerationResult;
import com.quabevel.pro.platform.commonapi.aginityscript.sqlgenerator.QueryRange;
import com.quabevel.pro.platform.commonapi.identifier.DbObjectName;
import com.quabevel.pro.platform.commonapi.identifier.SqlQuoter;
import com.quabevel.pro.platform.commonapi.model.EntityCategory;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Publishes the result of a script query as a table or view. Statements run through the service,
 * which is the script's session; the result of the statement that writes the data is returned.
 */
public interface EntityCreator {

    <T, E extends Exception> T createTableAs(Map<EntityCategory, DbObjectName> parentNames, String tableName,
            String sourceQuery, RelationProperties properties, EntityCreatorService<E> service) throws E;

    /** Returns the SQL path of the created temporary table. */
    <E extends Exception> String createTempTableAs(String tableName, String sourceQuery,
            EntityCreatorService<E> service) throws E;

    /** Creates a table that lives until the script drops it; returns its SQL path. */
    <E extends Exception> String createEphemeralTableAs(String tableName, String sourceQuery,
            EntityCreatorService<E> service) throws E;

    <T, E extends Exception> T createViewAs(Map<EntityCategory, DbObjectName> parentNames, String viewName,
            String sourceQuery, RelationProperties properties, EntityCreatorService<E> service) throws E;

    <T, E extends Exception> T appendTo(Map<EntityCategory, DbObjectName> parentNames, String tableName,
            String sourceQuery, RelationProperties properties, EntityCreatorService<E> service) throws E;

    /**
     * Replaces the target rows whose unique key occurs in the source by the source rows; with
     * {@code updateOnChangesIn} only rows that changed in those columns are replaced.
     * {@code excludeColumns} are left out of the written rows.
     */
    <T, E extends Exception> T mergeTo(Map<EntityCategory, DbObjectName> parentNames, String tableName,
            String sourceQuery, RelationProperties properties, List<String> uniqueKey, List<String> updateOnChangesIn,
            List<String> excludeColumns, EntityCreatorService<E> service) throws E;

    /** Creates a table from the query that renders the script's data. */
    <E extends Exception> SqlGenerationResult createTableFromData(TableDataParams params,
            EntityCreatorService<E> service) throws E;

    /** The script's session as the entity creator uses it. */
    interface EntityCreatorService<E extends Exception> {
        /** Runs one statement; {@code sourceQueryRange} tells where the script's query stands in it. */
        <T> T execute(String sql, @Nullable QueryRange sourceQueryRange) throws E;

        /**
         * Existence checks use this: EntityExistsChecker runs the platform's existence query and
         * treats any returned row as a sign that the object exists.
         */
        boolean hasRows(String query) throws E;

        /**
         * The merge strategy calls this with an empty parent map to read the staging table's
         * columns and takes each column's name from the result.
         */
        List<TableColumnsProvider.Column> getColumns(Map<EntityCategory, DbObjectName> parentNames,
                DbObjectName tableName) throws E;

        /**
         * The quoter turns names from the user into DbObjectNames and quotes the generated helper
         * names, so every name in the statements follows the session's quoting rules.
         */
        SqlQuoter getSqlQuoter();
    }

    /**
     * Argument bundle for createTableFromData: parentNames and tableName form the target path, and
     * dataQuery is the source query of the created table.
     */
    record TableDataParams(Map<EntityCategory, DbObjectName> parentNames, String tableName, String dataQuery) {
    }
}
