package com.quabevel.core.assistantai.agentv2.api;

import java.util.Map;

public interface Executable {

  String name();

  ToolResult execute(Map<String, Object> params, ToolContext context);

  /** Describes what an invocation will do, from the arguments alone. By default describes nothing. */
  default ToolCallOverview overview(Map<String, Object> arguments) {
    return ToolCallOverview.nothing(name());
  }

  /** Whether this tool lets the model modify resources or state. */
  default boolean writes() {
    // Tools count as read-only unless they override this.
    return false;
  }
}
