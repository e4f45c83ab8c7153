/*
 * Implements MySqlMetadataReader by delegating each read to static reader helpers for databases,
 * objects with columns, columns, constraints and indexes, triggers and server properties. Each
 * read gets a fresh MetadataReaderContext built from the container's current data provider, the
 * optional abort source and the call. Results of most reads pass through the notifier before they
 * are returned; constraints and indexes, object counts and server properties do not. Connection
 * handling is left to MetadataReaderDataProviderContainer, which is built with this reader. The
 * constructor registers the normalizer supplier with the notifier.
 */
package com.quabevel.pro.platform.mysql.infrastructure.reader;

import com.quabevel.pro.common.connectedproduct.ConnectedProduct;
import com.quabevel.pro.common.exceptions.QuabevelRuntimeException;
import com.quabevel.pro.common.utils.CommonStringUtils;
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
import com.quabevel.pro.platform.commonapi.identifier.DbObjectName;
import com.quabevel.pro.platform.commonapi.identifier.DbObjectNameUtil;
import com.quabevel.pro.platform.commonapi.identifier.SqlIdentifierNormalizer;
import com.quabevel.pro.platform.commonapi.identifier.SqlQuoter;
import com.quabevel.pro.platform.commonapi.model.EntityCategory;
import com.quabevel.pro.platform.commonapi.query.execution.DataProvider;
import com.quabevel.pro.platform.commonapi.sql.sqlgenerator.SqlKind;
import com.quabevel.pro.platform.mysql.core.MySqlEntityCategories;
import com.quabevel.pro.platform.mysql.core.MySqlPlatformInstance;
import com.quabevel.pro.platform.mysql.core.model.MySqlDatabase;
import com.quabevel.pro.platform.mysql.core.model.objectwithcolumns.MySqlColumn;
import com.quabevel.pro.platform.mysql.core.model.objectwithcolumns.MySqlTable;
import com.quabevel.pro.platform.mysql.core.model.objectwithcolumns.MySqlTableConstraintsAndIndexes;
import com.quabevel.pro.platform.mysql.core.model.objectwithcolumns.MySqlView;
import com.quabevel.pro.platform.mysql.core.model.objectwithcolumns.constraint.MySqlForeignKey;
import com.quabevel.pro.platform.mysql.core.model.objectwithcolumns.trigger.MySqlTrigger;
import com.quabevel.pro.platform.mysql.core.model.property.MySqlServerProperties;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.annotation.Nullable;

public class MySqlMetadataReaderImpl implements MySqlMetadataReader {
    private final MySqlPlatformInstance platformInstance;
    /**
     * May be null; it is handed unchanged into every context and into the direct getSingleValue
     * call.
     */
    @Nullable
    private final AbortedSource abortedSource;
    private final MetadataReaderCall call;
    private final MetadataReaderObserver notifier;
    /**
     * Source of the current data provider for every query this reader runs, and the target of all
     * connect calls.
     */
    private final MetadataReaderDataProviderContainer providerContainer;

    public MySqlMetadataReaderImpl(MySqlPlatformInstance platformInstance, @Nullable AbortedSource abortedSource,
                                   MetadataReaderCall call, MetadataReaderObserver notifier) {
        this.platformInstance = platformInstance;
        this.abortedSource = abortedSource;
        this.call = call;
        this.notifier = notifier;
        // The container gets a function mapping every fqn to an empty map and a reference to this
        // reader.
        this.providerContainer = new MetadataReaderDataProviderContainer(platformInstance, fqn -> Map.of(), this);
        // Registered as a method reference, so no normalizer is built here; it is produced through
        // the platform instance only when the notifier calls the supplier.
        this.notifier.setNormalizerSupplier(this::getSqlIdentifierNormalizerOrThrow);
    }

    /**
     * Built anew on each call, so a read always uses whichever data provider the container holds
     * at that moment.
     */
    private MetadataReaderContext getMetadataReaderContext() {
        return new MetadataReaderContext(providerContainer.getCurrentDataProvider(), abortedSource, call);
    }

    @Override
    public <T, M extends MetadataReader> T connectWithThrowingAnyExceptionAndRead(Function<M, T> reader) {
        return providerContainer.connectWithThrowingAnyExceptionAndRead(reader);
    }

