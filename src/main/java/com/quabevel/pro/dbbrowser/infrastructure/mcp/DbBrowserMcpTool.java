/*
 * Exposes three MCP tools for a database connection: browsing its object tree, running one SQL
 * statement, and running a saved script or one of its named blocks. browse_db turns a connection
 * name into an id, loads either the tree root or one node by numeric id, and flattens the loaded
 * children into nodes whose path is that id, which the client sends back to drill down. The two
 * execute tools first run cheap input checks, such as the single-statement count done through the
 * connection platform's SQL parser. They then go through run, which gives the execution service a
 * consumer that formats the streamed result under the byte cap from McpLimits. Each call keeps its
 * own result and read error in local AtomicReferences, and the fields are only injected services.
 */
package com.quabevel.pro.dbbrowser.infrastructure.mcp;

import com.quabevel.lexer.api.sql.SqlParserOptions;
import com.quabevel.lexer.api.sql.SqlProcessingException;
import com.quabevel.lexer.api.sql.SqlStatement;
import com.quabevel.mcp.api.McpLimits;
import com.quabevel.mcp.api.McpResults;
import com.quabevel.mcp.api.McpToolAccess;
import com.quabevel.mcp.api.McpUserException;
import com.quabevel.pro.catalog.api.CatalogFqnApplicationService;
import com.quabevel.pro.catalog.api.CatalogFqnRequest;
import com.quabevel.pro.catalog.api.CatalogFqnWorkspaceService;
import com.quabevel.pro.catalog.api.representations.CatalogFileNames;
import com.quabevel.pro.catalog.api.representations.SqlEntityRepresentation;
import com.quabevel.pro.common.utils.CommonStringUtils;
import com.quabevel.pro.dbbrowser.api.DbTreeApplicationService;
import com.quabevel.pro.dbbrowser.api.QueryExecutionService;
import com.quabevel.pro.dbbrowser.api.exceptions.QueryExecutionException;
import com.quabevel.pro.dbbrowser.api.representations.DbTreeNodeRepresentation;
import com.quabevel.pro.dbbrowser.api.representations.result.scripts.QueryOutputType;
import com.quabevel.pro.dbbrowser.core.model.DatabaseConnectionModel;
import com.quabevel.pro.dbbrowser.core.service.DatabaseConnectionClientService;
import com.quabevel.pro.dbbrowser.core.service.Messages;
import com.quabevel.pro.dbbrowser.core.service.RequestTrackingEventParams;
import com.quabevel.pro.execution.common.api.representations.OutputType;
import com.quabevel.pro.platform.api.PlatformRegistry;
import com.quabevel.pro.platform.commonapi.dbtree.DbTreeType;
import com.quabevel.pro.platform.commonapi.query.execution.audit.QueryOrigin;
import com.quabevel.pro.platform.commonapi.sql.parsing.SqlProcessor;
import com.quabevel.script.api.exception.QuabevelScriptNamedCodeBlocksNotExecutableException;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.pivovarit.function.ThrowingBiConsumer;

import io.modelcontextprotocol.json.McpJsonMapper;
import io.modelcontextprotocol.server.McpServerFeatures;
import io.modelcontextprotocol.spec.McpSchema;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The database interaction tools: browsing a connection, running ad-hoc SQL and running a saved script. */
public class DbBrowserMcpTool {
    private static final Logger log = LoggerFactory.getLogger(DbBrowserMcpTool.class);

    private static final String NODE_TYPE_CATEGORY = "category";
    private static final String NODE_TYPE_OBJECT = "object";

    // SQLSTATE class 08 is connection exceptions
    private static final String SQL_STATE_CONNECTION_EXCEPTION = "08";

    /** A line that opens a named block definition. */
    private static final Pattern NAMED_BLOCK = Pattern.compile("(?im)^\\s*#\\+begin\\b");

    /**
     * One named block definition: its optional #+meta and #+src attribute lines and the #+begin..#+end span.
     */
    private static final Pattern NAMED_BLOCK_DEFINITION =
            Pattern.compile("(?ims)^[ \\t]*(#\\+meta[^\\r\\n]*\\R\\s*)*(#\\+src\\b[^\\r\\n]*\\R\\s*)?#\\+begin\\b.*?^[ \\t]*#\\+end\\b[^\\r\\n]*");

