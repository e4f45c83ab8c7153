package com.quabevel.mcp.api;

import io.modelcontextprotocol.spec.McpSchema;

/**
 * How an MCP tool touches data. Every tool must declare one by setting the matching
 * {@link #annotations()} on its definition; {@link #of} rejects a tool that declares none.
 */
public enum McpToolAccess {

  /** Reads metadata or runs a read-classified statement. */
  READ(new McpSchema.ToolAnnotations(null, null, null, null, null, null)),

  /** Reads and declares itself read-only. */
  READ_ONLY(new McpSchema.ToolAnnotations(null, true, null, null, null, null)),

  /** Runs statements that may mutate data. */
  WRITE(new McpSchema.ToolAnnotations(null, false, true, false, false, null));

  private final McpSchema.ToolAnnotations annotations;

  McpToolAccess(final McpSchema.ToolAnnotations annotations) {
    this.annotations = annotations;
  }

  /** The tool annotations this access level declares on a tool. */
  public McpSchema.ToolAnnotations annotations() {
    return annotations;
  }

  /**
   * The access a tool declares in its annotations. Treats {@code readOnlyHint=false} as mutation;
   * any other tool is {@link #READ}.
   *
   * @param tool the tool definition to inspect.
   * @return the declared access.
   * @throws IllegalStateException when the tool declares no annotations - such a tool must set
   *                               {@link #annotations()} explicitly rather than ride a default.
   */
  public static McpToolAccess of(final McpSchema.Tool tool) {
    final McpSchema.ToolAnnotations toolAnnotations = tool.annotations();

    // Missing annotations fail at inspection instead of defaulting, so every tool must name its
    // access level.
    if (toolAnnotations == null) {
      throw new IllegalStateException(("MCP tool '%s' does not declare its access; set"
          + " annotations(McpToolAccess.<READ_ONLY|READ|WRITE>.annotations())").formatted(tool.name()));
    }

    // Only an explicit readOnlyHint=false maps to WRITE. A null hint (READ) and true (READ_ONLY)
    // both come back as READ, so this never returns READ_ONLY.
    return Boolean.FALSE.equals(toolAnnotations.readOnlyHint()) ? WRITE : READ;
  }
}
