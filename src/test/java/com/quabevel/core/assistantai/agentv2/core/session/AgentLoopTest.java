/*
 * Runs AgentSessionService end to end over an in-memory SessionRepository and a ScriptedModel
 * whose streaming calls replay steps each test has queued, then checks what the service stored.
 * Every LanguageModelCall the factory creates pops from one shared queue, so steps are used in
 * call order across the main agent and any subagent. For permission prompts, prompt runs on
 * another thread while the test polls the coordinator for the pending SuspensionRequest and
 * answers through the service. The last test drives SessionRunLock on its own.
 */
package com.quabevel.core.assistantai.agentv2.core.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quabevel.core.assistantai.agentv2.api.AgentConfig;
import com.quabevel.core.assistantai.agentv2.api.AgentV2Plugin;
import com.quabevel.core.assistantai.agentv2.api.LanguageModelCall;
import com.quabevel.core.assistantai.agentv2.api.LanguageModelFactory;
import com.quabevel.core.assistantai.agentv2.api.LoopSignal;
import com.quabevel.core.assistantai.agentv2.api.Message;
import com.quabevel.core.assistantai.agentv2.api.Part;
import com.quabevel.core.assistantai.agentv2.api.PermissionGuard;
import com.quabevel.core.assistantai.agentv2.api.PermissionGuardFactory;
import com.quabevel.core.assistantai.agentv2.api.PermissionResult;
import com.quabevel.core.assistantai.agentv2.api.PermissionRule;
import com.quabevel.core.assistantai.agentv2.api.PromptRequest;
import com.quabevel.core.assistantai.agentv2.api.SessionInfo;
import com.quabevel.core.assistantai.agentv2.api.SessionRepository;
import com.quabevel.core.assistantai.agentv2.api.SkillDefinition;
import com.quabevel.core.assistantai.agentv2.api.StreamingController;
import com.quabevel.core.assistantai.agentv2.api.SuspensionReply;
import com.quabevel.core.assistantai.agentv2.api.SuspensionRequest;
import com.quabevel.core.assistantai.agentv2.api.ToolDefinition;
import com.quabevel.core.assistantai.agentv2.api.ToolPartState;
import com.quabevel.core.assistantai.agentv2.api.ToolResult;
import com.quabevel.core.assistantai.agentv2.core.permission.DoomLoopGuard;
import com.quabevel.core.assistantai.agentv2.core.suggestion.ConversationSuggestions;
import com.quabevel.core.assistantai.agentv2.core.tracking.AgentV2TrackingService;
import com.quabevel.pro.event.api.SubscriptionType;
import com.quabevel.pro.event.reactor.core.ReactorEventBus;
import com.quabevel.pro.id.core.UuidIdGenerator;
import com.quabevel.pro.shared.local.core.LocalAtomicFactory;
import com.quabevel.pro.shared.local.core.LocalCollectionFactory;
import com.quabevel.pro.threading.core.ThreadContextManager;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

/** The agent loop, run on a scripted model and an in-memory session store. */
class AgentLoopTest {

    /** Keeps messages in order; updateMessages rewrites the tail from the earliest given message, as the JDBI store does. */
    private static final class Sessions implements SessionRepository {
        /**
         * Session id to its SessionInfo; deleteSession removes only from here, so a deleted
         * session's parent link and messages stay.
         */
        final Map<String, SessionInfo> sessions = new HashMap<>();
        /**
         * Child id to parent id; a null parent is a legal HashMap value, and findChildSessionIds
         * calls equals on the queried id, so such entries never throw there.
         */
        final Map<String, String> parents = new HashMap<>();
        final Map<String, List<Message>> messages = new HashMap<>();
        /**
         * Keyed by session id, a pipe and the permission string, the same key in find and save.
         */
        final Map<String, PermissionResult> decisions = new HashMap<>();

        @Override
        public synchronized void createSession(String sessionId, String parentSessionId, String userId) {
            sessions.put(sessionId, new SessionInfo(sessionId, userId));
            parents.put(sessionId, parentSessionId);
            messages.put(sessionId, new ArrayList<>());
        }

        @Override
        public synchronized List<String> findChildSessionIds(String parentSessionId) {
            return parents.entrySet().stream().filter(e -> parentSessionId.equals(e.getValue())).map(Map.Entry::getKey).toList();
        }

