/*
 * Maps catalog object type strings to tree categories for PostgreSQL-based platforms. The caller's
 * flag chooses between the system and user variant of each category.
 */
package com.quabevel.pro.platform.postgres.base.infrastructure.postgres.reader.objectwithcolumns;

import com.quabevel.pro.common.exceptions.QuabevelRuntimeException;
import com.quabevel.pro.platform.commonapi.model.EntityCategory;

/**
 * Reading helpers shared by PostgreSQL-based platforms.
 */
public final class PostgresPlatformObjectWithColumnsReader {

    private PostgresPlatformObjectWithColumnsReader() {
    }

    /**
     * The category of an object type as the catalog queries name it (BASE TABLE, VIEW, MATERIALIZED VIEW);
     * objects of a system schema get the system categories.
     */
    public static EntityCategory typeToCategory(String objectType, boolean isSystemSchema) {
        // Matching is exact and case-sensitive, so "base table" or any other unknown string throws
        // QuabevelRuntimeException. A null type throws NullPointerException from the switch
        // itself. For example, ("VIEW", true) gives SYSTEM_VIEWS.
        return switch (objectType) {
            case "BASE TABLE" -> isSystemSchema ? EntityCategory.SYSTEM_TABLES : EntityCategory.TABLES;
            case "VIEW" -> isSystemSchema ? EntityCategory.SYSTEM_VIEWS : EntityCategory.VIEWS;
            case "MATERIALIZED VIEW" ->
                    isSystemSchema ? EntityCategory.SYSTEM_MATERIALIZED_VIEWS : EntityCategory.MATERIALIZED_VIEWS;
            default -> throw new QuabevelRuntimeException("Unknown object type %s".formatted(objectType));
        };
    }
}
