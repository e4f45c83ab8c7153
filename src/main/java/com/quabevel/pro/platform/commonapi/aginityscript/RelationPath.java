/*
 * Builds dotted SQL paths from parent names and a relation name, plus random helper names for the
 * staging, new and old copies.
 */
package com.quabevel.pro.platform.commonapi.aginityscript;

import com.quabevel.pro.common.utils.CommonStringUtils;
import com.quabevel.pro.platform.commonapi.identifier.DbObjectName;
import com.quabevel.pro.platform.commonapi.identifier.SqlQuoter;
import com.quabevel.pro.platform.commonapi.model.EntityCategory;
import com.quabevel.pro.platform.commonapi.sql.SqlPathSource;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** The SQL path of a relation a script publishes: its database and schema names, then its own. */
final class RelationPath implements SqlPathSource {
    private final String sqlPrefix;
    private final String sqlPath;

    private RelationPath(String sqlPrefix, String sqlPath) {
        this.sqlPrefix = sqlPrefix;
        this.sqlPath = sqlPath;
    }

    static RelationPath of(Map<EntityCategory, DbObjectName> parentNames, DbObjectName name) {
        // The order is always database then schema, whatever order the map has; missing categories
        // are skipped and other categories are ignored. Example: schema s and database d with name
        // t give the prefix d.s and the path d.s.t.
        String prefix = Stream.of(EntityCategory.DATABASES, EntityCategory.SCHEMAS)
                .map(parentNames::get)
                .filter(Objects::nonNull)
                .map(DbObjectName::getName)
                .collect(Collectors.joining("."));
        return new RelationPath(prefix, CommonStringUtils.joinIfNotBlank(".", prefix, name.getName()));
    }

    /** A name for a helper relation beside {@code name} that no other run uses. */
    static DbObjectName helperName(DbObjectName name, String purpose, SqlQuoter quoter) {
        // The suffix is the first 8 hex digits of a random UUID, for example orders_new_1a2b3c4d;
        // the name is built unquoted and then quoted with the session's quoter, and the
        // DbObjectName keeps both forms.
        String unquoted = name.getUnquotedName() + "_" + purpose + "_" + UUID.randomUUID().toString().substring(0, 8);
        return new DbObjectName(quoter.quoteIdentifier(unquoted), unquoted);
    }

    @Override
    public String getSqlPath() {
        return sqlPath;
    }

    @Override
    public String getSqlPrefix() {
        return sqlPrefix;
    }
}
