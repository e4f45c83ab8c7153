/*
 * Generates three queries for Foundry objects with columns: select rows, select distinct values
 * and find duplicate rows. Each reads from the object's SQL path, uses column names resolved
 * through the metadata reader, and is wrapped in an ExecutableSqlScript with the flag true. The
 * distinct and duplicate queries are assembled clause by clause with SelectSqlBuilder helpers.
 */
package com.quabevel.pro.platform.foundry.core.model;

import com.quabevel.pro.platform.api.infrastructure.reader.MetadataReader;
import com.quabevel.pro.platform.api.model.DbObjectWithColumns;
import com.quabevel.pro.platform.commonapi.identifier.DbObjectName;
import com.quabevel.pro.platform.commonapi.sql.sqlgenerator.ExecutableSqlScript;
import com.quabevel.pro.platform.commonapi.sql.sqlgenerator.SqlKind;
import com.quabevel.pro.platform.commonapi.sql.sqlgenerator.builder.SelectSqlBuilder;

import java.util.List;
import java.util.function.Function;

public interface FoundryDbObjectWithColumns
        extends FoundryDbObjectInProject, DbObjectWithColumns {

    @Override
    default ExecutableSqlScript generateSelectNRows(List<DbObjectName> addToAllColumnsList,
                                                    MetadataReader metadataReader) {
        SqlKind selectKind = SqlKind.SELECT_TO_EXECUTE;
        return new ExecutableSqlScript(
                SelectSqlBuilder.generate(getSqlPath(metadataReader), selectKind,
                        (kind) -> getColumnNames(addToAllColumnsList, metadataReader)),
                true);
    }

    @Override
    default ExecutableSqlScript generateSelectDistinctNRows(
            List<DbObjectName> columns,
            MetadataReader metadataReader) {
        // Unlike the other two queries, the column names are resolved before the builder runs
        // rather than supplied through a lambda.
        return new ExecutableSqlScript(
                selectDistinctWithoutLimit(getSqlPath(metadataReader),
                        getColumnNames(columns, metadataReader)),
                true);
    }

    @Override
    default ExecutableSqlScript generateSelectDuplicatedNRows(
            List<DbObjectName> columns,
            MetadataReader metadataReader) {
        return new ExecutableSqlScript(
                findDuplicatesWithoutLimit(getSqlPath(metadataReader),
                        (kind) -> getColumnNames(columns, metadataReader)),
                true);
    }

    private static String selectDistinctWithoutLimit(
            final String tableOrView, final List<String> columns) {
        final StringBuilder sb = new StringBuilder();

        SelectSqlBuilder.appendSelect(sb);
        SelectSqlBuilder.appendDistinct(sb);
        final Character defaultAlias = SelectSqlBuilder.getAlias(tableOrView);

        if (columns.isEmpty()) {
            SelectSqlBuilder.appendAll(sb, defaultAlias); // SELECT a.*
        } else {
            SelectSqlBuilder.appendChildren(sb, columns, defaultAlias); // SELECT a.b, a.c, a.d
        }

        SelectSqlBuilder.appendFrom(sb, tableOrView, defaultAlias);
        SelectSqlBuilder.finish(sb);
        return sb.toString();
    }

    private static String findDuplicatesWithoutLimit(
            final String tableOrView, final Function<SqlKind, List<String>> columnsSupplier) {
        final StringBuilder sb = new StringBuilder();

        SelectSqlBuilder.appendSelect(sb);

        SelectSqlBuilder.appendFindDuplicatesScriptBody(
                tableOrView, SqlKind.SELECT_TO_EXECUTE, columnsSupplier, null, sb);

        SelectSqlBuilder.finish(sb);

        return sb.toString();
    }
}
