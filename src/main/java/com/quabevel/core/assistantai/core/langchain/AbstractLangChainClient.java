/*
 * Subclasses supply only the streaming model and its name, and chat does the rest. It builds the
 * message list, starts the stream, blocks until the stream ends and assembles the ChatAnswer.
 * Streamed pieces reach the request's handler as they arrive, while the returned text comes from
 * the complete response. The retriever appends documentation to the user prompt, and the tool
 * manager removes a leading slash command from the request message first.
 */
package com.quabevel.core.assistantai.core.langchain;

import com.quabevel.core.assistantai.core.AssistantAiPreferences;
import com.quabevel.core.assistantai.core.model.ChatAnswer;
import com.quabevel.core.assistantai.core.model.ChatMessage;
import com.quabevel.core.assistantai.core.model.ChatRequest;
import com.quabevel.core.assistantai.core.model.ChatRole;
import com.quabevel.core.assistantai.core.model.tool.ToolManager;
import com.quabevel.core.assistantai.core.prompts.Context;
import com.quabevel.core.assistantai.core.rag.SmartContentRetriever;
import com.quabevel.pro.user.api.UserClientService;

import dev.langchain4j.data.message.AiMessage;
import dev.langchain4j.data.message.SystemMessage;
import dev.langchain4j.data.message.UserMessage;
import dev.langchain4j.model.chat.StreamingChatModel;
import dev.langchain4j.model.chat.response.ChatResponse;
import dev.langchain4j.model.chat.response.StreamingChatResponseHandler;
import dev.langchain4j.rag.content.Content;
import dev.langchain4j.rag.query.Query;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.stream.Collectors;

/**
 * One-shot chat over a LangChain4j streaming model: the context's system prompt, the request's
 * history and the user prompt go to the model; each streamed piece goes to the request's handler,
 * and the whole answer comes back as a ChatAnswer.
 */
public abstract class AbstractLangChainClient<P extends AssistantAiPreferences> {

    /**
     * Read by subclasses when they build their model; it also supplies the share-metadata flag of
     * every answer.
     */
    protected final P preferences;
    private final ToolManager toolManager;
    private final SmartContentRetriever contentRetriever;
    private final UserClientService userClientService;

    protected AbstractLangChainClient(final P preferences, final ToolManager toolManager,
            final SmartContentRetriever contentRetriever, final UserClientService userClientService) {
        this.preferences = preferences;
        this.toolManager = toolManager;
        this.contentRetriever = contentRetriever;
        this.userClientService = userClientService;
    }

    /** The model of this call, built from the preferences. */
    protected abstract StreamingChatModel chatModel();

    /**
     * Model id written into the answer's metadata.
     */
    protected abstract String modelName();

    protected Optional<String> currentUserId() {
        return userClientService.currentUserId();
    }

    /**
     * Blocks the calling thread until the model completes or fails; a failure is rethrown through
     * await.
     */
    public ChatAnswer chat(final Context context, final ChatRequest request) {
        // Order matters: the system prompt comes first, then the earlier turns, and the new user
        // prompt last, because that is the turn the model answers.
        final List<dev.langchain4j.data.message.ChatMessage> messages = new ArrayList<>();
        messages.add(SystemMessage.from(context.systemPrompt()));
        // toModelMessage drops partial and blank history messages, so streamed pieces from the
        // handler never go back to the model as turns.
        request.history().forEach(message -> toModelMessage(message).ifPresent(messages::add));
        messages.add(UserMessage.from(withKnowledge(userPrompt(context, request))));

        // Bridges the callback API to a blocking result: onCompleteResponse completes it, and
        // onError completes it exceptionally.
        final CompletableFuture<ChatResponse> response = new CompletableFuture<>();
        chatModel().chat(messages, new StreamingChatResponseHandler() {
            @Override
            public void onPartialResponse(final String partialResponse) {
                // Each piece is passed on at once as a partial assistant message; these pieces are
                // not collected into the returned answer.
                request.responseHandler().onPartialResponse(new ChatMessage(
                        List.of(new ChatMessage.TextBlock(partialResponse)), ChatRole.ASSISTANT, true,
                        System.currentTimeMillis()));
            }

            @Override
            public void onCompleteResponse(final ChatResponse completeResponse) {
                response.complete(completeResponse);
            }

            @Override
            public void onError(final Throwable error) {
                response.completeExceptionally(error);
            }
        });
        final AiMessage aiMessage = await(response).aiMessage();
        // Thinking counts as used only when the model returned non-blank thinking text; that text
        // then becomes the answer's thinking block and sets the metadata flag.
        final boolean thinkingUsed = aiMessage.thinking() != null && !aiMessage.thinking().isBlank();
        // A null answer text becomes an empty text block, so the answer always holds exactly one
        // text block.
        final ChatMessage answer = new ChatMessage(
                List.of(new ChatMessage.TextBlock(aiMessage.text() == null ? "" : aiMessage.text())),
                thinkingUsed ? new ChatMessage.TextBlock(aiMessage.thinking()) : null,
                ChatRole.ASSISTANT, false, System.currentTimeMillis());
        return new ChatAnswer(new ChatAnswer.Metadata(preferences.isMetadataShared(), modelName(), thinkingUsed),
                List.of(answer));
    }

    /**
     * The context's own user prompt wins. Otherwise the request message is used with its leading
     * command removed, so "/explain select 1" gives "select 1". A null message gives an empty
     * prompt.
     */
    private String userPrompt(final Context context, final ChatRequest request) {
        if (context.userPrompt() != null) {
            return context.userPrompt();
        }
        return request.message() == null ? "" : toolManager.stripCommand(request.message());
    }

    /**
     * A blank prompt skips retrieval. With hits a and b, prompt p becomes p, a blank line,
     * "Documentation that may help:", then a, a --- line and b.
     */
    private String withKnowledge(final String prompt) {
        if (prompt.isBlank()) {
            return prompt;
        }
        final List<Content> contents = contentRetriever.retrieve(Query.from(prompt));
        if (contents.isEmpty()) {
            return prompt;
        }
        return prompt + "\n\nDocumentation that may help:\n" + contents.stream()
                .map(content -> content.textSegment().text())
                .collect(Collectors.joining("\n---\n"));
    }

    private static Optional<dev.langchain4j.data.message.ChatMessage> toModelMessage(final ChatMessage message) {
        final String text = message.text();
        if (message.partial() || text.isBlank()) {
            return Optional.empty();
        }
        // The switch expression has no default, so adding a ChatRole constant stops compilation
        // here until it is mapped.
        return Optional.of(switch (message.role()) {
            case USER -> UserMessage.from(text);
            case ASSISTANT -> AiMessage.from(text);
            case SYSTEM -> SystemMessage.from(text);
        });
    }

    /**
     * join wraps failures in CompletionException. An unchecked cause is rethrown unwrapped so
     * callers see the model's own exception; a checked cause stays wrapped.
     */
    private static ChatResponse await(final CompletableFuture<ChatResponse> response) {
        try {
            return response.join();
        } catch (final CompletionException e) {
            if (e.getCause() instanceof RuntimeException cause) {
                throw cause;
            }
            throw e;
        }
    }
}
