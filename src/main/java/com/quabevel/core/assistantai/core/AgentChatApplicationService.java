/*
 * Runs API chat requests through the agent as the current user. `chat` captures the user's id and
 * token, then submits `chatInternal` under that identity. `chatInternal` holds a lock per chat id
 * and truncates history first when a retry is requested. It then converts the context resources,
 * builds the agent config and prompt, and calls the agent. It finishes by sending either a
 * run-completed command or an error command to that user. Abort, reply, close and session creation
 * pass straight through to the agent service. Every command payload is copied and given the
 * session id and user id before it is sent.
 */
package com.quabevel.core.assistantai.core;

import com.quabevel.api.CommandChannel;
import com.quabevel.api.model.CommandMessage;
import com.quabevel.core.assistantai.agentv2.api.AgentConfig;
import com.quabevel.core.assistantai.agentv2.api.AgenticAIAssistant;
import com.quabevel.core.assistantai.agentv2.api.PromptRequest;
import com.quabevel.core.assistantai.agentv2.api.PromptTurn;
import com.quabevel.core.assistantai.agentv2.api.Resource;
import com.quabevel.core.assistantai.agentv2.api.SuspensionReply;
import com.quabevel.core.assistantai.api.AssistantAiChatMode;
import com.quabevel.core.assistantai.api.AssistantAiChatRequestRepresentation;
import com.quabevel.core.assistantai.api.AssistantAiException;
import com.quabevel.core.assistantai.api.history.AgentHistoryApplicationService;
import com.quabevel.core.assistantai.core.persona.PersonalityFactory;
import com.quabevel.pro.shared.api.LockFactory;
import com.quabevel.pro.user.api.UserClientService;
import com.google.inject.Inject;

import java.time.Clock;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.jspecify.annotations.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Application service responsible for orchestrating Assistant AI chat interactions with
 * the agentV2 core, reporting run completion and errors over the user command channel.
 */
public class AgentChatApplicationService {
    private static final Logger log = LoggerFactory.getLogger(AgentChatApplicationService.class);
    /**
     * Passed as the step limit when building the default main-agent config for each chat.
     */
    private static final int AGENT_MAX_STEPS = 50;

    private final Clock clock;
    private final AgenticAIAssistant agentService;
    private final AgentHistoryApplicationService historyService;
    private final PersonalityFactory personalityFactory;
    private final CommandChannel commandChannel;
    private final UserClientService userService;
    private final LockFactory lockFactory;

    @Inject
    public AgentChatApplicationService(
            final Clock clock,
            final AgenticAIAssistant agentService,
            final AgentHistoryApplicationService historyService,
            final PersonalityFactory personalityFactory,
            final CommandChannel commandChannel,
            final UserClientService userService,
            final LockFactory lockFactory
    ) {
        this.clock = clock;
        this.agentService = agentService;
        this.historyService = historyService;
        this.personalityFactory = personalityFactory;
        this.commandChannel = commandChannel;
        this.userService = userService;
        this.lockFactory = lockFactory;
    }

    /**
     * Create a fresh agent session for the current user and return its id.
     */
    public String createSession() {
        final String userId = userService.existingCurrentUserId();
        return agentService.createSession(userId).sessionId();
    }

    /**
     * Single-shot agentic chat, run as the current user. Returns a {@link PromptTurn} carrying
     * the completed assistant message.
     */
    public CompletableFuture<PromptTurn> chat(final AssistantAiChatRequestRepresentation request) {
        // The id and token are read before submitting, and the id is handed to `chatInternal`
        // rather than read again there.
        final String userId = userService.existingCurrentUserId();
        final String tokenId = userService.currentUserTokenId();
        return userService.submitAs(userId, tokenId, () -> chatInternal(request, userId));
    }

    protected PromptTurn chatInternal(final AssistantAiChatRequestRepresentation request, final String userId) {
        final String sessionId = request.chatId();
        // The lock is keyed by chat id, so concurrent requests for the same session run one after
        // another. The finally block releases it on every path, including after an error command
        // has been sent.
        final var lock = lockFactory.getLock(sessionId);
        try {
            lock.lock();
            // Truncation happens before prompting, so with retry on, history from the request's
            // message onward is removed before the agent runs again.
            if (request.retryRequested()) {
                prepareForRegenerate(request);
            }

            // Null context resources become an empty list. Each entry is mapped to a Resource
            // using its uri, name, type and content.
            final var resources = request.contextResources() == null
                    ? List.<Resource>of()
                    : request.contextResources()
                    .stream()
                    .map(r -> new Resource(r.uri(), r.name(), r.type(), r.content()))
                    .toList();

            final var config = AgentConfig.defaultMainAgent(request.aiPlatform(), AGENT_MAX_STEPS);
            final var promptReq = createPromptRequest(request, resources);

            // The completion command is sent only after `prompt` returns a turn. If sending it
            // fails, that failure is caught below and reported as an error command.
            final var turn = agentService.prompt(config, promptReq);
            sendAgenticRunCompleted(userId, turn);
            return turn;
        } catch (final AssistantAiException e) {
            log.error("Error {} while communicating with LLM provider for user {}", e.getCode(), userId, e);
            sendAgenticError(userId, sessionId, e);
            throw e;
        } catch (final Exception e) {
            log.error("Error in chat for user {}", userId, e);
            sendAgenticError(userId, sessionId, e);
            throw new AssistantAiException(null, e.getMessage(), "unknown", e);
        } finally {
            lock.unlock();
        }
    }