        @Override
        public synchronized List<SessionInfo> listSessions(String userId) {
            return sessions.values().stream().filter(s -> s.userId().equals(userId)).toList();
        }

        @Override
        public synchronized Optional<SessionInfo> getSession(String sessionId) {
            return Optional.ofNullable(sessions.get(sessionId));
        }

        @Override
        public synchronized void deleteSession(String sessionId) {
            sessions.remove(sessionId);
        }

        @Override
        public synchronized List<Message> getMessages(String sessionId) {
            // A snapshot, so later rewrites never show through a list a caller already holds; the
            // session must exist, or List.copyOf throws on the missing list.
            return List.copyOf(messages.get(sessionId));
        }

        @Override
        public synchronized void updateMessages(List<Message> update) {
            // Also keeps getFirst from throwing on an empty update.
            if (update.isEmpty()) {
                return;
            }
            List<Message> stored = messages.get(update.getFirst().sessionId());
            List<String> ids = update.stream().map(Message::id).toList();
            // Cuts at the first stored message whose id the update contains, then appends the
            // whole update: stored [m1, m2, m3] with update [m2', m4] is cut to [m1] and becomes
            // [m1, m2', m4], so m3 is dropped; with no matching id the update is only appended.
            for (int i = 0; i < stored.size(); i++) {
                if (ids.contains(stored.get(i).id())) {
                    stored.subList(i, stored.size()).clear();
                    break;
                }
            }
            stored.addAll(update);
        }

        @Override
        public MetadataUpdateResult updateMetadata(String sessionId, MetadataUpdate update) {
            return MetadataUpdateResult.NONE;
        }

        @Override
        public synchronized Optional<PermissionResult> findPermissionDecision(String sessionId, String permission) {
            return Optional.ofNullable(decisions.get(sessionId + "|" + permission));
        }

        @Override
        public synchronized void savePermissionDecision(String sessionId, String permission, PermissionResult result) {
            decisions.put(sessionId + "|" + permission, result);
        }
    }

    /** Each streaming call plays the next step; the tools it was offered are kept for the asserts. */
    private static final class ScriptedModel implements LanguageModelFactory {
        /**
         * Played first in, first out; a streaming call with nothing queued makes removeFirst
         * throw, so each test queues exactly the model calls it expects.
         */
        final Deque<Consumer<StreamingController>> steps = new ArrayDeque<>();
        /**
         * One entry per streaming call, in call order, with the tool names sorted so asserts do
         * not depend on the order the service lists them.
         */
        final List<List<String>> offered = new ArrayList<>();

        @Override
        public LanguageModelCall create(AgentConfig config, List<Message> messages, List<ToolDefinition> tools) {
            return new LanguageModelCall() {
                @Override
                public void chatStreaming(StreamingController controller) {
                    offered.add(tools.stream().map(ToolDefinition::name).sorted().toList());
                    steps.removeFirst().accept(controller);
                }

                @Override
                public long contextWindowTokens() {
                    return 1_000_000;
                }

                // The synchronous calls answer null or an empty list, so any path that uses them
                // gets no content.
                @Override
                public Message.Assistant chatSync(java.util.function.BooleanSupplier cancelled) {
                    return null;
                }

                @Override
                public <T> T chatSync(Class<T> type, java.util.function.BooleanSupplier cancelled) {
                    return null;
                }

                @Override
                public <T> List<T> chatSyncList(Class<T> element, java.util.function.BooleanSupplier cancelled) {
                    return List.of();
                }
            };
        }

        /**
         * Finishing with LoopSignal.TOOL_CALLS after the request is what the tests rely on to make
         * the loop run the tool and then call the model again with the next step.
         */
        void call(String id, String tool, Map<String, Object> input) {
            steps.add(c -> {
                c.onToolCallRequested(id, tool, input);
                c.onFinished(LoopSignal.TOOL_CALLS, 10, 5, 0, 0, 0.0);
            });
        }

        /**
         * Finishing with LoopSignal.STOP makes this the turn's last model call; the answer then
         * ends with the text.
         */
        void say(String text) {
            steps.add(c -> {
                c.onTextDelta(text);
                c.onFinished(LoopSignal.STOP, 10, 5, 0, 0, 0.0);
            });
        }
    }

