/*
 * Supplies the pg_class.relkind list to use when building catalog queries, chosen by entity
 * category.
 */
package com.quabevel.pro.platform.postgres.base.infrastructure.postgres.reader.objectwithcolumns;

import com.quabevel.pro.common.exceptions.QuabevelRuntimeException;
import com.quabevel.pro.platform.commonapi.model.EntityCategory;

/**
 * Catalog SQL pieces shared by PostgreSQL-based platforms.
 */
public final class PostgresPlatformObjectWithColumnsReaderSql {

    private PostgresPlatformObjectWithColumnsReaderSql() {
    }

    /**
     * The pg_class.relkind values of a category, as a list for an IN clause: tables are ordinary and
     * partitioned tables, views plain views, materialized views 'm'.
     */
    public static String getRelKinds(EntityCategory category) {
        // The tests run in order, and the materialized view test comes before the VIEW_CATEGORIES
        // test. A materialized view category therefore gets 'm' even if that group also contains
        // it. A category matching none of the tests throws. The returned text is a bare
        // comma-separated list with no parentheses.
        if (category.is(EntityCategory.TABLE_CATEGORIES)) {
            return "'r', 'p'";
        }
        if (category.is(EntityCategory.MATERIALIZED_VIEWS, EntityCategory.SYSTEM_MATERIALIZED_VIEWS)) {
            return "'m'";
        }
        if (category.is(EntityCategory.VIEW_CATEGORIES)) {
            return "'v'";
        }
        throw new QuabevelRuntimeException("Category %s has no relation kind".formatted(category));
    }
}
