/*
 * Maps catalog folder and asset types to the string type names used in outbound MCP records, and
 * defines those records. Node describes an entry in a Listing. Entity carries an item with
 * optional AssetData content. Every outbound record except Listing omits null fields from its
 * JSON. typeOf is the single place where enum constants become public type strings, and it gives
 * SQL assets with recognised file names a more specific type.
 */
package com.quabevel.pro.catalog.infrastructure.mcp;

import com.quabevel.pro.catalog.api.representations.AssetType;
import com.quabevel.pro.catalog.api.representations.CatalogFileNames;
import com.quabevel.pro.catalog.api.representations.FolderType;
import com.quabevel.pro.catalog.api.representations.LinterUtil;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.time.Instant;
import java.util.List;

import javax.annotation.Nullable;

/** MCP DTO mappings from catalog representations. */
final class CatalogMcpNodes {

  // ---- Outbound DTOs -------------------------------------------------------

  @JsonInclude(JsonInclude.Include.NON_NULL)
  record Node(
      String name,
      String path,
      String type,
      @Nullable Instant createdAt,
      @Nullable Instant updatedAt,
      @Nullable Long revision,
      @Nullable List<String> versions,
      @Nullable String latestVersion) {
    /**
     * Shorter constructor that boxes revision and leaves versions and latestVersion null. Under
     * NON_NULL those two fields are then left out of the JSON.
     */
    Node(String name, String path, String type, @Nullable Instant createdAt,
        @Nullable Instant updatedAt, long revision) {
      this(
          name,
          path,
          type,
          createdAt,
          updatedAt,
          Long.valueOf(revision),
          null,
          null);
    }
  }

  /**
   * Has no NON_NULL setting, so a null data list would appear in the output.
   */
  record Listing(List<Node> data) {}

  /**
   * The revision field is a primitive long, so it is always written, even as 0. Only the nullable
   * fields can be omitted.
   */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  record Entity(
      String name,
      String path,
      String type,
      @Nullable AssetData data,
      @Nullable Instant createdAt,
      @Nullable Instant updatedAt,
      long revision,
      @Nullable String version) {
    /**
     * Leaves version null, so the field is omitted from the serialized entity.
     */
    Entity(
        String name,
        String path,
        String type,
        @Nullable AssetData data,
        @Nullable Instant createdAt,
        @Nullable Instant updatedAt,
        long revision) {
      this(name, path, type, data, createdAt, updatedAt, revision, null);
    }
  }

  /**
   * truncated is a primitive and is always present. sizeBytes is omitted when null.
   */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  record AssetData(String content, boolean truncated, @Nullable Long sizeBytes) {}

  /**
   * Private constructor. The class only holds static mappings and nested records.
   */
  private CatalogMcpNodes() {}

  /**
   * This switch expression has no default, so it must list every FolderType constant. Adding a
   * constant without a case fails compilation. REGULAR is the only constant whose public name
   * differs from its own.
   */
  static String typeOf(FolderType type) {
    return switch (type) {
      case REGULAR -> "REGULAR_FOLDER";
      case USER_HOME -> "USER_HOME";
      case SCHEDULED_EVENTS -> "SCHEDULED_EVENTS";
      case PROJECT -> "PROJECT";
      case PUBLISHED_PROJECT -> "PUBLISHED_PROJECT";
      case PROJECT_DEPENDENCIES -> "PROJECT_DEPENDENCIES";
      case PROJECT_ACTIONS -> "PROJECT_ACTIONS";
    };
  }

  /** Derive the public node type for an asset, promoting recognized filenames to sub-types. */
  static String typeOf(AssetType type, String name) {
    // Only SQL assets are checked for a more specific type. The linter check runs first, so a name
    // that matches both checks yields LINTER_CONFIG. For example, an SQL asset with an
    // unrecognised name falls through to SQL_SCRIPT.
    if (type.isSql()) {
      if (LinterUtil.isLinterConfigFile(name)) {
        return "LINTER_CONFIG";
      }
      if (CatalogFileNames.isSemanticModelFile(name)) {
        return "SEMANTIC_MODEL";
      }
    }
    return typeOf(type);
  }

  /**
   * This switch is exhaustive in the same way. SQL and CSL are the constants renamed here, to
   * SQL_SCRIPT and CYNERIX_SCRIPT.
   */
  private static String typeOf(AssetType type) {
    return switch (type) {
      case SQL -> "SQL_SCRIPT";
      case CSL -> "CYNERIX_SCRIPT";
      case UPLOAD_TEMPLATE -> "UPLOAD_TEMPLATE";
      case DATA_INSERT_TEMPLATE -> "DATA_INSERT_TEMPLATE";
      case SCHEDULED_EVENT -> "SCHEDULED_EVENT";
      case PROJECT_MANIFEST -> "PROJECT_MANIFEST";
      case PROJECT_DEPENDENCY -> "PROJECT_DEPENDENCY";
      case PROJECT_ACTION -> "PROJECT_ACTION";
    };
  }
}