    private final Sessions sessions = new Sessions();
    private final ScriptedModel model = new ScriptedModel();
    private final ReactorEventBus events = new ReactorEventBus(false);
    private final SessionRunCoordinator coordinator =
            new SessionRunCoordinator(events, new LocalCollectionFactory(), new LocalAtomicFactory(), sessions);
    private final ThreadContextManager threads = new ThreadContextManager(java.util.Set.of());
    /**
     * JUnit builds a new instance per test method, so each test gets its own repository, queue,
     * bus, coordinator and service; the tracking callback discards every event.
     */
    private final AgentSessionService service = new AgentSessionService(sessions, model, new UuidIdGenerator(),
            new AgentV2TrackingService((event, user, properties) -> { }), coordinator, events, threads,
            List.of(new PermissionGuardFactory() {
                @Override
                public Scope scope() {
                    return Scope.ITERATION;
                }

                @Override
                public PermissionGuard create() {
                    return new DoomLoopGuard();
                }
            }),
            new ConversationSuggestions(sessions, model, java.util.Set.of(), threads));

    {
        // Hands reply and abort notifications published on the shared bus to the coordinator,
        // which holds the pending suspensions the tests read through findPending.
        events.subscribe(SuspensionReplyNotification.class, SubscriptionType.BROADCAST, "reply", coordinator::onSuspensionReply);
        events.subscribe(SessionAbortedNotification.class, SubscriptionType.BROADCAST, "abort", coordinator::onSessionAborted);
    }

    /** A skill whose tool returns 25 000 estimated tokens, so two results pass the 40 000 prune budget. */
    private static final AgentV2Plugin BIG_DATA = AgentV2Plugin.builder("big")
            .skills(SkillDefinition.builder("bigdata").description("Large reads").instructions("Use big.")
                    .executable(new com.quabevel.core.assistantai.agentv2.api.Tool() {
                        // The name matches the definition and the plugin's ALLOW rule for big; the
                        // first test never answers a suspension, so its big calls must run without
                        // asking.
                        @Override
                        public String name() {
                            return "big";
                        }

                        @Override
                        public ToolDefinition definition() {
                            return ToolDefinition.of("big", "Reads a lot", ToolDefinition.parametersBuilder().build());
                        }

                        @Override
                        public ToolResult execute(Map<String, Object> params, com.quabevel.core.assistantai.agentv2.api.ToolContext context) {
                            return ToolResult.output("Big", "x".repeat(100_000));
                        }
                    }).build())
            .permissionRules(new PermissionRule("big", PermissionRule.PermissionType.ALLOW))
            .build();

    /**
     * Reduces each message to "user" or a list of part labels: a tool part is its name plus "+"
     * when its output exceeds 1000 characters, else "-", and other parts are "text". An untouched
     * big result reads "[big+]", a cleared one "[big-]", and the short skill load "[skill-]".
     */
    private static List<String> shape(List<Message> messages) {
        return messages.stream().map(m -> m instanceof Message.User ? "user" : m.parts().stream()
                .map(p -> p instanceof Part.ToolPart t ? t.name() + (t.output().length() > 1000 ? "+" : "-") : "text")
                .toList().toString()).toList();
    }

    @Test
    void aLoadedSkillsToolsAreCalledAndPruningKeepsTheLaterMessages() {
        String session = service.createSession("u1").sessionId();
        // Four model calls in order: load the skill, call big twice, then answer.
        model.call("c1", "skill", Map.of("name", "bigdata"));
        model.call("c2", "big", Map.of());
        model.call("c3", "big", Map.of());
        model.say("Done.");

        var turn = service.prompt(AgentConfig.defaultMainAgent("open-ai"),
                PromptRequest.defaultRequest(session, "read it all", List.of(BIG_DATA)));

        assertTrue(turn.answer().content().endsWith("Done."));
        // Index 0 is the call that loaded the skill and index 1 the next call, so big is offered
        // only once the skill result is handled.
        assertTrue(!model.offered.get(0).contains("big") && model.offered.get(1).contains("big"));
        // Results older than the newest 40 000 tokens are cleared; the newer one, and the answer after it, stay.
        assertEquals(List.of("user", "[skill-]", "[big-]", "[big+]", "[text]"), shape(sessions.getMessages(session)));

        // The second turn queues only the answer, so there is exactly one model call, and big must
        // already be offered although skill is not called again.
        model.say("Again.");
        service.prompt(AgentConfig.defaultMainAgent("open-ai"), PromptRequest.defaultRequest(session, "more", List.of(BIG_DATA)));
        assertTrue(model.offered.getLast().contains("big"), "the skill loaded earlier is active from the first step");
    }

