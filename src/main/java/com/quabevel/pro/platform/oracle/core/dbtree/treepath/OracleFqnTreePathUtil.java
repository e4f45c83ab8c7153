/*
 * Converts between Oracle tree paths and object FQNs. mapTreePathToFqn keeps only the FQN
 * components of a path, in order, and converts each with FqnTreePathUtil, passing itself along for
 * nested conversions. appendOracleTreePath extends a path with a column component that carries a
 * position.
 */
package com.quabevel.pro.platform.oracle.core.dbtree.treepath;

import com.quabevel.pro.platform.api.dbtree.cache.nodeid.treepath.TreePath;
import com.quabevel.pro.platform.api.dbtree.cache.nodeid.treepath.TreePathFqnComponent;
import com.quabevel.pro.platform.api.model.fqn.DbObjectFqn;
import com.quabevel.pro.platform.core.dbtree.treepath.FqnTreePathUtil;
import com.quabevel.pro.platform.oracle.core.model.objectwithcolumns.column.OracleColumn;

public final class OracleFqnTreePathUtil {

    private OracleFqnTreePathUtil() {
    }

    /**
     * The FQN of the object a tree path leads to: its object components, without the category nodes.
     */
    public static DbObjectFqn mapTreePathToFqn(TreePath treePath) {
        // The instanceof filter drops category components. The result keeps the path's order, so
        // the FQN runs from the outermost object to the innermost.
        return new DbObjectFqn(treePath.components.stream()
                .filter(TreePathFqnComponent.class::isInstance)
                .map(component -> FqnTreePathUtil.toFqnComponent((TreePathFqnComponent) component,
                        OracleFqnTreePathUtil::mapTreePathToFqn))
                .toList());
    }

    /**
     * A column listed under a key at a position: the position tells apart a column listed twice.
     */
    public static TreePath appendOracleTreePath(TreePath treePath, OracleColumn column, int position) {
        // The component is built from the column's name and category. The position comes from the
        // caller and is separate from OracleColumn's own position field.
        return treePath.append(new TreePathFqnComponent(column.getObjectName(), column.getCategory(), position));
    }
}
