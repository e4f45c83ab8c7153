/*
 * Describes a project and, nested, its dependencies. Both split their names at '/' through the
 * same static helper, so import paths can be compared component by component. Dependencies keep
 * their insertion order in a LinkedHashMap.
 */
package com.cynerix.treesitter.lab.ontology;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A CSL project read from project.toml: its name, version, folder and dependencies by name.
 */
public class OntoCslProject {

  public final String name;
  public final String version;
  public final OntoDirectory directory;
  /**
   * The name split at '/', e.g. "@acme/core" gives ["@acme", "core"]; import paths are matched against it.
   */
  public final String[] decomposedName;
  public final Map<String, ProjectDependency> dependencies = new LinkedHashMap<>();

  public OntoCslProject(String name, String version, OntoDirectory directory) {
    this.name = name;
    this.version = version;
    this.directory = directory;
    this.decomposedName = decomposedName(name);
  }

  /**
   * A null name gives an empty array, not null, so callers can take the length without a check.
   * String.split drops trailing empty parts, so "a/" gives ["a"].
   */
  static String[] decomposedName(String name) {
    return name == null ? new String[0] : name.split("/");
  }

  /**
   * A dependency either by catalog path or by version of a Project Hub project.
   */
  public static class ProjectDependency {

    public final String name;
    public final List<String> path;
    public final String version;
    public final String[] decomposedName;

    public ProjectDependency(String name, List<String> path) {
      this(name, path, null);
    }

    public ProjectDependency(String name, String version) {
      this(name, null, version);
    }

    /**
     * Each public constructor sets exactly one of path and version and leaves the other null,
     * which is how a catalog-path dependency is told from a versioned one.
     */
    private ProjectDependency(String name, List<String> path, String version) {
      this.name = name;
      this.path = path;
      this.version = version;
      this.decomposedName = OntoCslProject.decomposedName(name);
    }
  }
}
