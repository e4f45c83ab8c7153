/*
 * Callback that batched reads hand one group of FQNs to, so that a whole group is read in a single
 * query context.
 */
package com.quabevel.pro.platform.api.infrastructure;

import com.quabevel.pro.platform.api.model.fqn.DbObjectFqn;
import com.quabevel.pro.platform.api.model.fqn.DbObjectFqnResult;

import java.util.List;

/**
 * Reads a group of FQNs that share one connection and one query context, for example the tables of
 * one database.
 */
@FunctionalInterface
public interface GroupedFqnReader<R extends DbObjectFqnResult> {
    /**
     * queryContextFqn is the key the group was formed by; each result names its own FQN through
     * getFqn.
     */
    List<R> read(DbObjectFqn queryContextFqn, List<DbObjectFqn> fqns);
}
