/*
 * Holds the index entry for one asset. Its identity is fixed at construction; the three lists are
 * filled in place through their getters. The project and parent-dir link can be set at any time,
 * and a validity flag marks the entry as stale.
 */
package com.cynerix.treesitter.lab.ontology;

import java.util.ArrayList;
import java.util.List;

/**
 * What one CSL code asset declares (blocks, constants) and imports, as read by {@link OntoCslUtils}.
 */
public class OntoAssetFile {

  private final String catalogEnitiyId;
  private final String name;
  /**
   * The getters return these very lists, so readers add to them directly; the fields are never
   * replaced.
   */
  private final List<OntoCslBlock> blocks = new ArrayList<>();
  private final List<OntoCslConstant> constants = new ArrayList<>();
  private final List<OntoCslImport> imports = new ArrayList<>();
  private OntoCslProject project;
  private String parendDirId;
  /**
   * Cleared when the asset changed, so whoever keeps the index reads the file again.
   */
  private boolean valid = true;

  public OntoAssetFile(String catalogEnitiyId, String name) {
    this.catalogEnitiyId = catalogEnitiyId;
    this.name = name;
  }

  public String getCatalogEnitiyId() {
    return catalogEnitiyId;
  }

  public String getName() {
    return name;
  }

  public List<OntoCslBlock> getBlocks() {
    return blocks;
  }

  public List<OntoCslConstant> getConstants() {
    return constants;
  }

  public List<OntoCslImport> getImports() {
    return imports;
  }

  public OntoCslProject getProject() {
    return project;
  }

  public void setProject(OntoCslProject project) {
    this.project = project;
  }

  public String getParendDirId() {
    return parendDirId;
  }

  public void setParendDirId(String parendDirId) {
    this.parendDirId = parendDirId;
  }

  /**
   * One-way: nothing in this class sets valid back to true, and the lists are left as they are.
   */
  public void invalidate() {
    valid = false;
  }

  public boolean isValid() {
    return valid;
  }
}
