/*
 * Builds FoundryColumn lists from JDBC column metadata rows, either for one dataset or grouped by
 * dataset for a whole project. Every path funnels into readColumnRows, which opens a fresh
 * FoundryJdbcMetadataReader, and toColumn turns each row into a column. Project-wide reads choose
 * a strategy in readProjectColumnRows. DATASETS connections read dataset by dataset. Other
 * connections try one project read and drop to per-dataset reads only when an error message
 * carries the no-schema marker. Results are sorted by ordinal position after grouping, because
 * rows arrive in metadata order.
 */
package com.quabevel.pro.platform.foundry.infrastructure.reader;

import com.quabevel.pro.common.exceptions.QuabevelRuntimeException;
import com.quabevel.pro.platform.api.infrastructure.MetadataReaderContext;
import com.quabevel.pro.platform.api.model.fqn.DbObjectFqn;
import com.quabevel.pro.platform.commonapi.identifier.DbObjectNameUtil;
import com.quabevel.pro.platform.commonapi.identifier.SqlQuoter;
import com.quabevel.pro.platform.foundry.core.connection.FoundryConnectionType;
import com.quabevel.pro.platform.foundry.core.datatype.FoundryDataTypeConverter;
import com.quabevel.pro.platform.foundry.core.identifier.FoundryPathUtil;
import com.quabevel.pro.platform.foundry.core.model.objectwithcolumns.FoundryColumn;
import com.quabevel.pro.platform.foundry.core.model.objectwithcolumns.FoundryDataset;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Static helpers that turn JDBC column metadata rows into FoundryColumn objects. SQLException is
 * rethrown wrapped in QuabevelRuntimeException.
 */
public final class FoundryColumnReader {

  /**
   * Substring looked for in exception messages along the cause chain to recognise a dataset
   * without a schema.
   */
  private static final String DATASET_HAS_NO_SCHEMA_ERROR_NAME = "FoundrySqlServer:InvalidDatasetNoSchema";

  private FoundryColumnReader() {
  }

  /**
   * Reads columns for a single dataset, sorted by position.
   *
   * @param datasetFqn dataset FQN
   * @param context reader context
   * @return dataset columns
   */
  public static List<FoundryColumn> readObjectColumns(final DbObjectFqn datasetFqn, final MetadataReaderContext context) {
    // Both the project path and the full dataset path come from the FQN, so the metadata call is
    // narrowed to this one dataset. No no-schema fallback applies here, so such an error
    // propagates.
    final var quoter = context.getQuoter();
    final List<FoundryColumn> columns = new ArrayList<>();
    for (var row : readColumnRows(FoundryPathUtil.composeProjectPath(datasetFqn),
        FoundryPathUtil.composeCompassPath(datasetFqn), context)) {
      columns.add(toColumn(datasetFqn, row, quoter));
    }
    columns.sort(Comparator.comparingInt(FoundryColumn::getPosition));

    return columns;
  }

  /**
   * Reads columns for datasets from one project using project-level retrieval
   * when supported by the connection.
   *
   * @param datasetFqns dataset FQN list from one project
   * @param context reader context
   * @return dataset FQN to columns map
   */
  public static Map<DbObjectFqn, List<FoundryColumn>> readColumnsForObjectList(final List<DbObjectFqn> datasetFqns,
                                                                               final MetadataReaderContext context) {
    // An empty request returns an immutable empty map without opening a reader.
    if (datasetFqns.isEmpty()) {
      return Map.of();
    }

    final var quoter = context.getQuoter();
    // The project path is taken from the first FQN only, so every FQN in the list must belong to
    // that project.
    final var projectPath = FoundryPathUtil.composeProjectPath(datasetFqns.getFirst());
    // Collectors.toMap throws IllegalStateException if two FQNs produce the same full path.
    final var datasetFqnByFullPath = datasetFqns.stream()
        .collect(Collectors.toMap(FoundryPathUtil::composeCompassPath, Function.identity()));
    final Map<DbObjectFqn, List<FoundryColumn>> columnsByDataset = new LinkedHashMap<>();
    // The supplier builds the dataset path list only when per-dataset reads are needed, which is
    // the DATASETS connection type or the no-schema fallback.
    for (var row : readProjectColumnRows(projectPath, () -> List.copyOf(datasetFqnByFullPath.keySet()), context)) {
      final var datasetFqn = datasetFqnByFullPath.get(row.datasetFullPath());
      // A project-wide read also returns rows for datasets that were not requested; those rows are
      // dropped here. Requested datasets with no rows get no map entry.
      if (datasetFqn == null) {
        continue;
      }

      columnsByDataset.computeIfAbsent(datasetFqn, k -> new ArrayList<>())
          .add(toColumn(datasetFqn, row, quoter));
    }
    columnsByDataset.values().forEach(columns -> columns.sort(Comparator.comparingInt(FoundryColumn::getPosition)));

    return columnsByDataset;
  }