    private @NonNull PromptRequest createPromptRequest(final AssistantAiChatRequestRepresentation request,
                                                       final List<Resource> resources) {
        // The chat id doubles as the session id. The user message text, system instructions,
        // resources, personality plugins and the mode's turn directive complete the request.
        return new PromptRequest(
                request.chatId(),
                null,
                request.message().content(),
                systemInstructions(),
                resources,
                personalityFactory.plugins(),
                turnDirective(request.mode()));
    }

    /**
     * NORMAL adds no directive. PLAYBOOK returns the text block with `%s` replaced by
     * "assemble_playbook". The switch covers both enum values, and the request record guarantees
     * that mode is not null.
     */
    private static @Nullable String turnDirective(final AssistantAiChatMode mode) {
        return switch (mode) {
            case NORMAL -> null;
            case PLAYBOOK -> """
                    <playbook_mode>
                    The user has playbook mode on for this message. If, and only if, the message clearly asks for an analysis or report over business data — several measures, a comparison, a review that reads as one document — build it with `%s`.

                    Otherwise answer exactly as you would with the mode off. That includes greetings and small talk, questions about you or the product, a follow-up to an earlier answer, a single figure or a single chart, and any request whose intent is not clear (ask what they want). The mode is never a reason to build a playbook.
                    </playbook_mode>""".formatted("assemble_playbook");
        };
    }

    /**
     * The personality instructions come first, and a final line gives the date from the injected
     * clock, printed in `LocalDate`'s ISO form.
     */
    private List<String> systemInstructions() {
        return Stream.concat(
                        personalityFactory.instructions().stream(),
                        Stream.of("Today's date: %s".formatted(LocalDate.now(clock)))
                )
                .toList();
    }

    /**
     * Abort an in-flight agent session.
     */
    public void abort(final String sessionId) {
        agentService.abort(sessionId);
    }

    /**
     * Resume a suspended session with the client's permission/question reply.
     */
    public void reply(final SuspensionReply reply) {
        agentService.reply(reply);
    }

    /**
     * Close the session.
     */
    public void close(final String sessionId) {
        agentService.closeSession(sessionId);
    }

    /**
     * `Map.of` rejects null values, so the turn must carry a run id and a prompt with an id.
     */
    private void sendAgenticRunCompleted(final String userId, final PromptTurn turn) {
        send(userId, turn.sessionId(), AiCommandEvent.AGENTIC_RUN_COMPLETED, Map.of(
                "runId", turn.runId(),
                "userMessageId", turn.prompt().id()
        ));
    }

    /**
     * Overload resolution picks this version when the static type is AssistantAiException. Its
     * code goes into the payload, and `Map.of` needs that code to be non-null.
     */
    private void sendAgenticError(final String userId, final String sessionId, final AssistantAiException e) {
        send(userId, sessionId, AiCommandEvent.AGENTIC_ERROR, Map.of(
                "message", messageOf(e),
                "code", e.getCode()
        ));
    }

    /**
     * This version is used for all other exceptions and always sends the code "unknown".
     */
    private void sendAgenticError(final String userId, final String sessionId, final Exception e) {
        send(userId, sessionId, AiCommandEvent.AGENTIC_ERROR, Map.of(
                "message", messageOf(e),
                "code", "unknown"
        ));
    }

    /** Map.of takes no null, and an exception may have no message; its type then stands in. */
    private static String messageOf(final Exception e) {
        return Objects.requireNonNullElse(e.getMessage(), e.getClass().getSimpleName());
    }

    private void send(final String userId, final String sessionId, final AiCommandEvent command,
                      final Map<String, Object> payload) {
        // The payload is copied into a TreeMap because `Map.of` results cannot be modified; the
        // copy also orders keys alphabetically. The two puts come last, so they override any
        // "sessionId" or "userId" keys in the payload.
        final Map<String, Object> finalPayload = new TreeMap<>(payload);
        finalPayload.put("sessionId", sessionId);
        finalPayload.put("userId", userId);
        commandChannel.sendMessageForUserId(new CommandMessage(command.value(), finalPayload), userId);
    }

    @Deprecated
    private void prepareForRegenerate(final AssistantAiChatRequestRepresentation request) {
        // Nothing is truncated when the request has no message or the message has no id.
        if (request.message() == null || request.message().id() == null) return;
        historyService.truncateChatFrom(request.chatId(), request.message().id());
    }

}
