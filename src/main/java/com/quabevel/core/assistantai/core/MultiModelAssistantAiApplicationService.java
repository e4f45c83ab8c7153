/*
 * Routes each assistant request to a registered AI service chosen by platform name, turns the
 * incoming representation into a request through RequestMapper, and converts the answer into chat
 * history representations through AiHistoryMapper. The explain, optimize, explain-error and
 * explain-plan flows share one shape: start a tracking builder, time the call, record model
 * metadata once an answer arrives, pass any exception to MultiModelExceptionHandler with the
 * current user's admin flag, and send one tracking event from the finally block on success and
 * failure alike. Inline chat and command listing do no tracking. Besides the injected
 * collaborators, each call keeps its state in locals.
 */
package com.quabevel.core.assistantai.core;

import com.quabevel.core.assistantai.api.AssistantAiApplicationService;
import com.quabevel.core.assistantai.api.AssistantAiCodeRequestRepresentation;
import com.quabevel.core.assistantai.api.AssistantAiCommandRepresentation;
import com.quabevel.core.assistantai.api.AssistantAiExplainErrorRequestRepresentation;
import com.quabevel.core.assistantai.api.AssistantAiExplainPlanRequestRepresentation;
import com.quabevel.core.assistantai.api.AssistantAiInlineChatRequestRepresentation;
import com.quabevel.core.assistantai.api.AssistantAiInlineChatResponseRepresentation;
import com.quabevel.core.assistantai.api.PlatformDescriptionRepresentation;
import com.quabevel.core.assistantai.api.history.ChatHistoryMessageRepresentation;
import com.quabevel.core.assistantai.api.history.ChatHistoryRepresentation;
import com.quabevel.core.assistantai.core.history.AiHistoryMapper;
import com.quabevel.core.assistantai.core.model.ChatAnswer;
import com.quabevel.core.assistantai.core.model.ChatRequest;
import com.quabevel.core.assistantai.core.model.tool.ToolManager;
import com.quabevel.core.assistantai.core.prompts.Context;
import com.quabevel.core.assistantai.core.prompts.InlineChatContextProcessor;
import com.quabevel.core.assistantai.core.prompts.PromptExecutionContext;
import com.quabevel.core.assistantai.core.tracking.AssistantAiTrackingService;
import com.quabevel.core.assistantai.core.tracking.TrackingParameters;
import com.quabevel.pro.user.api.CurrentUserProvider;
import com.quabevel.pro.user.api.representations.UserRepresentation;
import com.google.inject.Inject;

import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Multi model supported Assistant Ai service.
 */
public final class MultiModelAssistantAiApplicationService implements AssistantAiApplicationService {
    private static final Logger log = LoggerFactory.getLogger(MultiModelAssistantAiApplicationService.class);
    /**
     * Action label passed to fromCodeRequest so the stored user message records which code action
     * was asked for; OPTIMIZE_CODE_ACTION plays the same role for optimizeCode.
     */
    private static final String EXPLAIN_CODE_ACTION = "explain";
    private static final String OPTIMIZE_CODE_ACTION = "optimize";
    /**
     * Set.copyOf gives no fixed iteration order, so if two services accept the same platform name,
     * which one findService returns is not fixed either.
     */
    private final Set<PublicAiService> aiServices;
    private final AssistantAiTrackingService assistantAiTrackingService;
    private final RequestMapper mapper;
    private final CustomPromptService customPromptService;
    private final CurrentUserProvider currentUserProvider;
    private final AiHistoryMapper historyMapper;
    private final ToolManager toolManager;
    private final InlineChatContextProcessor inlineChatContextProcessor;

