package com.quabevel.pro.catalog.core.agent.tools;

import com.quabevel.core.assistantai.agentv2.api.ToolResult;
import com.quabevel.pro.catalog.api.representations.EntityType;
import com.quabevel.pro.catalog.core.agent.services.AgentCatalogService;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

/**
 * Guard clauses keeping the catalog filesystem tools away from SMDL files.
 *
 * <p>SMDL files are handled by their own tools ({@code create_smdl_file}, {@code
 * update_smdl_file}, {@code delete_smdl_file}); this guard returns error messages redirecting to
 * them.
 */
final class SmdlFileGuard {

  /** Cap on how many SMDL files are named in a folder-delete refusal. */
  private static final int MAX_LISTED_FILES = 10;

  private SmdlFileGuard() {}

  /**
   * Refuses creation when any path segment or the leaf name targets the SMDL extension.
   *
   * @param name the leaf name being created
   * @param path the parent path, `/`-separated
   * @param type the entity type string as the model provided it
   * @return the error result to return, or empty to proceed
   */
  static Optional<ToolResult> refuseCreate(String name, String path, String type) {
    // A null path has no segments to check. Segments are tested untrimmed; trimming applies only
    // to the name shown in the message.
    var smdlSegment =
        Arrays.stream(path == null ? new String[0] : path.split("/"))
            .filter(AgentCatalogService::isSmdlName)
            .findFirst()
            .orElse(null);
    // Parent segments are checked before the leaf, so a reserved parent is reported even when the
    // leaf name is fine.
    if (smdlSegment != null) {
      return Optional.of(ToolResult.error(Messages.smdlPathSegmentReserved(smdlSegment.trim())));
    }
    if (!AgentCatalogService.isSmdlName(name)) {
      return Optional.empty();
    }
    // The type is compared case-insensitively because it comes from the model as written.
    if ("FOLDER".equalsIgnoreCase(type)) {
      return Optional.of(ToolResult.error(Messages.smdlFolderNameReserved(name)));
    }
    return Optional.of(ToolResult.error(Messages.smdlCreateRefused(name)));
  }

  /**
   * Refuses a delete that would act on an SMDL file directly or as content of a target folder.
   *
   * @param path the requested path as the model wrote it
   * @param target the resolved target
   * @return the error message to return, or empty to proceed
   */
  static Optional<String> refuseDelete(
      String path, AgentCatalogService.DeleteTarget target) {
    // A non-folder target is refused only when its own name is an SMDL name.
    if (target.entityType() != EntityType.FOLDER) {
      if (!AgentCatalogService.isSmdlName(target.name())) {
        return Optional.empty();
      }
      return Optional.of(Messages.smdlDeleteRefused(path));
    }

    List<String> files = target.smdlFiles();
    if (files.isEmpty()) {
      return Optional.empty();
    }
    // At most MAX_LISTED_FILES names are shown. For example, 13 files give the first 10 names plus
    // " and 3 more".
    String shown =
        String.join(
            ", ", files.subList(0, Math.min(files.size(), MAX_LISTED_FILES)));
    if (files.size() > MAX_LISTED_FILES) {
      shown = shown + Messages.andMore(files.size() - MAX_LISTED_FILES);
    }
    return Optional.of(Messages.folderHoldsSmdlFiles(path, shown));
  }
}