    @Override
    public <M extends MetadataReader> void connectWithThrowingAnyExceptionAndRun(DbObjectFqn fqn, Consumer<M> runnable) {
        providerContainer.connectWithThrowingAnyExceptionAndRun(fqn, runnable);
    }

    @Override
    public <T, M extends MetadataReader> T connectAndRead(DbObjectFqn fqn, Function<Exception, T> connectionExceptionProcessor,
                                                          Function<M, T> reader) {
        return providerContainer.connectAndRead(fqn, connectionExceptionProcessor, reader);
    }

    @Override
    public <R extends DbObjectFqnResult> List<R> groupByReadingContextAndRead(Collection<DbObjectFqn> fqns, GroupedFqnReader<R> reader) {
        // Every fqn is given the same EMPTY_FQN as its connection key, and the query-context key
        // is the fqn's database-category fragment, so grouping here separates fqns only by
        // database.
        return providerContainer.groupByConnectionAndQueryContextAndRead(fqns, reader, fqn -> DbObjectFqn.EMPTY_FQN,
            fqn -> fqn.getFragment(MySqlEntityCategories.MYSQL_DATABASE_CATEGORY_SET));
    }

    @Override
    public ConnectedProduct getConnectedProduct() {
        // The interface method declares no checked exception, so SQLException is rethrown as
        // QuabevelRuntimeException.
        try {
            return providerContainer.getCurrentDataProvider().getProduct();
        } catch (SQLException e) {
            throw new QuabevelRuntimeException(e);
        }
    }

    @Override
    public Optional<DbObjectName> readCurrentDatabase() {
        DataProvider provider = providerContainer.getCurrentDataProvider();
        // MySQL returns NULL for DATABASE() when no default database is selected; blank names are
        // filtered out as well, and a remaining name is parsed with the connection's cached
        // quoter.
        return provider.getSingleValue("SELECT DATABASE()", abortedSource)
            .filter(name -> !CommonStringUtils.isBlank(name))
            .map(name -> DbObjectNameUtil.readDbObjectName(name, provider.getOrCreateAndCacheSqlQuoter()));
    }

    @Override
    public SqlIdentifierNormalizer getSqlIdentifierNormalizerOrThrow() {
        // The platform instance caches the normalizer; the quoter supplier is only consulted when
        // it has to create one.
        return platformInstance.getOrCreateAndCacheSqlIdentifierNormalizer(
            () -> providerContainer.getCurrentDataProvider().getOrCreateAndCacheSqlQuoter());
    }

    @Override
    public Optional<DbObject> readByFqn(DbObjectFqn fqn) {
        // The notifier is told about the lookup even when nothing was found, in which case it
        // receives null.
        Optional<DbObject> object = doReadByFqn(fqn);
        onObjectRead(fqn, object.orElse(null));
        return object;
    }

    @Override
    public List<DbObject> readByFqns(Collection<DbObjectFqn> fqns) {
        // An empty collection returns at once, so getListPathOrThrow never sees an empty input and
        // no notification is sent.
        if (fqns.isEmpty()) return List.of();
        return onObjectsRead(fqns, doReadByFqns(fqns));
    }

    private Optional<DbObject> doReadByFqn(DbObjectFqn fqn) {
        // Categories are tested in a fixed order: database, table, view, then constraint-or-index,
        // and the first match wins; flatMap(Optional::of) only widens the Optional's element type
        // to DbObject.
        if (fqn.isObject(MySqlEntityCategories.MYSQL_DATABASE_CATEGORIES)) return MySqlDatabaseReader.readDatabase(fqn,
            getMetadataReaderContext()).flatMap(Optional::of);
        if (fqn.isObject(MySqlEntityCategories.MYSQL_TABLE_CATEGORIES)) return MySqlObjectWithColumnsReader.readTable(fqn,
            getMetadataReaderContext()).flatMap(Optional::of);
        if (fqn.isObject(MySqlEntityCategories.MYSQL_VIEW_CATEGORIES)) return MySqlObjectWithColumnsReader.readView(fqn,
            getMetadataReaderContext()).flatMap(Optional::of);
        // No single-object constraint or index reader is used; the batch reader runs with a
        // one-element list and its first result is taken, giving empty when it returns nothing.
        if (fqn.isObject(MySqlEntityCategories.MYSQL_CONSTRAINT_AND_INDEX_CATEGORIES)) return MySqlConstraintAndIndexReader.readByFqns(List.of(fqn),
            getMetadataReaderContext()).stream().findFirst();

        // Any other category, such as columns or triggers, cannot be read singly here and raises
        // an exception.
        throw new QuabevelRuntimeException(Messages.getUnsupportedCategoryOnReadingSingleObjectMessage(fqn.getCategoryOrThrow()));
    }

