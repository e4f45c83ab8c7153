package com.quabevel.core.assistantai.agentv2.core.tool;

import com.quabevel.core.assistantai.agentv2.api.AgentConfig;
import com.quabevel.core.assistantai.agentv2.api.Executable;
import com.quabevel.core.assistantai.agentv2.api.PermissionGuard;
import com.quabevel.core.assistantai.agentv2.api.PermissionGuardFactory;
import com.quabevel.core.assistantai.agentv2.api.SessionPermission;
import com.quabevel.core.assistantai.agentv2.api.Tool;
import com.quabevel.core.assistantai.agentv2.api.ToolDefinition;
import com.quabevel.core.assistantai.agentv2.core.permission.DelegatedPermissionGuard;
import com.quabevel.core.assistantai.agentv2.core.permission.PermissionGate;
import com.quabevel.core.assistantai.agentv2.core.permission.SuspensionGate;
import com.quabevel.core.assistantai.agentv2.core.session.SessionRunCoordinator;
import com.quabevel.pro.common.exceptions.QuabevelRuntimeException;
import com.quabevel.pro.id.api.IdGenerator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Collects all tools available to one agent run — the tools of its {@link ToolRegistry} and the executables
 * activated by skills — and owns the root {@link PermissionGate}, the {@link SuspensionGate} and the
 * permission guard factories.
 */
public class AgentToolset {
    private final String sessionId;
    private final ToolRegistry registry;
    private final PermissionGate rootGate;
    private final SuspensionGate suspensionGate;
    private final List<PermissionGuardFactory> guardFactories;

    /**
     * Skill-discovered executables that have been activated for this run, in activation order.
     */
    private final List<Executable> activatedExecutables = new ArrayList<>();

    /** Names of skills already activated this run, used to make repeated activations a no-op. */
    private final Set<String> activatedSkillNames = new HashSet<>();

    /**
     * Creates the {@code AgentToolset} that collects all available tools for this agent run.
     *
     * @param sessionId        the session this run belongs to.
     * @param registry         the assembled tool registry.
     * @param agentConfig      the agent's config, passed to the root {@link DelegatedPermissionGuard}.
     * @param guardFactories   all registered fine-grained guard factories; filtered by
     *                         {@link com.quabevel.core.assistantai.agentv2.api.PermissionGuardFactory.Scope}
     *                         at gate-scope boundaries (iteration, call).
     * @param runCoordinator   the session's run coordinator, passed to the {@link SuspensionGate}.
     * @param idGenerator      the id generator, passed to the {@link SuspensionGate}.
     * @param sessionPermission the session-level permission, passed to the {@link SuspensionGate} and the
     *                         root {@link DelegatedPermissionGuard}.
     */
    public AgentToolset(String sessionId, ToolRegistry registry,
                        AgentConfig agentConfig, List<PermissionGuardFactory> guardFactories,
                        SessionRunCoordinator runCoordinator, IdGenerator idGenerator,
                        SessionPermission sessionPermission) {
        this.sessionId = sessionId;
        this.registry = registry;
        // Snapshot. Factories registered after construction are not used by this run.
        this.guardFactories = List.copyOf(guardFactories);
        this.suspensionGate = new SuspensionGate(runCoordinator, idGenerator, sessionPermission);
        // The single root that every iteration gate extends, so the delegated config and
        // session-permission guard always applies.
        this.rootGate = new PermissionGate(
            List.of(new DelegatedPermissionGuard(agentConfig, sessionId, sessionPermission)),
            null
        );
    }

    /**
     * Returns the function definitions for the tools the model may call.
     *
     * <p>Skill-activated executables that are {@link Tool}s are included.</p>
     *
     * @throws QuabevelRuntimeException when multiple tools with the same name are active at once
     */
    public List<ToolDefinition> definitions() {
        // Goes through registry.all(), so these tools already passed the config ceiling.
        var globalDefs = allowedTools().map(Tool::definition);
        var activatedDefs = activatedExecutables.stream()
            .filter(Tool.class::isInstance)
            .map(Tool.class::cast)
            .map(Tool::definition);
        // Groups by name so clashes can be detected. Example: a registry tool "x" and an activated
        // tool "x" give the list [x, x] under key "x". The combiner is only used by parallel
        // streams.
        var definitions = Stream.concat(globalDefs, activatedDefs)
            // group by tool name for uniqueness checking
            .collect(HashMap<String, List<ToolDefinition>>::new,
                (a, b) -> {
                    List<ToolDefinition> acc = a.computeIfAbsent(b.name(), n -> new ArrayList<>());
                    acc.add(b);
                },
                HashMap::putAll);

        // Output order follows HashMap iteration, not registration or activation order.
        return definitions.values().stream()
            .peek(d -> {
                if (d.size() > 1) {
                    // Fails the whole call on the first clashing name it meets; only that one name
                    // is reported.
                    throw new QuabevelRuntimeException("All tools must have unique names. Found duplicates: %s.".formatted(d.getFirst().name()));
                }
            })
            .flatMap(Collection::stream)
            .toList();
    }

    /**
     * Activates the dynamically discovered tools from a loaded skill.
     *
     * <p>Idempotent: a second call with the same name is a no-op.</p>
     *
     * @param skillName   the skill whose executables are being activated.
     * @param executables the executables to activate.
     */
    public void activateSkill(String skillName, List<Executable> executables) {
        // add() returns false for a known name. A second call is ignored even if it passes
        // different executables.
        if (activatedSkillNames.add(skillName)) {
            activatedExecutables.addAll(executables);
        }
    }

    /**
     * Returns the {@link SuspensionGate} for this run.
     */
    public SuspensionGate suspensionGate() {
        return suspensionGate;
    }

    /**
     * Returns the iteration-scope gate for one model iteration.
     *
     * <p>Iteration-scoped factories are run once here; call-scoped factories are deferred
     * to each {@link #beginCall} invocation.</p>
     */
    public PermissionGate beginIteration() {
        // Factories are invoked anew on every call, so each iteration gets fresh guard instances.
        List<PermissionGuard> iterationGuards = guardFactories.stream()
            .filter(f -> f.scope() == PermissionGuardFactory.Scope.ITERATION)
            .map(PermissionGuardFactory::create)
            .toList();
        return rootGate.extend(iterationGuards);
    }

    /**
     * Returns the call-scope gate for one tool call.
     *
     * <p>If no call-scoped factories are registered, returns {@code iterationGate} unchanged —
     * avoiding a useless wrapper in the common case.</p>
     *
     * @param iterationGate the iteration-scope gate from the current iteration.
     */
    public PermissionGate beginCall(PermissionGate iterationGate) {
        // Runs on every tool call, even with the same iteration gate.
        List<PermissionGuard> callGuards = guardFactories.stream()
            .filter(f -> f.scope() == PermissionGuardFactory.Scope.CALL)
            .map(PermissionGuardFactory::create)
            .toList();
        if (callGuards.isEmpty()) {
            return iterationGate;
        }
        return iterationGate.extend(callGuards);
    }

    /**
     * Finds the executable tool by name.
     *
     * <p>Searches the skill-activated executables first, then the tools of the registry.
     */
    public Optional<Executable> findTool(String name) {
        // An activated executable shadows a registry tool with the same name, and the first one
        // activated wins. definitions() would instead reject such a clash.
        return activatedExecutables.stream()
            .filter(e -> e.name().equals(name))
            .findFirst()
            .or(() -> registry.find(name));
    }

    public String sessionId() {
        return sessionId;
    }

    private Stream<Tool> allowedTools() {
        return registry.all()
            .stream();
    }
}