    /**
     * Matches a statement that holds nothing but blank space, #+import lines and an optional #+src line;
     * such a statement is not counted as one.
     */
    private static final Pattern DEFINITIONS_ONLY =
            Pattern.compile("\\A(\\s*#\\+import[^\\r\\n]*)*\\s*(#\\+src\\b[^\\r\\n]*)?\\s*\\z", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * Converts the raw tool arguments into the argument records, and is also passed to inputSchema
     * when each tool is built.
     */
    private final McpJsonMapper jsonMapper;
    /**
     * Builds the tool results: JSON for browse results, and plain text when an execution returns
     * no result set.
     */
    private final McpResults results;
    /**
     * Read through the Provider inside each execution call, so maxBytes is fetched per call rather
     * than fixed when this object is built.
     */
    private final Provider<McpLimits> limits;
    private final DatabaseConnectionClientService connectionService;
    private final DbTreeApplicationService dbTreeService;
    private final PlatformRegistry platformRegistry;
    private final QueryExecutionService queryExecutionService;
    /**
     * Used only for pre-checks (statement count, existence, non-script detection); the execution
     * service is given the path again and resolves it itself when running.
     */
    private final CatalogFqnApplicationService catalogFqnService;
    /**
     * Reads a result stream into a FormattedResult, which can report that it stopped early at the
     * byte cap.
     */
    private final QueryResultFormatter formatter;

    @Inject
    DbBrowserMcpTool(McpJsonMapper jsonMapper, McpResults results, Provider<McpLimits> limits,
            DatabaseConnectionClientService connectionService, DbTreeApplicationService dbTreeService,
            PlatformRegistry platformRegistry, QueryExecutionService queryExecutionService,
            CatalogFqnApplicationService catalogFqnService, QueryResultFormatter formatter) {
        this.jsonMapper = jsonMapper;
        this.results = results;
        this.limits = limits;
        this.connectionService = connectionService;
        this.dbTreeService = dbTreeService;
        this.platformRegistry = platformRegistry;
        this.queryExecutionService = queryExecutionService;
        this.catalogFqnService = catalogFqnService;
        this.formatter = formatter;
    }

    /**
     * The paths handed out are tree node ids as strings, so a later call's path is parsed back to
     * a long in expand.
     */
    public McpServerFeatures.SyncToolSpecification browseDb() {
        String schema = """
            {
              "type": "object",
              "properties": {
                "connection": { "type": "string", "description": "Name of the connection to browse" },
                "path": { "type": "string", "description": "Path of the node to expand, taken from a previous browse_db result. Omit to list the top level." }
              },
              "required": ["connection"]
            }""";
        // This tool is annotated READ_ONLY, while the two execute tools use READ.
        return McpServerFeatures.SyncToolSpecification.builder()
                .tool(McpSchema.Tool.builder()
                        .name("browse_db")
                        .description("Browse the database objects of a connection one level at a time. Call with only "
                                + "`connection` to list the top level (server and databases). To drill down (database -> "
                                + "schema -> table -> columns), call again with the `path` of a node from a previous "
                                + "result to list its children. Each node has `name`, `type` (`category` groups objects, "
                                + "such as Tables or Columns; `object` is a database object), `path` and `has_children` "
                                + "(true when the node can be expanded).")
                        .inputSchema(jsonMapper, schema)
                        .annotations(McpToolAccess.READ_ONLY.annotations())
                        .build())
                .callHandler((exchange, request) -> {
                    // BrowseArgs ignores unknown properties, so extra arguments from a client do
                    // not make the conversion fail.
                    var args = jsonMapper.convertValue(request.arguments(), BrowseArgs.class);
                    // The tree services work by connection id while callers give a name; an
                    // unknown name becomes a user error before any connection attempt.
                    var connectionId = connectionService.getByName(args.connection())
                            .map(DatabaseConnectionModel::id)
                            .orElseThrow(() -> new McpUserException(Messages.unknownConnection(args.connection())));

                    DbTreeNodeRepresentation parent = loadNode(connectionId, args);
                    var nodes = new ArrayList<BrowseNode>();
                    // Only the parent's children are listed, not the parent itself; collectNodes
                    // recurses, so descendants that are already loaded are listed too.
                    collectNodes(parent.getChildren(), nodes);
                    return results.json(new BrowseResult(nodes));
                })
                .build();
    }

    /**
     * A null or blank path means the top level: the BROWSER tree is fetched with an empty third
     * argument and its root is returned, so the root's children become the first level.
     */
    private DbTreeNodeRepresentation loadNode(String connectionId, BrowseArgs args) {
        try {
            if (CommonStringUtils.isBlank(args.path())) {
                return dbTreeService.getDbTree(connectionId, DbTreeType.BROWSER, "").getTree();
            }
            return expand(connectionId, args.path());
        } catch (Exception e) {
            // Every failure is inspected, but only connection-type failures are rewritten into a
            // user message; anything else propagates unchanged.
            var reason = connectFailureReason(e);
            if (reason.isEmpty()) {
                // Rethrowing a variable of type Exception compiles here because the try block
                // throws no checked exceptions, so Java's precise rethrow applies.
                throw e;
            }
            log.debug("browse_db could not connect to '{}'", args.connection(), e);
            // Only the short reason reaches the caller; the driver exception itself goes to the
            // debug log.
            throw new McpUserException(Messages.cannotConnect(args.connection(), reason.get()));
        }
    }

    /**
     * The reason to report when a browse failed to connect, or empty when the failure is not a connection
     * problem. The driver exceptions themselves are logged, not surfaced, so this only names the kind of
     * failure.
     */
    private static Optional<String> connectFailureReason(Throwable failure) {
        // A connection SQLSTATE decides the result only after the whole chain is walked, so a
        // socket cause deeper down wins: an SQLException with state 08001 wrapping a
        // SocketTimeoutException reports a timeout.
        boolean connectionSqlState = false;
        // The identity-based visited set ends the walk if a cause chain loops back on itself.
        Set<Throwable> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Throwable cause = failure; cause != null && visited.add(cause); cause = cause.getCause()) {
            if (cause instanceof SocketTimeoutException) {
                return Optional.of("the connection timed out");
            }
            if (cause instanceof UnknownHostException) {
                return Optional.of("the host name could not be resolved");
            }
            // Subclasses of SocketException, such as ConnectException, also land here.
            if (cause instanceof SocketException) {
                return Optional.of("the connection attempt failed");
            }
            // A null SQLSTATE never matches; the match is by prefix, so 08S01 counts and 42000
            // does not.
            connectionSqlState |= cause instanceof SQLException sql
                    && sql.getSQLState() != null && sql.getSQLState().startsWith(SQL_STATE_CONNECTION_EXCEPTION);
        }
        return connectionSqlState ? Optional.of("the connection attempt failed") : Optional.empty();
    }

