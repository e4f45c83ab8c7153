/*
 * Wraps each attached code, file or text resource that has content in a named resource tag, and
 * adds them all as one instruction.
 */
package com.quabevel.core.assistantai.core.prompts;

import com.quabevel.core.assistantai.core.model.ChatRequest;
import com.quabevel.core.assistantai.core.model.history.ContextResourceType;

import java.util.EnumSet;
import java.util.Set;
import java.util.stream.Collectors;

/** Adds the content of the scripts, files and texts attached to the request. */
public class ContextResourcePrompt implements ContextMiddleware {

    private static final Set<ContextResourceType> TYPES =
            EnumSet.of(ContextResourceType.CODE, ContextResourceType.FILE, ContextResourceType.TEXT);

    @Override
    public void apply(final Context context, final ChatRequest request, final PromptExecutionContext executionContext) {
        // Resources without content are skipped. A file q.sql holding select 1 becomes <resource
        // name="q.sql">, newline, select 1, newline, </resource>.
        final String resources = request.contextResources().stream()
                .filter(resource -> TYPES.contains(resource.type()) && resource.content() != null)
                .map(resource -> "<resource name=\"" + resource.name() + "\">\n" + resource.content() + "\n</resource>")
                .collect(Collectors.joining("\n"));
        // No instruction is added when nothing qualifies, for example when only catalog items are
        // attached or every content is null.
        if (!resources.isEmpty()) {
            context.addInstructions("The user attached these resources:\n" + resources);
        }
    }
}
