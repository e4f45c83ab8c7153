/*
 * Tool that fetches one URL through WebFetch and returns the page's Markdown. When the page title
 * is non-blank, the title is added as a level-one heading. The title also labels the result, with
 * the URL as the label when the title is blank. Exceptions from the fetch are not caught here.
 */
package com.quabevel.core.assistantai.core.agent.web;

import com.quabevel.core.assistantai.agentv2.api.Tool;
import com.quabevel.core.assistantai.agentv2.api.ToolCallOverview;
import com.quabevel.core.assistantai.agentv2.api.ToolContext;
import com.quabevel.core.assistantai.agentv2.api.ToolDefinition;
import com.quabevel.core.assistantai.agentv2.api.ToolResult;
import com.quabevel.core.assistantai.core.agent.Messages;
import com.quabevel.core.assistantai.core.model.WebFetch;
import com.google.inject.Inject;

import java.util.Map;

/**
 * Fetches a web page and returns its readable content as Markdown.
 */
public class WebFetchTool implements Tool {

    public static final String WEB_FETCH_TOOL_NAME = "web_fetch";
    private final WebFetch webFetch;

    @Inject
    public WebFetchTool(final WebFetch webFetch) {
        this.webFetch = webFetch;
    }

    @Override
    public String name() {
        return WEB_FETCH_TOOL_NAME;
    }

    @Override
    public ToolDefinition definition() {
        // Passes the constant directly rather than calling name(); both give the same value.
        return ToolDefinition.of(WEB_FETCH_TOOL_NAME,
            "Fetch a web page and return its readable content as Markdown.",
            ToolDefinition.parametersBuilder()
                .required("url", ToolDefinition.Type.STRING, "URL of the page to fetch")
                .build());
    }

    @Override
    public ToolCallOverview overview(final Map<String, Object> args) {
        return ToolCallOverview.of(describe(args));
    }

    private String describe(final Map<String, Object> args) {
        // An empty fallback lets the overview be built when url is missing.
        return Messages.describeWebFetch(Tool.getString(args, "url").orElse(""));
    }

    @Override
    public ToolResult execute(final Map<String, Object> args, final ToolContext ctx) {
        final String url = Tool.requireString(args, "url");

        final WebFetch.FetchResult result = webFetch.fetch(url);
        // Example: title "Release notes" and Markdown "Body" give "# Release notes\n\nBody", while
        // a blank title such as "  " returns the Markdown alone. The title must be non-null,
        // because isBlank is called on it directly.
        final String content = result.title().isBlank()
            ? result.markdown()
            : "# %s\n\n%s".formatted(result.title(), result.markdown());
        // The same blank check chooses the label, so an untitled page is labelled by its URL.
        return ToolResult.output(Messages.pageFetched(result.title().isBlank() ? url : result.title()), content);
    }
}
