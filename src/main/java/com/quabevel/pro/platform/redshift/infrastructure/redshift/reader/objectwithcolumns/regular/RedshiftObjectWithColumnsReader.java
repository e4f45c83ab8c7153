/*
 * Reads Redshift tables, views and materialized views, for a whole schema or for a list of FQNs,
 * by running catalog SQL through the context's provider and mapping each result row to a model
 * object. Views and materialized views both start from the same view query. A second query, which
 * lists materialized views, then splits those rows: names found in that list become materialized
 * views, and the rest stay plain views. Counting works the same way: per-category counts come
 * first, and then a separate materialized-view count is moved out of the view count.
 * readViewsByFqns switches the connection's current schema for the duration of its query and
 * switches it back in a finally block.
 */
package com.quabevel.pro.platform.redshift.infrastructure.redshift.reader.objectwithcolumns.regular;

import static com.quabevel.pro.common.utils.CommonStringUtils.trimIfNotNull;
import static com.quabevel.pro.platform.commonapi.model.EntityCategory.MATERIALIZED_VIEWS;
import static com.quabevel.pro.platform.commonapi.model.EntityCategory.SCHEMAS;
import static com.quabevel.pro.platform.commonapi.model.EntityCategory.SYSTEM_MATERIALIZED_VIEWS;
import static com.quabevel.pro.platform.commonapi.model.EntityCategory.SYSTEM_TABLES;
import static com.quabevel.pro.platform.commonapi.model.EntityCategory.SYSTEM_VIEWS;
import static com.quabevel.pro.platform.commonapi.model.EntityCategory.TABLES;
import static com.quabevel.pro.platform.commonapi.model.EntityCategory.VIEWS;
import static com.quabevel.pro.platform.postgres.base.infrastructure.postgres.reader.objectwithcolumns.PostgresPlatformObjectWithColumnsReader.typeToCategory;
import static com.quabevel.pro.platform.redshift.core.RedshiftPlatformInfo.NEXT_TO_ROOT_ENTITY_CATEGORY;
import static com.quabevel.pro.platform.redshift.core.model.objectwithcolumns.regular.RedshiftMaterializedViewState.CANNOT_BE_REFRESHED_DUE_TO_A_CHANGED_COLUMN_TYPE;
import static com.quabevel.pro.platform.redshift.core.model.objectwithcolumns.regular.RedshiftMaterializedViewState.CANNOT_BE_REFRESHED_DUE_TO_A_DROPPED_COLUMN;
import static com.quabevel.pro.platform.redshift.core.model.objectwithcolumns.regular.RedshiftMaterializedViewState.CANNOT_BE_REFRESHED_DUE_TO_A_RENAMED_COLUMN;
import static com.quabevel.pro.platform.redshift.core.model.objectwithcolumns.regular.RedshiftMaterializedViewState.CANNOT_BE_REFRESHED_DUE_TO_A_RENAMED_SCHEMA;
import static com.quabevel.pro.platform.redshift.core.model.objectwithcolumns.regular.RedshiftMaterializedViewState.CANNOT_BE_REFRESHED_DUE_TO_A_RENAMED_TABLE;
import static com.quabevel.pro.platform.redshift.core.model.objectwithcolumns.regular.RedshiftMaterializedViewState.INCREMENTAL;
import static com.quabevel.pro.platform.redshift.core.model.objectwithcolumns.regular.RedshiftMaterializedViewState.REFRESHED;
import static com.quabevel.pro.platform.redshift.core.model.schema.RedshiftSchema.PG_AUTOMV;
import static com.quabevel.pro.platform.redshift.core.model.schema.RedshiftSchema.isRedshiftSystemSchema;
import static com.quabevel.pro.platform.redshift.core.sql.RedshiftSqlPathAndOverridesGenerator.getRedshiftObjectInSchemaSqlPath;
import static com.quabevel.pro.platform.redshift.infrastructure.redshift.reader.objectwithcolumns.regular.RedshiftBackupOptionReader.readBackupOptions;
import static com.quabevel.pro.platform.redshift.infrastructure.redshift.reader.objectwithcolumns.regular.RedshiftObjectWithColumnsReaderSql.getMaterializedViewCountQuery;
import static com.quabevel.pro.platform.redshift.infrastructure.redshift.reader.objectwithcolumns.regular.RedshiftObjectWithColumnsReaderSql.getMaterializedViewListQuery;
import static com.quabevel.pro.platform.redshift.infrastructure.redshift.reader.objectwithcolumns.regular.RedshiftObjectWithColumnsReaderSql.getNonMvSql;
import static com.quabevel.pro.platform.redshift.infrastructure.redshift.reader.objectwithcolumns.regular.RedshiftObjectWithColumnsReaderSql.getObjectWithColumnsCountQuery;
import static com.quabevel.pro.platform.redshift.infrastructure.redshift.reader.util.RedshiftFqnList.getRedshiftFqnListForObjects;
import static com.quabevel.pro.platform.redshift.infrastructure.redshift.reader.util.RedshiftFqnList.getRedshiftFqnListForSchema;
import static java.util.stream.Collectors.toMap;

