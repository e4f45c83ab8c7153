/*
 * Plugin with id code that offers one execute_code tool built around a LuaExecutor, plus a rule
 * that allows that tool by name.
 */
package com.quabevel.core.assistantai.agentv2.core.code;

import com.quabevel.core.assistantai.agentv2.api.CodePlugin;
import com.quabevel.core.assistantai.agentv2.api.PermissionRule;
import com.quabevel.core.assistantai.agentv2.api.Tool;

import java.util.List;

/** Lets the agent compute with sandboxed Lua scripts ({@code execute_code}). */
public class LuaCodePlugin implements CodePlugin {

    /**
     * One executor and one tool per plugin instance; tools() hands out the same instance every
     * time.
     */
    private final Tool executeCode = new ExecuteCodeTool(new LuaExecutor());

    @Override
    public String id() {
        return "code";
    }

    @Override
    public List<Tool> tools() {
        return List.of(executeCode);
    }

    /** The sandbox has no file, OS or network access; what needs more asks through {@code ctx.request_permission}. */
    @Override
    public List<PermissionRule> permissionRules() {
        // An ALLOW rule for the tool name, so its calls are not put to the user before they run.
        return List.of(new PermissionRule(ExecuteCodeTool.TOOL_NAME, PermissionRule.PermissionType.ALLOW));
    }
}
