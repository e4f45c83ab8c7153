/*
 * Translates between FQN components and tree path components, the two keys for the same object,
 * and appends components to a parent path. The only difference between the two forms is the extra
 * object. An FQN extra object is converted with the caller-supplied mapping in each direction, and
 * any other extra object is carried over unchanged. The appendTreePath variants build a child path
 * from an object, from an object with a substituted extra object, or from a bare name and
 * category.
 */
package com.quabevel.pro.platform.core.dbtree.treepath;

import com.quabevel.pro.platform.api.dbtree.cache.nodeid.treepath.TreePath;
import com.quabevel.pro.platform.api.dbtree.cache.nodeid.treepath.TreePathFqnComponent;
import com.quabevel.pro.platform.api.model.DbObject;
import com.quabevel.pro.platform.api.model.fqn.DbObjectFqn;
import com.quabevel.pro.platform.api.model.fqn.FqnComponent;
import com.quabevel.pro.platform.api.model.fqn.FqnComponentWithExtraObject;
import com.quabevel.pro.platform.commonapi.identifier.DbObjectName;
import com.quabevel.pro.platform.commonapi.model.EntityCategory;

import java.util.function.Function;

/**
 * Converts between FQN components and tree path components. An FQN held as extra object (the table
 * a foreign key references) is stored as its tree path, made with the platform's own mapping.
 */
public final class FqnTreePathUtil {
    private FqnTreePathUtil() {
    }

    public static TreePathFqnComponent toTreePathComponent(FqnComponent fqnComponent,
            Function<DbObjectFqn, TreePath> mapFqnToTreePath) {
        // Only FqnComponentWithExtraObject carries an extra object. A plain component gives null,
        // which stays null in the tree path component.
        Object extraObject = fqnComponent instanceof FqnComponentWithExtraObject withExtraObject
                ? withExtraObject.getExtraObject() : null;
        return new TreePathFqnComponent(fqnComponent.getObjectName(), fqnComponent.getCategory(),
                extraObject instanceof DbObjectFqn fqn ? mapFqnToTreePath.apply(fqn) : extraObject);
    }

    public static FqnComponent toFqnComponent(TreePathFqnComponent component, Function<TreePath, DbObjectFqn> mapTreePathToFqn) {
        Object extraObject = component.getExtraObject();
        // A null extra object gives a plain FqnComponent. Otherwise a TreePath is mapped back to
        // its FQN, and any other extra object is copied across.
        if (extraObject == null) {
            return new FqnComponent(component.getObjectName(), component.getCategory());
        }
        return new FqnComponentWithExtraObject(component.getObjectName(), component.getCategory(),
                extraObject instanceof TreePath treePath ? mapTreePathToFqn.apply(treePath) : extraObject);
    }

    public static TreePath appendTreePath(TreePath parentTreePath, DbObject dbObject,
            Function<DbObjectFqn, TreePath> mapFqnToTreePath) {
        // Only the object's last FQN component is appended, converted the same way as in
        // toTreePathComponent. The parent path supplies everything above it.
        return parentTreePath.append(toTreePathComponent(dbObject.getFqn().getLastComponentOrThrow(), mapFqnToTreePath));
    }

    /**
     * The object's path with its own extra object replaced by {@code extraObject}, for an object
     * listed more than once under one parent, such as a column at each position of a key.
     */
    public static TreePath appendTreePath(TreePath parentTreePath, DbObject dbObject, Object extraObject,
            Function<DbObjectFqn, TreePath> mapFqnToTreePath) {
        // Takes the name and category from the object directly, not from its FQN. A DbObjectFqn
        // extra object is mapped to a tree path, as in toTreePathComponent.
        return parentTreePath.append(new TreePathFqnComponent(dbObject.getObjectName(), dbObject.getCategory(),
                extraObject instanceof DbObjectFqn fqn ? mapFqnToTreePath.apply(fqn) : extraObject));
    }

    /**
     * The path of the object of that name and category under the parent.
     */
    public static TreePath appendTreePath(TreePath parentTreePath, DbObjectName objectName, EntityCategory category) {
        // The extra object is null, so the result matches what toTreePathComponent gives for a
        // plain FqnComponent with this name and category.
        return parentTreePath.append(new TreePathFqnComponent(objectName, category, null));
    }
}
