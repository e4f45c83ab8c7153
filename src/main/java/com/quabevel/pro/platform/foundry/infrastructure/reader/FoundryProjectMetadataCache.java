package com.quabevel.pro.platform.foundry.infrastructure.reader;

import com.quabevel.pro.common.utils.CommonStringUtils;
import com.quabevel.pro.platform.api.infrastructure.MetadataReaderContext;
import com.quabevel.pro.platform.api.model.DbObjectComparator;
import com.quabevel.pro.platform.api.model.fqn.DbObjectFqn;
import com.quabevel.pro.platform.api.model.fqn.FqnComponent;
import com.quabevel.pro.platform.commonapi.MetadataReaderObserver;
import com.quabevel.pro.platform.commonapi.identifier.DbObjectName;
import com.quabevel.pro.platform.commonapi.identifier.SqlQuoter;
import com.quabevel.pro.platform.foundry.core.FoundryEntityCategories;
import com.quabevel.pro.platform.foundry.core.identifier.FoundryPathUtil;
import com.quabevel.pro.platform.foundry.core.model.FoundryFolder;
import com.quabevel.pro.platform.foundry.core.model.objectwithcolumns.FoundryDataset;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Folder tree and dataset list of every project navigated into, built on
 * demand from one dataset read per project and folded in memory into a
 * folder tree.
 *
 * A cached node answers both tree levels: {@link #childFolders} lists its
 * folder children, {@link #datasets} its directly-contained datasets.
 */
final class FoundryProjectMetadataCache {

    /**
     * Leading {@code [space, project]} components of dataset fqns; components
     * after them are folder names, the last is the dataset name itself.
     */
    private static final int FIRST_FOLDER_COMPONENT = 2;

    private static final Logger log = LoggerFactory.getLogger(FoundryProjectMetadataCache.class);

    private final Supplier<MetadataReaderContext> contextSupplier;
    private final MetadataReaderObserver notifier;
    /**
     * Keyed by the space/project fqn fragment. Entries are never evicted.
     */
    private final Map<DbObjectFqn, FoundryFolderNode> contentByProject = new HashMap<>();

    FoundryProjectMetadataCache(Supplier<MetadataReaderContext> contextSupplier, MetadataReaderObserver notifier) {
        this.contextSupplier = contextSupplier;
        this.notifier = notifier;
    }

    FoundryProjectOrFolderContent projectOrFolderContent(DbObjectFqn parentFqn) {
        var node = nodeAt(parentFqn);
        // The folder count covers direct child folders only, not nested ones.
        return new FoundryProjectOrFolderContent(node.datasets(), node.children().size());
    }

    List<FoundryDataset> datasets(DbObjectFqn parentFqn) {
        return nodeAt(parentFqn).datasets();
    }

    List<FoundryFolder> childFolders(DbObjectFqn parentFqn) {
        return nodeAt(parentFqn).children().stream()
                .map(child -> new FoundryFolder(parentFqn.append(
                        new FqnComponent(child.folderName(), FoundryEntityCategories.FOLDERS))))
                .toList();
    }

    /**
     * Walks down from the project node one folder component at a time. For [space, project, a, b]
     * it takes the project node, then child a, then a's child b.
     */
    private FoundryFolderNode nodeAt(DbObjectFqn parentFqn) {
        var node = projectContent(parentFqn.getFragment(FoundryEntityCategories.SPACES, FoundryEntityCategories.PROJECTS));
        var components = parentFqn.getComponents();
        // components 0..1 are [space, project]; everything after is folder names
        for (int i = FIRST_FOLDER_COMPONENT; i < components.size(); i++) {
            node = childFolderNode(node, components.get(i).getObjectName());
        }
        return node;
    }

    /**
     * An unknown folder name yields a new empty node that is not stored, so a missing folder reads
     * as empty instead of failing.
     */
    private static FoundryFolderNode childFolderNode(FoundryFolderNode node, DbObjectName folderName) {
        return node.children().stream()
                .filter(child -> folderName.equals(child.folderName()))
                .findFirst()
                .orElseGet(() -> new FoundryFolderNode(folderName, List.of(), List.of()));
    }

    private FoundryFolderNode projectContent(DbObjectFqn projectFqn) {
        // The mapping function only reads and builds a node and never touches contentByProject,
        // which HashMap.computeIfAbsent requires.
        return contentByProject.computeIfAbsent(projectFqn, this::readProjectContent);
    }

    private FoundryFolderNode readProjectContent(DbObjectFqn projectFqn) {
        var context = contextSupplier.get();
        var quoter = context.getQuoter();
        // the dataset rows feed both the tree structure and the object index
        var rows = FoundryDatasetReader.readDatasetRows(FoundryPathUtil.composeProjectPath(projectFqn), context);
        // In a flat fqn the object name holds the whole path relative to the project. The real
        // fqns built later split that path into folder components.
        var flatDatasets = readFlatDatasets(projectFqn, rows, quoter);
        // path order groups each folder's contents together, direct datasets
        // first ('path/x' sorts before 'path/x/...'), so the tree folds in a
        // single pass
        flatDatasets.sort(Comparator.comparing(FoundryProjectMetadataCache::datasetPath));
        // The index receives the flat datasets. The tree is built from the real ones, because
        // buildNode walks fqn components.
        notifier.onObjectChildrenRead(projectFqn, FoundryEntityCategories.DATASETS, flatDatasets);
        return buildTree(realDatasets(projectFqn, flatDatasets, quoter));
    }

    private static List<FoundryDataset> readFlatDatasets(
            DbObjectFqn projectFqn, List<FoundryJdbcMetadataReader.DatasetRow> rows, SqlQuoter quoter) {
        var projectPath = FoundryPathUtil.composeProjectPath(projectFqn);
        var flatDatasets = new ArrayList<FoundryDataset>();
        for (var row : rows) {
            // Empty when the row's full path does not lie under the project path.
            var pathInProject = FoundryPathUtil.getRelativePath(projectPath, row.fullPath());
            // a path outside the project is skipped with a warning
            if (pathInProject.isPresent()) {
                flatDatasets.add(new FoundryDataset(FoundryDataset.flatFqn(projectFqn, pathInProject.get(), quoter)));
            } else {
                log.warn("Foundry dataset '{}' is not under project '{}' \u2014 skipped", row.fullPath(), projectPath);
            }
        }
        return flatDatasets;
    }

    /** Converts the flat datasets to real ones, keeping the path order. */
    private static List<FoundryDataset> realDatasets(
            DbObjectFqn projectFqn, List<FoundryDataset> pathOrderedFlatDatasets, SqlQuoter quoter) {
        return pathOrderedFlatDatasets.stream()
                .map(flatDataset -> new FoundryDataset(FoundryDataset.fqn(projectFqn, datasetPath(flatDataset), quoter)))
                .toList();
    }

    private static String datasetPath(FoundryDataset flatDataset) {
        return flatDataset.getFqn().getObjectNameOrThrow().getUnquotedName();
    }

    /** Folds path-ordered datasets (starting below their space/project level) into a folder tree. */
    private static FoundryFolderNode buildTree(List<FoundryDataset> pathOrderedRealDatasets) {
        // The root node has no folder name. Folding starts at the first component after space and
        // project.
        return buildNode(pathOrderedRealDatasets, null, FIRST_FOLDER_COMPONENT);
    }

    /**
     * Precondition: the datasets of each folder at this depth form one contiguous run, which
     * sorting by path guarantees because all strings sharing a prefix like "a/" sort together. A
     * split run would give two sibling nodes with the same name, and nodeAt would find only the
     * first. For example, a/x, a/y and b at index 2 give child "a" holding two datasets, plus b as
     * a direct dataset.
     */
    private static FoundryFolderNode buildNode(
            List<FoundryDataset> datasets, @Nullable DbObjectName folderName, int componentIndex) {
        var directDatasets = new ArrayList<FoundryDataset>();
        var children = new ArrayList<FoundryFolderNode>();
        var i = 0;
        while (i < datasets.size()) {
            var dataset = datasets.get(i);
            if (isLeafDepth(dataset, componentIndex)) {
                // the component at this depth is the dataset itself
                directDatasets.add(dataset);
                i++;
            } else {
                var childFolder = folderNameAt(dataset, componentIndex);
                var runEnd = i + 1;
                while (runEnd < datasets.size() && childFolder.equals(folderNameAt(datasets.get(runEnd), componentIndex))) {
                    runEnd++;
                }
                children.add(buildNode(datasets.subList(i, runEnd), childFolder, componentIndex + 1));
                i = runEnd;
            }
        }
        // Path order is only needed for folding. Each node is re-sorted for display here.
        directDatasets.sort(DbObjectComparator.DB_OBJECT_COMPARATOR);
        children.sort(Comparator.comparing(
                child -> child.folderName().getUnquotedName(), CommonStringUtils::compareCaseInsensitiveThenSensitive));
        return new FoundryFolderNode(folderName, directDatasets, children);
    }

    private static boolean isLeafDepth(FoundryDataset dataset, int componentIndex) {
        // For [space, project, a, ds] of size 4, index 3 is the leaf and index 2 is folder "a".
        return componentIndex == dataset.getFqn().getComponents().size() - 1;
    }

    private static DbObjectName folderNameAt(FoundryDataset dataset, int componentIndex) {
        return dataset.getFqn().getComponents().get(componentIndex).getObjectName();
    }
}