    private List<DbObject> doReadByFqns(Collection<DbObjectFqn> fqns) {
        // All fqns must share one category path, otherwise getListPathOrThrow throws; the last
        // entry of that path is the category of the objects being read.
        List<EntityCategory> categoryPath = DbObjectUtil.getListPathOrThrow(fqns);
        EntityCategory category = categoryPath.get(categoryPath.size() - 1);
        if (category.is(MySqlEntityCategories.MYSQL_TABLE_CATEGORIES)) return DbObjectUtil.castToDbObjectList(
            MySqlObjectWithColumnsReader.readTablesByFqns(List.copyOf(fqns), getMetadataReaderContext()));
        if (category.is(MySqlEntityCategories.MYSQL_VIEW_CATEGORIES)) return DbObjectUtil.castToDbObjectList(
            MySqlObjectWithColumnsReader.readViewsByFqns(List.copyOf(fqns), getMetadataReaderContext()));
        // Column results come keyed by owning object; the per-object lists are flattened into one
        // list in the map's iteration order.
        if (category.is(EntityCategory.TABLE_COLUMNS)) return DbObjectUtil.castToDbObjectList(
            MySqlColumnReader.readColumnsForObjectList(List.copyOf(fqns), getMetadataReaderContext()).values().stream()
                .flatMap(Collection::stream).toList());
        if (category.is(MySqlEntityCategories.MYSQL_CONSTRAINT_AND_INDEX_CATEGORIES)) return MySqlConstraintAndIndexReader.readByFqns(List.copyOf(fqns),
            getMetadataReaderContext());

        // Databases and triggers are not among the batch categories, so they end here with an
        // exception.
        throw new QuabevelRuntimeException(Messages.getUnsupportedCategoryOnReadingObjectsInBatchMessage(category));
    }

    private DbObject onObjectRead(DbObjectFqn fqn, DbObject object) {
        return notifier.onObjectRead(fqn, object);
    }

    private <O extends DbObject> List<O> onObjectsRead(Collection<DbObjectFqn> fqns, List<O> objects) {
        return notifier.onObjectsRead(fqns, objects);
    }

    @Override
    public void cacheComponentsBeforeGeneratingScript(List<ObjectWithSelectedComponents> objectsWithSelectedComponents,
                                                      SqlKind sqlKind) {
    }

    /**
     * Only TABLE_COLUMNS is supported; it goes through readObjectColumns, so the notifier sees the
     * columns, and the ArrayList copy widens the element type to ComponentDbObject.
     */
    @Override
    public List<ComponentDbObject> readComponentsByFqn(DbObjectFqn fqn, EntityCategory componentCategory) {
        if (componentCategory == EntityCategory.TABLE_COLUMNS) {
            return new ArrayList<>(readObjectColumns(fqn));
        }
        throw new QuabevelRuntimeException(Messages.getUnsupportedComponentCategoryMessage(componentCategory));
    }

    @Override
    public void triggerIndexRefresh() {
        notifier.triggerIndexRefresh();
    }

    @Override
    public List<MySqlDatabase> readDatabases() {
        // Databases have no parent, so null is passed as the parent fqn; the list is sorted before
        // the notifier sees it.
        return onObjectChildrenRead(null, EntityCategory.DATABASES,
            sortDbObjects(MySqlDatabaseReader.readDatabases(getMetadataReaderContext())));
    }

