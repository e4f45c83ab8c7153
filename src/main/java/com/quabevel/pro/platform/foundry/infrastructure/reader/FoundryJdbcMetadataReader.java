/*
 * Wraps JDBC DatabaseMetaData for Foundry, turning getCatalogs, getSchemas, getTables and
 * getColumns result sets into plain path lists and row records. The connection type is read once
 * from the provider when the reader is built. It decides whether project paths come from catalogs
 * or from schemas. Every read runs the inherited abort check before the query and again per row,
 * logs start and finish, logs any exception and rethrows it unchanged. Rows with blank names are
 * skipped.
 */
package com.quabevel.pro.platform.foundry.infrastructure.reader;

import com.quabevel.pro.common.utils.CommonStringUtils;
import com.quabevel.pro.platform.api.infrastructure.MetadataReaderContext;
import com.quabevel.pro.platform.commonapi.metadatareader.jdbc.reader.CommonJdbcMetadataReader;
import com.quabevel.pro.platform.commonapi.util.OperationInfo;
import com.quabevel.pro.platform.foundry.core.connection.FoundryConnectionType;
import com.quabevel.pro.platform.foundry.core.identifier.FoundryPathUtil;
import com.quabevel.pro.platform.foundry.core.jdbc.FoundryDataProvider;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

public class FoundryJdbcMetadataReader extends CommonJdbcMetadataReader {

  private final FoundryConnectionType connectionType;

  public FoundryJdbcMetadataReader(final MetadataReaderContext context) throws SQLException {
    // Fetching metadata may throw SQLException, so building a reader is itself a checked operation
    // for callers.
    super(context.getProvider().getMetadata(), context.getQuoter(), context.getAbortedSource());
    this.connectionType = connectionType(context);
  }

  static FoundryConnectionType connectionType(final MetadataReaderContext context) {
    // The provider is cast without a check, so a provider that is not a FoundryDataProvider fails
    // with ClassCastException.
    return ((FoundryDataProvider)context.getProvider()).getConnectionType();
  }

  public List<String> readProjectPaths() throws SQLException {
    // For DATASETS connections, projects are listed as catalogs from the TABLE_CAT column; for any
    // other type they are listed as schemas from TABLE_SCHEM.
    return connectionType == FoundryConnectionType.DATASETS
        ? readProjectPaths("metadata.getCatalogs", "TABLE_CAT", getMetadata()::getCatalogs)
        : readProjectPaths("metadata.getSchemas", "TABLE_SCHEM", getMetadata()::getSchemas);
  }

  private List<String> readProjectPaths(final String operationName,
                                        final String projectPathColumn,
                                        final FoundryResultSetSupplier resultSetSupplier) throws SQLException {
    checkAborted();
    final List<String> result = new ArrayList<>();
    final OperationInfo operationInfo = logStart(operationName);
    try (var set = resultSetSupplier.get()) {
      while (set.next()) {
        // Repeating the abort check per row lets it take effect between rows as well as before the
        // query.
        checkAborted();
        final var projectPath = set.getString(projectPathColumn);
        if (!CommonStringUtils.isBlank(projectPath)) {
          result.add(projectPath);
        }
      }
      logFinish(operationInfo);
    } catch (Exception e) {
      logException(operationInfo, e);
      throw e;
    }
    return result;
  }

  public List<DatasetRow> readDatasetRows(final String projectPath) throws SQLException {
    checkAborted();
    final List<DatasetRow> result = new ArrayList<>();
    final OperationInfo operationInfo = logStart("metadata.getTables");
    // getTables treats the schema argument as a LIKE-style pattern where % and _ are wildcards,
    // which is why the project path is escaped. The table pattern "%" asks for every dataset in
    // it.
    try (var set = getMetadata().getTables(null, FoundryPathUtil.escapeMetadataPattern(projectPath), "%", null)) {
      while (set.next()) {
        checkAborted();
        final var fullPath = set.getString("TABLE_NAME");
        if (!CommonStringUtils.isBlank(fullPath)) {
          result.add(new DatasetRow(fullPath));
        }
      }
      logFinish(operationInfo);
    } catch (Exception e) {
      logException(operationInfo, e);
      throw e;
    }
    return result;
  }

  public Optional<DatasetRow> readDatasetRow(final String projectPath, final String datasetFullPath) throws SQLException {
    checkAborted();
    final OperationInfo operationInfo = logStart("metadata.getTables");
    try (var set = getMetadata().getTables(null,
        FoundryPathUtil.escapeMetadataPattern(projectPath),
        FoundryPathUtil.escapeMetadataPattern(datasetFullPath),
        null)) {
      Optional<DatasetRow> result = Optional.empty();
      while (set.next()) {
        checkAborted();
        final var fullPath = set.getString("TABLE_NAME");
        // The pattern match may return several rows, so only an exact TABLE_NAME match is accepted
        // and the first such row wins. No match yields Optional.empty.
        if (datasetFullPath.equals(fullPath)) {
          result = Optional.of(new DatasetRow(fullPath));
          break;
        }
      }
      logFinish(operationInfo);

      return result;
    } catch (Exception e) {
      logException(operationInfo, e);
      throw e;
    }
  }

  @FunctionalInterface
  private interface FoundryResultSetSupplier {
    ResultSet get() throws SQLException;
  }

  /**
   * Holds a dataset's full path as reported in the TABLE_NAME column.
   */
  public record DatasetRow(String fullPath) {
  }

  /**
   * Reads column rows for one dataset, or for every dataset under the project path when
   * {@code datasetFullPath} is null. Rows without a dataset path or column name are skipped.
   */
  public List<ColumnRow> readColumnRows(final String projectPath, @Nullable final String datasetFullPath) throws SQLException {
    checkAborted();
    final List<ColumnRow> result = new ArrayList<>();
    final OperationInfo operationInfo = logStart("metadata.getColumns");
    // Both paths are escaped for the same wildcard reason as in getTables. A null dataset path is
    // passed through unchanged rather than escaped.
    try (var set = getMetadata().getColumns(null,
      FoundryPathUtil.escapeMetadataPattern(projectPath),
      datasetFullPath == null ? null : FoundryPathUtil.escapeMetadataPattern(datasetFullPath),
      null)) {
      while (set.next()) {
        checkAborted();
        final var rowDatasetPath = set.getString("TABLE_NAME");
        final var columnName = set.getString("COLUMN_NAME");
        if (CommonStringUtils.isBlank(rowDatasetPath) || CommonStringUtils.isBlank(columnName)) {
          continue;
        }

        result.add(new ColumnRow(
          rowDatasetPath,
          columnName,
          set.getString("TYPE_NAME"),
          set.getInt("ORDINAL_POSITION"),
          set.getInt("NULLABLE") != DatabaseMetaData.columnNoNulls,
          set.getString("REMARKS")));
      }
      logFinish(operationInfo);
    } catch (Exception e) {
      logException(operationInfo, e);
      throw e;
    }
    return result;
  }

  /**
   * typeName and description come straight from getString and may be null; the path and column
   * name are never blank, because blank rows are skipped.
   */
  public record ColumnRow(String datasetFullPath,
                          String columnName,
                          String typeName,
                          int position,
                          boolean nullable,
                          String description) {
  }
}
