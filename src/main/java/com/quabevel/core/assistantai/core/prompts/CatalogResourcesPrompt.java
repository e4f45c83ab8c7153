/*
 * Turns the request's catalog-item resources into one bulleted instruction block, and adds nothing
 * when there are none.
 */
package com.quabevel.core.assistantai.core.prompts;

import com.quabevel.core.assistantai.core.model.ChatRequest;
import com.quabevel.core.assistantai.core.model.history.ContextResourceType;

import java.util.stream.Collectors;

/** Lists the catalog items attached to the request. */
public class CatalogResourcesPrompt implements ContextMiddleware {

    @Override
    public void apply(final Context context, final ChatRequest request, final PromptExecutionContext executionContext) {
        // Each item becomes "- name", followed by a colon, a newline and its content when content
        // exists. For example, Orders with content x gives "- Orders:\nx".
        final String items = request.contextResources().stream()
                .filter(resource -> resource.type() == ContextResourceType.CATALOG_ITEM)
                .map(resource -> "- " + resource.name() + (resource.content() == null ? "" : ":\n" + resource.content()))
                .collect(Collectors.joining("\n"));
        // Skips the heading when no catalog items exist, so the system prompt gets no empty
        // section.
        if (!items.isEmpty()) {
            context.addInstructions("Catalog items the request refers to:\n" + items);
        }
    }
}
