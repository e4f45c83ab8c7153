/*
 * Exposes the assistant's chat features over JSON-RPC: session creation, chat and cancel, replies
 * to suspended agent requests, one-shot code, error and plan explanations, inline chat and SQL
 * query extraction. Each method turns wire parameters into a call on one of the five injected
 * services. create_session returns a session id from the agent chat service, and chat, cancel and
 * conversation_start_options each take a session_id parameter. The three reply methods rebuild the
 * wire records as SuspensionReply variants before passing them on. The constructor registers how
 * service exceptions are translated into RPC errors.
 */
package com.quabevel.core.assistantai.infrastructure.rpc.service;

import com.quabevel.core.assistantai.agentv2.api.SuspensionReply;
import com.quabevel.core.assistantai.agentv2.api.SuspensionRequest;
import com.quabevel.core.assistantai.api.AssistantAiApplicationService;
import com.quabevel.core.assistantai.api.AssistantAiChatMode;
import com.quabevel.core.assistantai.api.AssistantAiChatRequestRepresentation;
import com.quabevel.core.assistantai.api.AssistantAiCodeRequestRepresentation;
import com.quabevel.core.assistantai.api.AssistantAiCommandRepresentation;
import com.quabevel.core.assistantai.api.AssistantAiException;
import com.quabevel.core.assistantai.api.AssistantAiExplainErrorRequestRepresentation;
import com.quabevel.core.assistantai.api.AssistantAiExplainPlanRequestRepresentation;
import com.quabevel.core.assistantai.api.AssistantAiInlineChatRequestRepresentation;
import com.quabevel.core.assistantai.api.AssistantAiInlineChatResponseRepresentation;
import com.quabevel.core.assistantai.api.AssistantAiSuggestionRepresentation;
import com.quabevel.core.assistantai.api.AssistantPersonalityRepresentation;
import com.quabevel.core.assistantai.api.PlatformDescriptionRepresentation;
import com.quabevel.core.assistantai.api.history.ChatHistoryMessageRepresentation;
import com.quabevel.core.assistantai.api.history.ChatHistoryRepresentation;
import com.quabevel.core.assistantai.api.query.ExtractSqlQueryResponse;
import com.quabevel.core.assistantai.api.query.QueryExtractorService;
import com.quabevel.core.assistantai.core.AgentChatApplicationService;
import com.quabevel.core.assistantai.core.AsyncChatResponseHandler;
import com.quabevel.core.assistantai.core.ConversationStartApplicationService;
import com.quabevel.core.assistantai.core.persona.PersonalityFactory;
import com.quabevel.core.assistantai.infrastructure.rpc.exception.AssistantAiRpcException;
import com.quabevel.pro.common.exceptions.PermissionDeniedException;
import com.quabevel.pro.rpc.AbstractJsonRpcService;
import com.quabevel.pro.rpc.exceptions.ForbiddenException;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.github.arteam.simplejsonrpc.core.annotation.JsonRpcMethod;
import com.github.arteam.simplejsonrpc.core.annotation.JsonRpcParam;
import com.github.arteam.simplejsonrpc.core.annotation.JsonRpcService;
import com.google.inject.Inject;

import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonRpcService
public class AssistantAiRpcService extends AbstractJsonRpcService {

    private static final Logger log = LoggerFactory.getLogger(AssistantAiRpcService.class);

    private final AgentChatApplicationService agentChatService;
    private final AssistantAiApplicationService assistantAiService;
    private final QueryExtractorService queryExtractorService;
    private final PersonalityFactory personalityFactory;
    private final ConversationStartApplicationService conversationStartService;

    /**
     * One answer inside reply_answer: the chosen ids, optional free text and the question being
     * answered, each with a snake_case JSON name.
     */
    public record AnswerRepresentation(
            @JsonProperty("ids") List<String> ids,
            @JsonProperty("free_text") String freeText,
            @JsonProperty("question") SuspensionRequest.Question question) {
    }

    /**
     * Wire form of a permission reply: the request id plus the chosen permission action.
     */
    public record PermissionReplyRequest(
            @JsonProperty("request_id") String requestId,
            @JsonProperty("action") SuspensionReply.Permission.Action action) {
    }

    /**
     * Wire form of an answer reply, holding one AnswerRepresentation per question answered.
     */
    public record AnswerReplyRequest(
            @JsonProperty("request_id") String requestId,
            @JsonProperty("answers") List<AnswerRepresentation> answers) {
    }

    /**
     * Wire form of a confirmation reply: the request id, the chosen action and an optional
     * message.
     */
    public record ConfirmationReplyRequest(
            @JsonProperty("request_id") String requestId,
            @JsonProperty("action") SuspensionReply.Confirmation.Action action,
            @JsonProperty("message") String message) {
    }

    /**
     * Wraps the new session id so the client receives it as a session_id field.
     */
    public record SessionCreationResponse(@JsonProperty("session_id") String sessionId) {
    }

    @Inject
    public AssistantAiRpcService(
            AgentChatApplicationService agentChatService,
            AssistantAiApplicationService assistantAiService,
            QueryExtractorService queryExtractorService,
            PersonalityFactory personalityFactory,
            ConversationStartApplicationService conversationStartService) {
        // The exception mapping has to be built in a static helper, because super must run before
        // any field is assigned.
        super(createRpcExceptionsBuilder().build());
        this.agentChatService = agentChatService;
        this.assistantAiService = assistantAiService;
        this.queryExtractorService = queryExtractorService;
        this.personalityFactory = personalityFactory;
        this.conversationStartService = conversationStartService;
    }

    @JsonRpcMethod("commands")
    public List<AssistantAiCommandRepresentation> commands() {
        return assistantAiService.commands();
    }