    @Test
    void aTaskAsksPermissionAndRunsASubagentInAChildSession() throws Exception {
        String session = service.createSession("u1").sessionId();
        model.call("t1", "task", Map.of("tasks", List.of(Map.of("agent", "general", "description", "Count", "prompt", "count"))));
        // Both answers pop from the shared queue: the subagent's call in the child session takes
        // Forty-two, and the main agent, called again after the task result, takes the second.
        model.say("Forty-two.");
        model.say("The subagent says forty-two.");

        // prompt blocks while permission is pending, so it runs on the common pool and leaves the
        // test thread free to answer.
        var run = CompletableFuture.supplyAsync(() -> service.prompt(AgentConfig.defaultMainAgent("open-ai"),
                PromptRequest.defaultRequest(session, "delegate", List.of())));
        SuspensionRequest asked = null;
        // Up to 200 polls 20 ms apart, about four seconds; if no request appears, asked stays null
        // and the next line fails.
        for (int i = 0; i < 200 && asked == null; i++) {
            asked = coordinator.findPending(session).orElse(null);
            Thread.sleep(20);
        }
        assertEquals("task:*", ((SuspensionRequest.PermissionRequest) asked).permission());
        service.reply(new SuspensionReply.Permission(asked.id(), SuspensionReply.Permission.Action.ONCE, null));

        assertTrue(run.get().answer().content().endsWith("The subagent says forty-two."));
        var child = sessions.findChildSessionIds(session);
        assertEquals(1, child.size());
        // Index 0 is the user prompt; index 1 is the assistant message whose first part is the
        // task call.
        var task = (Part.ToolPart) sessions.getMessages(session).get(1).parts().getFirst();
        assertEquals(ToolPartState.COMPLETED, task.state());
        assertTrue(task.output().contains("## Count") && task.output().contains("Forty-two."));
    }

    @Test
    void aRefusedPermissionDeniesTheCallAndEndsTheRun() throws Exception {
        String session = service.createSession("u1").sessionId();
        // Only the task step is queued: if the loop called the model after the refusal,
        // removeFirst would throw, so the run must end right after the denied call.
        model.call("t1", "task", Map.of("tasks", List.of(Map.of("agent", "general", "description", "d", "prompt", "p"))));

        var run = CompletableFuture.supplyAsync(() -> service.prompt(AgentConfig.defaultMainAgent("open-ai"),
                PromptRequest.defaultRequest(session, "delegate", List.of())));
        SuspensionRequest asked = null;
        for (int i = 0; i < 200 && asked == null; i++) {
            asked = coordinator.findPending(session).orElse(null);
            Thread.sleep(20);
        }
        service.reply(new SuspensionReply.Permission(asked.id(), SuspensionReply.Permission.Action.REJECT, null));

        var answer = run.get().answer();
        // The refused call is kept in the answer, marked DENIED.
        assertEquals(ToolPartState.DENIED, ((Part.ToolPart) answer.parts().getFirst()).state());
        assertTrue(answer.isBlocked());
        assertEquals(List.of(), sessions.findChildSessionIds(session));
    }

    @Test
    void aForcedTakeoverAlsoEvictsARunThatClaimedDuringTheHandover() {
        var lock = new SessionRunLock(new LocalAtomicFactory(), 100);
        var evicted = new ArrayList<String>();
        lock.acquire("s", "a", evicted::add);
        // "a" lets go when evicted, and "c" claims the freed slot before "b" polls for it.
        lock.acquire("s", "b", run -> {
            evicted.add(run);
            // b's callback is called with a first; still inside b's acquire, a releases and c
            // claims the freed slot.
            if (run.equals("a")) {
                lock.release("s", "a");
                lock.acquire("s", "c", evicted::add);
            }
        });

        // Evictions were reported for a and then c, and b ends up holding s.
        assertEquals(List.of("a", "c"), evicted);
        assertEquals(Optional.of("b"), lock.currentRunId("s"));
    }
}
