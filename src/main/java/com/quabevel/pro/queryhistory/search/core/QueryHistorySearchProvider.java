/*
 * Supplies the discovery index with one document per history entry. readAll counts all entries,
 * then fetches them in pages of batchSize through the repository's status-filtered listing. It
 * turns each row into a QueryHistoryIndexDocument and hands every page to the caller's handler.
 * Connection names come from the connection info service, looked up once per user for the run, and
 * feed the description; QueryHistoryResultMapper shapes the hits.
 */
package com.quabevel.pro.queryhistory.search.core;

import com.quabevel.pro.connectioninfo.api.DatabaseConnectionInfoClientService;
import com.quabevel.pro.connectioninfo.api.DatabaseConnectionInfoRepresentation;
import com.quabevel.pro.queryhistory.api.representation.ExecutionStatus;
import com.quabevel.pro.queryhistory.core.model.HistoryRepository;
import com.quabevel.pro.queryhistory.core.model.QueryHistory;
import com.quabevel.pro.search.api.SearchProvider;
import com.quabevel.pro.search.api.SearchScope;
import com.quabevel.pro.search.api.SearchableField;
import com.quabevel.pro.search.api.index.AbstractIndexDocument;
import com.quabevel.pro.search.api.representation.SearchResultEntryMapper;

import jakarta.inject.Inject;

import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * Feeds every statement of the query history into the discovery index; each user finds only the statements
 * they ran. The history is read through its repository, as the index is read on behalf of whichever user
 * searches first.
 */
public class QueryHistorySearchProvider implements SearchProvider {

    public static final String PROVIDER_ID = "query_history";

    /**
     * Holds all three statuses, so the count and the pages cover every entry, since an empty set
     * would match none.
     */
    private static final Set<ExecutionStatus> ALL_STATUSES = EnumSet.allOf(ExecutionStatus.class);

    /**
     * Titles are cut to the first 100 characters of the statement's first line.
     */
    private static final int TITLE_LENGTH = 100;

    // The title is the start of the content, so it is not searched on its own.
    private static final List<SearchableField> SEARCH_FIELDS =
            List.of(new SearchableField(AbstractIndexDocument.CONTENT),
                    new SearchableField(AbstractIndexDocument.DESCRIPTION, 0.75F));

    private static final QueryHistoryResultMapper MAPPER = new QueryHistoryResultMapper();

    private final HistoryRepository historyRepository;
    private final DatabaseConnectionInfoClientService connectionInfoService;

    @Inject
    public QueryHistorySearchProvider(final HistoryRepository historyRepository,
                                      final DatabaseConnectionInfoClientService connectionInfoService) {
        this.historyRepository = historyRepository;
        this.connectionInfoService = connectionInfoService;
    }

    @Override
    public List<SearchScope> scopes() {
        return List.of(SearchScope.DISCOVERY);
    }

    @Override
    public Class<QueryHistoryIndexDocument> getDocumentType() {
        return QueryHistoryIndexDocument.class;
    }

    @Override
    public List<SearchableField> getSearchFields() {
        return SEARCH_FIELDS;
    }

    @Override
    public boolean isFilteredByUser() {
        return true;
    }

    /** Pages through the history, newest first, up to the count read at the start. */
    @Override
    public void readAll(final int batchSize, final Consumer<Collection<AbstractIndexDocument>> handler) {
        // The total is read once, so the loop stops at this count even if entries are added while
        // paging.
        final long total = historyRepository.numberOfQueries(ALL_STATUSES);
        // Maps each user id to that user's connection names, filled lazily so each user's
        // connections are listed at most once per readAll.
        final Map<String, Map<String, String>> connectionNamesByUser = new HashMap<>();
        long offset = 0;
        while (offset < total) {
            // Each page uses the same newest-first order, so the offset walks down it. For
            // example, total 250 and batchSize 100 read offsets 0, 100 and 200.
            final List<QueryHistory> page = historyRepository.all(ALL_STATUSES, batchSize, offset);
            // If rows vanish after the count, an empty page would leave the offset unchanged and
            // the loop would never end; this break stops it.
            if (page.isEmpty()) {
                break;
            }
            handler.accept(page.stream()
                    .map(history -> toDocument(history, connectionNamesByUser
                            .computeIfAbsent(history.userId(), this::connectionNames)))
                    .collect(Collectors.toList()));
            // Advancing by the page's actual size keeps the offset right when a page comes back
            // short.
            offset += page.size();
        }
    }

    @Override
    public SearchResultEntryMapper resultEntryMapper(final SearchScope scope) {
        return MAPPER;
    }

    private Map<String, String> connectionNames(final String userId) {
        // When ids repeat, the first name is kept; without the merge function, toMap would throw
        // IllegalStateException.
        return connectionInfoService.listConnectionsAndTemplates(userId).stream()
                .collect(Collectors.toMap(DatabaseConnectionInfoRepresentation::getId,
                        DatabaseConnectionInfoRepresentation::getName, (first, second) -> first));
    }

    /** The description names the connection (its id once it is gone) on its "Server: " line, then the database. */
    private static QueryHistoryIndexDocument toDocument(final QueryHistory history, final Map<String, String> connectionNames) {
        // strip() comes first so that leading blank lines don't give an empty title. A text of
        // only whitespace yields no lines, and the title is then empty.
        final String firstLine = history.queryText().strip().lines().findFirst().orElse("");
        // Example: connection c1 named Prod with database sales gives Server: Prod, then a line
        // Database: sales. A connection missing from the map shows as c1.
        final String description = "Server: " + connectionNames.getOrDefault(history.connectionId(), history.connectionId())
                + (history.databaseName() == null ? "" : "\nDatabase: " + history.databaseName());
        // The entity id joins the execution id and index with a slash, for example e1/3, and the
        // whole query text becomes the content.
        return new QueryHistoryIndexDocument(history.executionId() + "/" + history.executionIndex(),
                firstLine.length() > TITLE_LENGTH ? firstLine.substring(0, TITLE_LENGTH) : firstLine,
                history.queryText(), description, history.startTimestamp(), history.userId(),
                history.connectionId(), history.databaseName(), history.status());
    }
}
