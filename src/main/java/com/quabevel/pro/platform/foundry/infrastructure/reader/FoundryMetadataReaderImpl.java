/*
 * Implements the Foundry metadata reader. Connection handling goes to a
 * MetadataReaderDataProviderContainer, and reads of spaces, projects, datasets and columns go to
 * static reader helpers. Each helper call gets a fresh MetadataReaderContext built from the
 * container's current data provider. Most list results pass through the observer's
 * onObjectChildrenRead, and the list it returns is what callers receive. Folder and dataset
 * listings under a project go through a FoundryProjectMetadataCache that is created on first use
 * and keeps its contents for the lifetime of this reader. Single-object reads always throw, batch
 * reads accept only datasets, and component reads accept only columns.
 */
package com.quabevel.pro.platform.foundry.infrastructure.reader;

import com.quabevel.pro.common.connectedproduct.ConnectedProduct;
import com.quabevel.pro.common.exceptions.QuabevelRuntimeException;
import com.quabevel.pro.platform.api.infrastructure.GroupedFqnReader;
import com.quabevel.pro.platform.api.infrastructure.MetadataReaderContext;
import com.quabevel.pro.platform.api.infrastructure.reader.Messages;
import com.quabevel.pro.platform.api.infrastructure.reader.MetadataReader;
import com.quabevel.pro.platform.api.infrastructure.reader.MetadataReaderDataProviderContainer;
import com.quabevel.pro.platform.api.infrastructure.reader.ObjectWithSelectedComponents;
import com.quabevel.pro.platform.api.model.ComponentDbObject;
import com.quabevel.pro.platform.api.model.DbObject;
import com.quabevel.pro.platform.api.model.DbObjectUtil;
import com.quabevel.pro.platform.api.model.fqn.DbObjectFqn;
import com.quabevel.pro.platform.api.model.fqn.DbObjectFqnResult;
import com.quabevel.pro.platform.commonapi.MetadataReaderCall;
import com.quabevel.pro.platform.commonapi.MetadataReaderObserver;
import com.quabevel.pro.platform.commonapi.abort.AbortedSource;
import com.quabevel.pro.platform.commonapi.identifier.SqlIdentifierNormalizer;
import com.quabevel.pro.platform.commonapi.identifier.SqlQuoter;
import com.quabevel.pro.platform.commonapi.model.EntityCategory;
import com.quabevel.pro.platform.commonapi.sql.sqlgenerator.SqlKind;
import com.quabevel.pro.platform.foundry.core.FoundryEntityCategories;
import com.quabevel.pro.platform.foundry.core.FoundryPlatformInfo;
import com.quabevel.pro.platform.foundry.core.FoundryPlatformInstance;
import com.quabevel.pro.platform.foundry.core.model.FoundryFolder;
import com.quabevel.pro.platform.foundry.core.model.FoundryProject;
import com.quabevel.pro.platform.foundry.core.model.FoundrySpace;
import com.quabevel.pro.platform.foundry.core.model.objectwithcolumns.FoundryColumn;
import com.quabevel.pro.platform.foundry.core.model.objectwithcolumns.FoundryDataset;
import com.quabevel.pro.platform.foundry.core.model.property.FoundryServerProperties;
import com.quabevel.pro.platform.foundry.core.sql.FoundrySqlPathAndOverridesGenerator;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.annotation.Nullable;

public class FoundryMetadataReaderImpl implements FoundryMetadataReader {

    private final FoundryPlatformInstance platformInstance;
    /**
     * May be null; it is passed unchanged into every context this reader builds.
     */
    @Nullable
    private final AbortedSource abortedSource;
    private final MetadataReaderCall call;
    private final MetadataReaderObserver notifier;
    /**
     * Owns the current data provider and the connect-and-read helpers that most read entry points
     * delegate to.
     */
    private final MetadataReaderDataProviderContainer providerContainer;

    // Lazily created on first project-scoped read and reused for the
    // lifetime of this reader.
    @Nullable
    private FoundryProjectMetadataCache projectCache;

