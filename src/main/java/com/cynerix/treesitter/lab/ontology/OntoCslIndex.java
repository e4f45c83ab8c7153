/*
 * Keeps ontology files and directories in maps keyed by id. The directory map is seeded with the
 * four roots: @Personal, @Shared, @Project Hub and @Legacy. The file map is a ConcurrentHashMap,
 * so null keys or values in putFile throw NullPointerException; the directory map is a plain
 * HashMap. Each getX method throws IllegalArgumentException for an unknown id, while each
 * getXOrNull returns null. invalidate either marks a file stale, flags the directory structure as
 * invalid, or does both when the id names both.
 */
package com.cynerix.treesitter.lab.ontology;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Index of ontology files and directories by id.
 */
public class OntoCslIndex {

  /**
   * Whether the directory structure is up to date; cleared by invalidateDirectories.
   */
  private boolean directoriesValid = true;

  /**
   * True for team deployments; isPro() is its negation.
   */
  private final boolean isTeam;

  /**
   * Map of file IDs to instances.
   */
  private final Map<String, OntoAssetFile> idToOntoFile = new ConcurrentHashMap<>();

  /**
   * Map of directory IDs to instances.
   */
  private final Map<String, OntoDirectory> idToSemDirectory = new HashMap<>();

  public OntoCslIndex(boolean isTeam) {
    this.isTeam = isTeam;
    // Each root is registered under its own name, which is what getPersonalRoot and the other root
    // getters look up.
    idToSemDirectory.put("@Personal", new OntoDirectory("@Personal", "@Personal", null));
    idToSemDirectory.put("@Shared", new OntoDirectory("@Shared", "@Shared", null));
    idToSemDirectory.put("@Project Hub", new OntoDirectory("@Project Hub", "@Project Hub", null));
    idToSemDirectory.put("@Legacy", new OntoDirectory("@Legacy", "@Legacy", null));
  }

  public boolean isPro() {
    return !isTeam();
  }

  public OntoDirectory getPersonalRoot() {
    return getDirectory("@Personal");
  }

  public OntoDirectory getSharedRoot() {
    return getDirectoryOrNull("@Shared");
  }

  public OntoDirectory getProjectHubRoot() {
    return getDirectoryOrNull("@Project Hub");
  }

  public OntoDirectory getLegacyRoot() {
    return getDirectoryOrNull("@Legacy");
  }

  public void invalidateDirectories() {
    this.directoriesValid = false;
  }

  /**
   * The id may name a file, a directory, both or neither. An unknown id does nothing.
   */
  public void invalidate(String id) {
    OntoAssetFile file = getFileOrNull(id);
    if (file != null) {
      file.invalidate();
    }
    if (idToSemDirectory.containsKey(id)) {
      invalidateDirectories();
    }
  }

  public OntoAssetFile getFile(String id) {
    OntoAssetFile file = idToOntoFile.get(id);
    if (file == null) {
      throw new IllegalArgumentException("File not found: " + id);
    }
    return file;
  }

  public OntoAssetFile getFileOrNull(String id) {
    return idToOntoFile.get(id);
  }

  public void putFile(String id, OntoAssetFile file) {
    idToOntoFile.put(id, file);
  }

  public OntoDirectory getDirectory(String id) {
    // Only a missing key throws. A key that was put with a null directory returns null.
    if (!idToSemDirectory.containsKey(id)) {
      throw new IllegalArgumentException("Directory not found: " + id);
    }
    return idToSemDirectory.get(id);
  }

  public OntoDirectory getDirectoryOrNull(String id) {
    return idToSemDirectory.get(id);
  }

  public void putDirectory(String id, OntoDirectory dir) {
    idToSemDirectory.put(id, dir);
  }

  public boolean isDirectoriesValid() {
    return directoriesValid;
  }

  public boolean isTeam() {
    return isTeam;
  }
}