    private DbTreeNodeRepresentation expand(String connectionId, String path) {
        long nodeId;
        try {
            // Whitespace around the id is trimmed, and a non-numeric path is reported as an
            // unknown path rather than as a parse error.
            nodeId = Long.parseLong(path.trim());
        } catch (NumberFormatException e) {
            throw new McpUserException(Messages.unknownBrowsePath(path));
        }

        DbTreeNodeRepresentation node =
                dbTreeService.refreshCatalog(connectionId, DbTreeType.BROWSER, nodeId, false);
        // A null node means no node has that id for this connection, which is reported the same
        // way as a non-numeric path.
        if (node == null) {
            throw new McpUserException(Messages.unknownBrowsePath(path));
        }
        return node;
    }

    /**
     * Adds each node before its descendants, so the list is in pre-order: a table T with loaded
     * columns A and B yields T, A, B.
     */
    private static void collectNodes(@Nullable Collection<DbTreeNodeRepresentation> children, List<BrowseNode> nodes) {
        if (children == null) {
            return;
        }
        for (DbTreeNodeRepresentation child : children) {
            // has_children is true for a lazy node whose children are not loaded yet, or for a
            // node with a non-empty loaded list; a non-lazy node with a null or empty list gives
            // false.
            nodes.add(new BrowseNode(
                    child.getLabel(),
                    child.isCategory() ? NODE_TYPE_CATEGORY : NODE_TYPE_OBJECT,
                    String.valueOf(child.getId()),
                    child.isLazy() || (child.getChildren() != null && !child.getChildren().isEmpty())));
            collectNodes(child.getChildren(), nodes);
        }
    }