    /**
     * Creates new instance of MultiModelAssistantAiApplicationService.
     * @param aiServices available AI services
     * @param mapper request and response mapper
     * @param assistantAiTrackingService service sending tracking events
     * @param customPromptService custom prompt settings
     * @param currentUserProvider provider of the current user
     * @param historyMapper chat history mapper
     * @param toolManager manager of the available tools
     * @param inlineChatContextProcessor builds the context for inline chat
     */
    @Inject
    public MultiModelAssistantAiApplicationService(
            final Set<PublicAiService> aiServices, final RequestMapper mapper,
            final AssistantAiTrackingService assistantAiTrackingService,
            final CustomPromptService customPromptService, final CurrentUserProvider currentUserProvider,
            final AiHistoryMapper historyMapper,
            final ToolManager toolManager,
            final InlineChatContextProcessor inlineChatContextProcessor) {
        // Set.copyOf rejects a null set or null elements with NullPointerException, so a bad
        // injection fails at construction rather than on the first request.
        this.aiServices = Set.copyOf(aiServices);
        this.mapper = mapper;
        this.assistantAiTrackingService = assistantAiTrackingService;
        this.customPromptService = customPromptService;
        this.currentUserProvider = currentUserProvider;
        this.historyMapper = historyMapper;
        this.toolManager = toolManager;
        this.inlineChatContextProcessor = inlineChatContextProcessor;
    }

    @Override
    public AssistantAiInlineChatResponseRepresentation inlineChat(
            final AssistantAiInlineChatRequestRepresentation context) {
        // findService throws IllegalArgumentException for an unknown platform; this method has no
        // catch, so the error reaches the caller without any tracking event.
        PublicAiService aiService = findService(context.aiPlatform());
        ChatRequest chatRequest = mapper.map(context);
        // The execution context is tied to the chosen service, so the processor builds its system
        // context for that platform.
        PromptExecutionContext executionContext = new PromptExecutionContext(aiService);
        // The system context must exist before chatWithContext, which takes it together with the
        // mapped request.
        Context systemContext = inlineChatContextProcessor.process(chatRequest, executionContext);
        ChatAnswer answer = aiService.chatWithContext(systemContext, chatRequest);
        // The request's context resources are handed back to the mapper so the response can carry
        // them alongside the answer.
        return mapper.toInlineChatResponse(answer, context.contextResources(), historyMapper);
    }

    @Override
    public List<AssistantAiCommandRepresentation> commands() {
        // Yields one command per tool, in the order the tool manager returns them.
        return toolManager.tools().stream().map(mapper::toolToAiCommand).toList();
    }

    @Override
    public ChatHistoryRepresentation explainCode(final AssistantAiCodeRequestRepresentation context,
            final String aiPlatform, final AsyncChatResponseHandler partialResponseHandler) {
        // The builder gathers tracking fields from the start; the custom-prompt flag is read now,
        // so a preference change during the call does not affect this event.
        TrackingParameters.TrackingParametersBuilder trackingParametersBuilder =
                TrackingParameters.builder()
                .currentTimestamp()
                .platform(aiPlatform)
                .isCustomPromptOn(customPromptService.isCustomPromptingEnabled())
                .sessionId(context.getChatId());
        // Wall-clock milliseconds; the duration computed in finally covers service lookup,
        // mapping, the model call and history conversion, on failure as well.
        long started = System.currentTimeMillis();
        try {
            // Lookup sits inside the try, so an unknown platform still reaches the exception
            // handler and still produces a tracking event.
            PublicAiService aiService = findService(aiPlatform);
            ChatAnswer answer = aiService.explain(
                    mapper.map(context, partialResponseHandler));
            // These success fields are set only after the service returns an answer; on the
            // failure path the handler gets the builder without them.
            trackingParametersBuilder.isMetadataShared(answer.metadata().isMetadataShared())
                    .isExecutedSuccessfully(true)
                    .modelName(answer.metadata().modelName())
                    .isThinkingEnabled(answer.metadata().isThingkingUsed());

            // The user turn is rebuilt from the request plus the action label, and the assistant
            // turn comes from the answer's last message only, so any earlier messages in the
            // answer are not returned.
            ChatHistoryMessageRepresentation userMessage = historyMapper.toDto(
                    historyMapper.fromCodeRequest(context, EXPLAIN_CODE_ACTION));
            ChatHistoryMessageRepresentation assistantMessage = historyMapper.toDto(
                    historyMapper.toHistoryMessage(answer.lastMessage()));

            // The result carries the request's chat id and exactly two messages in order: the user
            // turn, then the assistant reply.
            return new ChatHistoryRepresentation(
                    context.getChatId(),
                    Instant.now(),
                    null,
                    List.of(userMessage, assistantMessage),
                    List.of()
            );
        } catch (final Exception e) {
            // The handler receives the builder so it can add failure details before finally sends
            // the event; isAdmin is looked up only on this path, and whatever the handler returns
            // is thrown.
            throw MultiModelExceptionHandler.handle(trackingParametersBuilder, e, isAdmin());
        } finally {
            // Runs after the result is built or the exception is thrown; for example, started at
            // 1000 and finished at 3500 gives a duration of 2500 ms.
            long duration = System.currentTimeMillis() - started;
            trackingParametersBuilder.duration(duration);
            // A retry is reported only as a regenerated-answer event, never also as an explain
            // event, so each call is counted once.
            if (context.isRetryRequested()) {
                assistantAiTrackingService.sendAnswerRegeneratedEvent(trackingParametersBuilder.build());
            } else {
                assistantAiTrackingService.sendExplainSQLEvent(trackingParametersBuilder.build());
            }
        }
    }