    @Override
    public List<MySqlTable> readTablesForDatabase(DbObjectFqn databaseFqn) {
        // A database whose category is SYSTEM_DATABASES has its tables reported to the notifier as
        // SYSTEM_TABLES; any other database uses TABLES.
        EntityCategory tableCategory = databaseFqn.getCategoryOrThrow().is(EntityCategory.SYSTEM_DATABASES) ?
            EntityCategory.SYSTEM_TABLES : EntityCategory.TABLES;

        return onObjectChildrenRead(databaseFqn, tableCategory,
            sortDbObjects(MySqlObjectWithColumnsReader.readTablesForDatabase(databaseFqn, getMetadataReaderContext())));
    }

    @Override
    public List<MySqlView> readViewsForDatabase(DbObjectFqn databaseFqn) {
        // The same system-or-user split as for tables, choosing between SYSTEM_VIEWS and VIEWS.
        EntityCategory viewCategory = databaseFqn.getCategoryOrThrow().is(EntityCategory.SYSTEM_DATABASES) ?
            EntityCategory.SYSTEM_VIEWS : EntityCategory.VIEWS;

        return onObjectChildrenRead(databaseFqn, viewCategory,
            sortDbObjects(MySqlObjectWithColumnsReader.readViewsForDatabase(databaseFqn, getMetadataReaderContext())));
    }

    @Override
    public List<MySqlColumn> readObjectColumns(DbObjectFqn objectFqn) {
        // Unlike tables and views, columns are not sorted, so they keep the order the column
        // reader returns.
        return onObjectChildrenRead(objectFqn, EntityCategory.TABLE_COLUMNS,
            MySqlColumnReader.readObjectColumns(objectFqn, getMetadataReaderContext()));
    }

    @Override
    public Map<DbObjectFqn, List<MySqlColumn>> readColumnsForObjectsWithColumns(List<DbObjectFqn> objectFqns) {
        Map<DbObjectFqn, List<MySqlColumn>> columnsByObject = MySqlColumnReader.readColumnsForObjectList(objectFqns,
            getMetadataReaderContext());
        // Each object's list is reported to the notifier separately; the notifier's return values
        // are discarded and the reader's own map is returned.
        columnsByObject.forEach((objectFqn, columns) -> onObjectChildrenRead(objectFqn, EntityCategory.TABLE_COLUMNS, columns));
        return columnsByObject;
    }

    @Override
    public MySqlTableConstraintsAndIndexes readConstraintsAndIndexes(DbObjectFqn tableFqn) {
        // This result is returned without any notifier call.
        return MySqlConstraintAndIndexReader.readForTable(tableFqn, getMetadataReaderContext());
    }

    @Override
    public List<MySqlTrigger> readTriggersForTable(DbObjectFqn tableFqn) {
        return onObjectChildrenRead(tableFqn, EntityCategory.TRIGGERS,
            MySqlTriggerReader.readForTable(tableFqn, getMetadataReaderContext()));
    }

    @Override
    public Map<DbObjectFqn, List<MySqlForeignKey>> readForeignKeysForTables(List<DbObjectFqn> tableFqns) {
        Map<DbObjectFqn, List<MySqlForeignKey>> foreignKeysByTable =
            MySqlConstraintAndIndexReader.readForeignKeysForTables(tableFqns, getMetadataReaderContext());
        // As with columns, one notification per table, and the reader's map is returned rather
        // than the notifier's results.
        foreignKeysByTable.forEach((tableFqn, foreignKeys) -> onObjectChildrenRead(tableFqn, EntityCategory.FOREIGN_KEYS,
            foreignKeys));
        return foreignKeysByTable;
    }

    @Override
    public Map<EntityCategory, Integer> readObjectCountForDatabase(DbObjectFqn databaseFqn) {
        // Counts are returned as read, with no notification.
        return MySqlObjectWithColumnsReader.readObjectCountForDatabase(databaseFqn, getMetadataReaderContext());
    }

    @Override
    public SqlQuoter getConnectionSqlQuoter() {
        return providerContainer.getCurrentDataProvider().getOrCreateAndCacheSqlQuoter();
    }

    @Override
    public MySqlServerProperties readServerProperties() {
        return MySqlServerReader.readServerProperties(getMetadataReaderContext());
    }

    private <O extends DbObject> List<O> onObjectChildrenRead(DbObjectFqn parent, EntityCategory category,
                                                              List<O> objects) {
        // Returns whatever list the notifier gives back, which is what the public read methods
        // return to callers.
        return notifier.onObjectChildrenRead(parent, category, objects);
    }
}
