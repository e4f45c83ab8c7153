/*
 * Serves Foundry metadata from a fixed set of objects held in memory instead of querying a server.
 * Spaces, projects, folders, datasets and columns are all looked up through the inherited category
 * and parent-child lookups, keyed by FQN. Server properties and the quoter start from defaults and
 * can be replaced at any time through the setters. Each read returns whatever value is set when it
 * is called.
 */
package com.quabevel.pro.platform.foundry.infrastructure.inmemory;

import com.quabevel.pro.platform.api.model.ComponentDbObject;
import com.quabevel.pro.platform.api.model.DbObject;
import com.quabevel.pro.platform.api.model.fqn.DbObjectFqn;
import com.quabevel.pro.platform.commonapi.identifier.SqlQuoter;
import com.quabevel.pro.platform.commonapi.model.EntityCategory;
import com.quabevel.pro.platform.foundry.core.FoundryEntityCategories;
import com.quabevel.pro.platform.foundry.core.connection.FoundryConnectionType;
import com.quabevel.pro.platform.foundry.core.identifier.FoundrySqlQuoter;
import com.quabevel.pro.platform.foundry.core.model.FoundryFolder;
import com.quabevel.pro.platform.foundry.core.model.FoundryProject;
import com.quabevel.pro.platform.foundry.core.model.FoundrySpace;
import com.quabevel.pro.platform.foundry.core.model.objectwithcolumns.FoundryColumn;
import com.quabevel.pro.platform.foundry.core.model.objectwithcolumns.FoundryDataset;
import com.quabevel.pro.platform.foundry.core.model.property.FoundryServerProperties;
import com.quabevel.pro.platform.foundry.infrastructure.reader.FoundryMetadataReader;
import com.quabevel.pro.platform.foundry.infrastructure.reader.FoundryProjectOrFolderContent;
import com.quabevel.pro.platform.infrastructure.inmemory.AbstractInMemoryMetadataReader;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FoundryInMemoryMetadataReader extends AbstractInMemoryMetadataReader implements FoundryMetadataReader {

  /**
   * Default properties come from an empty builder; readServerProperties returns this instance
   * until setServerProperties replaces it.
   */
  private FoundryServerProperties serverProperties = FoundryServerProperties.builder().build();

  /**
   * Default quoter is the Flight SQL variant; setSqlQuoter replaces it for later getSqlQuoter
   * calls.
   */
  private SqlQuoter sqlQuoter = FoundrySqlQuoter.forConnection(FoundryConnectionType.FLIGHT_SQL, null);

  public FoundryInMemoryMetadataReader(final DbObject... objects) {
    super(objects);
  }

  @Override
  public FoundryServerProperties readServerProperties() {
    return serverProperties;
  }

  @Override
  public SqlQuoter getSqlQuoter() {
    return sqlQuoter;
  }

  @Override
  public List<FoundrySpace> readSpaces() {
    return getObjects(FoundryEntityCategories.SPACES);
  }

  @Override
  public List<FoundryProject> readProjectsForSpace(final DbObjectFqn spaceFqn) {
    return getChildren(spaceFqn, FoundryEntityCategories.PROJECTS);
  }

  @Override
  public Map<FoundrySpace, List<FoundryProject>> readProjectsBySpace() {
    final var result = new LinkedHashMap<FoundrySpace, List<FoundryProject>>();
    // The LinkedHashMap keeps spaces in the order getObjects yields them, each paired with its own
    // child project lookup.
    for (FoundrySpace space : this.<FoundrySpace>getObjects(FoundryEntityCategories.SPACES)) {
      result.put(space, readProjectsForSpace(space.getFqn()));
    }

    return result;
  }

  @Override
  public FoundryProjectOrFolderContent readProjectOrFolderContent(final DbObjectFqn parentFqn) {
    // Only datasets are returned as objects; folders are reported as a count under the same
    // parent.
    return new FoundryProjectOrFolderContent(
        getChildren(parentFqn, FoundryEntityCategories.DATASETS),
        getCategoryCount(parentFqn, FoundryEntityCategories.FOLDERS));
  }

  @Override
  public List<FoundryFolder> readFoldersForParent(final DbObjectFqn parentFqn) {
    return getChildren(parentFqn, FoundryEntityCategories.FOLDERS);
  }

  @Override
  public List<FoundryDataset> readDatasetsForParent(final DbObjectFqn parentFqn) {
    return getChildren(parentFqn, FoundryEntityCategories.DATASETS);
  }

  @Override
  public boolean datasetExists(final DbObjectFqn datasetFqn) {
    // Any object stored under the FQN counts, since the lookup does not check that it is a
    // dataset.
    return readByFqn(datasetFqn).isPresent();
  }

  @Override
  public List<ComponentDbObject> readComponentsByFqn(final DbObjectFqn fqn, final EntityCategory componentCategory) {
    return getChildren(fqn, componentCategory);
  }

  @Override
  public List<FoundryColumn> readObjectColumns(final DbObjectFqn datasetFqn) {
    return getChildren(datasetFqn, EntityCategory.TABLE_COLUMNS);
  }

  @Override
  public Map<DbObjectFqn, List<FoundryColumn>> readColumnsForObjectsWithColumns(final List<DbObjectFqn> datasetFqns) {
    return getChildren(datasetFqns, EntityCategory.TABLE_COLUMNS);
  }

  @Override
  public Map<DbObjectFqn, List<FoundryColumn>> readColumnsForProject(final DbObjectFqn projectFqn) {
    final var result = new LinkedHashMap<DbObjectFqn, List<FoundryColumn>>();
    // Scans every stored dataset and keeps those whose FQN lies strictly under the project FQN, so
    // datasets inside nested folders are included. Each kept dataset gets an entry even when its
    // column list is empty.
    for (FoundryDataset dataset : this.<FoundryDataset>getObjects(FoundryEntityCategories.DATASETS)) {
      if (isDescendant(dataset.getFqn(), projectFqn)) {
        result.put(dataset.getFqn(), readObjectColumns(dataset.getFqn()));
      }
    }

    return result;
  }

  /**
   * Strict prefix test on FQN components. For example, ancestor [s, p] with descendant [s, p, d]
   * gives true, [s, p] against itself gives false because the sizes are equal, and [s, q, d] gives
   * false at index 1.
   */
  private static boolean isDescendant(final DbObjectFqn descendantFqn, final DbObjectFqn ancestorFqn) {
    final var descendant = descendantFqn.getComponents();
    final var ancestor = ancestorFqn.getComponents();
    if (descendant.size() <= ancestor.size()) {
      return false;
    }

    for (int i = 0; i < ancestor.size(); i++) {
      if (!descendant.get(i).equals(ancestor.get(i))) {
        return false;
      }
    }

    return true;
  }

  public void setServerProperties(final FoundryServerProperties serverProperties) {
    this.serverProperties = serverProperties;
  }

  public void setSqlQuoter(final SqlQuoter sqlQuoter) {
    this.sqlQuoter = sqlQuoter;
  }
}
