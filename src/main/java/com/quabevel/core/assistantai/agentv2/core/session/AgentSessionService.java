/*
 * Serves the assistant's entry points: session creation, lookup and close, prompt runs, abort,
 * suspension replies and suggestions, mostly by delegating to the session repository and the run
 * coordinator. A prompt takes one of two paths. The main path claims a run id for the session,
 * drops a trailing user message, merges permission rules and system text, and wraps the caller's
 * handler in metadata-extraction and tracking handlers. The child path opens a new session under
 * an existing parent. Both paths meet in run, which builds skill support, the tool registry, the
 * toolset and a retrying model factory for that one run, then hands off to an AgentSessionHandle.
 * Each path releases or clears its coordinator state in a finally block, so this happens whether
 * the run returns or throws.
 */
package com.quabevel.core.assistantai.agentv2.core.session;

import com.quabevel.core.assistantai.agentv2.api.AgentConfig;
import com.quabevel.core.assistantai.agentv2.api.AgenticAIAssistant;
import com.quabevel.core.assistantai.agentv2.api.CompactionConfig;
import com.quabevel.core.assistantai.agentv2.api.LanguageModelFactory;
import com.quabevel.core.assistantai.agentv2.api.LlmRetryConfig;
import com.quabevel.core.assistantai.agentv2.api.Message;
import com.quabevel.core.assistantai.agentv2.api.PermissionGuardFactory;
import com.quabevel.core.assistantai.agentv2.api.PermissionRule;
import com.quabevel.core.assistantai.agentv2.api.PromptLifecycleHandler;
import com.quabevel.core.assistantai.agentv2.api.PromptRequest;
import com.quabevel.core.assistantai.agentv2.api.PromptTurn;
import com.quabevel.core.assistantai.agentv2.api.SessionEvent;
import com.quabevel.core.assistantai.agentv2.api.SessionInfo;
import com.quabevel.core.assistantai.agentv2.api.SessionRepository;
import com.quabevel.core.assistantai.agentv2.api.Suggestion;
import com.quabevel.core.assistantai.agentv2.api.SuggestionRequest;
import com.quabevel.core.assistantai.agentv2.api.SuspensionReply;
import com.quabevel.core.assistantai.agentv2.api.SuspensionRequest;
import com.quabevel.core.assistantai.agentv2.api.Tool;
import com.quabevel.core.assistantai.agentv2.core.skill.LoadResourceTool;
import com.quabevel.core.assistantai.agentv2.core.skill.SkillRegistry;
import com.quabevel.core.assistantai.agentv2.core.skill.SkillSupport;
import com.quabevel.core.assistantai.agentv2.core.subagent.BuiltinSubagents;
import com.quabevel.core.assistantai.agentv2.core.subagent.TaskTool;
import com.quabevel.core.assistantai.agentv2.core.suggestion.ConversationSuggestions;
import com.quabevel.core.assistantai.agentv2.core.tool.AgentToolset;
import com.quabevel.core.assistantai.agentv2.core.tool.ToolRegistry;
import com.quabevel.core.assistantai.agentv2.core.tracking.AgentV2TrackingService;
import com.quabevel.pro.common.exceptions.QuabevelRuntimeException;
import com.quabevel.pro.event.api.EventPublisher;
import com.quabevel.pro.id.api.IdGenerator;
import com.quabevel.pro.threading.core.ThreadContextManager;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main implementation of {@link AgenticAIAssistant}.
 *
 * <p>Owns session creation, prompt execution, and abort. For each prompt it
 * resolves skills from the plugin bundles, builds a fresh {@link ToolRegistry},
 * and delegates to {@link AgentSessionHandle}.
 *
 * <p>Token tracking is chained in via a composite
 * {@link com.quabevel.core.assistantai.agentv2.api.PromptLifecycleHandler} —
 * see {@link com.quabevel.core.assistantai.agentv2.core.tracking.AgentV2TrackingService}.
 */
public class AgentSessionService implements AgenticAIAssistant {

    private static final Logger LOG = LoggerFactory.getLogger(AgentSessionService.class);

