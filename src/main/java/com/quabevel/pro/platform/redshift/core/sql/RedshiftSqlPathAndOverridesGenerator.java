/*
 * Turns an object's fqn into what its statements need: a schema-qualified name for the SQL text,
 * and a map of database and schema overrides that says where the statement runs.
 */
package com.quabevel.pro.platform.redshift.core.sql;

import com.quabevel.pro.platform.api.model.fqn.DbObjectFqn;
import com.quabevel.pro.platform.commonapi.model.EntityCategory;
import com.quabevel.pro.platform.redshift.core.RedshiftPlatformInfo;

import java.util.LinkedHashMap;
import java.util.Map;

public final class RedshiftSqlPathAndOverridesGenerator {

    private RedshiftSqlPathAndOverridesGenerator() {
    }

    /**
     * schema.object with both names as SQL writes them; the database comes from the overrides.
     */
    public static String getRedshiftObjectInSchemaSqlPath(DbObjectFqn fqn) {
        // For schema sales and object orders this yields 'sales.orders'.
        return fqn.getObjectNameOrThrow(EntityCategory.SCHEMAS).getName() + "." + fqn.getNameOrThrow();
    }

    /**
     * The database and schema the object's statements run in.
     */
    public static Map<String, Object> getRedshiftObjectInSchemaOverrides(DbObjectFqn fqn) {
        // LinkedHashMap keeps the database entry ahead of the schema entry in iteration order.
        var overrides = new LinkedHashMap<String, Object>();
        overrides.put(RedshiftPlatformInfo.ROOT_ENTITY_CATEGORY.getOverrideName(),
                fqn.getObjectNameOrThrow(EntityCategory.DATABASES).getName());
        overrides.put(RedshiftPlatformInfo.NEXT_TO_ROOT_ENTITY_CATEGORY.getOverrideName(),
                fqn.getObjectNameOrThrow(EntityCategory.SCHEMAS).getName());
        return overrides;
    }
}
