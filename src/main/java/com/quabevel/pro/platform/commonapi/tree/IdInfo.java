/*
 * A contract for values that report their own id.
 */
package com.quabevel.pro.platform.commonapi.tree;

/**
 * A value that carries its own id, so a tree of such values can be built without separate ids.
 */
public interface IdInfo<ID> {
    ID getId();
}
