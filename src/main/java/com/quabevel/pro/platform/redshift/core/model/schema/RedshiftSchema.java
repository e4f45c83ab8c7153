/*
 * Models a schema by its fqn and offers static helpers that build schema fqns and tell system
 * schemas from user schemas. The metadata reader uses the system-schema test to choose between the
 * system and regular categories for a schema's objects.
 */
package com.quabevel.pro.platform.redshift.core.model.schema;

import com.quabevel.pro.platform.api.model.DbObject;
import com.quabevel.pro.platform.api.model.fqn.DbObjectFqn;
import com.quabevel.pro.platform.api.model.fqn.FqnComponent;
import com.quabevel.pro.platform.commonapi.identifier.DbObjectName;
import com.quabevel.pro.platform.commonapi.model.EntityCategory;

import java.util.Locale;
import java.util.Set;

/**
 * A schema of a Redshift database.
 */
public record RedshiftSchema(DbObjectFqn fqn) implements DbObject {
    /**
     * Where Redshift keeps the objects behind automatic materialized views.
     */
    public static final DbObjectName PG_AUTOMV = new DbObjectName("pg_automv");

    private static final Set<String> SYSTEM_SCHEMAS =
            Set.of("pg_catalog", "information_schema", "pg_internal", "pg_automv", "pg_toast", "catalog_history");
    private static final String TEMPORARY_SCHEMA_PREFIX = "pg_temp_";

    @Override
    public DbObjectFqn getFqn() {
        return fqn;
    }

    /**
     * Appends the schema component to the database fqn, then has verify check that the path is a
     * database followed by a schema.
     */
    public static DbObjectFqn fqn(DbObjectFqn databaseFqn, DbObjectName schemaName, EntityCategory category) {
        return databaseFqn.append(new FqnComponent(schemaName, category))
                .verify(EntityCategory.DATABASES, EntityCategory.SCHEMAS);
    }

    public static boolean isRedshiftSystemSchema(DbObjectFqn schemaFqn) {
        return isRedshiftSystemSchema(schemaFqn.getObjectNameOrThrow(EntityCategory.SCHEMAS));
    }

    public static boolean isRedshiftSystemSchema(DbObjectName schemaName) {
        // Lower-casing with a fixed locale lets 'PG_Catalog' match and keeps the result
        // independent of the JVM default locale. A name such as 'pg_temp_12' counts through the
        // prefix test.
        String name = schemaName.getUnquotedName().toLowerCase(Locale.ENGLISH);
        return SYSTEM_SCHEMAS.contains(name) || name.startsWith(TEMPORARY_SCHEMA_PREFIX);
    }
}
