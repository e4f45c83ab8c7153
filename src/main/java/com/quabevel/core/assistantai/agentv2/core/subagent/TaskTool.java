/*
 * Lets the model hand work to subagents. definition advertises the configured subagents, both as a
 * description list and as an enum of ids. execute walks the task objects in order and runs each
 * one through AgentSessionService.prompt in a child session of the calling session, with the
 * plugins given at construction. It joins the answers under each task's description. overview and
 * execute read the arguments through the same tolerant tasks helper, so both see the same task
 * list.
 */
package com.quabevel.core.assistantai.agentv2.core.subagent;

import com.quabevel.core.assistantai.agentv2.api.AgentConfig;
import com.quabevel.core.assistantai.agentv2.api.AgentV2Plugin;
import com.quabevel.core.assistantai.agentv2.api.PromptRequest;
import com.quabevel.core.assistantai.agentv2.api.PromptTurn;
import com.quabevel.core.assistantai.agentv2.api.Tool;
import com.quabevel.core.assistantai.agentv2.api.ToolCallOverview;
import com.quabevel.core.assistantai.agentv2.api.ToolContext;
import com.quabevel.core.assistantai.agentv2.api.ToolDefinition;
import com.quabevel.core.assistantai.agentv2.api.ToolResult;
import com.quabevel.core.assistantai.agentv2.core.Messages;
import com.quabevel.core.assistantai.agentv2.core.session.AgentSessionService;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * {@code task}: runs a subagent in a child session of the caller's session, one task after the
 * other, and returns each subagent's final answer.
 */
public class TaskTool implements Tool {

    public static final String NAME = "task";

    private final AgentSessionService sessionService;
    private final List<AgentConfig> subagents;
    private final List<AgentV2Plugin> plugins;

    public TaskTool(AgentSessionService sessionService, List<AgentConfig> subagents, List<AgentV2Plugin> plugins) {
        this.sessionService = sessionService;
        // Copying both lists means later changes to the caller's lists do not change which
        // subagents are advertised or accepted.
        this.subagents = List.copyOf(subagents);
        this.plugins = List.copyOf(plugins);
    }

    @Override
    public String name() {
        return NAME;
    }

    @Override
    public ToolDefinition definition() {
        // Each subagent becomes a line such as "- general: <description>", so the model sees what
        // each id does beside the enum of ids.
        String agents = subagents.stream()
                .map(a -> "- %s: %s".formatted(a.agentId(), a.description()))
                .collect(Collectors.joining("\n"));
        return ToolDefinition.of(NAME,
                "Delegate self-contained tasks to subagents. Each runs on its own and returns only its final"
                        + " answer. Subagents:\n" + agents,
                ToolDefinition.parametersBuilder()
                        .requiredArrayOfObjects("tasks", "The tasks to delegate, run in order",
                                ToolDefinition.parametersBuilder()
                                        .requiredEnum("agent", "Subagent id",
                                                subagents.stream().map(AgentConfig::agentId).toList())
                                        .required("description", ToolDefinition.Type.STRING, "Short label of the task")
                                        .required("prompt", ToolDefinition.Type.STRING, "Full instructions for the subagent"))
                        .build());
    }

    @Override
    public ToolCallOverview overview(Map<String, Object> args) {
        List<Map<?, ?>> tasks = tasks(args);
        // One task is labelled by its description and several by their count. With zero tasks the
        // count branch runs with 0, because getFirst is only reached when the size is 1.
        return ToolCallOverview.of(tasks.size() == 1
                ? Messages.taskDelegated(String.valueOf(tasks.getFirst().get("description")))
                : Messages.tasksDelegated(tasks.size()));
    }

    @Override
    public ToolResult execute(Map<String, Object> args, ToolContext context) {
        List<Map<?, ?>> tasks = tasks(args);
        // A missing argument, a value that is not a list, or a list with no object elements all
        // end here, before any subagent runs.
        if (tasks.isEmpty()) {
            return ToolResult.error("No task given.");
        }
        StringBuilder answers = new StringBuilder();
        for (Map<?, ?> task : tasks) {
            // String.valueOf turns a missing key into the text "null". A missing agent id then
            // fails the lookup below, and a missing description or prompt is passed on as "null".
            String agentId = String.valueOf(task.get("agent"));
            String description = String.valueOf(task.get("description"));
            Optional<AgentConfig> agent = subagents.stream().filter(a -> a.agentId().equals(agentId)).findFirst();
            // An unknown id ends the whole call with an error, and the answers of earlier tasks
            // are discarded even though those subagents have already run.
            if (agent.isEmpty()) {
                return ToolResult.error("Unknown subagent '%s'.".formatted(agentId));
            }
            // Each prompt call returns its finished turn before the loop moves on, so tasks run
            // strictly one after another, each in its own child session of the caller's session.
            PromptTurn turn = sessionService.prompt(agent.get(),
                    PromptRequest.forChild(context.sessionId(), String.valueOf(task.get("prompt")), plugins));
            // Two tasks labelled "A" and "B" build "## A\n\n<answer>\n\n## B\n\n<answer>\n\n";
            // strip below removes the final blank lines.
            answers.append("## ").append(description).append("\n\n").append(turn.answer().content()).append("\n\n");
        }
        // The title follows the same rule as overview, so the call's preview and its result carry
        // the same label.
        String title = tasks.size() == 1
                ? Messages.taskDelegated(String.valueOf(tasks.getFirst().get("description")))
                : Messages.tasksDelegated(tasks.size());
        return ToolResult.output(title, answers.toString().strip());
    }

    private static List<Map<?, ?>> tasks(Map<String, Object> args) {
        // Non-Map elements are skipped without notice, so a list holding one object and one string
        // counts as one task.
        return args.get("tasks") instanceof List<?> list
                ? list.stream().filter(Map.class::isInstance).<Map<?, ?>>map(Map.class::cast).toList()
                : List.of();
    }
}
