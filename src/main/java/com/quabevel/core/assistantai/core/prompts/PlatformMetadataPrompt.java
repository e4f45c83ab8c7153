/*
 * Turns the request's database-object resources into one bulleted instruction block, and adds
 * nothing when there are none.
 */
package com.quabevel.core.assistantai.core.prompts;

import com.quabevel.core.assistantai.core.model.ChatRequest;
import com.quabevel.core.assistantai.core.model.history.ContextResourceType;

import java.util.stream.Collectors;

/** Lists the database objects attached to the request. */
public class PlatformMetadataPrompt implements ContextMiddleware {

    @Override
    public void apply(final Context context, final ChatRequest request, final PromptExecutionContext executionContext) {
        // Each object becomes "- name", followed by a colon, a newline and its content when
        // content exists. For example, t1 with no content gives just "- t1".
        final String items = request.contextResources().stream()
                .filter(resource -> resource.type() == ContextResourceType.DATABASE_OBJECT)
                .map(resource -> "- " + resource.name() + (resource.content() == null ? "" : ":\n" + resource.content()))
                .collect(Collectors.joining("\n"));
        // Skips the heading when no database objects exist, so the system prompt gets no empty
        // section.
        if (!items.isEmpty()) {
            context.addInstructions("Database objects the request refers to:\n" + items);
        }
    }
}
