/*
 * Serves catalog reads for a Redshift connection. Each call takes the current data provider from
 * the container and runs a catalog query or driver metadata call; list results are sorted and
 * passed to the notifier, and the notifier's returned list is what the caller gets. Table, view
 * and materialized-view reads go through RedshiftObjectWithColumnsReader, while databases, schemas
 * and columns are queried here. The server version is fetched once and cached, and isRedshift is
 * derived from it to gate the Redshift-only paths such as sizes. Categories not covered here end
 * in QuabevelRuntimeException.
 */
package com.quabevel.pro.platform.redshift.infrastructure.redshift.reader;

import static com.quabevel.pro.platform.commonapi.model.EntityCategory.DATABASES;
import static com.quabevel.pro.platform.commonapi.model.EntityCategory.MATERIALIZED_VIEWS;
import static com.quabevel.pro.platform.commonapi.model.EntityCategory.SCHEMAS;
import static com.quabevel.pro.platform.commonapi.model.EntityCategory.SYSTEM_MATERIALIZED_VIEWS;
import static com.quabevel.pro.platform.commonapi.model.EntityCategory.SYSTEM_TABLES;
import static com.quabevel.pro.platform.commonapi.model.EntityCategory.SYSTEM_VIEWS;
import static com.quabevel.pro.platform.commonapi.model.EntityCategory.TABLES;
import static com.quabevel.pro.platform.commonapi.model.EntityCategory.TABLE_COLUMNS;
import static com.quabevel.pro.platform.commonapi.model.EntityCategory.VIEWS;

import com.quabevel.pro.common.connectedproduct.ConnectedProduct;
import com.quabevel.pro.common.exceptions.QuabevelRuntimeException;
import com.quabevel.pro.platform.api.infrastructure.MetadataReaderContext;
import com.quabevel.pro.platform.api.infrastructure.GroupedFqnReader;
import com.quabevel.pro.platform.api.infrastructure.reader.Messages;
import com.quabevel.pro.platform.api.infrastructure.reader.MetadataReader;
import com.quabevel.pro.platform.api.infrastructure.reader.MetadataReaderDataProviderContainer;
import com.quabevel.pro.platform.api.infrastructure.reader.ObjectWithSelectedComponents;
import com.quabevel.pro.platform.api.model.ColumnUtil;
import com.quabevel.pro.platform.api.model.DbObject;
import com.quabevel.pro.platform.api.model.DbObjectUtil;
import com.quabevel.pro.platform.api.model.fqn.DbObjectFqn;
import com.quabevel.pro.platform.api.model.fqn.DbObjectFqnResult;
import com.quabevel.pro.platform.api.model.fqn.FqnComponent;
import com.quabevel.pro.platform.commonapi.sql.sqlgenerator.SqlKind;
import com.quabevel.pro.platform.commonapi.MetadataReaderCall;
import com.quabevel.pro.platform.commonapi.MetadataReaderObserver;
import com.quabevel.pro.platform.commonapi.abort.AbortedSource;
import com.quabevel.pro.platform.commonapi.identifier.DbObjectName;
import com.quabevel.pro.platform.commonapi.identifier.DbObjectNameUtil;
import com.quabevel.pro.platform.commonapi.identifier.SqlIdentifierNormalizer;
import com.quabevel.pro.platform.commonapi.model.EntityCategory;
import com.quabevel.pro.platform.redshift.core.RedshiftPlatformInstance;
import com.quabevel.pro.platform.redshift.core.model.RedshiftDatabase;
import com.quabevel.pro.platform.redshift.core.model.RedshiftLibrary;
import com.quabevel.pro.platform.redshift.core.model.datashare.DbObjectNameWithCount;
import com.quabevel.pro.platform.redshift.core.model.datashare.RedshiftInboundDataShare;
import com.quabevel.pro.platform.redshift.core.model.datashare.RedshiftOutboundDataShare;
import com.quabevel.pro.platform.redshift.core.model.datashare.consumer.RedshiftDataShareConsumer;
import com.quabevel.pro.platform.redshift.core.model.datashare.consumer.RedshiftDataShareConsumerKind;
import com.quabevel.pro.platform.redshift.core.model.datashare.grant.RedshiftDataShareGrant;
import com.quabevel.pro.platform.redshift.core.model.datashare.grant.RedshiftGranteeKind;
import com.quabevel.pro.platform.redshift.core.model.objectwithcolumns.RedshiftColumn;
import com.quabevel.pro.platform.redshift.core.model.objectwithcolumns.external.RedshiftExternalTable;
import com.quabevel.pro.platform.redshift.core.model.objectwithcolumns.external.RedshiftExternalTablePartitionValue;
import com.quabevel.pro.platform.redshift.core.model.objectwithcolumns.regular.RedshiftMaterializedView;
import com.quabevel.pro.platform.redshift.core.model.objectwithcolumns.regular.RedshiftTable;
import com.quabevel.pro.platform.redshift.core.model.objectwithcolumns.regular.RedshiftView;
import com.quabevel.pro.platform.redshift.core.model.objectwithcolumns.regular.constraint.constraint.RedshiftForeignKey;
import com.quabevel.pro.platform.redshift.core.model.objectwithcolumns.regular.constraint.constraint.RedshiftTableConstraints;
import com.quabevel.pro.platform.redshift.core.model.objectwithcolumns.shared.RedshiftSharedTable;
import com.quabevel.pro.platform.redshift.core.model.objectwithcolumns.shared.RedshiftSharedView;
import com.quabevel.pro.platform.redshift.core.model.routine.regular.RedshiftAggregateFunction;
import com.quabevel.pro.platform.redshift.core.model.routine.regular.RedshiftScalarFunction;
import com.quabevel.pro.platform.redshift.core.model.routine.regular.RedshiftStoredProcedure;
import com.quabevel.pro.platform.redshift.core.model.routine.regular.RedshiftTableFunction;
import com.quabevel.pro.platform.redshift.core.model.routine.shared.RedshiftSharedScalarFunction;
import com.quabevel.pro.platform.redshift.core.model.schema.RedshiftSchema;
import com.quabevel.pro.platform.redshift.core.model.security.RedshiftUser;
import com.quabevel.pro.platform.redshift.core.model.security.RedshiftUserGroup;
import com.quabevel.pro.platform.redshift.core.model.server.RedshiftServer;
import com.quabevel.pro.platform.redshift.infrastructure.redshift.reader.objectwithcolumns.regular.RedshiftObjectWithColumnsReader;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.annotation.Nullable;

