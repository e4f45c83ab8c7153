/*
 * Two nesting rules: exactly one level, or any number of levels, none included.
 */
package com.quabevel.pro.platform.commonapi.model;

/**
 * How many consecutive FQN components of one category a path may hold, for example nested folders.
 */
public enum EntityCategoryDepth {
    ONE,
    ZERO_OR_MORE
}