    /**
     * Placed in front of every run's rules, for main and child runs alike, through
     * prependPermissionRules.
     */
    private static final List<PermissionRule> BUILT_IN_RULES = List.of(
            new PermissionRule("ask_question", PermissionRule.PermissionType.ALLOW));

    /**
     * Only main runs start their system prompt with these lines; runChild passes an empty
     * systemBlocks list, so subagents never receive them.
     */
    private static final List<String> SQL_INSTRUCTIONS = List.of(
            "Always respond in clear, concise language.",
            "When writing SQL, use standard ANSI SQL unless a specific dialect is required.",
            "Format SQL queries with proper indentation and line breaks for readability."
    );

    private final SessionRepository sessionRepository;
    private final LanguageModelFactory languageModelFactory;
    private final IdGenerator idGenerator;
    private final AgentV2TrackingService trackingService;
    /**
     * Shared by every run of this service: main runs claim and release, children clear, abort,
     * reply and pending lookups go through it, and run hands it to the toolset and to the abort
     * check.
     */
    private final SessionRunCoordinator runCoordinator;
    private final EventPublisher eventPublisher;
    private final ThreadContextManager threadContextManager;
    private final List<PermissionGuardFactory> guardFactories;
    private final ConversationSuggestions conversationSuggestions;

    @Inject
    public AgentSessionService(SessionRepository sessionRepository,
                               LanguageModelFactory languageModelFactory,
                               IdGenerator idGenerator,
                               AgentV2TrackingService trackingService,
                               SessionRunCoordinator runCoordinator,
                               EventPublisher eventPublisher,
                               ThreadContextManager threadContextManager,
                               List<PermissionGuardFactory> guardFactories,
                               ConversationSuggestions conversationSuggestions) {
        this.sessionRepository = sessionRepository;
        this.languageModelFactory = languageModelFactory;
        this.idGenerator = idGenerator;
        this.trackingService = trackingService;
        this.runCoordinator = runCoordinator;
        this.eventPublisher = eventPublisher;
        this.threadContextManager = threadContextManager;
        // List.copyOf takes an unmodifiable snapshot, so later changes to the injected list don't
        // reach runs, and a null list or null element fails construction with a
        // NullPointerException.
        this.guardFactories = List.copyOf(guardFactories);
        this.conversationSuggestions = conversationSuggestions;
    }

    @Override
    public List<Suggestion> suggestions(final String userId, final SuggestionRequest request, final String model) {
        return conversationSuggestions.suggest(userId, request, model);
    }

    @Override
    public SessionInfo createSession(final String userId) {
        return createSession(null, userId);
    }

    /**
     * A null parentSessionId marks a top-level session; children pass the parent's id and the
     * parent's userId. The IDLE status event is published only after the repository write has been
     * made.
     */
    private SessionInfo createSession(final String parentSessionId, final String userId) {
        final String sessionId = idGenerator.generate();
        sessionRepository.createSession(sessionId, parentSessionId, userId);
        eventPublisher.publish(new SessionEvent.SessionStatusEvent(sessionId, userId, SessionEvent.StatusType.IDLE));
        LOG.debug("Session created: sessionId={} parentSessionId={} userId={}", sessionId, parentSessionId, userId);
        return new SessionInfo(sessionId, userId);
    }

    @Override
    public PromptTurn prompt(final AgentConfig config, final PromptRequest request) {
        return prompt(config, request, PromptLifecycleHandler.NOOP);
    }

    @Override
    public PromptTurn prompt(final AgentConfig config, final PromptRequest request, final PromptLifecycleHandler handler) {
        // Child requests go to runChild without the caller's handler, so lifecycle callbacks and
        // tracking never fire for subagent runs.
        return request.isChild() ? runChild(config, request) : runMain(config, request, handler);
    }