/**
 * Reads the catalog through the connection's data provider; lists are handed to the notifier (the object index)
 * before callers get them. The Redshift-only system views (stv_*, svv_*) are read only when the server is
 * Redshift; the catalog parts that no reader of this plug-in covers throw.
 */
public class RedshiftMetadataReaderImpl implements RedshiftMetadataReader {
    /**
     * Supplies per-fqn overrides to the container and holds the cached identifier normalizer.
     */
    private final RedshiftPlatformInstance platformInstance;
    /**
     * May be null. It is handed unchanged to every query and context built here.
     */
    @Nullable
    private final AbortedSource abortedSource;
    /**
     * Passed into every context together with the current provider.
     */
    private final MetadataReaderCall call;
    /**
     * Receives every list read here, and its returned lists are what most read methods hand back.
     */
    private final MetadataReaderObserver notifier;
    /**
     * Owns the data providers: context(), rows() and readServer all pull the current one from it.
     */
    private final MetadataReaderDataProviderContainer providerContainer;
    /**
     * Null until readServer first runs. After that it holds the reported version text, or an empty
     * string when the query returns no value. The empty string is cached too, so the query is
     * never repeated.
     */
    private String serverVersion;

    public RedshiftMetadataReaderImpl(RedshiftPlatformInstance platformInstance, @Nullable AbortedSource abortedSource,
                                      MetadataReaderCall call, MetadataReaderObserver notifier) {
        this.platformInstance = platformInstance;
        this.abortedSource = abortedSource;
        this.call = call;
        this.notifier = notifier;
        // The container gets the instance's override lookup and this reader itself; every provider
        // and connect helper used below comes from it.
        this.providerContainer = new MetadataReaderDataProviderContainer(platformInstance,
                platformInstance::getOverridesForFqn, this);
        // A method reference, so the normalizer is looked up only when the notifier calls it, not
        // during construction.
        this.notifier.setNormalizerSupplier(this::getSqlIdentifierNormalizerOrThrow);
    }

    /**
     * Built fresh on each call so that it wraps whichever data provider is current. Methods that
     * need several lookups take one context and reuse it.
     */
    private MetadataReaderContext context() {
        return new MetadataReaderContext(providerContainer.getCurrentDataProvider(), abortedSource, call);
    }

