/*
 * Turns a path of named, categorized nodes from the index into a database object FQN.
 */
package com.quabevel.pro.platform.infrastructure.indexing;

import com.quabevel.pro.platform.api.model.fqn.DbObjectFqn;
import com.quabevel.pro.platform.api.model.fqn.FqnComponent;
import com.quabevel.pro.platform.commonapi.identifier.DbObjectName;
import com.quabevel.pro.platform.commonapi.indexing.EntityPathNode;
import com.quabevel.pro.platform.commonapi.model.EntityCategory;

import java.util.List;
import java.util.Set;
import java.util.function.UnaryOperator;

public final class EntityPathUtil {
    private EntityPathUtil() {
    }

    /**
     * The FQN of an indexed path, leaving out the levels of {@code skippedCategories}; names may be
     * quoted and are unquoted with the platform's rules.
     */
    public static DbObjectFqn toFqn(List<EntityPathNode> entityPath, Set<EntityCategory> skippedCategories,
            UnaryOperator<String> unquote) {
        // Node order is kept, and each component stores the name as written beside its unquoted
        // form; a path of database, schema and table with schemas skipped becomes a two-component
        // database.table FQN.
        return new DbObjectFqn(entityPath.stream()
                .filter(node -> !skippedCategories.contains(node.category()))
                .map(node -> new FqnComponent(new DbObjectName(node.name(), unquote.apply(node.name())), node.category()))
                .toList());
    }
}