    /** Main user-facing run: enforces the one-run-per-session mutex. */
    private PromptTurn runMain(final AgentConfig config, final PromptRequest request, final PromptLifecycleHandler handler) {
        final String sessionId = request.sessionId();
        // The claim happens before the try block, so the finally release is reached only after the
        // claim call has returned.
        final String runId = claimSessionRun(request);
        LOG.info("Prompt started: sessionId={} runId={} model={}", sessionId, runId, config.modelSpec());
        final long t0 = System.currentTimeMillis();
        try {
            // Must come before run reads the session history, so the new prompt is built on the
            // repaired message list.
            stripOrphanedUserMessage(sessionId, runId);
            final SessionInfo sessionInfo = requireSession(sessionId);
            // Plugin rules are added through extendPermissionRules and the built-in rules through
            // prependPermissionRules; run later adds the skill permissions through a further
            // extend call.
            final AgentConfig runConfig = config
                    .extendPermissionRules(pluginPermissionRules(request))
                    .prependPermissionRules(BUILT_IN_RULES);
            // Resulting order: the three SQL lines, the ask_question guidance, each plugin's
            // instructions in plugin order, then the request's extensions.
            final List<String> systemBlocks = assembleSystemPromptBlocks(
                    request.plugins().stream().flatMap(p -> p.instructions().stream()).toList(),
                    request.systemExtensions());
            // Metadata extraction wraps tracking, which wraps the caller's handler. The extractor
            // uses the plain languageModelFactory, not the retrying factory that run builds.
            final PromptLifecycleHandler chain =
                    new SessionMetadataExtractionLifecycleHandler(
                            new SessionMetadataExtractor(languageModelFactory),
                            sessionRepository, eventPublisher, runConfig.modelSpec(), threadContextManager,
                            new TrackingLifecycleHandler(
                                    trackingService, sessionInfo.userId(), handler));
            // A null parentSessionId marks a top-level run both for SessionScope and for the abort
            // check built in run.
            final PromptTurn result = run(sessionInfo, null, runId, runConfig, systemBlocks, request, chain);
            LOG.info("Prompt completed: sessionId={} runId={} durationMs={}", sessionId, runId, System.currentTimeMillis() - t0);
            return result;
        } finally {
            // Runs whether run returns or throws, so a failed prompt still hands the claimed run
            // id back to the coordinator.
            runCoordinator.release(sessionId, runId);
        }
    }

    /** Child (subagent) run in a fresh child session; not gated by the one-run mutex. */
    private PromptTurn runChild(final AgentConfig config, final PromptRequest request) {
        final String parentSessionId = request.parentSessionId();
        // A missing parent throws here, before any child session is written; the child is owned by
        // the parent's userId.
        final SessionInfo parent = requireSession(parentSessionId);
        final SessionInfo sessionInfo = createSession(parentSessionId, parent.userId());
        final String runId = idGenerator.generate();
        // Children get an extra DENY rule for task, placed with the built-ins. This is the rule
        // taskTool checks through allowsTool before it builds a task tool, which keeps a subagent
        // from being handed the task tool itself.
        final AgentConfig runConfig = config
                .extendPermissionRules(pluginPermissionRules(request))
                .prependPermissionRules(Stream.concat(BUILT_IN_RULES.stream(),
                        Stream.of(new PermissionRule("task", PermissionRule.PermissionType.DENY))).toList());
        LOG.info("Subagent run started: agentId={} sessionId={} parentSessionId={} runId={} model={}",
                config.agentId(), sessionInfo.sessionId(), parentSessionId, runId, runConfig.modelSpec());
        try {
            // The empty block list and the NOOP handler mean a child gets neither the SQL and
            // ask_question text nor tracking or metadata extraction.
            return run(sessionInfo, parentSessionId, runId, runConfig, List.of(), request, PromptLifecycleHandler.NOOP);
        } finally {
            // clear() rather than release(): a child never claimed a run mutex.
            runCoordinator.clear(sessionInfo.sessionId());
        }
    }