    public McpServerFeatures.SyncToolSpecification executeSql() {
        // The params description is filled in with formatted, so the schema text must hold exactly
        // one %s and no other percent sign.
        String schema = """
            {
              "type": "object",
              "properties": {
                "sql": { "type": "string", "description": "SQL statement to execute" },
                "connection": { "type": "string", "description": "Name of the Querylane connection to run against" },
                "params": { "type": "object", "description": "%s", "additionalProperties": true }
              },
              "required": ["sql", "connection"]
            }""".formatted(Messages.paramsDescription());
        return McpServerFeatures.SyncToolSpecification.builder()
                .tool(McpSchema.Tool.builder()
                        .name("execute_sql")
                        .description("Run a SQL statement against a Querylane connection and return the rows. Runs one "
                                + "statement per call: input with several statements is rejected, so send them as "
                                + "separate calls. " + Messages.resultLimits() + " " + Messages.resultValueFormats())
                        .inputSchema(jsonMapper, schema)
                        .annotations(McpToolAccess.READ.annotations())
                        .build())
                .callHandler((exchange, request) -> {
                    var args = jsonMapper.convertValue(request.arguments(), SqlArgs.class);
                    // Runs before anything executes; when the count can't be determined, the SQL
                    // is let through and the execution reports its own errors.
                    requireSingleStatement(args.sql(), args.connection());
                    // Each execute tool passes an empty map, EXTERNAL output and the MCP purpose,
                    // and differs only in its tracking type and event name.
                    return run(consumer -> queryExecutionService.executeSql(
                            args.sql(), args.params(), args.connection(), Map.of(), OutputType.EXTERNAL, consumer,
                            trackingParams(RequestTrackingEventParams.ExecType.SQL),
                            "MCP_SQL_EXECUTED_EVENT", QueryOrigin.Purpose.MCP), limits.get().maxBytes());
                })
                .build();
    }

    public McpServerFeatures.SyncToolSpecification executeScript() {
        // The escaped quotes in the block_args description end up as escaped quotes inside the
        // JSON string, and %s is filled as in execute_sql.
        String schema = """
            {
              "type": "object",
              "properties": {
                "path": { "type": "string", "description": "Catalog path of the script to execute, starting with a workspace such as @Personal, @Shared or @Project Hub (e.g. @Project Hub/<package>/<script>, where <package> is a published package name; list_catalog on @Project Hub lists them)" },
                "project_version": { "type": "string", "description": "Optional. Only for @Project Hub paths: the published package version to run (e.g. 1.0.0); defaults to the latest. Rejected for other workspaces." },
                "block": { "type": "string", "description": "Name of a named code block of the script to run. Required when the script has only named blocks. Only public blocks (names that start with a capital letter) can be run." },
                "block_args": { "type": "object", "description": "Values for the named block's declared parameters, by parameter name (e.g. {\\"n\\": 5}). Every declared parameter needs a value. Only used with block.", "additionalProperties": true },
                "connection": { "type": "string", "description": "Name of the Querylane connection to run against" },
                "params": { "type": "object", "description": "%s", "additionalProperties": true }
              },
              "required": ["path", "connection"]
            }"""
                .formatted(Messages.paramsDescription());
        return McpServerFeatures.SyncToolSpecification.builder()
                .tool(McpSchema.Tool.builder()
                        .name("execute_script")
                        .description("Run a saved Querylane script (by catalog path) against a connection and return the "
                                + "rows. Runs one statement per call: a script with several top-level statements is "
                                + "refused and nothing runs. Pass `block` to run one named code block of the script, "
                                + "and `block_args` for that block's parameters; `block` is required when the script has "
                                + "only named blocks. Scripts of published Project Hub packages are addressed as "
                                + "`@Project Hub/<package>/<script>`; `project_version` picks the package version. "
                                + Messages.resultLimits() + " " + Messages.resultValueFormats())
                        .inputSchema(jsonMapper, schema)
                        .annotations(McpToolAccess.READ.annotations())
                        .build())
                .callHandler((exchange, request) -> {
                    var args = jsonMapper.convertValue(request.arguments(), ScriptArgs.class);
                    // The checks run cheapest first: the file-name test and the version test need
                    // no lookup, and only the later checks consult the catalog.
                    requireScriptFile(args.path());
                    requireHubPathForVersion(args);
                    // Without a block the whole script runs, so it must hold at most one top-level
                    // statement; with a block, only existence is checked, because the block is run
                    // through its package path.
                    if (CommonStringUtils.isBlank(args.block())) {
                        requireSingleScriptStatement(args);
                        return runScript(args);
                    }
                    requireExistingScript(args);
                    return runBlock(args);
                })
                .build();
    }