    public FoundryMetadataReaderImpl(
            FoundryPlatformInstance platformInstance, @Nullable AbortedSource abortedSource, MetadataReaderCall call, MetadataReaderObserver notifier) {
        this.platformInstance = platformInstance;
        this.abortedSource = abortedSource;
        this.call = call;
        this.notifier = notifier;
        // The container calls back into getReadOverrides for each fqn it connects with, and
        // receives this reader as the MetadataReader handed to the read callbacks.
        this.providerContainer = new MetadataReaderDataProviderContainer(platformInstance, this::getReadOverrides, this);
        // The observer gets the normalizer through a supplier, so it is only requested when the
        // observer needs it.
        this.notifier.setNormalizerSupplier(this::getSqlIdentifierNormalizerOrThrow);
    }

    private MetadataReaderContext getMetadataReaderContext() {
        // A new context is built on every call, so it carries whichever data provider the
        // container holds at that moment rather than one captured earlier.
        return new MetadataReaderContext(providerContainer.getCurrentDataProvider(), abortedSource, call);
    }

    private Map<String, Object> getReadOverrides(DbObjectFqn fqn) {
        // An empty fqn or a space fqn means no project is in scope. Both override names are
        // therefore mapped to null, which HashMap allows, rather than being left out. Any deeper
        // fqn gets the project-scoped overrides from the SQL path generator.
        if (fqn.isEmpty() || fqn.isObject(FoundryEntityCategories.SPACES)) {
            // connecting with a database - need to wipe overrides
            var wipedOverrides = new HashMap<String, Object>();
            wipedOverrides.put(FoundryPlatformInfo.ROOT_ENTITY_CATEGORY.getOverrideName(), null);
            wipedOverrides.put(FoundryPlatformInfo.NEXT_TO_ROOT_ENTITY_CATEGORY.getOverrideName(), null);
            return wipedOverrides;
        } else {
            return FoundrySqlPathAndOverridesGenerator.getFoundryDbObjectInProjectOverrides(fqn);
        }
    }

    @Override
    public <T, M extends MetadataReader> T connectWithThrowingAnyExceptionAndRead(
            Function<M, T> reader) {
        return providerContainer.connectWithThrowingAnyExceptionAndRead(reader);
    }

    @Override
    public <M extends MetadataReader> void connectWithThrowingAnyExceptionAndRun(
            DbObjectFqn fqn, Consumer<M> runnable) {
        providerContainer.connectWithThrowingAnyExceptionAndRun(fqn, runnable);
    }

    @Override
    public <T, M extends MetadataReader> T connectAndRead(
            DbObjectFqn fqn, Function<Exception, T> connectionExceptionProcessor, Function<M, T> reader) {
        return providerContainer.connectAndRead(fqn, connectionExceptionProcessor, reader);
    }

    @Override
    public <R extends DbObjectFqnResult> List<R> groupByReadingContextAndRead(
            Collection<DbObjectFqn> fqns, GroupedFqnReader<R> reader) {
        // Both the connection key and the query-context key are the space/project fragment. For
        // example, two dataset fqns in the same project fall into one group and are read together,
        // while datasets in different projects form separate groups.
        return providerContainer.groupByConnectionAndQueryContextAndRead(
                fqns, reader,
                // Foundry is non-catalog product, so connecting with the project fragment.
                fqn -> fqn.getFragment(FoundryEntityCategories.SPACES, FoundryEntityCategories.PROJECTS),
                fqn -> fqn.getFragment(FoundryEntityCategories.SPACES, FoundryEntityCategories.PROJECTS));
    }

    @Override
    public ConnectedProduct getConnectedProduct() {
        // The checked SQLException is rethrown wrapped in QuabevelRuntimeException.
        try {
            // The checked SQLException from getProduct is rethrown wrapped in
            // QuabevelRuntimeException.
            return providerContainer.getCurrentDataProvider().getProduct();
        } catch (SQLException e) {
            throw new QuabevelRuntimeException(e);
        }
    }

