/*
 * Describes the scope of a metadata query: a root FQN plus an optional list of object FQNs whose
 * distinct last names narrow it.
 */
package com.quabevel.pro.platform.infrastructure.reader;

import com.quabevel.pro.platform.api.model.fqn.DbObjectFqn;
import com.quabevel.pro.platform.api.model.fqn.FqnComponent;
import com.quabevel.pro.platform.commonapi.identifier.DbObjectName;

import java.util.List;

import javax.annotation.Nullable;

/**
 * The objects a metadata query is narrowed to, under one metadata root such as a database; without
 * objects the query covers the whole root.
 */
public class FqnList {
    protected final DbObjectFqn metadataRootFqn;
    private final List<DbObjectFqn> fqns;

    public FqnList(DbObjectFqn metadataRootFqn) {
        this(metadataRootFqn, null, List.of());
    }

    public FqnList(DbObjectFqn metadataRootFqn, DbObjectFqn singleFqn) {
        // singleFqn must not be null; it becomes a one-element list.
        this(metadataRootFqn, singleFqn.getLastComponentOrThrow(), List.of(singleFqn));
    }

    /**
     * {@code objectComponent} is the last component of a single requested object and null for
     * several; the names come from {@code fqns} either way.
     */
    public FqnList(DbObjectFqn metadataRootFqn, @Nullable FqnComponent objectComponent, List<DbObjectFqn> fqns) {
        this.metadataRootFqn = metadataRootFqn;
        // List.copyOf keeps later changes to the caller's list out and throws NullPointerException
        // on null entries.
        this.fqns = List.copyOf(fqns);
    }

    public boolean hasFqns() {
        return !fqns.isEmpty();
    }

    public List<DbObjectName> getObjectNames() {
        // Two FQNs with the same object name, for instance under different parents, give that name
        // once, in first-seen order.
        return fqns.stream().map(DbObjectFqn::getObjectNameOrThrow).distinct().toList();
    }
}
