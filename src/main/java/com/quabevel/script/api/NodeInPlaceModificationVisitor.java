/*
 * Interface whose default keeps every SQL statement by returning the same node; an implementation
 * overrides that one method to rewrite.
 */
package com.quabevel.script.api;

import com.quabevel.script.core.lang.ast.body.BodySqlStatement;

import javax.annotation.Nullable;

/** Rewrites body statements in place: the returned node replaces the visited one, null deletes it. */
public interface NodeInPlaceModificationVisitor {

    @Nullable
    default BodySqlStatement visitBodySqlStatement(BodySqlStatement node) {
        return node;
    }
}
