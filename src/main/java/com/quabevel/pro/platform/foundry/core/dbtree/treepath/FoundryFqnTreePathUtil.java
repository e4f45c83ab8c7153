package com.quabevel.pro.platform.foundry.core.dbtree.treepath;

import com.quabevel.pro.platform.api.dbtree.cache.nodeid.treepath.TreePath;
import com.quabevel.pro.platform.api.dbtree.cache.nodeid.treepath.TreePathComponent;
import com.quabevel.pro.platform.api.dbtree.cache.nodeid.treepath.TreePathFqnComponent;
import com.quabevel.pro.platform.api.model.DbObject;
import com.quabevel.pro.platform.api.model.fqn.DbObjectFqn;
import com.quabevel.pro.platform.api.model.fqn.FqnComponent;
import com.quabevel.pro.platform.commonapi.model.EntityCategory;
import com.quabevel.pro.platform.core.dbtree.treepath.FqnTreePathUtil;
import com.quabevel.pro.platform.foundry.core.FoundryEntityCategories;

import java.util.ArrayList;
import java.util.List;

/**
 * TreePath(ID) <---> FQN (ALIAS) related routines
 */
public final class FoundryFqnTreePathUtil {

    private FoundryFqnTreePathUtil() { }

    /**
     * Map {@link DbObjectFqn} to {@link TreePath}.
     *
     * @param fqn the FQN
     * @return the tree path
     */
    public static TreePath mapFqnToTreePath(DbObjectFqn fqn) {
        final List<TreePathComponent> treeComponents = new ArrayList<>();

        // For refreshable categories, we add entity category and then map the FQN component to corresponding TreePathComponent
        fqn.getComponents().forEach(fqnComponent -> {
            // A refreshable category gets its own category component before the object component.
            // For example, FQN [space S, project P, folder F] becomes [SPACES, S, PROJECTS, P,
            // FOLDERS, F]. Other categories contribute only the object component.
            if (isRefreshableCategory(fqnComponent.getCategory())) {
                treeComponents.add(new TreePathComponent(fqnComponent.getCategory()));
            }
            treeComponents.add(toFoundryTreePathComponent(fqnComponent));
        });

        return new TreePath(treeComponents);
    }

    /**
     * Map {@link FqnComponent} to {@link TreePathComponent}.
     *
     * @param fqnComponent the component
     * @return the tree path component
     */
    public static TreePathComponent toFoundryTreePathComponent(FqnComponent fqnComponent) {
        // No special handling needed for Foundry
        return FqnTreePathUtil.toTreePathComponent(fqnComponent, FoundryFqnTreePathUtil::mapFqnToTreePath);
    }

    /**
     * Map {@link TreePath} to {@link DbObjectFqn}.
     *
     * @param treePath the tree path
     * @return the FQN
     */
    public static DbObjectFqn mapTreePathToFqn(TreePath treePath) {

        // Category-only components are dropped, so this reverses mapFqnToTreePath for the layout
        // above. A path with no FQN components maps to EMPTY_FQN.
        final List<TreePathFqnComponent> fqnComponents = treePath.components.stream()
                .filter(TreePathFqnComponent.class::isInstance)
                .map(TreePathFqnComponent.class::cast)
                .toList();

        if (fqnComponents.isEmpty()) {
            return DbObjectFqn.EMPTY_FQN;
        } else {
            return new DbObjectFqn(fqnComponents.stream()
                    .map(comp -> FqnTreePathUtil.toFqnComponent(comp, FoundryFqnTreePathUtil::mapTreePathToFqn))
                    .toList());
        }
    }

    public static TreePath appendFoundryTreePath(TreePath parentTreePath, DbObject dbObject) {
        // Nested FQNs are mapped with mapFqnToTreePath, so appended paths get the same category
        // components as top-level ones.
        return FqnTreePathUtil.appendTreePath(parentTreePath, dbObject, FoundryFqnTreePathUtil::mapFqnToTreePath);
    }

    /**
     * Adding or removing a category here changes the tree path produced for every FQN that
     * contains it.
     */
    private static boolean isRefreshableCategory(EntityCategory category) {
        return category.is(FoundryEntityCategories.SPACES, FoundryEntityCategories.PROJECTS,
                FoundryEntityCategories.FOLDERS, FoundryEntityCategories.DATASETS);
    }
}