    private PromptTurn run(final SessionInfo sessionInfo,
                           final String parentSessionId,
                           final String runId,
                           final AgentConfig config,
                           final List<String> systemBlocks,
                           final PromptRequest request,
                           final PromptLifecycleHandler handler) {
        // The abort check below passes both this session id and parentSessionId to the
        // coordinator, so a child run is queried with its parent's id as well.
        final SessionScope scope = new SessionScope(sessionInfo.sessionId(), parentSessionId, sessionInfo.userId());

        // System prompt order: skill blocks, then the agent's own blocks, then the run's blocks.
        final SkillRegistry skillRegistry = new SkillRegistry(request.plugins());
        final SkillSupport skillSupport = new SkillSupport(skillRegistry, new LoadResourceTool(skillRegistry));
        // Example for a main run with one skill, one config block and one plugin instruction:
        // skill block, config block, three SQL lines, ask_question guidance, plugin instruction,
        // then any extensions.
        final List<String> blocks = new ArrayList<>(skillSupport.systemPromptBlocks());
        blocks.addAll(config.systemPromptBlocks());
        blocks.addAll(systemBlocks);

        // blocks already contains the config's own blocks, so setting the full list keeps them;
        // the skill permissions go in after the plugin rules.
        final AgentConfig runConfig = config
                .extendPermissionRules(skillSupport.permissions())
                .withSystemPromptBlocks(blocks);
        // taskTool receives runConfig, so subagents are capped by rules that already include the
        // skill permissions.
        final ToolRegistry toolRegistry = new ToolRegistry(request.plugins(), skillSupport, taskTool(runConfig, request), runConfig);
        final AgentToolset agentToolset = new AgentToolset(
                scope.sessionId(), toolRegistry, runConfig, guardFactories, runCoordinator, idGenerator, sessionRepository);
        // Re-activate skills already loaded in the session history
        // so their scoped tools are available from the first step of this run.
        final List<String> loadedSkills = new SessionHistory(
                scope.sessionId(), sessionRepository.getMessages(scope.sessionId())).loadedSkills();
        skillSupport.preactivatedSkills(loadedSkills)
                .forEach(skill -> agentToolset.activateSkill(skill.name(), skill.executables()));
        // Built anew for each run with the default retry settings; only the handle's model calls
        // pass through it.
        final LanguageModelFactory retryingFactory = new RetryingLanguageModelFactory(
                languageModelFactory,
                RetryingLanguageModelFactory.retryFrom(LlmRetryConfig.DEFAULT));
        // The abort supplier is queried lazily, so an abort recorded after the handle is built is
        // still seen by the running prompt.
        final AgentSessionHandle handle = new AgentSessionHandle(
                scope, runConfig, sessionRepository, eventPublisher, retryingFactory, agentToolset,
                CompactionConfig.DEFAULT, idGenerator, runId,
                () -> runCoordinator.isAborted(runId, scope.sessionId(), parentSessionId), threadContextManager);
        return handle.prompt(request, handler);
    }

    /**
     * Builds the {@code task} tool for one turn, or nothing when the agent may not use
     * {@code task}: builtin subagents first, then plugin subagents, which override
     * builtins with the same id. Each subagent is capped by the agent's permission rules.
     */
    private List<Tool> taskTool(final AgentConfig config, final PromptRequest request) {
        if (!config.allowsTool("task")) {
            return List.of();
        }
        // LinkedHashMap keeps first-insertion order, so an overriding plugin subagent takes the
        // builtin's slot while new ids go last. Example: builtins a, b and plugin subagents b2
        // with id b and c give a, b2, c.
        final Map<String, AgentConfig> byId = new LinkedHashMap<>();
        // Builtins are built with the calling agent's model spec and step limit.
        BuiltinSubagents.all(config.modelSpec(), config.maxSteps()).forEach(a -> byId.put(a.agentId(), a));
        request.plugins().stream().flatMap(p -> p.subagents().stream()).forEach(a -> byId.put(a.agentId(), a));
        // Returns no tool rather than a task tool with no subagents to pick from.
        if (byId.isEmpty()) {
            return List.of();
        }
        final List<AgentConfig> subagents = byId.values().stream()
                .map(subagent -> subagent.withPermissionCeiling(config.permissionRules()))
                .toList();
        // The tool is given this service along with the capped subagents and the request's
        // plugins.
        return List.of(new TaskTool(this, subagents, request.plugins()));
    }