    /**
     * The number of statements in {@code sql}, or empty when it can't be determined.
     */
    private OptionalLong statementCount(String sql, String connectionName) {
        // Statement splitting is platform specific, so the connection's platform picks the
        // SqlProcessor.
        String platform = connectionService.getByName(connectionName)
                .map(DatabaseConnectionModel::platform)
                .orElse(null);
        if (CommonStringUtils.isBlank(platform)) {
            // unknown connection or platform; the execution reports that itself
            return OptionalLong.empty();
        }

        SqlProcessor sqlProcessor = platformRegistry.getExistingById(platform).getSqlProcessor();
        try {
            // Example: "SELECT 1; SELECT 2" counts 2, while a piece holding only an #+import line
            // is dropped, so an import plus one SELECT counts 1.
            return OptionalLong.of(sqlProcessor.parseWithSplit(sql, true, SqlParserOptions.EMPTY_PARSER_OPTIONS)
                    .getStatements().stream()
                    .map(SqlStatement::getSql)
                    // import and #+src lines on their own are not statements
                    .filter(statement -> !DEFINITIONS_ONLY.matcher(statement).matches())
                    .count());
        } catch (SqlProcessingException e) {
            // An unparsable input gives an empty count, which callers treat as one statement.
            log.debug("Statement count check skipped, the SQL does not parse", e);
            return OptionalLong.empty();
        }
    }

    private void requireSingleStatement(String sql, String connectionName) {
        // An empty count becomes 1, so an undeterminable count never blocks the call; a count of
        // zero also passes.
        long count = statementCount(sql, connectionName).orElse(1L);
        if (count > 1L) {
            throw new McpUserException(Messages.multipleStatements(count));
        }
    }

    private void requireSingleScriptStatement(ScriptArgs args) {
        String content;
        try {
            // The lookup uses the same project version as the later run, so the counted content is
            // the one that would execute.
            content = catalogFqnService.getSqlEntityByFqn(CatalogFqnRequest.fqn(args.path())
                            .withProjectVersion(args.projectVersion()))
                    .map(SqlEntityRepresentation::getContent)
                    .orElse(null);
        } catch (RuntimeException e) {
            // the runner does the authoritative path resolution and reports its own errors
            log.debug("Statement count check skipped, script '{}' can't be read", args.path(), e);
            return;
        }
        // A missing or blank script is not checked here; the runner reports it.
        if (CommonStringUtils.isBlank(content)) {
            return;
        }

        // The find is a quick test before the larger regex strips every block definition with its
        // #+meta and #+src lines, so statements inside blocks don't count toward the top-level
        // total.
        if (NAMED_BLOCK.matcher(content).find()) {
            content = NAMED_BLOCK_DEFINITION.matcher(content).replaceAll("");
            // a blocks-only script has no top-level statement at all
            if (CommonStringUtils.isBlank(content)) {
                return;
            }
        }

        // Example: one SELECT plus two named blocks with several statements each counts 1 once the
        // blocks are stripped.
        long count = statementCount(content, args.connection()).orElse(1L);
        if (count > 1L) {
            throw new McpUserException(Messages.scriptHasMultipleStatements(count));
        }
    }

    /**
     * Fails unless the path names an existing script.
     */
    private void requireExistingScript(ScriptArgs args) {
        var request = CatalogFqnRequest.fqn(args.path()).withProjectVersion(args.projectVersion());
        // Unlike the statement-count check, lookup errors here are not caught and propagate to the
        // caller.
        if (catalogFqnService.getSqlEntityByFqn(request).isPresent()) {
            return;
        }
        // distinguish a catalog item that is not a script from one that doesn't exist at all
        if (isExistingNonScript(args)) {
            // isExistingNonScript repeats the script lookup before probing the catalog node.
            throw new McpUserException(Messages.notAnExecutableScript(args.path()));
        }
        throw new McpUserException(Messages.scriptNotFound(args.path()));
    }