    @Override
    public ChatHistoryRepresentation optimizeCode(
            final AssistantAiCodeRequestRepresentation context,
            final String aiPlatform, final AsyncChatResponseHandler partialResponseHandler) {
        // Same tracking pattern as explainCode; the builder calls come in a different order but
        // set the same fields.
        TrackingParameters.TrackingParametersBuilder trackingParametersBuilder =
                TrackingParameters.builder()
                .platform(aiPlatform)
                .sessionId(context.getChatId())
                .isCustomPromptOn(customPromptService.isCustomPromptingEnabled())
                .currentTimestamp();
        long started = System.currentTimeMillis();
        try {
            PublicAiService aiService = findService(aiPlatform);
            // Only the service operation and the action label differ from explainCode; the
            // streaming handler is passed through the mapper in the same way.
            ChatAnswer answer = aiService.optimize(
                    mapper.map(context, partialResponseHandler));
            trackingParametersBuilder.isMetadataShared(answer.metadata().isMetadataShared())
                    .isExecutedSuccessfully(true)
                    .modelName(answer.metadata().modelName())
                    .isThinkingEnabled(answer.metadata().isThingkingUsed());

            ChatHistoryMessageRepresentation userMessage = historyMapper.toDto(
                    historyMapper.fromCodeRequest(context, OPTIMIZE_CODE_ACTION));
            ChatHistoryMessageRepresentation assistantMessage = historyMapper.toDto(
                    historyMapper.toHistoryMessage(answer.lastMessage()));

            return new ChatHistoryRepresentation(
                    context.getChatId(),
                    Instant.now(),
                    null,
                    List.of(userMessage, assistantMessage),
                    List.of()
            );
        } catch (final Exception e) {
            throw MultiModelExceptionHandler.handle(trackingParametersBuilder, e, isAdmin());
        } finally {
            long duration = System.currentTimeMillis() - started;
            trackingParametersBuilder.duration(duration);
            // Retries again go to the regenerated-answer event instead of the optimize event.
            if (context.isRetryRequested()) {
                assistantAiTrackingService.sendAnswerRegeneratedEvent(trackingParametersBuilder.build());
            } else {
                assistantAiTrackingService.sendOptimizeSQLEvent(trackingParametersBuilder.build());
            }
        }
    }

