/*
 * Runs a Lua script through a LuaExecutor and returns its result as a tool output. execute reads
 * the arguments and fills in defaults, then passes the script to the executor together with two
 * callbacks: an abort check and a permission check that asks the tool context. An abort, a null
 * result, a value result and three known exception types are each mapped to their own ToolResult.
 * A value result is rendered as CSV only when CSV was requested and the result is a non-empty list
 * whose first element is a map; every other value is rendered as YAML.
 */
package com.quabevel.core.assistantai.agentv2.core.code;

import com.quabevel.core.assistantai.agentv2.api.Tool;
import com.quabevel.core.assistantai.agentv2.api.ToolCallOverview;
import com.quabevel.core.assistantai.agentv2.api.ToolContext;
import com.quabevel.core.assistantai.agentv2.api.ToolDefinition;
import com.quabevel.core.assistantai.agentv2.api.ToolOutputFormat;
import com.quabevel.core.assistantai.agentv2.api.ToolResult;
import com.quabevel.core.assistantai.agentv2.core.Messages;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Executes a Lua script synchronously and returns the result inline. Permission requests from the
 * script are forwarded to ctx.askForPermission(permission).
 */
class ExecuteCodeTool implements Tool {

    /**
     * Returned by both name() and definition(), so the registered name and the advertised name
     * always agree.
     */
    public static final String TOOL_NAME = "execute_code";

    /**
     * Used when timeout_seconds is absent. The tool description tells the model "Default: 10", so
     * change both together.
     */
    private static final int DEFAULT_TIMEOUT_SECONDS = 10;

    private final LuaExecutor executor;

    ExecuteCodeTool(LuaExecutor executor) {
        this.executor = executor;
    }

    @Override
    public String name() {
        return TOOL_NAME;
    }

    @Override
    public ToolDefinition definition() {
        return ToolDefinition.of(TOOL_NAME, "Execute a Lua script for computation or data transformation that cannot "
                + "be expressed as SQL. Access inputs via the global `ctx` table. Return a table for structured "
                + "output.",
                ToolDefinition.parametersBuilder()
                        .required("code", ToolDefinition.Type.STRING, "Lua script to execute. Access inputs with "
                                + "`ctx.get_string(key)`, `ctx.get_long(key)`, `ctx.get_double(key)`, "
                                + "`ctx.get_rows(key)`, `ctx.has(key)`. Return a table `{key=value, ...}` or a list "
                                + "of tables `{{...}, {...}}` for tabular output. Abort is handled automatically — no "
                                + "abort checks needed.")
                        .optional("inputs", ToolDefinition.Type.OBJECT, "Named values accessible via `ctx`.")
                        .optional("timeout_seconds", ToolDefinition.Type.INTEGER, "Max execution time in seconds. "
                                + "Default: 10.")
                        .optional("response_format", ToolDefinition.Type.STRING,
                                "Output format: `yaml` (default) or `csv`. Use `csv` for list-of-table results.")
                        .build());
    }

    @Override
    public ToolCallOverview overview(Map<String, Object> args) {
        return ToolCallOverview.of(Messages.DESCRIBE_CODE);
    }

    @Override
    @SuppressWarnings("unchecked")
    public ToolResult execute(Map<String, Object> args, ToolContext ctx) {
        String code = Tool.requireString(args, "code");
        Map<String, Object> inputs =
                args.containsKey("inputs") && args.get("inputs") instanceof Map<?, ?> m ? (Map<String, Object>) m : Map.of();
        // The argument arrives as a Long and is narrowed with intValue, which keeps only the low
        // 32 bits; for example, 4294967306 becomes 10.
        int timeout = Tool.getInteger(args, "timeout_seconds")
                .map(Long::intValue)
                .orElse(DEFAULT_TIMEOUT_SECONDS);
        // Lower-casing lets "CSV" select CSV. Any value other than "csv" falls through to YAML in
        // serialize.
        String format = Tool.getString(args, "response_format")
                .map(String::toLowerCase)
                .orElse("yaml");

        try {
            // The permission callback returns true only when the context's answer reports
            // isAllowed. This is how the script's permission requests reach the user.
            Object result = executor.execute(code, inputs,
                    ctx::isAborted,
                    p -> ctx.askForPermission(p).isAllowed(),
                    timeout);
            // Checked after the executor returns, so a run that was aborted reports "Aborted"
            // under the aborted title even if the script produced a value.
            if (ctx.isAborted()) {
                return ToolResult.output(Messages.codeExecutionAborted(), "Aborted");
            }
            // A null result becomes the "[No output]" placeholder instead of serialized YAML.
            if (result == null) {
                return ToolResult.empty(Messages.codeExecuted());
            }
            return serialize(result, format);
        } catch (LuaSyntaxException e) {
            return ToolResult.error("Lua syntax error: " + e.getMessage());
        } catch (ExecutionTimeoutException e) {
            return ToolResult.error("Code execution timed out.");
        } catch (SecurityException e) {
            return ToolResult.error("Code execution was denied: a required permission was not granted.");
        }
    }

    private static ToolResult serialize(Object result, String format) {
        // For example, format "csv" with [{a=1,b=2},{a=3}] takes this branch. An empty list, a
        // list of non-map values, or format "yaml" goes to YAML instead.
        if ("csv".equals(format) && result instanceof List<?> list && !list.isEmpty() && list.getFirst() instanceof
                Map<?, ?> firstRow) {
            // Columns come only from the first row's keys, in that map's iteration order.
            String[] columns = firstRow.keySet().stream().map(Object::toString).toArray(String[]::new);
            // Each row is copied into an insertion-ordered map of strings. A null value becomes an
            // empty string, and if two keys have the same toString, the later value wins through
            // the (a, b) -> b merge.
            List<Map<String, String>> rows = list.stream()
                    .<Map<String, String>>map(row -> ((Map<?, ?>) row).entrySet().stream()
                            .collect(Collectors.toMap(e -> e.getKey().toString(),
                                    e -> e.getValue() == null ? "" : e.getValue().toString(), (a, b) -> b,
                                    LinkedHashMap::new)))
                    .toList();
            return ToolResult.output(Messages.codeExecuted(), ToolOutputFormat.csv(rows, columns));
        }
        return ToolResult.output(Messages.codeExecuted(), ToolOutputFormat.yaml(result));
    }
}