    /**
     * Whether the server is Redshift, whose system views the catalog queries may use; read once per reader.
     */
    private boolean isRedshift() {
        // Calls readServer, so the first check on a reader may issue SELECT version(), and later
        // checks reuse the cached text. An empty version makes this false.
        return readServer().version().contains("Redshift");
    }

    /**
     * The connect helpers delegate unchanged to the container, which owns connection handling;
     * this reader adds nothing around them.
     */
    @Override
    public <T, M extends MetadataReader> T connectWithThrowingAnyExceptionAndRead(Function<M, T> reader) {
        return providerContainer.connectWithThrowingAnyExceptionAndRead(reader);
    }

    @Override
    public <M extends MetadataReader> void connectWithThrowingAnyExceptionAndRun(DbObjectFqn fqn,
                                                                                 Consumer<M> runnable) {
        providerContainer.connectWithThrowingAnyExceptionAndRun(fqn, runnable);
    }

    @Override
    public <T, M extends MetadataReader> T connectAndRead(DbObjectFqn fqn,
                                                          Function<Exception, T> connectionExceptionProcessor,
                                                          Function<M, T> reader) {
        return providerContainer.connectAndRead(fqn, connectionExceptionProcessor, reader);
    }

    @Override
    public <R extends DbObjectFqnResult> List<R> groupByReadingContextAndRead(Collection<DbObjectFqn> fqns,
                                                                             GroupedFqnReader<R> reader) {
        // Connections are grouped by the database fragment and query contexts by database plus
        // schema. For example, db1.s1.t, db1.s2.u and db2.s1.v span two databases and three schema
        // contexts.
        return providerContainer.groupByConnectionAndQueryContextAndRead(fqns, reader,
                fqn -> fqn.getFragment(DATABASES), fqn -> fqn.getFragment(DATABASES, SCHEMAS));
    }

    @Override
    public ConnectedProduct getConnectedProduct() {
        try {
            // The checked SQLException from the provider is rethrown unchecked, with the original
            // kept as the cause.
            return providerContainer.getCurrentDataProvider().getProduct();
        } catch (SQLException e) {
            throw new QuabevelRuntimeException(e);
        }
    }

    @Override
    public SqlIdentifierNormalizer getSqlIdentifierNormalizerOrThrow() {
        // The quoter supplier reads from the current data provider only when the instance invokes
        // it.
        return platformInstance.getOrCreateAndCacheSqlIdentifierNormalizer(
                () -> providerContainer.getCurrentDataProvider().getOrCreateAndCacheSqlQuoter());
    }

    @Override
    public Optional<DbObject> readByFqn(DbObjectFqn fqn) {
        Optional<DbObject> object;
        // Dispatches on the fqn's own category. Each branch asks isRedshift before reading, and
        // widens the typed result to DbObject.
        if (fqn.isObject(TABLES, SYSTEM_TABLES)) {
            object = RedshiftObjectWithColumnsReader.readTable(fqn, isRedshift(), context()).map(DbObject.class::cast);
        } else if (fqn.isObject(VIEWS, SYSTEM_VIEWS)) {
            object = RedshiftObjectWithColumnsReader.readView(fqn, isRedshift(), context()).map(DbObject.class::cast);
        } else if (fqn.isObject(MATERIALIZED_VIEWS, SYSTEM_MATERIALIZED_VIEWS)) {
            object = RedshiftObjectWithColumnsReader.readMaterializedView(fqn, isRedshift(), context())
                    .map(DbObject.class::cast);
        } else {
            // An unsupported category throws before the notifier hears about it.
            throw new QuabevelRuntimeException(
                    Messages.getUnsupportedCategoryOnReadingSingleObjectMessage(fqn.getCategoryOrThrow()));
        }
        // A missing object is reported as null, so the notifier also learns about its absence.
        notifier.onObjectRead(fqn, object.orElse(null));
        return object;
    }