    @Override
    public SqlIdentifierNormalizer getSqlIdentifierNormalizerOrThrow() {
        // The normalizer comes from the platform instance, which is given the user-input quoter
        // getter to build it with.
        return platformInstance.getOrCreateAndCacheSqlIdentifierNormalizer(platformInstance::getUserInputSqlQuoter);
    }

    @Override
    public Optional<DbObject> readByFqn(DbObjectFqn fqn) {
        // Reading any single object by fqn always throws; the message names the fqn's category.
        throw new QuabevelRuntimeException(Messages.getUnsupportedCategoryOnReadingSingleObjectMessage(fqn.getCategoryOrThrow()));
    }

    @Override
    public List<DbObject> readByFqns(Collection<DbObjectFqn> fqns) {
        if (fqns.isEmpty()) {
            return List.of();
        }
        // The last element of the category path derived from the fqns decides the case. For
        // example, a path of spaces, projects, datasets yields datasets and is accepted, while one
        // ending in projects throws.
        List<EntityCategory> categoryPath = DbObjectUtil.getListPathOrThrow(fqns);
        EntityCategory category = categoryPath.get(categoryPath.size() - 1);
        // only datasets can be read in batch
        if (category.is(FoundryEntityCategories.DATASETS)) {
            return DbObjectUtil.castToDbObjectList(readDatasetsByFqns(fqns));
        } else {
            throw new QuabevelRuntimeException(Messages.getUnsupportedCategoryOnReadingObjectsInBatchMessage(category));
        }
    }

    /**
     * Builds one FoundryDataset per fqn in input order without contacting the server, so a batch
     * read does not check that the datasets exist.
     */
    private List<FoundryDataset> readDatasetsByFqns(Collection<DbObjectFqn> fqns) {
        // the fqns already identify the datasets, so no query is needed
        return fqns.stream()
                .map(FoundryDataset::new)
                .toList();
    }

    @Override
    public void cacheComponentsBeforeGeneratingScript(
            List<ObjectWithSelectedComponents> objectsWithSelectedComponents, SqlKind sqlKind) {
        // no components to cache
    }

    @Override
    public List<ComponentDbObject> readComponentsByFqn(DbObjectFqn fqn, EntityCategory componentCategory) {
        // Returns a new mutable list holding the dataset's columns; reading them also reports them
        // to the observer through readObjectColumns.
        if (componentCategory.is(EntityCategory.TABLE_COLUMNS)) {
            // a Dataset is the columned object in Foundry, so its "Columns"
            // component is its schema
            return new ArrayList<>(readObjectColumns(fqn));
        } else {
            throw new QuabevelRuntimeException(Messages.getUnsupportedComponentCategoryMessage(componentCategory));
        }
    }

    @Override
    public void triggerIndexRefresh() {
        notifier.triggerIndexRefresh();
    }

    @Override
    public FoundryServerProperties readServerProperties() {
        return FoundryServerReader.readServerProperties(getMetadataReaderContext());
    }

    @Override
    public SqlQuoter getSqlQuoter() {
        return platformInstance.getUserInputSqlQuoter();
    }

    @Override
    public List<FoundrySpace> readSpaces() {
        // A null parent reports the spaces as the root level of the tree.
        return onObjectChildrenRead(null, FoundryEntityCategories.SPACES,
                sortDbObjects(FoundryNamespaceReader.readSpaces(getMetadataReaderContext())));
    }

    @Override
    public List<FoundryProject> readProjectsForSpace(DbObjectFqn spaceFqn) {
        return onObjectChildrenRead(spaceFqn, FoundryEntityCategories.PROJECTS,
                sortDbObjects(FoundryNamespaceReader.readProjectsForSpace(spaceFqn, getMetadataReaderContext())));
    }