    @JsonRpcMethod("platform_descriptions")
    public Collection<PlatformDescriptionRepresentation> platformDescriptions() {
        return assistantAiService.platformDescriptions();
    }

    @JsonRpcMethod("get_assistant_personality")
    public AssistantPersonalityRepresentation getAssistantPersonality() {
        // resolve() runs on every request, so the name reflects the current resolution each time,
        // and only the display name is exposed.
        return new AssistantPersonalityRepresentation(personalityFactory.resolve().displayName());
    }

    @JsonRpcMethod("extract_query")
    public ExtractSqlQueryResponse extractQuery(@JsonRpcParam("code") String code, @JsonRpcParam("cursor_position") int cursorPosition) {
        // The cursor position is passed through without any range check against the code length.
        return queryExtractorService.extractQuery(code, cursorPosition);
    }

    @JsonRpcMethod("create_session")
    public SessionCreationResponse createSession() {
        String sessionId = agentChatService.createSession();
        return new SessionCreationResponse(sessionId);
    }

    @JsonRpcMethod("conversation_start_options")
    public List<AssistantAiSuggestionRepresentation> conversationStartOptions(
            @JsonRpcParam("mode") AssistantAiChatMode mode,
            @JsonRpcParam("session_id") String sessionId) {
        // A missing mode falls back to NORMAL, so a request without mode gets the same options as
        // one that sends NORMAL.
        return conversationStartService.options(mode == null ? AssistantAiChatMode.NORMAL : mode, sessionId);
    }

    @JsonRpcMethod("chat")
    public void chat(@JsonRpcParam("request") AssistantAiChatRequestRepresentation request, @JsonRpcParam("session_id") String sessionId) {
        // The session id overrides the request's chat id through withChatId, which ties the
        // message to that session. The request must be non-null, or the call fails with a
        // NullPointerException.
        agentChatService.chat(request.withChatId(sessionId));
    }

    @JsonRpcMethod("cancel")
    public void cancel(@JsonRpcParam("session_id") String sessionId) {
        // A null or empty session id makes cancel a silent no-op instead of reaching abort.
        if (sessionId != null && !sessionId.isEmpty()) {
            agentChatService.abort(sessionId);
        }
    }

    @JsonRpcMethod("reply_permission")
    public void replyPermission(@JsonRpcParam("request") PermissionReplyRequest request) {
        // The third argument of the Permission reply is always null from this endpoint.
        agentChatService.reply(new SuspensionReply.Permission(
                request.requestId(), request.action(), null));
    }

    @JsonRpcMethod("reply_answer")
    public void replyAnswer(@JsonRpcParam("request") AnswerReplyRequest request) {
        // Each wire answer becomes a QuestionAnswer, in the same order, collected with toList. For
        // example, two answers produce a two-element list. A null answers list fails with a
        // NullPointerException.
        agentChatService.reply(new SuspensionReply.Answer(
                request.requestId(),
                request.answers().stream()
                        .map(a -> new SuspensionReply.QuestionAnswer(
                                a.ids(), a.freeText(), a.question()))
                        .toList()));
    }

    @JsonRpcMethod("reply_confirmation")
    public void replyConfirmation(@JsonRpcParam("request") ConfirmationReplyRequest request) {
        // Unlike a permission reply, a confirmation carries the client's message through as given,
        // which may be null.
        agentChatService.reply(new SuspensionReply.Confirmation(
                request.requestId(), request.action(), request.message()));
    }

    /**
     * Like explain_error and optimize_code, this passes the handler from
     * AsyncChatResponseHandler.noop() and returns the service's ChatHistoryRepresentation directly
     * as the RPC result.
     */
    @JsonRpcMethod("explain_code")
    public ChatHistoryRepresentation explainCode(@JsonRpcParam("request") AssistantAiCodeRequestRepresentation request, @JsonRpcParam("platform") String platform) {
        return assistantAiService.explainCode(request, platform, AsyncChatResponseHandler.noop());
    }

    @JsonRpcMethod("explain_error")
    public ChatHistoryRepresentation explainError(@JsonRpcParam("request") AssistantAiExplainErrorRequestRepresentation request, @JsonRpcParam("platform") String platform) {
        return assistantAiService.explainError(request, platform, AsyncChatResponseHandler.noop());
    }

    @JsonRpcMethod("optimize_code")
    public ChatHistoryRepresentation optimizeCode(@JsonRpcParam("request") AssistantAiCodeRequestRepresentation request, @JsonRpcParam("platform") String platform) {
        return assistantAiService.optimizeCode(request, platform, AsyncChatResponseHandler.noop());
    }

    @JsonRpcMethod("explain_plan")
    public List<ChatHistoryMessageRepresentation> explainPlan(@JsonRpcParam("request") AssistantAiExplainPlanRequestRepresentation request, @JsonRpcParam("platform") String platform) {
        // explainPlan takes no handler and returns a list of messages instead of a chat history.
        return assistantAiService.explainPlan(request, platform);
    }

    @JsonRpcMethod("inline_chat")
    public AssistantAiInlineChatResponseRepresentation inlineChat(@JsonRpcParam("request") AssistantAiInlineChatRequestRepresentation request) {
        // Inline chat takes neither a platform nor a session id, only the request.
        return assistantAiService.inlineChat(request);
    }

    private static RpcExceptionsMappingBuilder createRpcExceptionsBuilder() {
        // PermissionDeniedException is translated to ForbiddenException with the same message.
        // AssistantAiException is translated to AssistantAiRpcException, keeping both its message
        // and its code.
        return new RpcExceptionsMappingBuilder()
                .put(PermissionDeniedException.class, e -> new ForbiddenException(e.getMessage()))
                .put(AssistantAiException.class, e -> new AssistantAiRpcException(e.getMessage(), e.getCode()));
    }
}