    @Override
    public List<DbObject> readByFqns(Collection<DbObjectFqn> fqns) {
        // An empty request returns at once, with no connection, no version query and no
        // notification.
        if (fqns.isEmpty()) {
            return List.of();
        }
        // The last element of the path that DbObjectUtil derives from the fqns picks the branch; a
        // path ending in VIEWS, for example, reads views.
        List<EntityCategory> categoryPath = DbObjectUtil.getListPathOrThrow(fqns);
        EntityCategory category = categoryPath.get(categoryPath.size() - 1);
        List<DbObject> objects;
        if (category.is(TABLES, SYSTEM_TABLES)) {
            // List.copyOf gives the readers an immutable list and rejects null elements.
            // Materialized views have no batch branch and fall through to the exception.
            objects = DbObjectUtil.castToDbObjectList(RedshiftObjectWithColumnsReader.readTablesByFqns(
                    List.copyOf(fqns), false, isRedshift(), context()));
        } else if (category.is(VIEWS, SYSTEM_VIEWS)) {
            objects = DbObjectUtil.castToDbObjectList(RedshiftObjectWithColumnsReader.readViewsByFqns(
                    List.copyOf(fqns), isRedshift(), context()));
        } else {
            throw new QuabevelRuntimeException(Messages.getUnsupportedCategoryOnReadingObjectsInBatchMessage(category));
        }
        // The caller gets the notifier's returned list rather than the raw list.
        return notifier.onObjectsRead(fqns, objects);
    }

    /**
     * Components are read when asked for, so nothing is prepared.
     */
    @Override
    public void cacheComponentsBeforeGeneratingScript(List<ObjectWithSelectedComponents> objectsWithSelectedComponents,
                                                      SqlKind sqlKind) {
    }

    @Override
    public void triggerIndexRefresh() {
        notifier.triggerIndexRefresh();
    }

    @Override
    public RedshiftServer readServer() {
        // Only the first call queries the server; each call wraps the cached text in a new
        // RedshiftServer.
        if (serverVersion == null) {
            serverVersion = providerContainer.getCurrentDataProvider().getSingleValue("SELECT version()", abortedSource)
                    .orElse("");
        }
        return new RedshiftServer(serverVersion);
    }

    /**
     * Databases sit at the root of the tree, so the notifier receives a null parent.
     */
    @Override
    public List<RedshiftDatabase> readDatabases() {
        // Each name becomes a DbObjectName through the current provider's quoter. The query keeps
        // only databases that accept connections and are not templates.
        var quoter = context().getQuoter();
        return notifier.onObjectChildrenRead(null, DATABASES, sortDbObjects(rows(
                "SELECT datname FROM pg_catalog.pg_database WHERE datallowconn AND NOT datistemplate").stream()
                .map(name -> new RedshiftDatabase(new DbObjectFqn(
                        new FqnComponent(DbObjectNameUtil.readDbObjectName(name, quoter), DATABASES))))
                .toList()));
    }

    /**
     * Other sessions' temporary schemas and the storage of large values are left out.
     */
    @Override
    public List<RedshiftSchema> readSchemas(DbObjectFqn databaseFqn) {
        // Schema fqns are built with RedshiftSchema.fqn under the given database, which runs the
        // database-then-schema verify.
        var quoter = context().getQuoter();
        // Backslash is LIKE's default escape, so the escaped underscores in pg\_temp\_% match only
        // literal underscores. pg_temp_3 and pg_toast_temp_1 are dropped, while pg_catalog and
        // public stay.
        return notifier.onObjectChildrenRead(databaseFqn, SCHEMAS, sortDbObjects(rows(
                "SELECT nspname FROM pg_catalog.pg_namespace "
                        + "WHERE nspname NOT LIKE 'pg\\_temp\\_%' AND nspname NOT LIKE 'pg\\_toast%'").stream()
                .map(name -> new RedshiftSchema(RedshiftSchema.fqn(databaseFqn,
                        DbObjectNameUtil.readDbObjectName(name, quoter), SCHEMAS)))
                .toList()));
    }

    private List<String> rows(String sql) {
        // Reads column 1 of each row as a String, so any query passed here must select a single
        // text column first.
        return providerContainer.getCurrentDataProvider().getSingleResultRows(sql, abortedSource).stream()
                .map(row -> (String) row.getByIndex(0)).toList();
    }

    @Override
    public Optional<Map<DbObjectName, Long>> readDatabaseSizes() {
        // Every size read is gated by isRedshift. On other servers, Optional.empty tells callers
        // that sizes are unavailable, which is different from a size of zero.
        return isRedshift() ? Optional.of(RedshiftEntitySizeReader.getDatabaseSizes(context())) : Optional.empty();
    }