    /**
     * Rejects a path whose file name marks a catalog file that isn't an executable script. The name alone
     * tells this, without a catalog lookup.
     */
    private static void requireScriptFile(String path) {
        // lastIndexOf gives -1 when there is no slash, so adding 1 takes the whole path;
        // "@Personal/dir/name" gives "name".
        String fileName = path.substring(path.lastIndexOf('/') + 1);
        if (CatalogFileNames.isNonExecutableFile(fileName)) {
            throw new McpUserException(Messages.notAnExecutableScript(path));
        }
    }

    /** project_version only selects a Project Hub package version, so it belongs to @Project Hub paths. */
    private static void requireHubPathForVersion(ScriptArgs args) {
        // A blank version never fails this check, and ScriptArgs has already turned a blank
        // version into null.
        if (!CommonStringUtils.isBlank(args.projectVersion())
                && !CatalogFqnWorkspaceService.isProjectHubPath(args.path())) {
            throw new McpUserException("project_version applies only to @Project Hub paths; omit it for other workspaces");
        }
    }

    private McpSchema.CallToolResult runScript(ScriptArgs args) {
        try {
            // Reached only without a block and after the single-statement check passed.
            return run(consumer -> queryExecutionService.executeScript(
                    args.path(), args.projectVersion(), args.params(), args.connection(), Map.of(), OutputType.EXTERNAL,
                    consumer, trackingParams(RequestTrackingEventParams.ExecType.SCRIPT),
                    "MCP_SCRIPT_EXECUTED_EVENT", QueryOrigin.Purpose.MCP), limits.get().maxBytes());
        } catch (QuabevelScriptNamedCodeBlocksNotExecutableException e) {
            // the script has only named code blocks, so a block has to be chosen
            log.debug("Script has only named code blocks", e);
            // Only this exception type is recast; other runtime failures propagate out of run
            // unchanged.
            throw new McpUserException(Messages.namedBlocksNeedBlockArgument());
        } catch (QueryExecutionException e) {
            // report a path to a catalog item that is not a script more clearly than the runner does
            if (isExistingNonScript(args)) {
                // The runner's exception is kept as the cause of the clearer message.
                throw new McpUserException(Messages.notAnExecutableScript(args.path()), e);
            }
            // When the item is a script, is missing, or can't be checked, the runner's own error
            // stands.
            throw e;
        }
    }

    /** True when the path points at a catalog item that is not a script. */
    private boolean isExistingNonScript(ScriptArgs args) {
        // A script is never reported as a non-script, because the script lookup comes first.
        var request = CatalogFqnRequest.fqn(args.path()).withProjectVersion(args.projectVersion());
        try {
            if (catalogFqnService.getSqlEntityByFqn(request).isPresent()) {
                return false;
            }
            // Its return value is not used: a normal return gives true, and only a thrown
            // exception leads to false.
            catalogFqnService.getCatalogNodeByFqn(request);
            return true;
        } catch (RuntimeException e) {
            // cannot tell; keep the original error
            log.debug("Unable to tell whether '{}' is a catalog item that is not a script", args.path(), e);
            return false;
        }
    }

    private static String packagePath(String scriptPath) {
        int separator = scriptPath.lastIndexOf('/');
        return separator < 0 ? scriptPath : scriptPath.substring(0, separator);
    }

    /**
     * Blocks are run by package path plus block name, so the script segment is dropped here;
     * blockArgs is never null because of the ScriptArgs constructor.
     */
    private McpSchema.CallToolResult runBlock(ScriptArgs args) {
        return run(consumer -> queryExecutionService.executeBlock(
                packagePath(args.path()), args.projectVersion(), args.block(), args.blockArgs(), args.params(),
                args.connection(), Map.of(), OutputType.EXTERNAL, consumer,
                trackingParams(RequestTrackingEventParams.ExecType.BLOCK),
                "MCP_BLOCK_EXECUTED_EVENT", QueryOrigin.Purpose.MCP), limits.get().maxBytes());
    }

