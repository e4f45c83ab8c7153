/*
 * An immutable pair of an import alias and its path components; the list is stored as passed, not
 * copied.
 */
package com.cynerix.treesitter.lab.ontology;

import java.util.List;

/**
 * One {@code #+import} of a file: the alias it is used under and the path components.
 */
public class OntoCslImport {

  public final String alias;
  public final List<String> path;

  public OntoCslImport(String alias, List<String> path) {
    this.alias = alias;
    this.path = path;
  }
}
