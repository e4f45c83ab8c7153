package com.quabevel.pro.platform.commonapi.dbtree.util;

import com.quabevel.pro.platform.commonapi.model.EntityCategory;

import java.util.List;

/**
 * The categories a dotted SQL name may stand for, outermost first: "t.c" may be a table and its
 * column.
 */
public record FqnPath(List<EntityCategory> categories) {
}
