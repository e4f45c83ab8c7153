/*
 * Builds the Foundry database tree: an initial view with a server node and a spaces group, and
 * single nodes loaded later on refresh or navigation. buildInitialTree reads inside one reader
 * connection, starting from an empty tree path. refreshNode and buildNotLoadedSubtreeForFqn go
 * through a navigation helper that is handed connectAndLoadNode and getNodeBuilder as callbacks.
 * getNodeBuilder dispatches on whether the tree path ends at a category group or at an object.
 * Most builders read one level and leave deeper children lazy, and read failures inside builders
 * become error group nodes instead of propagating. Opening a project also submits a background
 * column-indexing task.
 */
package com.quabevel.pro.platform.foundry.core.dbtree;

import com.quabevel.pro.common.connectedproduct.ConnectedProduct;
import com.quabevel.pro.platform.api.background.PlatformBackgroundTaskService;
import com.quabevel.pro.platform.api.dbtree.EvalContext;
import com.quabevel.pro.platform.api.dbtree.Messages;
import com.quabevel.pro.platform.api.dbtree.ViewBuilder;
import com.quabevel.pro.platform.api.dbtree.cache.nodeid.treepath.TreePath;
import com.quabevel.pro.platform.api.dbtree.node.DbObjectNode;
import com.quabevel.pro.platform.api.dbtree.node.GroupNode;
import com.quabevel.pro.platform.api.dbtree.node.NodeBuilder;
import com.quabevel.pro.platform.api.dbtree.treeview.DbObjectsTreeView;
import com.quabevel.pro.platform.api.dbtree.treeview.SpecTreeViewNode;
import com.quabevel.pro.platform.api.model.fqn.DbObjectFqn;
import com.quabevel.pro.platform.commonapi.dbtree.DbTreeMetadata;
import com.quabevel.pro.platform.commonapi.dbtree.DbTreeSubTreeView;
import com.quabevel.pro.platform.commonapi.dbtree.DbTreeView;
import com.quabevel.pro.platform.commonapi.dbtree.action.DbTreeNodeActionManager;
import com.quabevel.pro.platform.commonapi.dbtree.tag.BaseDbTreeTagManager;
import com.quabevel.pro.platform.commonapi.model.EntityCategory;
import com.quabevel.pro.platform.core.dbtree.AbstractViewBuilderRefreshAndNavigationHelper;
import com.quabevel.pro.platform.core.dbtree.BuildInitialTreeParams;
import com.quabevel.pro.platform.core.dbtree.BuildSubtreeParams;
import com.quabevel.pro.platform.core.dbtree.RefreshNodeParams;
import com.quabevel.pro.platform.foundry.core.FoundryEntityCategories;
import com.quabevel.pro.platform.foundry.core.FoundryPlatformInstance;
import com.quabevel.pro.platform.foundry.core.background.FoundryBackgroundObjectsInProjectIndexingTask;
import com.quabevel.pro.platform.foundry.core.dbtree.helper.FoundryServerViewBuilderHelper;
import com.quabevel.pro.platform.foundry.core.dbtree.helper.FoundryViewBuilderTagUtil;
import com.quabevel.pro.platform.foundry.core.dbtree.treepath.FoundryFqnTreePathUtil;
import com.quabevel.pro.platform.foundry.core.dbtree.treeview.FoundryExtraTextGenerator;
import com.quabevel.pro.platform.foundry.core.identifier.FoundryIdentifierUtil;
import com.quabevel.pro.platform.foundry.core.model.FoundryFolder;
import com.quabevel.pro.platform.foundry.core.model.FoundryProject;
import com.quabevel.pro.platform.foundry.core.model.FoundrySpace;
import com.quabevel.pro.platform.foundry.core.model.objectwithcolumns.FoundryColumn;
import com.quabevel.pro.platform.foundry.core.model.objectwithcolumns.FoundryDataset;
import com.quabevel.pro.platform.foundry.infrastructure.reader.FoundryMetadataReader;
import com.quabevel.pro.platform.foundry.infrastructure.reader.FoundryProjectOrFolderContent;

