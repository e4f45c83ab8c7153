/*
 * Gives an assistant agent access to the user's database connections: it lists and resolves
 * connections, decides whether queries need user confirmation, runs queries and builds a schema
 * tree. Listing, name lookup, execution and schema building consult the applied assistant filter,
 * which hides or rejects any connection lacking an entry in it, while no filter allows all.
 * Confirmation is skipped only when automatic DQL running is on and every statement, split by the
 * connection's own parser, looks read-only. Execution builds a fresh platform instance and data
 * provider per call, caps rows per result, and rewrites provider errors into a redacted hint the
 * agent can act on.
 */
package com.quabevel.core.assistantai.infrastructure.service;

import com.quabevel.core.assistantai.api.filter.AssistantAiFilterClientService;
import com.quabevel.core.assistantai.core.AssistantAiPreferenceService;
import com.quabevel.core.assistantai.core.DatabaseConnectionClientService;
import com.quabevel.core.assistantai.core.agent.AgentDatabaseService;
import com.quabevel.core.assistantai.core.context.model.MetadataNode;
import com.quabevel.core.assistantai.core.context.model.MetadataNodeSearchContext;
import com.quabevel.core.assistantai.core.context.provider.ConnectionContextSupplier;
import com.quabevel.core.assistantai.core.filter.AssistantAiFilter;
import com.quabevel.core.assistantai.core.filter.AssistantAiFilterMapper;
import com.quabevel.core.assistantai.core.filter.FilterEntryDescriptor;
import com.quabevel.core.assistantai.core.model.DatabaseConnectionModel;
import com.quabevel.lexer.api.sql.SqlParserOptions;
import com.quabevel.lexer.api.sql.SqlStatement;
import com.quabevel.pro.common.exceptions.QuabevelAbortedException;
import com.quabevel.pro.common.exceptions.QuabevelRuntimeException;
import com.quabevel.pro.connectioninfo.api.DatabaseConnectionInfoApplicationService;
import com.quabevel.pro.connectioninfo.api.DatabaseConnectionInfoRepresentation;
import com.quabevel.pro.platform.api.PlatformRegistry;
import com.quabevel.pro.platform.commonapi.CommonPlatformInstance;
import com.quabevel.pro.platform.commonapi.abort.AbortedSource;
import com.quabevel.pro.platform.commonapi.connection.BaseConnectionParameters;
import com.quabevel.pro.platform.commonapi.query.execution.DataProvider;
import com.quabevel.pro.platform.commonapi.query.execution.DataProviderCreationOptions;
import com.quabevel.pro.platform.commonapi.query.execution.DataProviderException;
import com.quabevel.pro.platform.commonapi.query.execution.QueryExecutionOptions;
import com.quabevel.pro.platform.commonapi.query.execution.audit.QueryOrigin;
import com.quabevel.pro.platform.commonapi.query.execution.logging.SensitiveDataExceptionRedactor;
import com.quabevel.pro.platform.commonapi.query.execution.model.ProviderBaseResult;
import com.quabevel.pro.platform.commonapi.query.execution.model.ProviderResultSet;
import com.quabevel.pro.platform.commonapi.sql.parsing.SqlProcessor;
import com.quabevel.pro.user.api.UserClientService;

