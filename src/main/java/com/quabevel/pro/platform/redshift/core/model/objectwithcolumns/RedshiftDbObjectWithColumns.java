/*
 * Gives tables and views default SQL generation: the fqn alone yields both the overrides and the
 * schema-qualified path, and the three select generators feed that path and the chosen column
 * names into the shared builders. The metadata reader is only forwarded to getSqlPath and
 * getColumnNames.
 */
package com.quabevel.pro.platform.redshift.core.model.objectwithcolumns;

import com.quabevel.pro.platform.api.infrastructure.reader.MetadataReader;
import com.quabevel.pro.platform.api.model.DbObjectWithColumns;
import com.quabevel.pro.platform.api.model.HasOverrides;
import com.quabevel.pro.platform.api.model.sqlgenerator.HasSqlPath;
import com.quabevel.pro.platform.commonapi.identifier.DbObjectName;
import com.quabevel.pro.platform.commonapi.sql.sqlgenerator.ExecutableSqlScript;
import com.quabevel.pro.platform.commonapi.sql.sqlgenerator.builder.SelectDuplicatesWithLimitSqlBuilder;
import com.quabevel.pro.platform.commonapi.sql.sqlgenerator.builder.SelectWithLimitSqlBuilder;
import com.quabevel.pro.platform.redshift.core.sql.RedshiftSqlPathAndOverridesGenerator;

import java.util.List;
import java.util.Map;

/**
 * Tables and views of a Redshift schema: statements name them as schema.object and run in their database.
 */
public interface RedshiftDbObjectWithColumns extends DbObjectWithColumns, HasOverrides, HasSqlPath {

    @Override
    default Map<String, Object> getOverrides(MetadataReader metadataReader) {
        // Overrides depend only on the fqn; the metadata reader is not consulted.
        return RedshiftSqlPathAndOverridesGenerator.getRedshiftObjectInSchemaOverrides(getFqn());
    }

    @Override
    default String getSqlPath(MetadataReader metadataReader) {
        return RedshiftSqlPathAndOverridesGenerator.getRedshiftObjectInSchemaSqlPath(getFqn());
    }

    @Override
    default ExecutableSqlScript generateSelectNRows(List<DbObjectName> columns, MetadataReader metadataReader) {
        // The limit argument is null here and in the other two generators.
        return new ExecutableSqlScript(SelectWithLimitSqlBuilder.generateSql(getSqlPath(metadataReader),
                getColumnNames(columns, metadataReader), null), true);
    }

    @Override
    default ExecutableSqlScript generateSelectDistinctNRows(List<DbObjectName> columns, MetadataReader metadataReader) {
        return new ExecutableSqlScript(SelectWithLimitSqlBuilder.generateSqlWithDistinct(getSqlPath(metadataReader),
                getColumnNames(columns, metadataReader), null), true);
    }

    @Override
    default ExecutableSqlScript generateSelectDuplicatedNRows(List<DbObjectName> columns,
            MetadataReader metadataReader) {
        // The builder asks for columns per SQL kind, but the lambda ignores the kind and returns
        // the same names every time.
        return new ExecutableSqlScript(SelectDuplicatesWithLimitSqlBuilder.generateSql(getSqlPath(metadataReader),
                sqlKind -> getColumnNames(columns, metadataReader), null), true);
    }
}