import jakarta.inject.Inject;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FoundryViewBuilder implements ViewBuilder<FoundryPlatformInstance, FoundryMetadataReader> {

    private static final Logger log = LoggerFactory.getLogger(FoundryViewBuilder.class);

    /**
     * Created here rather than injected. It is shared with the navigation helper and with every
     * EvalContext, and buildInitialTree copies all its tags into the tree metadata.
     */
    private final BaseDbTreeTagManager tagManager;

    /**
     * Receives the per-project indexing tasks submitted by submitBackgroundIndexing.
     */
    private final PlatformBackgroundTaskService platformBackgroundTaskService;

    private final FoundryExtraTextGenerator extraTextGenerator;

    /**
     * Built in the constructor around this builder's own methods; refreshNode and
     * buildNotLoadedSubtreeForFqn delegate to it.
     */
    private final AbstractViewBuilderRefreshAndNavigationHelper<FoundryPlatformInstance, FoundryMetadataReader, FoundryExtraTextGenerator> refreshAndNavigationHelper;

    /**
     * Initialized as a field so it already exists when the constructor body passes it to the tag
     * manager, because Java runs field initializers before the constructor body.
     */
    private final DbTreeNodeActionManager dbTreeNodeActionManager = new DbTreeNodeActionManager();

    @Inject
    public FoundryViewBuilder(
            FoundryExtraTextGenerator extraTextGenerator,
            PlatformBackgroundTaskService platformBackgroundTaskService) {
        // Built from the Foundry category-in-category tag keys and custom tags, and wired to the
        // same action manager that getDbTreeNodeActionManager exposes.
        this.tagManager = new BaseDbTreeTagManager(false,
                dbTreeNodeActionManager, Set.of(),
                FoundryViewBuilderTagUtil.getFoundryCategoryInCategoryTagKeys(),
                FoundryViewBuilderTagUtil.getFoundryCustomTags());
        this.extraTextGenerator = extraTextGenerator;
        this.platformBackgroundTaskService = platformBackgroundTaskService;
        // The helper receives this builder's methods as callbacks, so refresh and subtree requests
        // re-enter buildInitialTree, connectAndLoadNode and getNodeBuilder. tagManager and
        // extraTextGenerator must already be assigned here, which the statement order ensures.
        this.refreshAndNavigationHelper = new FoundryViewBuilderRefreshAndNavigationHelper(
                this::buildInitialTree, FoundryFqnTreePathUtil::mapTreePathToFqn,
                this::getNodeBuilder, this::connectAndLoadNode, tagManager,
                extraTextGenerator);
    }

    @Override
    public DbTreeView buildInitialTree(
            BuildInitialTreeParams<FoundryPlatformInstance, FoundryMetadataReader> params) {
        // The tree and the context share the same temporary fqn-to-node-id mapper taken from the
        // request.
        DbObjectsTreeView tree = new DbObjectsTreeView(params.tempFqnToNodeIdMapper());
        // An empty TreePath marks the root. spaceGroup treats it as a full initial build: it
        // appends the SPACES category itself and applies the selected space and project.
        EvalContext<FoundryPlatformInstance, FoundryMetadataReader, FoundryExtraTextGenerator> ctx =
                new EvalContext<>(params.platformInstance(),
                        params.reader(), tree,
                        params.dbTreeType(), params.tempFqnToNodeIdMapper(),
                        tagManager, extraTextGenerator, params.preferences(), params.connectionContext()
                        ,true, new TreePath(List.of()));
        // Both root nodes are added while the reader is connected, and the connected product for
        // the metadata comes from the same reader call.
        ConnectedProduct connectedProduct = ctx.getReader().connectWithThrowingAnyExceptionAndRead(rdr -> {
            tree.addRootNodes(ctx, FoundryServerViewBuilderHelper.serverNode(ctx));
            tree.addRootNodes(ctx, spaceGroup(ctx));
            return rdr.getConnectedProduct();
        });
        // The focused node id is read from the context only after both root nodes have been added.
        return DbTreeView.buildNew(tree,
                new DbTreeMetadata(ctx.getTagManager().getAllTags(), connectedProduct),
                ctx.getFocusedNodeId());
    }

    @Override
    public SpecTreeViewNode refreshNode(
            RefreshNodeParams<FoundryPlatformInstance, FoundryMetadataReader> params) {
        return refreshAndNavigationHelper.refreshNode(params);
    }

    @Override
    public DbTreeSubTreeView buildNotLoadedSubtreeForFqn(
            BuildSubtreeParams<FoundryPlatformInstance, FoundryMetadataReader> params) {
        return refreshAndNavigationHelper.buildNotLoadedSubtreeForFqn(params);
    }

    /**
     * Loads one node for the context's tree path. The path is mapped to an fqn, the reader
     * connects for that fqn, and getNodeBuilder builds the node while connected.
     */
    private SpecTreeViewNode connectAndLoadNode(EvalContext<FoundryPlatformInstance, FoundryMetadataReader, FoundryExtraTextGenerator> ctx) {
        DbObjectFqn nodeFqn = FoundryFqnTreePathUtil.mapTreePathToFqn(ctx.getTreePath());
        return ctx.getReader()
                .connectWithThrowingAnyExceptionAndRead(nodeFqn, rdr -> getNodeBuilder(nodeFqn, ctx));
    }

    /**
     * Returns null when the chosen builder yields no node: a space with no projects, or a dataset
     * with no columns that datasetExists reports missing. Otherwise the built nodes are passed
     * with the tree path to returnAndEnforceSingleNode.
     */
    private SpecTreeViewNode getNodeBuilder(DbObjectFqn nodeFqn, EvalContext<FoundryPlatformInstance, FoundryMetadataReader, FoundryExtraTextGenerator> ctx) {
        // A path ending at a category group rebuilds that group's children; any other path is
        // treated as an object and dispatched on its fqn category.
        NodeBuilder nodeBuilder = ctx.getTreePath().isCategory()
                ? getCategoryNodeBuilder(ctx)
                : getDbObjectNodeBuilder(nodeFqn, ctx);
        if (nodeBuilder == null) {
            return null;
        }
        return refreshAndNavigationHelper.returnAndEnforceSingleNode(nodeBuilder.build(ctx), ctx.getTreePath());
    }

    /**
     * Handles only spaces, projects, folders and datasets groups; any other category throws
     * IllegalArgumentException.
     */
    private NodeBuilder getCategoryNodeBuilder(EvalContext<FoundryPlatformInstance, FoundryMetadataReader, FoundryExtraTextGenerator> ctx) {
        if (ctx.getTreePath().isCategory(FoundryEntityCategories.SPACES)) {
            return spaceGroup(ctx);
        }
        if (ctx.getTreePath().isCategory(FoundryEntityCategories.PROJECTS)) {
            return projectGroup(ctx);
        }
        if (ctx.getTreePath().isCategory(FoundryEntityCategories.FOLDERS)) {
            return foldersGroup(ctx);
        }
        if (ctx.getTreePath().isCategory(FoundryEntityCategories.DATASETS)) {
            return datasetsGroup(ctx);
        }
        throw new IllegalArgumentException(Messages.getUnsupportedObjectCategoryMessage(ctx.getTreePath().getCategory()));
    }

    /**
     * Covers the same four categories as getCategoryNodeBuilder, but reads them from the fqn
     * rather than from the tree path; other categories throw IllegalArgumentException.
     */
    private NodeBuilder getDbObjectNodeBuilder(DbObjectFqn nodeFqn, EvalContext<FoundryPlatformInstance, FoundryMetadataReader, FoundryExtraTextGenerator> ctx) {
        if (nodeFqn.getCategoryOrThrow().is(FoundryEntityCategories.SPACES)) {
            return space(nodeFqn, ctx);
        }
        if (nodeFqn.getCategoryOrThrow().is(FoundryEntityCategories.PROJECTS)) {
            return project(nodeFqn, ctx);
        }
        if (nodeFqn.getCategoryOrThrow().is(FoundryEntityCategories.FOLDERS)) {
            return folder(nodeFqn, ctx);
        }
        if (nodeFqn.getCategoryOrThrow().is(FoundryEntityCategories.DATASETS)) {
            return dataset(nodeFqn, ctx);
        }
        throw new IllegalArgumentException(Messages.getUnsupportedObjectMessage(nodeFqn.getCategoryOrThrow()));
    }

    /**
     * When the tree path is empty this is the initial build, so SPACES is appended and the
     * selected space or project may be expanded and focused. A non-empty path already points at
     * the spaces group, and then all spaces stay lazy. The try also covers expandedSpaceNode and
     * path building, so any exception there replaces the whole group with an error group.
     */
    private NodeBuilder spaceGroup(EvalContext<FoundryPlatformInstance, FoundryMetadataReader, FoundryExtraTextGenerator> ctx) {
        boolean isCategoryLoad = !ctx.getTreePath().isEmpty();
        TreePath spacesTreePath = isCategoryLoad ? ctx.getTreePath() : ctx.getTreePath().append(FoundryEntityCategories.SPACES);
        try {
            List<FoundrySpace> spaces = ctx.getReader().readSpaces();
            GroupNode groupNode = GroupNode.refreshableExpandedByDefaultWithCount(FoundryEntityCategories.SPACES, spacesTreePath);
            // only expand a single matching space if this build is not part of a category load
            Optional<String> spaceToExpand = isCategoryLoad ? Optional.empty() : ctx.getPlatformInstance().getSelectedSpace()
                    .or(() -> getSingleSpaceName(spaces));
            // only focus a project if this build is NOT part of a category load
            Optional<String> projectToFocus = isCategoryLoad ? Optional.empty() : ctx.getPlatformInstance().getSelectedProject();
            // Both names are normalized once here and compared with normalized object names below;
            // null means nothing to expand or focus. The space falls back to getSingleSpaceName:
            // with spaces [A, B] and no selection nothing expands, while [A] alone expands A.
            String normalizedSpaceToExpand = spaceToExpand.map(FoundryIdentifierUtil::normalizeFoundryIdentifierToCompare).orElse(null);
            String normalizedProjectToFocus = projectToFocus.map(FoundryIdentifierUtil::normalizeFoundryIdentifierToCompare).orElse(null);
            for (FoundrySpace space : spaces) {
                TreePath spaceTreePath = FoundryFqnTreePathUtil.appendFoundryTreePath(spacesTreePath, space);
                // The match is on normalized names, and every space whose name matches is
                // expanded, not just the first.
                boolean isSpaceToExpand = normalizedSpaceToExpand != null && normalizedSpaceToExpand.equals(FoundryIdentifierUtil.normalizeFoundryIdentifierToCompare(space.getObjectName()));
                groupNode.add(isSpaceToExpand
                        ? expandedSpaceNode(space, spaceTreePath, normalizedProjectToFocus, ctx)
                        : DbObjectNode.lazy(space, spaceTreePath));
            }
            return groupNode;
        } catch (Exception e) {
            return GroupNode.refreshableWithErrorWithoutCount(FoundryEntityCategories.SPACES, spacesTreePath, e);
        }
    }

    /**
     * Builds an expanded space with its projects read eagerly. Focus goes to the project whose
     * normalized name matches normalizedProjectToFocus, or to the space when nothing matches or no
     * project is selected.
     */
    private NodeBuilder expandedSpaceNode(FoundrySpace space, TreePath spaceTreePath,
                                          String normalizedProjectToFocus,
                                          EvalContext<FoundryPlatformInstance, FoundryMetadataReader, FoundryExtraTextGenerator> ctx) {
        DbObjectNode spaceNode = DbObjectNode.refreshable(space, spaceTreePath);
        TreePath projectsTreePath = spaceTreePath.append(FoundryEntityCategories.PROJECTS);
        List<FoundryProject> projects;
        try {
            projects = ctx.getReader().readProjectsForSpace(FoundryFqnTreePathUtil.mapTreePathToFqn(spaceTreePath));
        } catch (Exception e) {
            // On a read failure the space is returned with an error projects group and is not
            // focused, since the focus step below is skipped.
            return spaceNode.add(GroupNode.refreshableWithErrorWithoutCount(FoundryEntityCategories.PROJECTS, projectsTreePath, e));
        }
        // Only the first matching project is chosen. The Optional holds that element of this list,
        // which projectGroup later compares by reference.
        Optional<FoundryProject> projectToFocus = normalizedProjectToFocus == null ? Optional.empty() : projects.stream()
                .filter(project -> normalizedProjectToFocus.equals(FoundryIdentifierUtil.normalizeFoundryIdentifierToCompare(project.getObjectName())))
                .findFirst();
        if (projectToFocus.isEmpty()) {
            // If no matching project is focused, focus the matching space. If a matching project is focused,
            // push the focus from the space to the project.
            spaceNode.setFocused(true);
        }
        // An empty project list leaves the space without a projects group but still returns the
        // node, unlike space(), which returns null in that case.
        if (!projects.isEmpty()) {
            spaceNode.add(projectGroup(projects, projectsTreePath, projectToFocus.orElse(null)));
        }
        return spaceNode;
    }

    private static Optional<String> getSingleSpaceName(
            List<FoundrySpace> spaces) {
        // Only a list of exactly one space yields a name; zero or several give empty, so nothing
        // is expanded automatically.
        return spaces.size() == 1
                ? Optional.of(spaces.getFirst().getObjectName().getName())
                : Optional.empty();
    }

    /**
     * Rebuilds one space node from its fqn and reads its projects again.
     */
    private NodeBuilder space(DbObjectFqn spaceFqn, EvalContext<FoundryPlatformInstance, FoundryMetadataReader, FoundryExtraTextGenerator> ctx) {
        DbObjectNode node = DbObjectNode.refreshable(new FoundrySpace(spaceFqn), ctx.getTreePath());
        TreePath projectsTreePath = ctx.getTreePath().append(FoundryEntityCategories.PROJECTS);
        List<FoundryProject> projects;
        try {
            projects = ctx.getReader().readProjectsForSpace(spaceFqn);
        } catch (Exception e) {
            // A read failure keeps the space node and attaches an error projects group, so the
            // node is not dropped as it is for an empty list.
            return node.add(GroupNode.refreshableWithErrorWithoutCount(FoundryEntityCategories.PROJECTS, projectsTreePath, e));
        }
        // if there are no projects within the space, the space node is not built
        if (projects.isEmpty()) {
            return null;
        }
        return node.add(projectGroup(projects, projectsTreePath));
    }

    private NodeBuilder projectGroup(List<FoundryProject> projects, TreePath groupTreePath) {
        return projectGroup(projects, groupTreePath, null);
    }

    /**
     * Each project becomes a lazy node whose path is the group path plus the project. Focus is
     * matched by reference identity, so projectToFocus must be an element of projects; null
     * focuses nothing.
     */
    private NodeBuilder projectGroup(List<FoundryProject> projects, TreePath groupTreePath,
                                     FoundryProject projectToFocus) {
        GroupNode groupNode = GroupNode.refreshableExpandedByDefaultUnnecessaryWithCount(FoundryEntityCategories.PROJECTS, groupTreePath);
        for (FoundryProject project : projects) {
            DbObjectNode projectNode = DbObjectNode.lazy(project, FoundryFqnTreePathUtil.appendFoundryTreePath(groupTreePath, project));
            if (project == projectToFocus) {
                projectNode.setFocused(true);
            }
            groupNode.add(projectNode);
        }
        return groupNode;
    }

    /**
     * Category load of a projects group. The group's own tree path is mapped to the fqn passed to
     * readProjectsForSpace, and no project is focused.
     */
    private NodeBuilder projectGroup(EvalContext<FoundryPlatformInstance, FoundryMetadataReader, FoundryExtraTextGenerator> ctx) {
        TreePath groupTreePath = ctx.getTreePath();
        try {
            return projectGroup(ctx.getReader().readProjectsForSpace(FoundryFqnTreePathUtil.mapTreePathToFqn(groupTreePath)), groupTreePath);
        } catch (Exception e) {
            return GroupNode.refreshableWithErrorWithoutCount(FoundryEntityCategories.PROJECTS, groupTreePath, e);
        }
    }

    /**
     * Loads the project's folders and datasets, then submits background indexing. Indexing is
     * submitted even when the content read failed, because withChildFoldersAndDatasets turns that
     * failure into error groups instead of throwing.
     */
    private NodeBuilder project(DbObjectFqn projectFqn, EvalContext<FoundryPlatformInstance, FoundryMetadataReader, FoundryExtraTextGenerator> ctx) {
        NodeBuilder projectNode = withChildFoldersAndDatasets(DbObjectNode.refreshable(new FoundryProject(projectFqn),
                ctx.getTreePath()), projectFqn, ctx.getTreePath(), ctx);
        submitBackgroundIndexing(projectFqn, ctx);
        return projectNode;
    }

    /**
     * Submits a columns-only indexing task for the project through the request's connection
     * context. It is called on every project load.
     */
    private void submitBackgroundIndexing(DbObjectFqn projectFqn, EvalContext<FoundryPlatformInstance, FoundryMetadataReader, FoundryExtraTextGenerator> ctx) {
        platformBackgroundTaskService.submit(ctx.getConnectionContext(),
                FoundryBackgroundObjectsInProjectIndexingTask.columnsOnly(projectFqn, ctx.getPlatformInstance()));
    }

    /**
     * A folder loaded on its own is not expanded by default; only the single folder of a folders
     * group is.
     */
    private NodeBuilder folder(DbObjectFqn folderFqn, EvalContext<FoundryPlatformInstance, FoundryMetadataReader, FoundryExtraTextGenerator> ctx) {
        return folder(new FoundryFolder(folderFqn), ctx.getTreePath(), false, ctx);
    }

    private NodeBuilder folder(FoundryFolder folder, TreePath folderTreePath, boolean expandByDefault, EvalContext<FoundryPlatformInstance, FoundryMetadataReader, FoundryExtraTextGenerator> ctx) {
        DbObjectNode node = expandByDefault
                ? DbObjectNode.refreshableExpandedByDefault(folder, folderTreePath)
                : DbObjectNode.refreshable(folder, folderTreePath);
        return withChildFoldersAndDatasets(node, folder.getFqn(), folderTreePath, ctx);
    }

    /**
     * Reads the parent's content once and fills two groups. Folders stay lazy and carry only their
     * count, while datasets are listed in full. If the read fails, both groups become error groups
     * carrying the same exception.
     */
    private NodeBuilder withChildFoldersAndDatasets(DbObjectNode node, DbObjectFqn parentFqn, TreePath parentTreePath, EvalContext<FoundryPlatformInstance, FoundryMetadataReader, FoundryExtraTextGenerator> ctx) {
        TreePath foldersTreePath = parentTreePath.append(FoundryEntityCategories.FOLDERS);
        TreePath datasetsTreePath = parentTreePath.append(FoundryEntityCategories.DATASETS);
        FoundryProjectOrFolderContent content;
        try {
            content = ctx.getReader().readProjectOrFolderContent(parentFqn);
        } catch (Exception e) {
            return node.add(GroupNode.refreshableWithErrorWithoutCount(FoundryEntityCategories.FOLDERS, foldersTreePath, e))
                    .add(GroupNode.refreshableWithErrorWithoutCount(FoundryEntityCategories.DATASETS, datasetsTreePath, e));
        }
        return node.add(lazyFoldersGroup(content.folderCount(), foldersTreePath))
                .add(datasetsGroupContent(content.datasets(), datasetsTreePath));
    }

    /**
     * Category load of a folders group under the parent mapped from the group path. Exactly one
     * folder is built eagerly and expanded, which reads its content too. Several folders become
     * lazy nodes, and zero folders leave an empty group.
     */
    private NodeBuilder foldersGroup(EvalContext<FoundryPlatformInstance, FoundryMetadataReader, FoundryExtraTextGenerator> ctx) {
        TreePath foldersTreePath = ctx.getTreePath();
        try {
            List<FoundryFolder> folders = ctx.getReader().readFoldersForParent(FoundryFqnTreePathUtil.mapTreePathToFqn(foldersTreePath));
            GroupNode groupNode = GroupNode.refreshableWithCount(FoundryEntityCategories.FOLDERS, foldersTreePath);
            if (folders.size() == 1) {
                FoundryFolder onlyFolder = folders.getFirst();
                groupNode.add(folder(onlyFolder, FoundryFqnTreePathUtil.appendFoundryTreePath(foldersTreePath, onlyFolder), true, ctx));
                return groupNode;
            }

            folders.forEach(folder -> groupNode.add(DbObjectNode.lazy(folder, FoundryFqnTreePathUtil.appendFoundryTreePath(foldersTreePath, folder))));
            return groupNode;
        } catch (Exception e) {
            return GroupNode.refreshableWithErrorWithoutCount(FoundryEntityCategories.FOLDERS, foldersTreePath, e);
        }
    }

    /**
     * Category load of a datasets group, reading the datasets of the parent mapped from the group
     * path.
     */
    private NodeBuilder datasetsGroup(EvalContext<FoundryPlatformInstance, FoundryMetadataReader, FoundryExtraTextGenerator> ctx) {
        TreePath datasetsTreePath = ctx.getTreePath();
        try {
            return datasetsGroupContent(ctx.getReader().readDatasetsForParent(FoundryFqnTreePathUtil.mapTreePathToFqn(datasetsTreePath)), datasetsTreePath);
        } catch (Exception e) {
            return GroupNode.refreshableWithErrorWithoutCount(FoundryEntityCategories.DATASETS, datasetsTreePath, e);
        }
    }

    /**
     * The count is shown without reading the folders; loading this path later goes through
     * foldersGroup.
     */
    private NodeBuilder lazyFoldersGroup(int folderCount, TreePath foldersTreePath) {
        return GroupNode.lazyWithCount(FoundryEntityCategories.FOLDERS, folderCount, foldersTreePath);
    }

    /**
     * Shared by withChildFoldersAndDatasets and datasetsGroup. Each dataset is a lazy node with a
     * SQL fqn, and its columns are read only when it is loaded through dataset().
     */
    private NodeBuilder datasetsGroupContent(List<FoundryDataset> datasets, TreePath datasetsTreePath) {
        GroupNode groupNode = GroupNode.refreshableExpandedByDefaultWithCount(FoundryEntityCategories.DATASETS, datasetsTreePath);
        datasets.forEach(dataset -> groupNode.add(DbObjectNode.lazyWithSqlFqn(dataset, FoundryFqnTreePathUtil.appendFoundryTreePath(datasetsTreePath, dataset))));
        return groupNode;
    }

    /**
     * Loads a dataset with its columns. A read failure still returns the dataset node, with an
     * error columns group. An empty column list returns null only when datasetExists reports
     * false, so an existing dataset with no columns keeps an empty columns group.
     */
    private NodeBuilder dataset(DbObjectFqn datasetFqn, EvalContext<FoundryPlatformInstance, FoundryMetadataReader, FoundryExtraTextGenerator> ctx) {
        List<FoundryColumn> columns;
        try {
            columns = ctx.getReader().readObjectColumns(datasetFqn);
        } catch (Exception e) {
            return datasetNode(datasetFqn, ctx)
                    .add(GroupNode.withParentGroupAndErrorWithoutCount(EntityCategory.TABLE_COLUMNS, null, e));
        }
        // datasetExists is called only when no columns were read, because && short-circuits.
        if (columns.isEmpty() && !ctx.getReader().datasetExists(datasetFqn)) {
            return null;
        }
        return datasetNode(datasetFqn, ctx).add(columnsGroup(columns, ctx));
    }

    private DbObjectNode datasetNode(DbObjectFqn datasetFqn, EvalContext<FoundryPlatformInstance, FoundryMetadataReader, FoundryExtraTextGenerator> ctx) {
        return DbObjectNode.refreshableWithSqlFqn(new FoundryDataset(datasetFqn), ctx.getTreePath());
    }

    /**
     * The columns group has no tree path of its own. Each column's path is appended directly to
     * the dataset path, and its extra text comes from the shared generator.
     */
    private GroupNode columnsGroup(List<FoundryColumn> columns, EvalContext<FoundryPlatformInstance, FoundryMetadataReader, FoundryExtraTextGenerator> ctx) {
        GroupNode group = GroupNode.expandedByDefaultWithCount(EntityCategory.TABLE_COLUMNS);
        columns.forEach(column -> group.add(DbObjectNode.withExtraText(column,
                extraTextGenerator.getColumnExtraText(column), FoundryFqnTreePathUtil.appendFoundryTreePath(ctx.getTreePath(), column))));
        return group;
    }

    /**
     * Returns the generator passed to the constructor, the same one given to the navigation helper
     * and each EvalContext.
     */
    public FoundryExtraTextGenerator getExtraTextGenerator() {
        return extraTextGenerator;
    }

    /**
     * Returns the same action manager the tag manager was built with.
     */
    public DbTreeNodeActionManager getDbTreeNodeActionManager() {
        return dbTreeNodeActionManager;
    }
}