    private static List<PermissionRule> pluginPermissionRules(final PromptRequest request) {
        return request.plugins().stream().flatMap(p -> p.permissionRules().stream()).toList();
    }

    /**
     * Used for main sessions and for child parents; an unknown id becomes a
     * QuabevelRuntimeException naming that id.
     */
    private SessionInfo requireSession(final String sessionId) {
        return sessionRepository.getSession(sessionId)
                .orElseThrow(() -> new QuabevelRuntimeException(
                        "Agent Session %s is not available".formatted(sessionId)));
    }

    private String claimSessionRun(final PromptRequest request) {
        // Each main run gets a fresh id, which release later needs in order to match the claim.
        final String runId = idGenerator.generate();
        runCoordinator.claim(request.sessionId(), runId);
        return runId;
    }

    private static List<String> assembleSystemPromptBlocks(final List<String> pluginBlocks,
            final List<String> extensions) {
        final List<String> blocks = new ArrayList<>(SQL_INSTRUCTIONS);
        // The text block's closing delimiter sits at the content's indentation, so the lines are
        // stored with no leading spaces and a trailing newline.
        blocks.add("""
                ## Asking the User Questions

                Use `ask_question` when you need clarification before you can produce the correct output.

                **When to use:**
                - The user's intent is genuinely ambiguous and any assumption would risk wrong output.
                - You need a preference the user has not expressed (e.g. target database, formatting style).

                **When NOT to use:**
                - Information is already present in the conversation, can be inferred from context, or is available via another tool.
                - You are mid-execution and already have enough context to proceed.
                - A reasonable default exists — apply it and mention the assumption instead.

                **Rules:**
                - When choices are known, provide `options` with `title` + `description`; omit for free-text questions.
                - Set `multiple: true` only when the user should genuinely pick more than one option.
                """);
        // Plugin instructions and extensions come after the fixed guidance, keeping their given
        // order.
        blocks.addAll(pluginBlocks);
        blocks.addAll(extensions);
        return blocks;
    }

    @Override
    public void abort(final String sessionId) {
        // Only signals the coordinator; a running handle notices through the isAborted supplier
        // set up in run.
        runCoordinator.abort(sessionId);
    }

    @Override
    public Optional<SessionInfo> getSession(final String sessionId) {
        return sessionRepository.getSession(sessionId);
    }

    @Override
    public void closeSession(final String sessionId) {
        // Unknown sessions fail here before any abort or delete is attempted.
        if (sessionRepository.getSession(sessionId).isEmpty()) {
            throw new QuabevelRuntimeException("Chat history with chatId " + sessionId + " not found");
        }
        LOG.info("Session closed: sessionId={}", sessionId);
        // Abort comes before the delete, so a run in progress is signalled before its session
        // records are removed.
        abort(sessionId);
        sessionRepository.deleteSession(sessionId);
    }

    @Override
    public void reply(final SuspensionReply reply) {
        // The reply is routed through the coordinator, which also tracks pending suspensions per
        // user.
        runCoordinator.reply(reply);
    }

    @Override
    public Optional<SuspensionRequest> getPendingSuspension(final String userId) {
        return runCoordinator.findPendingForUser(userId);
    }

    /**
     * Crash recovery: if the trailing message is a {@link Message.User}, the previous run
     * died before responding, so drop it. A fresh send then replaces it rather than leaving
     * two consecutive user messages.
     */
    private void stripOrphanedUserMessage(final String sessionId, final String runId) {
        // Example: User, Assistant, User becomes User, Assistant; a history of User, Assistant is
        // left as it is.
        final List<Message> messages = sessionRepository.getMessages(sessionId);
        if (messages.isEmpty()) {
            return;
        }
        final Message last = messages.getLast();
        if (!(last instanceof Message.User)) {
            return;
        }
        LOG.warn("Orphaned user message stripped (crash recovery): sessionId={} runId={}", sessionId, runId);
        // The list passed on is a subList view that keeps every message but the last.
        sessionRepository.updateMessages(messages.subList(0, messages.size() - 1));
    }
}
