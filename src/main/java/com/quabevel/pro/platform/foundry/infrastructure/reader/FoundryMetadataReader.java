/*
 * Defines the Foundry metadata reads a caller can rely on: server properties, the quoter and the
 * hierarchy of spaces, projects, folders, datasets and their columns, all addressed by FQN.
 * FoundryInMemoryMetadataReader implements it from objects held in memory.
 */
package com.quabevel.pro.platform.foundry.infrastructure.reader;

import com.quabevel.pro.platform.api.infrastructure.reader.MetadataReader;
import com.quabevel.pro.platform.api.model.fqn.DbObjectFqn;
import com.quabevel.pro.platform.commonapi.identifier.SqlQuoter;
import com.quabevel.pro.platform.foundry.core.model.FoundryFolder;
import com.quabevel.pro.platform.foundry.core.model.FoundryProject;
import com.quabevel.pro.platform.foundry.core.model.FoundrySpace;
import com.quabevel.pro.platform.foundry.core.model.objectwithcolumns.FoundryColumn;
import com.quabevel.pro.platform.foundry.core.model.objectwithcolumns.FoundryDataset;
import com.quabevel.pro.platform.foundry.core.model.property.FoundryServerProperties;

import java.util.List;
import java.util.Map;

public interface FoundryMetadataReader extends MetadataReader {

  FoundryServerProperties readServerProperties();

  SqlQuoter getSqlQuoter();

  List<FoundrySpace> readSpaces();

  List<FoundryProject> readProjectsForSpace(DbObjectFqn spaceFqn);

  Map<FoundrySpace, List<FoundryProject>> readProjectsBySpace();

  /**
   * Returns the datasets under a project or folder together with the number of its subfolders, not
   * the folder objects themselves.
   */
  FoundryProjectOrFolderContent readProjectOrFolderContent(DbObjectFqn parentFqn);

  List<FoundryFolder> readFoldersForParent(DbObjectFqn parentFqn);

  List<FoundryDataset> readDatasetsForParent(DbObjectFqn parentFqn);

  boolean datasetExists(DbObjectFqn datasetFqn);

  List<FoundryColumn> readObjectColumns(DbObjectFqn datasetFqn);

  Map<DbObjectFqn, List<FoundryColumn>> readColumnsForObjectsWithColumns(List<DbObjectFqn> datasetFqns);

  /**
   * Maps each dataset FQN under the project to its columns.
   */
  Map<DbObjectFqn, List<FoundryColumn>> readColumnsForProject(DbObjectFqn projectFqn);
}