    @Override
    public Map<FoundrySpace, List<FoundryProject>> readProjectsBySpace() {
        // One bulk read supplies both levels. The spaces are reported under the root, then each
        // space's projects are reported under that space's fqn, and the map is returned as the
        // namespace reader built it.
        var projectsBySpace = FoundryNamespaceReader.readProjectsBySpace(getMetadataReaderContext());
        // the bulk list discovers which spaces and projects exist at once, so cache both levels
        onObjectChildrenRead(null, FoundryEntityCategories.SPACES, sortDbObjects(new ArrayList<>(projectsBySpace.keySet())));
        projectsBySpace.forEach((space, projects) -> onObjectChildrenRead(space.getFqn(), FoundryEntityCategories.PROJECTS,
                sortDbObjects(projects)));
        return projectsBySpace;
    }

    @Override
    public List<FoundryFolder> readFoldersForParent(DbObjectFqn parentFqn) {
        // On the first call for a project, the cache reads that project's datasets once and folds
        // them into a folder tree. Later calls for that project, or for any folder in it, are
        // answered from memory.
        return getProjectCache().childFolders(parentFqn);
    }

    @Override
    public FoundryProjectOrFolderContent readProjectOrFolderContent(DbObjectFqn parentFqn) {
        // Comes from the same cached project tree: the node's direct datasets plus the number of
        // its child folders.
        return getProjectCache().projectOrFolderContent(parentFqn);
    }

    @Override
    public List<FoundryDataset> readDatasetsForParent(DbObjectFqn parentFqn) {
        // Returns only the datasets directly under the given project or folder, not those in
        // nested folders.
        return getProjectCache().datasets(parentFqn);
    }

    @Override
    public boolean datasetExists(DbObjectFqn datasetFqn) {
        var exists = FoundryDatasetReader.datasetExists(datasetFqn, getMetadataReaderContext());
        // Only a missing dataset is reported, as a read with a null object, so the observer learns
        // of its absence; an existing dataset is not reported here.
        if (!exists) {
            notifier.onObjectRead(datasetFqn, null);
        }
        return exists;
    }

    private FoundryProjectMetadataCache getProjectCache() {
        if (projectCache == null) {
            // The cache receives a context supplier rather than a context, so each later project
            // read uses the data provider current at that time.
            projectCache = new FoundryProjectMetadataCache(this::getMetadataReaderContext, notifier);
        }
        return projectCache;
    }

    @Override
    public List<FoundryColumn> readObjectColumns(DbObjectFqn datasetFqn) {
        // Columns are reported to the observer as children of the dataset under the table-columns
        // category.
        return onObjectChildrenRead(datasetFqn, EntityCategory.TABLE_COLUMNS,
                FoundryColumnReader.readObjectColumns(datasetFqn, getMetadataReaderContext()));
    }

    @Override
    public Map<DbObjectFqn, List<FoundryColumn>> readColumnsForObjectsWithColumns(List<DbObjectFqn> datasetFqns) {
        var columnsByDataset = FoundryColumnReader.readColumnsForObjectList(datasetFqns, getMetadataReaderContext());
        // Each dataset's columns are reported separately. The lists the observer returns are
        // discarded here, so callers receive the map exactly as the column reader built it.
        columnsByDataset.forEach((datasetFqn, columns) ->
                onObjectChildrenRead(datasetFqn, EntityCategory.TABLE_COLUMNS, columns));
        return columnsByDataset;
    }

    @Override
    public Map<DbObjectFqn, List<FoundryColumn>> readColumnsForProject(DbObjectFqn projectFqn) {
        var columnsByDataset = FoundryColumnReader.readColumnsForProject(projectFqn, getMetadataReaderContext());
        // Each dataset in the project has its columns reported separately, and, as with the list
        // read above, the map from the column reader is returned unchanged.
        columnsByDataset.forEach((datasetFqn, columns) ->
                onObjectChildrenRead(datasetFqn, EntityCategory.TABLE_COLUMNS, columns));
        return columnsByDataset;
    }

    private <O extends DbObject> List<O> onObjectChildrenRead(
            @Nullable DbObjectFqn parent, EntityCategory category, List<O> objects) {
        // The observer's returned list is what callers receive, so it decides the final list
        // contents.
        return notifier.onObjectChildrenRead(parent, category, objects);
    }
}
