package com.quabevel.pro.platform.mysql.core.background;

import com.quabevel.pro.platform.api.background.DbObjectWithColumnsIndexingProgress;
import com.quabevel.pro.platform.api.model.fqn.DbObjectFqn;
import com.quabevel.pro.platform.commonapi.MetadataReaderCall;
import com.quabevel.pro.platform.commonapi.MetadataReaderMode;
import com.quabevel.pro.platform.core.background.AbstractBackgroundObjectsInSchemaIndexingTask;
import com.quabevel.pro.platform.mysql.core.MySqlPlatformInstance;
import com.quabevel.pro.platform.mysql.core.model.objectwithcolumns.MySqlTable;
import com.quabevel.pro.platform.mysql.core.model.objectwithcolumns.MySqlView;
import com.quabevel.pro.platform.mysql.infrastructure.reader.MySqlMetadataReader;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads database objects of one MySQL database in the background.
 *
 * <p><strong>Scope.</strong> Indexing starts at the requested database and covers tables,
 * views, table/view columns, and foreign keys.</p>
 *
 * <p><strong>Discovery shape.</strong> Tables and views are read first, then columns are read in
 * batches of object FQNs. Foreign keys are read last, in batches of table FQNs.</p>
 *
 * <p><strong>Failure handling.</strong> A failing read section is skipped so one broken
 * section does not abort the rest of the database. The index refresh trigger runs in
 * {@code finally}, so partially read metadata is still refreshed.</p>
 *
 * <p><strong>Processes. </strong></p>
 * <ol>
 *   <li>Open a background MySQL metadata reader for the database.</li>
 *   <li>Read tables, views, then columns in batches; batch progress is logged.</li>
 *   <li>Read foreign keys for all read tables.</li>
 *   <li>Trigger the index refresh in {@code finally}, even if a section fails.</li>
 * </ol>
 */
public class MySqlBackgroundObjectsInDatabaseIndexingTask
    extends AbstractBackgroundObjectsInSchemaIndexingTask<MySqlPlatformInstance> {

  private static final Logger log =
      LoggerFactory.getLogger(MySqlBackgroundObjectsInDatabaseIndexingTask.class);

  /**
   * Caps how many object FQNs go into one columns or foreign-key request. For example, 450 objects
   * are read in batches of 200, 200 and 50.
   */
  private static final int DB_OBJECT_BATCH_SIZE = 200;

  public MySqlBackgroundObjectsInDatabaseIndexingTask(DbObjectFqn databaseFqn,
      MySqlPlatformInstance platformInstance) {
    super(databaseFqn, platformInstance);
  }

  @Override
  protected void doRun() {
    // Use one MySQL metadata reader for the entire indexing pass.
    platformInstance
        .getMetadataReader(
            this, MetadataReaderMode.BACKGROUND, MetadataReaderCall.INDEXING)
        .connectWithThrowingAnyExceptionAndRun(
            rootObjectFqn,
            (MySqlMetadataReader reader) -> {
              // The try/finally keeps the index refresh running even if a section throws past
              // skipIfFailed.
              try {
                // Reads tables, views and their columns; returns the table FQNs.
                List<DbObjectFqn> tableFqns = indexObjectsWithColumns(reader);

                // Foreign keys are read for tables only.
                indexForeignKeys(reader, tableFqns);
              } finally {
                // Always refresh, even if one read section fails, so partially read metadata
                // still becomes searchable.
                reader.triggerIndexRefresh();
              }
            });
  }

  private List<DbObjectFqn> indexObjectsWithColumns(MySqlMetadataReader reader) {
    ArrayList<DbObjectFqn> tableFqns = new ArrayList<>();

    // If reading tables fails, tableFqns stays empty, so no columns are read for tables and no
    // foreign keys are read at all.
    skipIfFailed("tables", () -> reader.readTablesForDatabase(rootObjectFqn))
        .ifPresent(tables -> tableFqns.addAll(
            tables.stream().map(MySqlTable::getFqn).toList()));

    // This is a copy, so views are added only to the columns list. The returned tableFqns stays
    // tables-only for the foreign-key pass.
    ArrayList<DbObjectFqn> objectsWithColumns = new ArrayList<>(tableFqns);
    skipIfFailed("views", () -> reader.readViewsForDatabase(rootObjectFqn))
        .ifPresent(views -> objectsWithColumns.addAll(
            views.stream().map(MySqlView::getFqn).toList()));

    // Tables and views are read separately above, but columns are read in
    // batches over their combined FQNs.
    indexColumnsInBatches(reader, objectsWithColumns);

    return tableFqns;
  }

  private void indexColumnsInBatches(MySqlMetadataReader reader,
      List<DbObjectFqn> objectsWithColumns) {
    // With no tables or views, the method returns before creating progress, so nothing is logged.
    if (objectsWithColumns.isEmpty()) {
      return;
    }

    // Process columns in batches instead of one request for all objects, logging progress per batch.
    DbObjectWithColumnsIndexingProgress progress = new DbObjectWithColumnsIndexingProgress(
        objectsWithColumns.size(), DB_OBJECT_BATCH_SIZE, log);

    Lists.partition(objectsWithColumns, DB_OBJECT_BATCH_SIZE).forEach(batch -> {
      progress.logBatchStart(batch.size());

      // A failed batch only skips that batch's columns. Later batches still run, and the batch and
      // finish progress is still logged.
      skipIfFailed("columns", () -> reader.readColumnsForObjectsWithColumns(batch))
          .ifPresent(columnsByObject -> progress.addProcessedColumnCount(
              columnsByObject.values().stream().mapToLong(List::size).sum()));

      progress.logBatchFinish();
    });

    progress.logFinish();
  }

  /**
   * An empty table list yields no batches, so no foreign-key request is made. A failing batch does
   * not stop the batches after it.
   */
  private void indexForeignKeys(MySqlMetadataReader reader, List<DbObjectFqn> tableFqns) {
    // Foreign keys are read in batches of tables.
    Lists.partition(tableFqns, DB_OBJECT_BATCH_SIZE).forEach(batch ->
        skipIfFailed("foreign keys", () -> reader.readForeignKeysForTables(batch)));
  }
}
