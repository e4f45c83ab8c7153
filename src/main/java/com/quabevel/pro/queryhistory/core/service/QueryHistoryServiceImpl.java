/*
 * Service layer for query history: it converts representations to repository models and back with
 * the two mappers, stores and reads through HistoryRepository, and publishes events after writes.
 * Per-user reads pass the current user id from UserClientService to the repository. The other
 * reads, guarded by the admin role, pass no user id. save and removeAll catch JdbiException and
 * only log it, so their callers see no failure. saveAll does not catch.
 */
package com.quabevel.pro.queryhistory.core.service;

import com.quabevel.pro.event.api.EventPublisher;
import com.quabevel.pro.queryhistory.api.QueryHistoryService;
import com.quabevel.pro.queryhistory.api.event.QueryHistoryCleanEvent;
import com.quabevel.pro.queryhistory.api.event.QueryHistoryItemAddedEvent;
import com.quabevel.pro.queryhistory.api.representation.ExecutionStatus;
import com.quabevel.pro.queryhistory.api.representation.QueryDatabaseResponseRepresentation;
import com.quabevel.pro.queryhistory.api.representation.QueryExecutionLogRepresentation;
import com.quabevel.pro.queryhistory.api.representation.QueryHistoryRepresentation;
import com.quabevel.pro.queryhistory.api.representation.QueryHistoryResponseRepresentation;
import com.quabevel.pro.queryhistory.core.model.HistoryRepository;
import com.quabevel.pro.queryhistory.core.service.mappers.QueryDatabaseMapper;
import com.quabevel.pro.queryhistory.core.service.mappers.QueryHistoryMapper;
import com.quabevel.pro.user.api.RequiresPermissions;
import com.quabevel.pro.user.api.UserClientService;
import com.quabevel.pro.user.api.representations.UserRoleRepresentation;

import jakarta.inject.Inject;

import java.time.Instant;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.jdbi.v3.core.JdbiException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueryHistoryServiceImpl implements QueryHistoryService {
    private static final Logger log = LoggerFactory.getLogger(QueryHistoryServiceImpl.class);

    private final HistoryRepository historyRepository;
    private final QueryHistoryMapper queryHistoryMapper;
    private final QueryDatabaseMapper queryDatabaseMapper;
    private final EventPublisher events;
    private final UserClientService userService;

    @Inject
    public QueryHistoryServiceImpl(final HistoryRepository historyRepository,
                                   final QueryHistoryMapper queryHistoryMapper,
                                   final QueryDatabaseMapper queryDatabaseMapper,
                                   final EventPublisher events,
                                   final UserClientService userService) {
        this.historyRepository = historyRepository;
        this.queryHistoryMapper = queryHistoryMapper;
        this.queryDatabaseMapper = queryDatabaseMapper;
        this.userService = userService;
        this.events = events;
    }

    @Override
    public void save(QueryHistoryRepresentation history) {
        try {
            historyRepository.save(queryHistoryMapper.fromDto(history));
            // The event is published only after the repository save returns, so a JdbiException
            // skips it; the event carries the item's start timestamp.
            events.publish(new QueryHistoryItemAddedEvent(history.startTimestamp()));
        } catch (JdbiException e) {
            log.error("Error occurred during query-history item saving", e);
        }
    }

    @Override
    public void saveAll(List<QueryHistoryRepresentation> items) {
        // There is no try/catch here, unlike save, so a JdbiException reaches the caller and no
        // event is published.
        historyRepository.saveAll(items.stream().map(queryHistoryMapper::fromDto).collect(Collectors.toList()));
        // A single event covers the whole batch and carries the earliest start timestamp: for
        // items starting at t2 and an earlier t1, the event carries t1. An empty list gives no
        // minimum, so nothing is published.
        items.stream().map(QueryHistoryRepresentation::startTimestamp).min(Comparator.naturalOrder())
                .ifPresent(s -> events.publish(new QueryHistoryItemAddedEvent(s)));
    }

    @Override
    public long numberOfQueries(Set<ExecutionStatus> statuses) {
        return historyRepository.numberOfQueries(statuses);
    }

    @RequiresPermissions(roles = UserRoleRepresentation.ADMIN)
    @Override
    public QueryHistoryResponseRepresentation all() {
        // No user filter is applied, so this returns every user's history.
        return queryHistoryMapper.toResponse(historyRepository.all());
    }

    @RequiresPermissions(roles = {UserRoleRepresentation.ADMIN, UserRoleRepresentation.USER})
    @Override
    public QueryHistoryResponseRepresentation all(String executionId) {
        // The results are restricted to the current user's records for the given execution id.
        return queryHistoryMapper.toResponse(historyRepository.all(userService.existingCurrentUserId(), executionId));
    }

    @RequiresPermissions(roles = UserRoleRepresentation.ADMIN)
    @Override
    public QueryHistoryResponseRepresentation all(Set<ExecutionStatus> statuses,
                                                  int limit, long offset) {
        // Paging values are passed to the repository unchanged.
        return queryHistoryMapper.toResponse(historyRepository.all(statuses, limit, offset));
    }

    @RequiresPermissions(roles = UserRoleRepresentation.ADMIN)
    @Override
    public QueryHistoryResponseRepresentation allFrom(Set<ExecutionStatus> statuses,
                                                      Instant fromTimestamp) {
        return queryHistoryMapper.toResponse(historyRepository.allFrom(statuses, fromTimestamp));
    }

    @RequiresPermissions(roles = {UserRoleRepresentation.ADMIN, UserRoleRepresentation.USER})
    @Override
    public QueryDatabaseResponseRepresentation newestUniqueDatabases(Set<ExecutionStatus> statuses) {
        // The current user id restricts the unique databases to that user's own queries.
        var userId = userService.existingCurrentUserId();
        return queryDatabaseMapper.toResponse(historyRepository.newestUniqueDatabases(statuses, userId));
    }

    @RequiresPermissions(roles = {UserRoleRepresentation.ADMIN, UserRoleRepresentation.USER})
    @Override
    public Optional<QueryExecutionLogRepresentation> findQueryExecutionLog(String executionId,
                                                                           int executionIndex) {
        // Records with a null executionLog are filtered out, so the caller gets an empty Optional
        // both when no record exists and when the record has no log.
        return historyRepository.find(userService.existingCurrentUserId(), executionId, executionIndex)
                .filter(history -> history.executionLog() != null)
                .map(queryHistoryMapper::toQueryExecutionLog);
    }

    @RequiresPermissions(roles = UserRoleRepresentation.ADMIN)
    @Override
    public void removeAll() {
        try {
            historyRepository.removeAll();
            // The clean event is published only after removeAll succeeds; a JdbiException is
            // logged and no event is sent.
            events.publish(new QueryHistoryCleanEvent());
        } catch (JdbiException e) {
            log.error("Error occurred during clean query-history", e);
        }
    }
}