  /**
   * Reads columns for all datasets inside a project using connection-specific retrieval.
   *
   * @param projectFqn project FQN
   * @param context reader context
   * @return dataset FQN to columns map
   */
  public static Map<DbObjectFqn, List<FoundryColumn>> readColumnsForProject(final DbObjectFqn projectFqn,
                                                                            final MetadataReaderContext context) {
    final var quoter = context.getQuoter();
    final var projectPath = FoundryPathUtil.composeProjectPath(projectFqn);
    final Map<DbObjectFqn, List<FoundryColumn>> columnsByDataset = new LinkedHashMap<>();
    // The supplier issues a separate dataset listing call only if per-dataset reads turn out to be
    // needed.
    for (var row : readProjectColumnRows(projectPath, () -> readDatasetFullPaths(projectPath, context), context)) {
      // Rows whose full path cannot be made relative to the project path are skipped. The rest map
      // to a flat dataset FQN built from the project FQN and the relative path.
      FoundryPathUtil.getRelativePath(projectPath, row.datasetFullPath()).ifPresent(pathInProject -> {
        final var datasetFqn = FoundryDataset.flatFqn(projectFqn, pathInProject, quoter);
        columnsByDataset.computeIfAbsent(datasetFqn, k -> new ArrayList<>())
            .add(toColumn(datasetFqn, row, quoter));
      });
    }
    columnsByDataset.values().forEach(columns -> columns.sort(Comparator.comparingInt(FoundryColumn::getPosition)));

    return columnsByDataset;
  }

  private static FoundryColumn toColumn(final DbObjectFqn datasetFqn,
                                        final FoundryJdbcMetadataReader.ColumnRow row,
                                        final SqlQuoter quoter) {
    // The column name is parsed with the context quoter. The type is resolved from TYPE_NAME
    // alone, with null passed for the other two converter arguments.
    return new FoundryColumn(
        FoundryColumn.fqn(datasetFqn, DbObjectNameUtil.readDbObjectName(row.columnName(), quoter)),
        row.description(),
        row.position(),
        FoundryDataTypeConverter.DATA_TYPE_CONVERTER.getDataType(row.typeName(), null, null),
        row.nullable());
  }

  /**
   * Reads all project columns.
   *
   * <p>DATASETS connections read columns dataset by dataset. Other connections read the whole project at once;
   * if that read fails because a dataset has no schema, it falls back to dataset-level reads for the datasets
   * given by {@code perDatasetFullPaths}.
   */
  private static List<FoundryJdbcMetadataReader.ColumnRow> readProjectColumnRows(final String projectPath,
                                                       final Supplier<List<String>> perDatasetFullPaths,
                                                       final MetadataReaderContext context) {
    // connectionType is static, so this branch is decided without building a reader or fetching
    // metadata.
    if (FoundryJdbcMetadataReader.connectionType(context) == FoundryConnectionType.DATASETS) {
      return readColumnRowsForEachDataset(projectPath, perDatasetFullPaths.get(), context);
    }

    try {
      return readColumnRows(projectPath, null, context);
    } catch (RuntimeException e) {
      if (!isDatasetHasNoSchemaError(e)) {
        throw e;
      }
    }

    return readColumnRowsForEachDataset(projectPath, perDatasetFullPaths.get(), context);
  }

  private static List<FoundryJdbcMetadataReader.ColumnRow> readColumnRowsForEachDataset(final String projectPath,
                                                               final List<String> datasetFullPaths,
                                                               final MetadataReaderContext context) {
    // Rows of all datasets are concatenated. A dataset that fails with the no-schema error
    // contributes nothing, so it is simply absent from the grouped result.
    final List<FoundryJdbcMetadataReader.ColumnRow> rows = new ArrayList<>();
    for (var datasetFullPath : datasetFullPaths) {
      rows.addAll(readDatasetColumnRowsOrEmpty(projectPath, datasetFullPath, context));
    }

    return rows;
  }

  private static List<FoundryJdbcMetadataReader.ColumnRow> readDatasetColumnRowsOrEmpty(final String projectPath,
                                                              final String datasetFullPath,
                                                              final MetadataReaderContext context) {
    try {
      return readColumnRows(projectPath, datasetFullPath, context);
    } catch (RuntimeException e) {
      if (isDatasetHasNoSchemaError(e)) {
        return List.of();
      }
      throw e;
    }
  }

  private static List<FoundryJdbcMetadataReader.ColumnRow> readColumnRows(final String projectPath,
                                                @Nullable final String datasetFullPath,
                                                final MetadataReaderContext context) {
    try {
      // A new reader is built on each call. Its constructor can also throw SQLException while
      // fetching metadata, which is wrapped the same way.
      return new FoundryJdbcMetadataReader(context).readColumnRows(projectPath, datasetFullPath);
    } catch (SQLException e) {
      throw new QuabevelRuntimeException(e);
    }
  }

  private static List<String> readDatasetFullPaths(final String projectPath, final MetadataReaderContext context) {
    try {
      // Lists the project's datasets through getTables and keeps only their full paths, for use as
      // per-dataset read targets.
      return new FoundryJdbcMetadataReader(context).readDatasetRows(projectPath).stream()
          .map(FoundryJdbcMetadataReader.DatasetRow::fullPath)
          .toList();
    } catch (SQLException e) {
      throw new QuabevelRuntimeException(e);
    }
  }

  private static boolean isDatasetHasNoSchemaError(final Throwable error) {
    // Walks the whole cause chain because the marker may sit on a wrapped cause, such as the
    // SQLException inside the QuabevelRuntimeException thrown by readColumnRows.
    for (var current = error; current != null; current = current.getCause()) {
      final var message = current.getMessage();
      if (message != null && message.contains(DATASET_HAS_NO_SCHEMA_ERROR_NAME)) {
        return true;
      }
    }

    return false;
  }
}
