/*
 * Gives contributions an unmodifiable view of one session together with helpers bound to this
 * request. Prompts go to the LanguageModelFactory with the model chosen for the whole suggestion
 * call, and parallel work goes to the same ThreadContextManager that runs the contributions.
 */
package com.quabevel.core.assistantai.agentv2.core.suggestion;

import com.quabevel.core.assistantai.agentv2.api.LanguageModelFactory;
import com.quabevel.core.assistantai.agentv2.api.Message;
import com.quabevel.core.assistantai.agentv2.api.SuggestionContext;
import com.quabevel.pro.threading.core.ThreadContextManager;

import java.util.List;
import java.util.concurrent.Callable;

/// The {@link SuggestionContext} handed to contributions.
class ModelSuggestionContext implements SuggestionContext {
    private final LanguageModelFactory factory;
    private final String model;
    private final String userId;
    private final String sessionId;
    private final List<Message> history;
    private final ThreadContextManager threads;

    ModelSuggestionContext(LanguageModelFactory factory,
                           String model,
                           String userId,
                           String sessionId,
                           List<Message> history,
                           ThreadContextManager threads) {
        this.factory = factory;
        this.model = model;
        this.userId = userId;
        this.sessionId = sessionId;
        // List.copyOf takes an unmodifiable snapshot, so concurrently running contributions share
        // a history that none of them can alter. A null message would throw here.
        this.history = List.copyOf(history);
        this.threads = threads;
    }

    @Override
    public String userId() {
        return userId;
    }

    @Override
    public String sessionId() {
        return sessionId;
    }

    @Override
    public List<Message> history() {
        return history;
    }

    @Override
    public <T> List<T> inParallel(List<? extends Callable<T>> tasks) {
        return threads.invokeAll(tasks);
    }

    @Override
    public <T> T prompt(String instructions, String input, Class<T> type) {
        // The factory takes input before instructions, the reverse of this method's parameter
        // order.
        return factory.call(model, input, instructions, type);
    }

    @Override
    public <T> List<T> promptList(String instructions, String input, Class<T> element) {
        return factory.callList(model, input, instructions, element);
    }
}
