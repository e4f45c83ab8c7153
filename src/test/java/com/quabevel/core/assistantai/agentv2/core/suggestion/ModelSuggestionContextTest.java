/*
 * Checks that ModelSuggestionContext forwards its prompts to the factory's one-shot call and
 * callList, passing the model name it was built with, the instructions as system prompt and the
 * input as user message.
 */
package com.quabevel.core.assistantai.agentv2.core.suggestion;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quabevel.core.assistantai.agentv2.api.AgentConfig;
import com.quabevel.core.assistantai.agentv2.api.LanguageModelCall;
import com.quabevel.core.assistantai.agentv2.api.LanguageModelFactory;
import com.quabevel.core.assistantai.agentv2.api.Message;
import com.quabevel.core.assistantai.agentv2.api.ToolDefinition;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** A contribution's instructions reach the model as the system prompt and its input as the user message. */
class ModelSuggestionContextTest {

    @Test
    void instructionsAreTheSystemPromptAndInputTheUserMessage() {
        var calls = new ArrayList<List<String>>();
        // create throws, so taking the streaming path fails the test; call and callList only
        // record model, user input and system prompt in that order.
        LanguageModelFactory factory = new LanguageModelFactory() {
            @Override
            public LanguageModelCall create(AgentConfig config, List<Message> messages, List<ToolDefinition> tools) {
                throw new UnsupportedOperationException();
            }

            @Override
            public <T> T call(String model, String userInput, String systemPrompt, Class<T> returnType) {
                calls.add(List.of(model, userInput, systemPrompt));
                return null;
            }

            @Override
            public <T> List<T> callList(String model, String userInput, String systemPrompt, Class<T> element) {
                calls.add(List.of(model, userInput, systemPrompt));
                return List.of();
            }
        };
        var context = new ModelSuggestionContext(factory, "open-ai", "user", "session", List.of(), null);

        // The second argument, not the first, must arrive as user input; results are discarded.
        context.prompt("Suggest a title", "select 1", String.class);
        context.promptList("Suggest follow-ups", "select 2", String.class);

        assertEquals(List.of(List.of("open-ai", "select 1", "Suggest a title"),
                List.of("open-ai", "select 2", "Suggest follow-ups")), calls);
    }
}
