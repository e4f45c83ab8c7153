/*
 * An object level of a tree path, identified by name, category and an optional extra object;
 * equality covers all of these. The constructor takes only an EntityCategory, so getCategory can
 * narrow the stored category back without failing.
 */
package com.quabevel.pro.platform.api.dbtree.cache.nodeid.treepath;

import com.quabevel.pro.platform.commonapi.identifier.DbObjectName;
import com.quabevel.pro.platform.commonapi.model.EntityCategory;

import javax.annotation.Nullable;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * A level of a tree path that is a database object. The extra object tells apart nodes of the same
 * object, for example a column listed at several positions of a key; an FQN held as extra object is
 * stored as its tree path.
 */
@Getter
@EqualsAndHashCode(callSuper = true)
public class TreePathFqnComponent extends TreePathComponent {
    private final DbObjectName objectName;
    @Nullable
    private final Object extraObject;

    public TreePathFqnComponent(DbObjectName objectName, EntityCategory category, @Nullable Object extraObject) {
        super(category);
        this.objectName = objectName;
        this.extraObject = extraObject;
    }

    @Override
    public EntityCategory getCategory() {
        return (EntityCategory) super.getCategory();
    }

    @Override
    public String toString() {
        // Prints the name, followed by the extra object in parentheses when there is one, and
        // leaves the category out.
        return objectName.getName() + (extraObject == null ? "" : "(" + extraObject + ")");
    }
}