import com.quabevel.pro.platform.api.infrastructure.MetadataReaderContext;
import com.quabevel.pro.platform.api.model.DbObject;
import com.quabevel.pro.platform.api.model.fqn.DbObjectFqn;
import com.quabevel.pro.platform.api.model.fqn.FqnComponent;
import com.quabevel.pro.platform.commonapi.identifier.DbObjectName;
import com.quabevel.pro.platform.commonapi.identifier.DbObjectNameUtil;
import com.quabevel.pro.platform.commonapi.identifier.SqlQuoter;
import com.quabevel.pro.platform.commonapi.model.EntityCategory;
import com.quabevel.pro.platform.commonapi.query.execution.DataProvider;
import com.quabevel.pro.platform.commonapi.query.execution.model.ProviderResultSet.ProviderResultRow;
import com.quabevel.pro.platform.redshift.core.model.objectwithcolumns.regular.RedshiftDistStyle;
import com.quabevel.pro.platform.redshift.core.model.objectwithcolumns.regular.RedshiftMaterializedView;
import com.quabevel.pro.platform.redshift.core.model.objectwithcolumns.regular.RedshiftMaterializedViewProperties;
import com.quabevel.pro.platform.redshift.core.model.objectwithcolumns.regular.RedshiftMaterializedViewState;
import com.quabevel.pro.platform.redshift.core.model.objectwithcolumns.regular.RedshiftTable;
import com.quabevel.pro.platform.redshift.core.model.objectwithcolumns.regular.RedshiftTableProperties;
import com.quabevel.pro.platform.redshift.core.model.objectwithcolumns.regular.RedshiftView;
import com.quabevel.pro.platform.redshift.core.model.schema.RedshiftSchema;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class RedshiftObjectWithColumnsReader {
  private static final Logger log = LoggerFactory.getLogger(RedshiftObjectWithColumnsReader.class);

  private static final String OPERATION_READING_TABLES = "reading tables";
  private static final String OPERATION_READING_VIEWS = "reading views";
  private static final String OPERATION_READING_MATERIALIZED_VIEWS = "reading materialized views";
  private static final String OPERATION_READING_BACKUP_OPTIONS = "reading backup option";

  /**
   * Boolean catalog columns arrive as strings here. readTBoolean compares against this value, so
   * any other string, including null, reads as false.
   */
  private static final String BOOLEAN_TRUE = "t";

  /**
   * Numeric codes from the materialized view "state" column, translated by
   * readMaterializedViewState. A code not listed among these constants yields a null state rather
   * than an error.
   */
  private static final int MV_STATE_REFRESHED = 0;
  private static final int MV_STATE_INCREMENTAL = 1;
  private static final int MV_STATE_CANNOT_BE_REFRESHED_DUE_TO_A_DROPPED_COLUMN = 101;
  private static final int MV_STATE_CANNOT_BE_REFRESHED_DUE_TO_A_CHANGED_COLUMN_TYPE = 102;
  private static final int MV_STATE_CANNOT_BE_REFRESHED_DUE_TO_A_RENAMED_TABLE = 103;
  private static final int MV_STATE_CANNOT_BE_REFRESHED_DUE_TO_A_RENAMED_COLUMN = 104;
  private static final int MV_STATE_CANNOT_BE_REFRESHED_DUE_TO_A_RENAMED_SCHEMA = 105;

  /**
   * Codes of the reldiststyle column, translated by readDistStyle. Any code other than these three
   * falls through to AUTO.
   */
  private static final int DIST_STYLE_EVEN = 0;
  private static final int DIST_STYLE_KEY = 1;
  private static final int DIST_STYLE_ALL = 8;

  private RedshiftObjectWithColumnsReader() {
    // hidden
  }

  /**
   * Runs one grouped count query and turns its rows into a category-to-count map. Each row's
   * object_type goes through typeToCategory, and its cnt value is read as a Long and narrowed to
   * int. Collectors.toMap throws IllegalStateException if two rows map to the same category.
   */
  public static Map<EntityCategory, Integer> readObjectWithColumnsCount(
      DbObjectFqn schemaFqn, boolean isStvMvInfoAvailable, MetadataReaderContext context) {
    var isSystemSchema = isRedshiftSystemSchema(schemaFqn);
    // The result is copied into a HashMap so that readMvCountAndCorrectBothViewCategories can put
    // and remove entries. Collectors.toMap makes no promise that its map is mutable.
    HashMap<EntityCategory, Integer> countByCategory = new HashMap<>(context.getProvider()
        .getSingleResultRows(getObjectWithColumnsCountQuery(schemaFqn, isStvMvInfoAvailable, context.getEscapeValue()),
            context.getAbortedSource()).stream()
        .collect(toMap(
            row -> typeToCategory((String) row.getByName("object_type"), isSystemSchema),
            row -> ((Long) row.getByName("cnt")).intValue())));
    var viewCategory = isSystemSchema ? SYSTEM_VIEWS : VIEWS;
    var mvCategory = isSystemSchema ? SYSTEM_MATERIALIZED_VIEWS : MATERIALIZED_VIEWS;
    var viewCount = countByCategory.getOrDefault(viewCategory, 0);
    var mvCount = countByCategory.getOrDefault(mvCategory, 0);
    // The correction runs only when the materialized-view info source is available, the first
    // query reported no materialized views, and at least one view was counted. Example: VIEWS=5
    // and a separate materialized-view count of 2 give VIEWS=3 and MATERIALIZED_VIEWS=2.
    if (isStvMvInfoAvailable && mvCount == 0 && viewCount > 0) {
      readMvCountAndCorrectBothViewCategories(schemaFqn, viewCategory, mvCategory, countByCategory, context);
    }
    return countByCategory;
  }

  public static List<RedshiftTable> readTablesForSchema(DbObjectFqn schemaFqn,
      boolean isStvMvInfoAvailable, MetadataReaderContext context) {
    // The system-schema check here is made on the schema name, and it throws if the FQN has no
    // object name.
    var isSystemSchema = isRedshiftSystemSchema(schemaFqn.getObjectNameOrThrow());
    // Schema-wide reads pass readOptions=false, so the returned tables carry a null description
    // and null properties. The fourth SQL flag receives isStvMvInfoAvailable here, while
    // readTablesByFqns passes hideMvTables in that position.
    return context.getProvider()
        .getSingleResultRows(
            RedshiftObjectWithColumnsReaderSql.getNonMvSql(
                getRedshiftFqnListForSchema(schemaFqn), TABLES, false, isStvMvInfoAvailable, context.getEscapeValue()),
            context.getAbortedSource())
        .stream()
        .map(row -> toTable(row, false, schemaFqn, isSystemSchema, context.getQuoter()))
        .toList();
  }

  public static List<RedshiftTable> readTablesByFqns(
      List<DbObjectFqn> tableFqns, boolean hideMvTables, boolean isStvTblPermAvailable, MetadataReaderContext context) {
    if (tableFqns.isEmpty()) {
      return List.of();
    }
    // The schema taken from this list is used both for the system-schema check and as the parent
    // of every returned table's FQN.
    var fqnList = getRedshiftFqnListForObjects(tableFqns, OPERATION_READING_TABLES);
    var isSystemSchema = isRedshiftSystemSchema(fqnList.getSchemaFqn());
    var tables = context.getProvider()
        .getSingleResultRows(
            RedshiftObjectWithColumnsReaderSql.getNonMvSql(
                fqnList, TABLES, true, hideMvTables, context.getEscapeValue()),
            context.getAbortedSource())
        .stream()
        .map(row -> toTable(row, true, fqnList.getSchemaFqn(), isSystemSchema, context.getQuoter()))
        .toList();
    // Backup options come from a second query, keyed by object name. A table missing from that map
    // gets setBackup(null).
    if (isStvTblPermAvailable) {
      var backupOptionsByNames = readBackupOptions(
          getRedshiftFqnListForObjects(tableFqns, OPERATION_READING_BACKUP_OPTIONS), context);
      tables.forEach(t -> t.getProperties().setBackup(backupOptionsByNames.get(t.getObjectName())));
    }
    return tables;
  }

  public static Optional<RedshiftTable> readTable(
      DbObjectFqn tableFqn, boolean isStvTblPermAvailable, MetadataReaderContext context) {
    // Passes hideMvTables=false, so this lookup does not ask the SQL to hide materialized-view
    // tables. It returns the first table read, or empty when no row matched.
    return readTablesByFqns(List.of(tableFqn), false, isStvTblPermAvailable, context).stream().findFirst();
  }

  public static List<RedshiftView> readViewsForSchema(
      DbObjectFqn schemaFqn, boolean isStvMvInfoAvailable, MetadataReaderContext context) {
    var isSystemSchema = isRedshiftSystemSchema(schemaFqn);
    var fqnList = getRedshiftFqnListForSchema(schemaFqn);
    // View rows are kept as they are by the (view, mvRow) -> view mapper. When the
    // materialized-view info source is unavailable, the supplier returns null and every view row
    // is returned unfiltered. Otherwise includeMaterializedViews=false drops each view whose name
    // appears in the materialized-view list.
    return filterAndMapViews(context.getProvider()
            .getSingleResultRows(
                RedshiftObjectWithColumnsReaderSql.getNonMvSql(
                    fqnList, VIEWS, false, false, context.getEscapeValue()),
                context.getAbortedSource())
            .stream()
            .map(row -> toView(row, false, schemaFqn, isSystemSchema, context.getQuoter()))
            .toList(), (view, mvRow) -> view,
        () -> isStvMvInfoAvailable
            ? getMaterializedViewListQuery(fqnList, false, false, context.getEscapeValue())
            : null,
        false, false, context);
  }

  public static List<RedshiftView> readViewsByFqns(
      List<DbObjectFqn> viewFqns, boolean isStvMvInfoAvailable, MetadataReaderContext context) {
    if (viewFqns.isEmpty()) {
      return List.of();
    }
    var fqnList = getRedshiftFqnListForObjects(viewFqns, OPERATION_READING_VIEWS);
    var isSystemSchema = isRedshiftSystemSchema(fqnList.getSchemaFqn());
    // The flag records whether the switch to PG_AUTOMV succeeded. If the override throws, the
    // error is only logged, the query runs against the unchanged current schema, and the finally
    // block skips the restore.
    var isCurrentSchemaChanged = false;
    try {
      setSchema(context.getProvider(), PG_AUTOMV);
      isCurrentSchemaChanged = true;
    } catch (Exception e) {
      log.error(e.getMessage(), e);
    }
    try {
      return filterAndMapViews(context.getProvider()
          .getSingleResultRows(
              RedshiftObjectWithColumnsReaderSql.getNonMvSql(
                  fqnList, VIEWS, true, false, context.getEscapeValue()),
              context.getAbortedSource())
          .stream()
          .map(row -> toView(row, true, fqnList.getSchemaFqn(), isSystemSchema, context.getQuoter()))
          .toList(), (view, mvRow) -> view,
          () -> isStvMvInfoAvailable
              ? getMaterializedViewListQuery(fqnList, false, false, context.getEscapeValue())
              : null,
          false, false, context);
    } finally {
      // Restores the current schema to the schema of the requested views, not to whatever schema
      // was current before the switch. An exception thrown here replaces the method's result or
      // its pending exception.
      if (isCurrentSchemaChanged) {
        setSchema(context.getProvider(), fqnList.getSchemaFqn().getObjectNameOrThrow());
      }
    }
  }

  public static Optional<RedshiftView> readView(
      DbObjectFqn viewFqn, boolean isStvMvInfoAvailable, MetadataReaderContext context) {
    return readViewsByFqns(List.of(viewFqn), isStvMvInfoAvailable, context).stream().findFirst();
  }

  public static List<RedshiftMaterializedView> readMaterializedViewsForSchema(
      DbObjectFqn schemaFqn, boolean isStvMvInfoAvailable, MetadataReaderContext context) {
    // Without the materialized-view info source there is no list to pick materialized views from,
    // so nothing is queried.
    if (!isStvMvInfoAvailable) {
      return List.of();
    }
    var isSystemSchema = isRedshiftSystemSchema(schemaFqn);
    var fqnList = getRedshiftFqnListForSchema(schemaFqn);
    // Materialized views start from the same view rows as plain views and keep only the names
    // found in the materialized-view list. Because readOptions=false and
    // readMaterializedViewProperties=false here, the description and source are null and each
    // object gets EMPTY_MATERIALIZED_VIEW_PROPERTIES. Backing-table names are still read, because
    // includeMaterializedViews is also passed on as readBackingTable.
    return filterAndMapViews(context.getProvider()
            .getSingleResultRows(
                getNonMvSql(fqnList, VIEWS, false, false, context.getEscapeValue()),
                context.getAbortedSource())
            .stream()
            .map(row -> toView(row, false, schemaFqn, isSystemSchema, context.getQuoter()))
            .toList(), RedshiftObjectWithColumnsReader::toMaterializedView,
        () -> getMaterializedViewListQuery(fqnList, false, true, context.getEscapeValue()),
        true, false, context);
  }

  public static List<RedshiftMaterializedView> readMaterializedViewsByFqns(
      List<DbObjectFqn> viewFqns, boolean isStvMvInfoAvailable, MetadataReaderContext context) {
    if (!isStvMvInfoAvailable || viewFqns.isEmpty()) {
      return List.of();
    }
    var fqnList = getRedshiftFqnListForObjects(viewFqns, OPERATION_READING_MATERIALIZED_VIEWS);
    var isSystemSchema = isRedshiftSystemSchema(fqnList.getSchemaFqn());
    // The by-FQN read sets readOptions and readMaterializedViewProperties to true. Each
    // materialized view therefore gets its description, its trimmed source, and its properties
    // parsed from the catalog row.
    return filterAndMapViews(context.getProvider()
            .getSingleResultRows(
                getNonMvSql(fqnList, VIEWS, true, false, context.getEscapeValue()),
                context.getAbortedSource())
            .stream()
            .map(row -> toView(row, true, fqnList.getSchemaFqn(), isSystemSchema, context.getQuoter()))
            .toList(), RedshiftObjectWithColumnsReader::toMaterializedView,
        () -> getMaterializedViewListQuery(fqnList, true, true, context.getEscapeValue()),
        true, true, context);
  }

  public static Optional<RedshiftMaterializedView> readMaterializedView(
      DbObjectFqn viewFqn, boolean isStvMvInfoAvailable, MetadataReaderContext context) {
    return readMaterializedViewsByFqns(List.of(viewFqn), isStvMvInfoAvailable, context)
        .stream()
        .findFirst();
  }

  /**
   * The name is read from relname through the quoter, and the category depends on whether the
   * schema is a system schema. reldiststyle is read as a Number and narrowed to int, so any
   * numeric column type is accepted.
   */
  private static RedshiftTable toTable(ProviderResultRow row, boolean readOptions, DbObjectFqn schemaFqn,
      boolean isSystemSchema, SqlQuoter quoter) {
    return new RedshiftTable(schemaFqn.append(new FqnComponent(
        DbObjectNameUtil.readDbObjectNameOrThrow(row, "relname", quoter),
        isSystemSchema ? SYSTEM_TABLES : TABLES)),
        readOptions ? (String) row.getByName("description") : null,
        readOptions
            ? new RedshiftTableProperties(
                readDistStyle(((Number) row.getByName("reldiststyle")).intValue()))
            : null);
  }

  /**
   * Description, source and the no-schema-binding flag are read only when readOptions is set and
   * stay null otherwise. The source is trimmed when present.
   */
  private static RedshiftView toView(ProviderResultRow row, boolean readOptions, DbObjectFqn schemaFqn,
      boolean isSystemSchema, SqlQuoter quoter) {
    String description = null;
    String source = null;
    Boolean isNoSchemaBinding = null;
    if (readOptions) {
      description = (String) row.getByName("description");
      source = trimIfNotNull((String) row.getByName("source"));
      isNoSchemaBinding = (Boolean) row.getByName("is_no_schema_binding");
    }
    return new RedshiftView(schemaFqn.append(new FqnComponent(
        DbObjectNameUtil.readDbObjectNameOrThrow(row, "relname", quoter),
        isSystemSchema ? SYSTEM_VIEWS : VIEWS)),
        description, source, isNoSchemaBinding);
  }

  /**
   * mvRow is not null here, because both materialized-view readers supply a query and only views
   * whose names appear in that query's result reach this mapper. The FQN is rebuilt from the
   * parent and the name, instead of reusing the view FQN whose last component carries VIEWS or
   * SYSTEM_VIEWS.
   */
  private static RedshiftMaterializedView toMaterializedView(RedshiftView view, MaterializedViewRow mvRow) {
    return new RedshiftMaterializedView(
        RedshiftMaterializedView.fqn(view.getFqn().getParentFqnOrThrow(), view.getFqn().getObjectNameOrThrow()),
        view.getDescription(),
        view.getSource(),
        toBackingTableFqn(view, mvRow),
        mvRow.properties());
  }

  @Nullable
  private static DbObjectFqn toBackingTableFqn(RedshiftView view, MaterializedViewRow mvRow) {
    if (mvRow.tableName() == null) {
      log.warn("The catalog links no backing table to the materialized view %s"
          .formatted(getRedshiftObjectInSchemaSqlPath(view.getFqn())));
      return null;
    }
    return RedshiftTable.fqn(
        RedshiftSchema.fqn(
            view.getFqn().getParentFqnOrThrow().getParentFqnOrThrow(),
            mvRow.tableSchemaName(),
            SCHEMAS),
        mvRow.tableName());
  }

  /**
   * Maps view rows to output objects and optionally splits them against the materialized-view
   * list. The check (include && contains) || (!include && !contains) keeps a view exactly when
   * includeMaterializedViews equals membership. Example: views a, b, c and a list {b} give a and c
   * when the flag is false, and only b, with its row, when it is true.
   */
  private static <O extends DbObject> List<O> filterAndMapViews(
      List<RedshiftView> views,
      BiFunction<RedshiftView, MaterializedViewRow, O> objectMapper,
      Supplier<String> materializedViewQuerySupplier,
      boolean includeMaterializedViews,
      boolean readMaterializedViewProperties,
      MetadataReaderContext context) {
    if (views.isEmpty()) {
      return List.of();
    }
    // The supplier is called only after the empty check, so no materialized-view query is built or
    // run when there are no views.
    var mvQuery = materializedViewQuerySupplier.get();
    if (mvQuery != null) {
      // Rows are keyed by materialized view name to match against view names. Collectors.toMap
      // throws if two rows carry the same name.
      var mvRowsByName = context.getProvider()
          .getSingleResultRows(mvQuery, context.getAbortedSource()).stream()
          .map(row -> toMaterializedViewRow(
              row, readMaterializedViewProperties, includeMaterializedViews, context.getQuoter()))
          .collect(toMap(MaterializedViewRow::name, mvRow -> mvRow));
      var mvNames = mvRowsByName.keySet();
      return views.stream()
          .filter(view ->
              (includeMaterializedViews && mvNames.contains(view.getFqn().getObjectNameOrThrow()))
                  || (!includeMaterializedViews && !mvNames.contains(view.getFqn().getObjectNameOrThrow())))
          .map(view -> objectMapper.apply(view, mvRowsByName.get(view.getFqn().getObjectNameOrThrow())))
          .toList();
    }
    // With no materialized-view query, every view is mapped and the mapper receives a null row.
    return views.stream().map(view -> objectMapper.apply(view, null)).toList();
  }

  /**
   * The name is taken from column index 0 and trimmed before being parsed. Properties and
   * backing-table names are read only when asked for. Otherwise the row gets the shared empty
   * properties and null table names.
   */
  private static MaterializedViewRow toMaterializedViewRow(
      ProviderResultRow row, boolean readProperties, boolean readBackingTable,
      SqlQuoter quoter) {
    return new MaterializedViewRow(
        DbObjectNameUtil.readDbObjectName(((String) row.getByIndex(0)).trim(), quoter),
        readProperties
            ? readMaterializedViewProperties(row)
            : RedshiftMaterializedViewProperties.EMPTY_MATERIALIZED_VIEW_PROPERTIES,
        readBackingTable ? DbObjectNameUtil.readDbObjectNameOrNull(row, "table_schema", quoter) : null,
        readBackingTable ? DbObjectNameUtil.readDbObjectNameOrNull(row, "table_name", quoter) : null);
  }

  /**
   * Callers pass an int, so unboxing in the switch never meets null.
   */
  private static RedshiftDistStyle readDistStyle(Integer value) {
    return switch (value) {
      case DIST_STYLE_EVEN -> RedshiftDistStyle.EVEN;
      case DIST_STYLE_KEY -> RedshiftDistStyle.KEY;
      case DIST_STYLE_ALL -> RedshiftDistStyle.ALL;
      default -> RedshiftDistStyle.AUTO;
    };
  }

  /**
   * The three flags are parsed with readTBoolean, so a null column reads as false. The owner name
   * is trimmed, and the state is read as a Number and narrowed to int before translation.
   */
  private static RedshiftMaterializedViewProperties readMaterializedViewProperties(ProviderResultRow row) {
    return RedshiftMaterializedViewProperties.builder()
        .isStale(readTBoolean((String) row.getByName("is_stale")))
        .owner(trimIfNotNull((String) row.getByName("owner_user_name")))
        .state(readMaterializedViewState(((Number) row.getByName("state")).intValue()))
        .autoRewrite(readTBoolean((String) row.getByName("autorewrite")))
        .autoRefresh(readTBoolean((String) row.getByName("autorefresh")))
        .build();
  }

  private static boolean readTBoolean(String value) {
    return BOOLEAN_TRUE.equals(value);
  }

  /**
   * Returns null for a code outside the listed constants, so a materialized view with an unlisted
   * state gets a null state in its properties.
   */
  private static RedshiftMaterializedViewState readMaterializedViewState(Integer value) {
    return switch (value) {
      case MV_STATE_REFRESHED -> REFRESHED;
      case MV_STATE_INCREMENTAL -> INCREMENTAL;
      case MV_STATE_CANNOT_BE_REFRESHED_DUE_TO_A_DROPPED_COLUMN -> CANNOT_BE_REFRESHED_DUE_TO_A_DROPPED_COLUMN;
      case MV_STATE_CANNOT_BE_REFRESHED_DUE_TO_A_CHANGED_COLUMN_TYPE -> CANNOT_BE_REFRESHED_DUE_TO_A_CHANGED_COLUMN_TYPE;
      case MV_STATE_CANNOT_BE_REFRESHED_DUE_TO_A_RENAMED_TABLE -> CANNOT_BE_REFRESHED_DUE_TO_A_RENAMED_TABLE;
      case MV_STATE_CANNOT_BE_REFRESHED_DUE_TO_A_RENAMED_COLUMN -> CANNOT_BE_REFRESHED_DUE_TO_A_RENAMED_COLUMN;
      case MV_STATE_CANNOT_BE_REFRESHED_DUE_TO_A_RENAMED_SCHEMA -> CANNOT_BE_REFRESHED_DUE_TO_A_RENAMED_SCHEMA;
      default -> null;
    };
  }

  // A separate materialized view count query is used to correct the view and materialized view counts.
  private static void readMvCountAndCorrectBothViewCategories(DbObjectFqn schemaFqn, EntityCategory viewCategory,
      EntityCategory mvCategory, Map<EntityCategory, Integer> countByCategory, MetadataReaderContext context) {
    // The count query returns a single Long value, which is narrowed to int. getSingleValueOrThrow
    // fails the whole count when the query yields no single value.
    var mvCount = ((Long) context.getProvider()
        .getSingleValueOrThrow(getMaterializedViewCountQuery(schemaFqn, context.getEscapeValue()),
            context.getAbortedSource())).intValue();
    // A zero count leaves the map as the first query produced it.
    if (mvCount > 0) {
      var viewCount = countByCategory.getOrDefault(viewCategory, 0);
      // A materialized-view count larger than the view count is only logged, and the map stays
      // unchanged, because subtracting would give a negative view count.
      if (mvCount > viewCount) {
        log.error("Detected materialized view count (%s) is bigger than view count (%s)"
            .formatted(mvCount, viewCount));
      } else {
        // Example: with VIEWS=5 and a count of 5, the VIEWS key is removed and MATERIALIZED_VIEWS
        // becomes 5.
        putOrRemove(viewCategory, viewCount - mvCount, countByCategory);
        putOrRemove(mvCategory, mvCount, countByCategory);
      }
    }
  }

  /**
   * Removes the key for a zero or negative count instead of storing it. This matches how callers
   * read absent categories as 0 through getOrDefault.
   */
  private static void putOrRemove(EntityCategory category, Integer newCount,
      Map<EntityCategory, Integer> countByCategory) {
    if (newCount > 0) {
      countByCategory.put(category, newCount);
    } else {
      countByCategory.remove(category);
    }
  }

  /**
   * Applies a connection override, named by NEXT_TO_ROOT_ENTITY_CATEGORY, that carries the
   * schema's raw name. It changes the current schema for later queries made through the same
   * provider.
   */
  private static void setSchema(DataProvider provider, DbObjectName schemaName) {
    provider.applyConnectionOverrides(Map.of(NEXT_TO_ROOT_ENTITY_CATEGORY.getOverrideName(), schemaName.getName()));
  }

  /**
   * Holds one row of the materialized-view list query. name is the join key against view names,
   * and the table fields are null when they were not read or the catalog has no backing table.
   */
  private record MaterializedViewRow(
      DbObjectName name,
      RedshiftMaterializedViewProperties properties,
      @Nullable DbObjectName tableSchemaName,
      @Nullable DbObjectName tableName) {
  }
}
