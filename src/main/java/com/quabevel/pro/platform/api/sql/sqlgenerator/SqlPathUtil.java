/*
 * Renders an FQN as a dot-joined path of its component names and adds no quoting here.
 */
package com.quabevel.pro.platform.api.sql.sqlgenerator;

import com.quabevel.pro.platform.api.model.fqn.DbObjectFqn;
import com.quabevel.pro.platform.api.model.fqn.FqnComponent;

import java.util.stream.Collectors;

public final class SqlPathUtil {
    private SqlPathUtil() {
    }

    /** The SQL names of all components, dot-joined: database db and table t give db.t. */
    public static String toSqlPathString(DbObjectFqn fqn) {
        // An FQN with no components gives an empty string.
        return fqn.getComponents().stream()
                .map(FqnComponent::getName)
                .collect(Collectors.joining("."));
    }
}
