package com.quabevel.pro.platform.foundry.infrastructure.reader;

import com.quabevel.pro.common.exceptions.QuabevelRuntimeException;
import com.quabevel.pro.platform.api.infrastructure.MetadataReaderContext;
import com.quabevel.pro.platform.api.model.fqn.DbObjectFqn;
import com.quabevel.pro.platform.foundry.core.connection.FoundryConnectionType;
import com.quabevel.pro.platform.foundry.core.identifier.FoundryPathUtil;

import java.sql.SQLException;
import java.util.List;

/**
 * Static dataset lookups. SQLException is rethrown wrapped in QuabevelRuntimeException.
 */
public final class FoundryDatasetReader {

  private FoundryDatasetReader() {
  }

  static List<FoundryJdbcMetadataReader.DatasetRow> readDatasetRows(final String projectPath,
                                                                    final MetadataReaderContext context) {
    try {
      return new FoundryJdbcMetadataReader(context).readDatasetRows(projectPath);
    } catch (SQLException e) {
      throw new QuabevelRuntimeException(e);
    }
  }

  /**
   * Checks dataset existence using the connection-specific retrieval path:
   * DATASETS lists all datasets of the project, other connections look up the one dataset directly.
   *
   * @param datasetFqn dataset FQN
   * @param context reader context
   * @return true when the dataset exists
   */
  static boolean datasetExists(final DbObjectFqn datasetFqn, final MetadataReaderContext context) {
    final var projectPath = FoundryPathUtil.composeProjectPath(datasetFqn);
    final var fullPath = FoundryPathUtil.composeCompassPath(datasetFqn);
    if (FoundryJdbcMetadataReader.connectionType(context) == FoundryConnectionType.DATASETS) {
      // The listing covers every dataset in the project, so existence requires an exact match on
      // the full path.
      return readDatasetRows(projectPath, context).stream()
          .anyMatch(row -> fullPath.equals(row.fullPath()));
    }


    try {
      // readDatasetRow returns a row only when the path matches exactly, even if the pattern query
      // returns other rows.
      return new FoundryJdbcMetadataReader(context).readDatasetRow(projectPath, fullPath).isPresent();
    } catch (SQLException e) {
      throw new QuabevelRuntimeException(e);
    }
  }
}
