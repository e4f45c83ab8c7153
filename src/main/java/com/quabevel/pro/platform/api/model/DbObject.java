/*
 * Common shape of metadata objects: by default everything beyond the FQN is derived from it.
 */
package com.quabevel.pro.platform.api.model;

import com.quabevel.pro.platform.api.model.fqn.DbObjectFqn;
import com.quabevel.pro.platform.commonapi.identifier.DbObjectName;
import com.quabevel.pro.platform.commonapi.model.EntityCategory;

/**
 * A database object read from the metadata. Its category and name come from the last component of
 * its FQN.
 */
public interface DbObject {
    DbObjectFqn getFqn();

    /**
     * Throws when the FQN is empty, because there is no last component to read.
     */
    default EntityCategory getCategory() {
        return getFqn().getCategoryOrThrow();
    }

    default DbObjectName getObjectName() {
        return getFqn().getObjectNameOrThrow();
    }

    /**
     * The name as written in SQL, quoted where needed.
     */
    default String getName() {
        // Delegates to the name type, so quoting follows DbObjectName.
        return getObjectName().getName();
    }
}