    @Override
    public Optional<Long> readDatabaseSize(DbObjectFqn databaseFqn) {
        // The single-object variants pass the size reader's Optional through, so even a Redshift
        // server can yield empty.
        return isRedshift() ? RedshiftEntitySizeReader.getDatabaseSize(databaseFqn, context()) : Optional.empty();
    }

    @Override
    public Optional<Map<DbObjectName, Long>> readSchemaSizes() {
        return isRedshift() ? Optional.of(RedshiftEntitySizeReader.getSchemaSizes(context())) : Optional.empty();
    }

    @Override
    public Optional<Long> readSchemaSize(DbObjectFqn schemaFqn) {
        return isRedshift() ? RedshiftEntitySizeReader.getSchemaSize(schemaFqn, context()) : Optional.empty();
    }

    @Override
    public Optional<Map<DbObjectName, Long>> readObjectSizes(DbObjectFqn schemaFqn) {
        // Object sizes are keyed by object name within the given schema.
        return isRedshift() ? Optional.of(RedshiftEntitySizeReader.getObjectSizes(schemaFqn, context()))
                : Optional.empty();
    }

    @Override
    public Optional<Map<DbObjectName, Long>> readObjectSizes(DbObjectFqn schemaFqn, List<DbObjectName> objectNames) {
        return isRedshift() ? Optional.of(RedshiftEntitySizeReader.getObjectSizes(schemaFqn, objectNames, context()))
                : Optional.empty();
    }

    @Override
    public Optional<Long> readObjectSize(DbObjectFqn objectFqn) {
        return isRedshift() ? RedshiftEntitySizeReader.getObjectSize(objectFqn, context()) : Optional.empty();
    }

    @Override
    public Map<EntityCategory, Integer> readObjectWithColumnsCount(DbObjectFqn schemaFqn) {
        // Counts per category come straight from the object reader and are not passed to the
        // notifier.
        return RedshiftObjectWithColumnsReader.readObjectWithColumnsCount(schemaFqn, isRedshift(), context());
    }

    @Override
    public List<RedshiftTable> readTablesForSchema(DbObjectFqn schemaFqn) {
        // A system schema files its tables under SYSTEM_TABLES: pg_catalog gives SYSTEM_TABLES,
        // while public gives TABLES.
        return notifier.onObjectChildrenRead(schemaFqn, RedshiftSchema.isRedshiftSystemSchema(schemaFqn)
                        ? SYSTEM_TABLES : TABLES,
                sortDbObjects(RedshiftObjectWithColumnsReader.readTablesForSchema(schemaFqn, isRedshift(), context())));
    }

    @Override
    public List<RedshiftView> readViewsForSchema(DbObjectFqn schemaFqn) {
        return notifier.onObjectChildrenRead(schemaFqn, RedshiftSchema.isRedshiftSystemSchema(schemaFqn)
                        ? SYSTEM_VIEWS : VIEWS,
                sortDbObjects(RedshiftObjectWithColumnsReader.readViewsForSchema(schemaFqn, isRedshift(), context())));
    }

    @Override
    public List<RedshiftMaterializedView> readMaterializedViewsForSchema(DbObjectFqn schemaFqn) {
        // Materialized views in system schemas go under SYSTEM_MATERIALIZED_VIEWS, and the reader
        // gets the same isRedshift flag as the other object reads.
        return notifier.onObjectChildrenRead(schemaFqn, RedshiftSchema.isRedshiftSystemSchema(schemaFqn)
                        ? SYSTEM_MATERIALIZED_VIEWS : MATERIALIZED_VIEWS,
                sortDbObjects(RedshiftObjectWithColumnsReader.readMaterializedViewsForSchema(schemaFqn, isRedshift(),
                        context())));
    }

    @Override
    public List<RedshiftColumn> readObjectColumns(DbObjectFqn parentFqn) {
        // The batch method puts an entry for every requested fqn, so this get never yields null;
        // the batch also sends the notification for the object.
        return readColumnsForObjectsWithColumns(List.of(parentFqn)).get(parentFqn);
    }

