package com.quabevel.pro.platform.commonapi.indexing;

import com.quabevel.pro.platform.commonapi.model.EntityCategory;

/**
 * One level of the path of an indexed object, as the index stores it.
 */
public record EntityPathNode(EntityCategory category, String name) {
}