    private McpSchema.CallToolResult run(ExecutionCall call, int maxBytes) {
        // AtomicReferences carry the outcome out of the consumer lambda, which cannot assign local
        // variables; each call to the consumer overwrites the previous result.
        var formatted = new AtomicReference<QueryResultFormatter.FormattedResult>();
        var readFailure = new AtomicReference<IOException>();
        // An IOException from reading is kept rather than thrown out of the consumer, and is
        // raised only after the execution returns.
        ThrowingBiConsumer<InputStream, QueryOutputType, IOException> consumer = (is, type) -> {
            // the result is read inside the consumer and the stream closed once done
            try (InputStream stream = is) {
                // The formatter reads from is, the same stream the try-with-resources closes once
                // formatting ends, including when it stopped at the cap.
                formatted.set(formatter.format(is, maxBytes));
            } catch (IOException e) {
                readFailure.set(e);
            }
        };
        try {
            call.execute(consumer);
        } catch (RuntimeException e) {
            // Once the byte cap closed the stream, the execution may fail on it; the truncated result
            // is still returned in that case.
            if (!stoppedEarly(formatted.get()) || !causedByClosedStream(e)) {
                throw e;
            }
            log.debug("The execution failed after the MCP result hit the byte cap; returning the truncated result", e);
        }
        // Checked before the result, so a failed read is raised even though the execution itself
        // finished.
        if (readFailure.get() != null) {
            throw new RuntimeException("The query result could not be read.", readFailure.get());
        }
        // Reached only when the consumer was never called, since a failed read was raised above.
        if (formatted.get() == null) {
            return results.text("Statement executed successfully. No result set returned.");
        }
        return formatted.get().result();
    }

    /**
     * A null result, when the consumer never ran, counts as not stopped early.
     */
    private static boolean stoppedEarly(@Nullable QueryResultFormatter.FormattedResult formatted) {
        return formatted != null && formatted.stoppedEarly();
    }

    /**
     * True when an IOException is in the failure's cause chain, as when the stream of the result was
     * closed underneath the execution.
     */
    private static boolean causedByClosedStream(Throwable failure) {
        // Any IOException anywhere in the chain counts, not only one from the closed stream; the
        // check is consulted only after the result already stopped early.
        for (Throwable cause = failure; cause != null; cause = cause.getCause()) {
            if (cause instanceof IOException) {
                return true;
            }
        }
        return false;
    }

    private static RequestTrackingEventParams trackingParams(RequestTrackingEventParams.ExecType execType) {
        // Every tool sends the same fixed values and JSON content type; only the execution type
        // differs.
        return new RequestTrackingEventParams(null, "application/json", false, execType, List.of());
    }

    /**
     * Lets run ignore which service method runs: each tool passes a lambda that forwards the
     * consumer to its own execution call.
     */
    @FunctionalInterface
    private interface ExecutionCall {
        void execute(ThrowingBiConsumer<InputStream, QueryOutputType, IOException> consumer);
    }

    /**
     * A null or blank path means the top level is listed.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    record BrowseArgs(String connection, @Nullable String path) {}

    /**
     * Wraps the flat, pre-order list built by collectNodes.
     */
    record BrowseResult(List<BrowseNode> nodes) {}

    /**
     * path holds the tree node id as a string, which expand parses back; has_children uses a
     * snake-case JSON name.
     */
    record BrowseNode(String name, String type, String path, @JsonProperty("has_children") boolean hasChildren) {}

    /**
     * params is null when the client omits it and is passed on to the execution service as is.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    record SqlArgs(String sql, String connection, @Nullable Map<String, Object> params) {}

    /**
     * The snake-case JSON names map onto the camel-case components through JsonProperty.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    record ScriptArgs(
            String path,
            @Nullable @JsonProperty("project_version") String projectVersion,
            @Nullable String block,
            String connection,
            @Nullable Map<String, Object> params,
            @Nullable @JsonProperty("block_args") Map<String, Object> blockArgs) {

        /** Canonicalises a blank project_version to null, and an absent block_args to an empty map. */
        ScriptArgs {
            // Example: a version of "  " becomes null, so requireHubPathForVersion and the
            // services see no version at all.
            projectVersion = projectVersion == null || projectVersion.isBlank() ? null : projectVersion;
            // Ensures runBlock passes a non-null map even when block_args is omitted.
            blockArgs = blockArgs == null ? Map.of() : blockArgs;
        }

        /**
         * The accessors repeat the JsonProperty names, so reading and writing the record use the
         * same snake-case keys.
         */
        @Override
        @JsonProperty("project_version")
        public @Nullable String projectVersion() {
            return projectVersion;
        }

        @Override
        @JsonProperty("block_args")
        public @Nullable Map<String, Object> blockArgs() {
            return blockArgs;
        }
    }
}