    /**
     * Through the driver's metadata calls, which take the names as parameters; columns in their table order.
     * Columns of Redshift's late-binding views are not in the catalog and come back empty.
     */
    @Override
    public Map<DbObjectFqn, List<RedshiftColumn>> readColumnsForObjectsWithColumns(List<DbObjectFqn> objectFqns) {
        // One context serves the whole batch, so every object uses the same provider and quoter.
        var context = context();
        var columnsByObject = new LinkedHashMap<DbObjectFqn, List<RedshiftColumn>>();
        for (DbObjectFqn objectFqn : objectFqns) {
            var columns = new ArrayList<RedshiftColumn>();
            // Names go to the driver unquoted. A null catalog leaves the database unrestricted,
            // and a null column pattern takes every column. Try-with-resources closes each result
            // set before the next object is read.
            try (var rows = context.getProvider().getMetadata().getColumns(null,
                    objectFqn.getParentFqnOrThrow().getUnquotedNameOrThrow(), objectFqn.getUnquotedNameOrThrow(), null)) {
                while (rows.next()) {
                    // the name arguments are patterns: keep only the object itself
                    if (objectFqn.getUnquotedNameOrThrow().equals(rows.getString("TABLE_NAME"))) {
                        // For a table named order_1, the pattern also returns rows of orderx1, and
                        // those fail the name check. Each kept column becomes a TABLE_COLUMNS
                        // child of the object's fqn.
                        columns.add(new RedshiftColumn(objectFqn.append(new FqnComponent(
                                DbObjectNameUtil.readDbObjectName(rows.getString("COLUMN_NAME"), context.getQuoter()),
                                TABLE_COLUMNS))));
                    }
                }
            } catch (SQLException e) {
                // The first failing object aborts the whole batch. Because notifications come only
                // after the loop, a failure notifies nothing.
                throw new QuabevelRuntimeException(e.getMessage(), e);
            }
            // A repeated fqn is read again and its put replaces the earlier list while keeping the
            // first position. The map iterates in request order.
            columnsByObject.put(objectFqn, columns);
        }
        // Each object's columns are reported as its TABLE_COLUMNS children, including empty lists.
        columnsByObject.forEach((objectFqn, columns) -> notifier.onObjectChildrenRead(objectFqn, TABLE_COLUMNS, columns));
        return columnsByObject;
    }

    /**
     * Always throws and never returns. The type parameter lets each unsupported method write
     * return notRead(...) whatever its return type; readUsers, for instance, fails with 'The
     * Redshift plug-in does not read users'.
     */
    private static <T> T notRead(String what) {
        throw new QuabevelRuntimeException("The Redshift plug-in does not read %s".formatted(what));
    }

    /**
     * External tables and their partitions are not read here, and all three methods throw.
     */
    @Override
    public List<RedshiftExternalTable> readExternalTables(DbObjectFqn schemaFqn) {
        return notRead("external tables");
    }

    @Override
    public Integer readExternalTablePartitionCount(DbObjectFqn tableFqn) {
        return notRead("external table partitions");
    }

    @Override
    public List<RedshiftExternalTablePartitionValue> readExternalTablePartitions(DbObjectFqn tableFqn) {
        return notRead("external table partitions");
    }

    /**
     * All four constraint reads throw before touching the column-name callback or the connection.
     */
    @Override
    public RedshiftTableConstraints readConstraintsForObjectWithColumnsWithReferencedBy(DbObjectFqn objectFqn,
            ColumnUtil.GetColumnNameForPosition getColumnNameForPosition) {
        return notRead("constraints");
    }

    @Override
    public Map<DbObjectFqn, RedshiftTableConstraints> readConstraintsForObjectsWithColumnsWithoutReferencedBys(
            List<DbObjectFqn> objectFqns, ColumnUtil.GetColumnNameForPosition getColumnNameForPosition) {
        return notRead("constraints");
    }

    @Override
    public Map<DbObjectFqn, RedshiftTableConstraints> readConstraintsForObjectsWithColumnsWithReferencedBys(
            List<DbObjectFqn> objectFqns, ColumnUtil.GetColumnNameForPosition getColumnNameForPosition) {
        return notRead("constraints");
    }

    @Override
    public RedshiftTableConstraints readConstraintsForObjectWithColumnsWithoutReferencedBy(DbObjectFqn objectFqn,
            ColumnUtil.GetColumnNameForPosition getColumnNameForPosition) {
        return notRead("constraints");
    }

    /**
     * Foreign keys throw the same way, so this reader never builds a RedshiftTableConstraints or a
     * RedshiftForeignKey.
     */
    @Override
    public Map<DbObjectFqn, List<RedshiftForeignKey>> readForeignKeysForTables(List<DbObjectFqn> tableFqns,
            ColumnUtil.GetColumnNameForPosition getColumnNameForPosition) {
        return notRead("foreign keys");
    }