    @Override
    public ChatHistoryRepresentation explainError(AssistantAiExplainErrorRequestRepresentation context,
            String aiPlatform, AsyncChatResponseHandler partialResponseHandler) {
        // Same flow as the code actions, but for an error explanation request.
        TrackingParameters.TrackingParametersBuilder trackingParametersBuilder =
                TrackingParameters.builder()
                .platform(aiPlatform)
                .sessionId(context.getChatId())
                .isCustomPromptOn(customPromptService.isCustomPromptingEnabled())
                .currentTimestamp();
        long started = System.currentTimeMillis();
        try {
            PublicAiService aiService = findService(aiPlatform);
            ChatAnswer answer = aiService.explainError(
                    mapper.map(context, partialResponseHandler));
            trackingParametersBuilder.isMetadataShared(answer.metadata().isMetadataShared())
                    .isExecutedSuccessfully(true)
                    .modelName(answer.metadata().modelName())
                    .isThinkingEnabled(answer.metadata().isThingkingUsed());

            // The user turn comes from the error request itself, with no action label.
            ChatHistoryMessageRepresentation userMessage = historyMapper.toDto(
                    historyMapper.fromExplainErrorRequest(context));
            ChatHistoryMessageRepresentation assistantMessage = historyMapper.toDto(
                    historyMapper.toHistoryMessage(answer.lastMessage()));

            return new ChatHistoryRepresentation(
                    context.getChatId(),
                    Instant.now(),
                    null,
                    List.of(userMessage, assistantMessage),
                    List.of()
            );
        } catch (final Exception e) {
            throw MultiModelExceptionHandler.handle(trackingParametersBuilder, e, isAdmin());
        } finally {
            long duration = System.currentTimeMillis() - started;
            trackingParametersBuilder.duration(duration);
            if (context.isRetryRequested()) {
                assistantAiTrackingService.sendAnswerRegeneratedEvent(trackingParametersBuilder.build());
            } else {
                assistantAiTrackingService.sendExplainErrorEvent(trackingParametersBuilder.build());
            }
        }
    }

    @Override
    public List<ChatHistoryMessageRepresentation> explainPlan(
            AssistantAiExplainPlanRequestRepresentation context,
            String aiPlatform) {
        // Unlike the other tracked flows there is no streaming handler and no retry branch, and
        // the session id comes from the record accessor chatId().
        TrackingParameters.TrackingParametersBuilder trackingParametersBuilder =
                TrackingParameters.builder()
                .platform(aiPlatform)
                .sessionId(context.chatId())
                .isCustomPromptOn(customPromptService.isCustomPromptingEnabled())
                .currentTimestamp();
        long started = System.currentTimeMillis();
        try {
            PublicAiService aiService = findService(aiPlatform);
            ChatAnswer answer = aiService.explainPlan(
                    mapper.map(context));
            trackingParametersBuilder.isMetadataShared(answer.metadata().isMetadataShared())
                    .isExecutedSuccessfully(true)
                    .modelName(answer.metadata().modelName())
                    .isThinkingEnabled(answer.metadata().isThingkingUsed());
            // Returns every message of the answer, not just the last, each converted first to a
            // history message and then to a representation, in the answer's order.
            return answer.messages().stream()
                    .map(historyMapper::toHistoryMessage)
                    .map(historyMapper::toRepresentation)
                    .collect(Collectors.toList());
        } catch (final Exception e) {
            throw MultiModelExceptionHandler.handle(trackingParametersBuilder, e, isAdmin());
        } finally {
            long duration = System.currentTimeMillis() - started;
            trackingParametersBuilder.duration(duration);
            // The explain-plan event is always sent, with no separate regenerated-answer case.
            assistantAiTrackingService.sendExplainPlanEvent(trackingParametersBuilder.build());
        }
    }

    @Override
    public Collection<PlatformDescriptionRepresentation> platformDescriptions() {
        // One description per registered service, with no filtering by preference level.
        return aiServices.stream().map(PublicAiService::platformDescription)
                .map(mapper::map).toList();
    }

    /**
     * Picks the first service whose canHandle accepts the name; when none does, or the set is
     * empty, it throws IllegalArgumentException with no message.
     */
    private PublicAiService findService(final String platform) {
        return aiServices.stream().filter(service -> service.canHandle(platform)).findFirst()
                .orElseThrow(IllegalArgumentException::new);
    }

    /**
     * Checks if the current user is an admin.
     *
     * @return true if the current user is an admin, false otherwise
     */
    private boolean isAdmin() {
        // Returns false when there is no current user.
        return currentUserProvider.currentUser()
                .map(UserRepresentation::isAdmin)
                .orElse(false);
    }
}
