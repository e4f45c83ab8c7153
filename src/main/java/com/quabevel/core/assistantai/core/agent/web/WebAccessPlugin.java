/*
 * Registers the web search and fetch tools with the agent as one plugin under the id web_access.
 * It adds a prompt section that names both tools and grants each tool an ALLOW rule. The rules are
 * derived from the tool list, so every tool in the list gets one.
 */
package com.quabevel.core.assistantai.core.agent.web;

import com.quabevel.core.assistantai.agentv2.api.AgentV2Plugin;
import com.quabevel.core.assistantai.agentv2.api.PermissionRule;
import com.quabevel.core.assistantai.agentv2.api.Tool;
import com.google.inject.Inject;

import java.util.List;

/** Gives the agent the web: {@code web_search} and {@code web_fetch}, both allowed without asking. */
public class WebAccessPlugin implements AgentV2Plugin {

    /**
     * The text uses the tools' name constants and is formatted once, at class load.
     */
    private static final String INSTRUCTIONS = """
            ## Web
            - Use `%s` for current or external information that the user's data and your knowledge do not cover.
            - Use `%s` to read a page from the results, or a URL the user gives, before relying on it.
            - Name the pages you used.
            """.formatted(WebSearchTool.WEB_SEARCH_TOOL_NAME, WebFetchTool.WEB_FETCH_TOOL_NAME);

    private final List<Tool> tools;

    @Inject
    public WebAccessPlugin(WebSearchTool webSearchTool, WebFetchTool webFetchTool) {
        this.tools = List.of(webSearchTool, webFetchTool);
    }

    @Override
    public String id() {
        return "web_access";
    }

    @Override
    public List<Tool> tools() {
        return tools;
    }

    @Override
    public List<String> instructions() {
        return List.of(INSTRUCTIONS);
    }

    @Override
    public List<PermissionRule> permissionRules() {
        // Builds one rule per tool from each tool's name(), in list order with search first.
        return tools.stream().map(t -> new PermissionRule(t.name(), PermissionRule.PermissionType.ALLOW)).toList();
    }
}