    /**
     * The routine count and the four routine lists throw, so this reader produces no routine
     * model.
     */
    @Override
    public Map<EntityCategory, Integer> readRoutineCount(DbObjectFqn schemaFqn) {
        return notRead("routines");
    }

    @Override
    public List<RedshiftStoredProcedure> readStoredProceduresForSchema(DbObjectFqn schemaFqn) {
        return notRead("routines");
    }

    @Override
    public List<RedshiftScalarFunction> readScalarFunctionsForSchema(DbObjectFqn schemaFqn) {
        return notRead("routines");
    }

    @Override
    public List<RedshiftTableFunction> readTableFunctionsForSchema(DbObjectFqn schemaFqn) {
        return notRead("routines");
    }

    @Override
    public List<RedshiftAggregateFunction> readAggregateFunctionsForSchema(DbObjectFqn schemaFqn) {
        return notRead("routines");
    }

    /**
     * Shared-object counts and lists throw the same way.
     */
    @Override
    public Map<EntityCategory, Integer> readSharedSchemaObjectCount(DbObjectFqn schemaFqn) {
        return notRead("shared objects");
    }

    @Override
    public List<RedshiftSharedTable> readSharedTables(DbObjectFqn schemaFqn) {
        return notRead("shared objects");
    }

    @Override
    public List<RedshiftSharedView> readSharedViews(DbObjectFqn schemaFqn) {
        return notRead("shared objects");
    }

    @Override
    public List<RedshiftSharedScalarFunction> readSharedScalarFunctions(DbObjectFqn schemaFqn) {
        return notRead("shared objects");
    }

    /**
     * Libraries, users and user groups are not read. Counts and lists alike throw rather than
     * returning zero or an empty list.
     */
    @Override
    public Integer readLibraryCount() {
        return notRead("libraries");
    }

    @Override
    public List<RedshiftLibrary> readLibraries() {
        return notRead("libraries");
    }

    @Override
    public Integer readUserCount() {
        return notRead("users");
    }

    @Override
    public List<RedshiftUser> readUsers() {
        return notRead("users");
    }

    @Override
    public Integer readUserGroupCount() {
        return notRead("user groups");
    }

    @Override
    public List<RedshiftUserGroup> readUserGroups() {
        return notRead("user groups");
    }

    /**
     * Every data-share read below throws, from the counts through grants and schema objects; none
     * returns an empty result for shares.
     */
    @Override
    public Map<EntityCategory, Integer> readDataShareCount() {
        return notRead("data shares");
    }

    @Override
    public List<RedshiftOutboundDataShare> readOutboundShares() {
        return notRead("data shares");
    }

    @Override
    public List<RedshiftInboundDataShare> readInboundShares() {
        return notRead("data shares");
    }

    /**
     * Consumer and grant reads take a share fqn but do not consult it before throwing.
     */
    @Override
    public Map<RedshiftDataShareConsumerKind, Integer> readDataShareConsumerCount(DbObjectFqn dataShareFqn) {
        return notRead("data shares");
    }

    @Override
    public List<RedshiftDataShareConsumer> readDataShareAccountConsumers(DbObjectFqn dataShareFqn) {
        return notRead("data shares");
    }

    @Override
    public List<RedshiftDataShareConsumer> readDataShareClusterConsumers(DbObjectFqn dataShareFqn) {
        return notRead("data shares");
    }

    @Override
    public Map<RedshiftGranteeKind, Map<DbObjectName, List<RedshiftDataShareGrant>>> readDataShareGrants(
            DbObjectFqn dataShareFqn) {
        return notRead("data shares");
    }

    @Override
    public Integer readDataShareSchemaCount(DbObjectFqn dataShareFqn) {
        return notRead("data shares");
    }

    @Override
    public List<DbObjectName> readDataShareSchemas(DbObjectFqn dataShareFqn) {
        return notRead("data shares");
    }

    @Override
    public Map<EntityCategory, Integer> readDataShareSchemaObjectCount(DbObjectFqn dataShareSchemaFqn) {
        return notRead("data shares");
    }

    /**
     * The last of the data-share reads; the category argument is not consulted before throwing.
     */
    @Override
    public List<DbObjectNameWithCount> readDataShareSchemaObjects(DbObjectFqn dataShareSchemaFqn,
                                                                  EntityCategory objectCategory) {
        return notRead("data shares");
    }
}
