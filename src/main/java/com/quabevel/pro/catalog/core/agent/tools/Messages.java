package com.quabevel.pro.catalog.core.agent.tools;

import java.util.Locale;

/**
 * User-facing status sentences for catalog agent tools.
 *
 * <p>The {@code describe*} methods produce a present progressive sentence shown while a tool call
 * is in progress; the other methods produce the sentence shown once the call has finished, or the
 * error text returned when a call is refused.
 */
final class Messages {

  /**
   * Static helpers only; never instantiated.
   */
  private Messages() {}

  /** Present progressive shown while a catalog search is in flight. */
  static String describeSearch(String keywords) {
    // Keywords are wrapped in single quotes as given; quotes inside them are not escaped.
    return "Searching the catalog for '%s'".formatted(keywords);
  }

  /** Present progressive shown while listing a catalog location. */
  static String describeList(String location) {
    return "Listing %s".formatted(location);
  }

  /** Present progressive shown while reading entity details. */
  static String describeDetails(String path) {
    return "Opening %s".formatted(path);
  }

  /** Present progressive shown while creating an entity. */
  static String describeCreate(String type, String name) {
    // Locale.ROOT keeps lowercasing independent of the default locale. For example, ("FOLDER",
    // "reports") gives "Creating folder reports".
    return "Creating %s %s".formatted(type.toLowerCase(Locale.ROOT), name);
  }

  /** Present progressive shown while creating a project. */
  static String describeCreateProject(String projectPath) {
    return "Creating project %s".formatted(projectPath);
  }

  /** Present progressive shown while deleting an entity. */
  static String describeDelete(String path) {
    return "Deleting %s".formatted(path);
  }

  /** Past tense shown once a catalog search has finished. */
  static String searched(String keywords) {
    return "Catalog search for '%s'".formatted(keywords);
  }

  /** Past tense shown once a catalog listing has finished. */
  static String listed(String location) {
    return "Contents of %s".formatted(location);
  }

  /** Past tense shown once entity details have been read. */
  static String details(String path) {
    return "Details of %s".formatted(path);
  }

  /** Past tense shown once an entity has been created. */
  static String created(String name) {
    return "Created %s".formatted(name);
  }

  /** Past tense shown once a project has been created. */
  static String projectCreated(String name) {
    // Produces just "Project <name>", with no verb.
    return "Project %s".formatted(name);
  }

  /** Past tense shown once an entity has been deleted. */
  static String deleted(String path) {
    return "Deleted %s".formatted(path);
  }

  /** Completion shown when the delete target did not exist. */
  static String notDeleted(String path) {
    // This is completion text, not an error: deleting a missing path still finishes normally.
    return "%s not found".formatted(path);
  }

  /** Create error when a segment of the parent path ends in {@code .smdl}. */
  static String smdlPathSegmentReserved(String segment) {
    // The parentheses make formatted() apply to the whole concatenated message, not only to its
    // last literal.
    return ("The path segment '%s' ends in .smdl, which is reserved for SMDL files; do not create"
            + " a folder with that name. Use create_smdl_file for an SMDL file.")
        .formatted(segment);
  }

  /** Create error when a folder name ends in {@code .smdl}. */
  static String smdlFolderNameReserved(String name) {
    return ("'%s' ends in .smdl, which is reserved for SMDL files; do not create a folder with that"
            + " name. Use create_smdl_file for an SMDL file.")
        .formatted(name);
  }

  /** Create error when the name targets a real SMDL file. */
  static String smdlCreateRefused(String name) {
    return ("'%s' is an SMDL file; do not create it with this tool. Use create_smdl_file to create"
            + " it and update_smdl_file to change it.")
        .formatted(name);
  }

  /** Delete error when the target is an SMDL file. */
  static String smdlDeleteRefused(String path) {
    return "'%s' is an SMDL file; do not delete it with this tool. Use delete_smdl_file."
        .formatted(path);
  }

  /** Delete error when the target folder still holds SMDL files. */
  static String folderHoldsSmdlFiles(String path, String files) {
    return ("'%s' holds SMDL files (%s); do not delete the folder with this tool. Delete each file"
            + " with delete_smdl_file first, then delete the folder.")
        .formatted(path, files);
  }

  /** Suffix appended when an SMDL file listing is truncated. */
  static String andMore(int count) {
    // The leading space lets this be appended straight after the joined list, giving e.g. "a.smdl,
    // b.smdl and 3 more".
    return " and %d more".formatted(count);
  }
}
