/*
 * A node of the catalog tree. The parent link points upward, and child files and folders are held
 * by id only. The project field stays null unless it is assigned later.
 */
package com.cynerix.treesitter.lab.ontology;

import java.util.ArrayList;
import java.util.List;

/**
 * A catalog folder: the ids of its files and sub-folders, and the CSL project it holds, if any.
 */
public class OntoDirectory {

  public final String id;
  public final String name;
  public final OntoDirectory parent;
  public final List<String> files = new ArrayList<>();
  public final List<String> folders = new ArrayList<>();
  /**
   * Set when the folder holds a project.toml.
   */
  public OntoCslProject project;

  public OntoDirectory(String id, String name, OntoDirectory parent) {
    this.id = id;
    this.name = name;
    this.parent = parent;
  }
}