import jakarta.inject.Inject;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlatformAgentDatabaseService implements AgentDatabaseService {

    private static final Logger log = LoggerFactory.getLogger(PlatformAgentDatabaseService.class);

    /**
     * Row cap applied per query in toQueryResult; rows beyond it are still counted in the total
     * but dropped from the returned list, and the result is marked truncated.
     */
    private static final int MAX_ROWS = 100;

    /**
     * Prefix for the message thrown when the data provider fails, so the redacted database error
     * that follows reads as an instruction to rewrite the SQL and retry.
     */
    private static final String SELF_CORRECTION_HINT =
            "Query failed — fix the SQL and try again. Database error: ";

    /**
     * Only consulted for statements that start with WITH or EXPLAIN, where any of these words
     * anywhere in the upper-cased text makes the statement count as writing.
     */
    private static final List<String> WRITE_KEYWORDS = List.of(
            "INSERT", "UPDATE", "DELETE", "DROP", "CREATE", "ALTER",
            "TRUNCATE", "MERGE", "UPSERT", "REPLACE", "COPY",
            "GRANT", "REVOKE", "CALL", "EXEC", "EXECUTE");

    /**
     * A statement counts as read-only when, after leading comments, it starts with one of these
     * words followed by the end or a non-word character; anything else, including an unknown
     * command, counts as writing.
     */
    private static final List<String> READ_ONLY_KEYWORDS =
            List.of("SELECT", "SHOW", "DESCRIBE", "DESC", "VALUES", "TABLE");

    /** Wrappers that are read-only on their own but may wrap a writing statement (e.g. Postgres data-modifying CTEs). */
    private static final List<String> WRAPPER_KEYWORDS = List.of("WITH", "EXPLAIN");

    /**
     * The \b boundaries stop matches inside longer words, so UPDATED_AT or LAST_UPDATE do not
     * count, but the same word inside a string literal or a later comment still does, which only
     * leads to asking for confirmation.
     */
    private static final Pattern WRITE_KEYWORD_PATTERN =
            Pattern.compile("\\b(" + String.join("|", WRITE_KEYWORDS) + ")\\b");

    private final DatabaseConnectionClientService connectionClientService;
    private final DatabaseConnectionInfoApplicationService connectionInfoService;
    private final PlatformRegistry platformRegistry;
    private final UserClientService userClientService;
    private final ConnectionContextSupplier connectionContextSupplier;
    private final AssistantAiFilterClientService filterClientService;
    private final AssistantAiFilterMapper filterMapper;
    private final AssistantAiPreferenceService preferenceService;

    @Inject
    public PlatformAgentDatabaseService(DatabaseConnectionClientService connectionClientService,
                                        DatabaseConnectionInfoApplicationService connectionInfoService,
                                        PlatformRegistry platformRegistry,
                                        UserClientService userClientService,
                                        ConnectionContextSupplier connectionContextSupplier,
                                        AssistantAiFilterClientService filterClientService,
                                        AssistantAiFilterMapper filterMapper,
                                        AssistantAiPreferenceService preferenceService) {
        this.connectionClientService = connectionClientService;
        this.connectionInfoService = connectionInfoService;
        this.platformRegistry = platformRegistry;
        this.userClientService = userClientService;
        this.connectionContextSupplier = connectionContextSupplier;
        this.filterClientService = filterClientService;
        this.filterMapper = filterMapper;
        this.preferenceService = preferenceService;
    }

    @Override
    public List<ConnectionEntry> listConnections() {
        return connectionClientService.getUserConnections().stream()
                .filter(c -> isConnectionAllowed(c.id()))
                .map(c -> new ConnectionEntry(c.id(), c.name(), c.platform()))
                .toList();
    }

    /**
     * Matching is exact and case-sensitive, and the filter check comes after the name match, so if
     * two connections share a name and the first is blocked, the second allowed one is returned.
     */
    @Override
    public Optional<String> findConnectionIdByName(String connectionName) {
        return connectionClientService.getUserConnections().stream()
                .filter(c -> c.name().equals(connectionName))
                .map(DatabaseConnectionModel::id)
                .filter(this::isConnectionAllowed)
                .findFirst();
    }

    /**
     * Confirmation is needed whenever automatic DQL running is off; otherwise only when some
     * statement fails the read-only check. E.g. preference on and ["SELECT 1; DELETE FROM t"]
     * splits into two statements, DELETE fails, so confirmation is required.
     */
    @Override
    public boolean requiresConfirmation(String connectionId, List<String> queries) {
        return !preferenceService.isRunDqlAutomatically() || !allReadOnly(connectionId, queries);
    }

    /**
     * An empty query list, or one holding only blank statements, yields true because allMatch over
     * nothing is true. Any runtime failure, such as an unknown connection or a parser error, is
     * logged and makes the result false.
     */
    private boolean allReadOnly(String connectionId, List<String> queries) {
        try {
            return queries.stream()
                    .flatMap(query -> splitStatements(connectionId, query).stream())
                    .filter(statement -> !statement.isBlank())
                    .allMatch(PlatformAgentDatabaseService::isReadOnlyStatement);
        } catch (RuntimeException e) {
            log.error(e.getMessage(), e);
            // If anything went wrong to look at the query consider it as not read only query
            return false;
        }
    }

    /**
     * Splits a (possibly multi-statement) query into its individual statements using the target
     * connection's dialect-aware parser.
     */
    private List<String> splitStatements(String connectionId, String sql) {
        // The stored connection's platform id picks the SqlProcessor, so statements are split by
        // the same dialect rules the target database uses.
        DatabaseConnectionInfoRepresentation connection = connectionInfoService.getExistingById(connectionId);
        SqlProcessor sqlProcessor = platformRegistry.getExistingById(connection.getPlatform()).getSqlProcessor();
        return sqlProcessor.parseWithSplit(sql, true, SqlParserOptions.EMPTY_PARSER_OPTIONS)
                .getStatements()
                .stream()
                .map(SqlStatement::getSql)
                .toList();
    }

    private static boolean isReadOnlyStatement(String sql) {
        String normalized = stripLeadingComments(sql).toUpperCase(Locale.ROOT);
        // WITH and EXPLAIN are tested first because they are not in READ_ONLY_KEYWORDS and need
        // the whole-text scan rather than a first-word check.
        if (WRAPPER_KEYWORDS.stream().anyMatch(keyword -> startsWithKeyword(normalized, keyword))) {
            return !WRITE_KEYWORD_PATTERN.matcher(normalized).find();
        }
        return READ_ONLY_KEYWORDS.stream().anyMatch(keyword -> startsWithKeyword(normalized, keyword));
    }

    /**
     * Returns true when the text begins with the keyword and the next character is absent or not a
     * letter, digit or underscore. "SELECT*" matches SELECT, while "DESCRIBE T" fails for DESC
     * (next char R) but matches DESCRIBE.
     */
    private static boolean startsWithKeyword(String normalized, String keyword) {
        if (!normalized.startsWith(keyword)) {
            return false;
        }
        if (normalized.length() == keyword.length()) {
            return true;
        }
        char next = normalized.charAt(keyword.length());
        return !Character.isLetterOrDigit(next) && next != '_';
    }

    private static String stripLeadingComments(String sql) {
        String remaining = sql.stripLeading();
        while (true) {
            if (remaining.startsWith("--")) {
                int newline = remaining.indexOf('\n');
                remaining = newline < 0 ? "" : remaining.substring(newline + 1).stripLeading();
            } else if (remaining.startsWith("/*")) {
                int end = remaining.indexOf("*/");
                remaining = end < 0 ? "" : remaining.substring(end + 2).stripLeading();
            } else {
                return remaining;
            }
        }
    }

    /**
     * The connection is looked up before the filter check so the rejection message can name it.
     * All queries share one data provider closed by try-with-resources; they run in list order,
     * and the first failure throws, discarding the results already gathered.
     */
    @Override
    public List<QueryResult> executeQueries(String connectionId, List<String> queries, BooleanSupplier isAborted) {
        DatabaseConnectionInfoRepresentation connection = connectionInfoService.getExistingById(connectionId);
        if (!isConnectionAllowed(connectionId)) {
            throw new QuabevelRuntimeException(
                    "Access to connection '%s' is restricted by the applied filter".formatted(connection.getName()));
        }

        String userId = userClientService.existingCurrentUserId();
        CommonPlatformInstance instance = createInstance(connection, userId);

        // Polling isAborted on this adapter both reports the caller's flag and fires the
        // provider's abort callback, so an abort is noticed only when the provider polls.
        AbortedSource abortedSource = toAbortedSource(isAborted);
        try (DataProvider dp = instance.createDataProvider(Map.of(), DataProviderCreationOptions.RUN_SCRIPT_WITH_ABORT_WITH_QUERY)) {
            dp.setQueryOrigin(new QueryOrigin(userId, connectionId, null, QueryOrigin.Purpose.ASSISTANT_AI));
            return queries.stream()
                    .map(query -> {
                        // Only the first result of each query is kept and any further results are
                        // dropped; a query with no results maps to an empty QueryResult.
                        Collection<ProviderBaseResult> results = dp.getProviderResults(query, abortedSource, QueryExecutionOptions.EMPTY);
                        return toQueryResult(results.stream().findFirst().orElse(null));
                    })
                    .toList();
        } catch (DataProviderException e) {
            // The provider error is redacted with the platform's query-for-logging function before
            // its message is exposed to the agent behind the self-correction hint.
            SqlProcessor sqlProcessor = instance.getPlatformInfo().getSqlProcessor();
            Throwable redacted = SensitiveDataExceptionRedactor.redact(e, sqlProcessor::processQueryForLogging);
            throw new QuabevelRuntimeException(SELF_CORRECTION_HINT + redacted.getMessage(), redacted);
        } catch (SQLException e) {
            throw new QuabevelRuntimeException("Failed to create data provider for connection '%s'".formatted(connection.getName()), e);
        }
    }

    /**
     * Resolves the id only among the user's own connections, so an id the user cannot see gives
     * "Connection not found". Builds a one-connection tree under a "Connections" root, carries the
     * filter entry in the search context, and lets connectionContextSupplier fill the tree in
     * place before it is returned.
     */
    @Override
    public MetadataNode getDatabaseSchema(String connectionId) {
        DatabaseConnectionModel connection = connectionClientService.getUserConnections().stream()
                .filter(c -> c.id().equals(connectionId))
                .findFirst()
                .orElseThrow(() -> new QuabevelRuntimeException("Connection not found"));

        AssistantAiFilter filter = filterClientService.appliedFilter().map(filterMapper::map).orElse(null);
        // filterEntry is null when no filter is applied; a filter without an entry for this
        // connection blocks it, as in executeQueries.
        FilterEntryDescriptor filterEntry = filter != null ? filter.getChildByTitle(connectionId) : null;
        if (filter != null && filterEntry == null) {
            throw new QuabevelRuntimeException(
                    "Access to connection '%s' is restricted by the applied filter".formatted(connection.name()));
        }

        MetadataNodeSearchContext searchContext = new MetadataNodeSearchContext(1, connectionId, null, filterEntry);
        MetadataNode connectionNode = new MetadataNode(connection.name(), null, connection.platform(), searchContext);

        MetadataNode root = new MetadataNode("Connections");
        root.getChildren().add(connectionNode);
        connectionContextSupplier.supply(root);
        return root;
    }

    /**
     * The filter is fetched and mapped again on every call, so listConnections re-reads it once
     * per connection. A connection is allowed when no filter is applied or the filter has a child
     * titled with its id.
     */
    private boolean isConnectionAllowed(String connectionId) {
        return filterClientService.appliedFilter()
                .map(filterMapper::map)
                .map(f -> f.getChildByTitle(connectionId) != null)
                .orElse(true);
    }

    /**
     * Adapts a plain BooleanSupplier to AbortedSource. The supplier is polled on each isAborted
     * call, and the volatile fields let a callback set on one thread be seen by another thread
     * that polls.
     */
    private static AbortedSource toAbortedSource(BooleanSupplier isAborted) {
        return new AbortedSource() {
            private volatile Runnable onAborted;
            private volatile boolean fired;

            @Override
            public boolean isAborted() {
                if (isAborted.getAsBoolean()) {
                    triggerOnAborted();
                    return true;
                }
                return false;
            }

            @Override
            public void checkAborted() {
                if (isAborted()) {
                    throw new QuabevelAbortedException("Query aborted");
                }
            }

            @Override
            public void setOnAborted(Runnable callback) {
                this.onAborted = callback;
            }

            // The fired flag stops later polls from re-running the callback, so a callback set
            // after the first trigger is never run.
            private void triggerOnAborted() {
                if (fired) {
                    return;
                }
                fired = true;
                Runnable cb = onAborted;
                if (cb != null) {
                    cb.run();
                }
            }
        };
    }

    /**
     * Builds the instance from the stored connection's name, driver, properties and script, bound
     * to the connection id and current user; executeQueries calls this once per invocation.
     */
    private CommonPlatformInstance createInstance(DatabaseConnectionInfoRepresentation connection, String userId) {
        BaseConnectionParameters params = new BaseConnectionParameters(
                connection.getName(),
                connection.getDriverId(),
                connection.getConnectionProperties(),
                connection.getAdvancedConnectionProperties(),
                connection.getScript());
        return platformRegistry.getExistingById(connection.getPlatform())
                .createPlatformInstance(connection.getId(), userId, params);
    }

    /**
     * Null values become empty strings and others use String.valueOf. E.g. 250 rows with the limit
     * not reached gives truncated true, 100 rows and counts 100 and 250; a provider that hit its
     * limit at 40 rows gives truncated true with all 40 rows and counts 40 and 40.
     */
    private QueryResult toQueryResult(ProviderBaseResult result) {
        if (result == null) {
            // A missing result maps to no columns or rows and zero counts.
            return new QueryResult(null, null, 0, 0, false);
        }
        if (result.getResultSet().isEmpty()) {
            // A result without a result set, such as an update, reports its affected row count in
            // both count slots.
            return new QueryResult(null, null, result.getAffectedRowCount(), result.getAffectedRowCount(), false);
        }
        ProviderResultSet rs = result.getResultSet().get();
        List<Column> columns = rs.getColumns().stream()
                .map(c -> new Column(c.getName(), c.getType()))
                .toList();
        List<List<String>> allRows = rs.getData().stream()
                .map(row -> row.getValues().stream()
                        .map(v -> v == null ? "" : String.valueOf(v))
                        .toList())
                .toList();
        boolean truncated = rs.isLimitReached() || allRows.size() > MAX_ROWS;
        List<List<String>> returnedRows = truncated ? allRows.subList(0, Math.min(MAX_ROWS, allRows.size())) : allRows;
        return new QueryResult(columns, returnedRows, returnedRows.size(), allRows.size(), truncated);
    }
}
