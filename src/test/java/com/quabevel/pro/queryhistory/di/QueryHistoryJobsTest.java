/*
 * Wires QueryHistoryModule with the user API module and asynchronous events on a fresh database
 * per test. It checks results through QueryHistoryService and through the query-history JSON-RPC
 * service reached via RpcResource. Entries are written with save or saveAll and read back by
 * newest_unique_databases and get_execution_log. They are also counted and listed by status, page
 * and start time. Saving and removing publish events that the Events subscriber puts into a queue,
 * so a test can wait for them. RPC results only ever include entries stored under the local user's
 * id.
 */
package com.quabevel.pro.queryhistory.di;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quabevel.amppersonal.rest.resources.RpcResource;
import com.quabevel.core.database.api.ConnectionProvider;
import com.quabevel.core.database.api.Dbms;
import com.quabevel.pro.event.api.Subscriber;
import com.quabevel.pro.event.api.SubscriptionType;
import com.quabevel.pro.event.reactor.di.AsyncEventsModule;
import com.quabevel.pro.jdbi.di.JdbiModule;
import com.quabevel.pro.queryhistory.api.QueryHistoryService;
import com.quabevel.pro.queryhistory.api.event.QueryHistoryCleanEvent;
import com.quabevel.pro.queryhistory.api.event.QueryHistoryItemAddedEvent;
import com.quabevel.pro.queryhistory.api.representation.ExecutionStatus;
import com.quabevel.pro.queryhistory.api.representation.QueryHistoryRepresentation;
import com.quabevel.pro.user.core.application.ProUserClientService;
import com.quabevel.pro.user.di.ProUserApiModule;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.arteam.simplejsonrpc.server.JsonRpcServer;
import com.google.inject.Guice;
import com.google.inject.Injector;

import io.dropwizard.jackson.Jackson;

import java.time.Instant;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import liquibase.Liquibase;
import liquibase.database.DatabaseFactory;
import liquibase.database.jvm.JdbcConnection;
import liquibase.resource.ClassLoaderResourceAccessor;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The query history through its module and RPC service, on an in-memory H2 application database. */
class QueryHistoryJobsTest {

    /**
     * Dropwizard's mapper is shared by the injector and the JSON-RPC server, so responses are
     * written and read with the same settings.
     */
    private static final ObjectMapper MAPPER = Jackson.newObjectMapper();
    /**
     * Entries saved under this id count as the current user's; entries of someone-else are left
     * out of every RPC result below.
     */
    private static final String ME = ProUserClientService.LOCAL_USER_ID;

    private Injector injector;
    private QueryHistoryService history;

    /**
     * Collects both history events in arrival order; tests poll the queue so they can wait for an
     * event that arrives after the save call returns.
     */
    static class Events {
        final BlockingQueue<Object> received = new LinkedBlockingQueue<>();

        /**
         * BROADCAST subscribers with distinct names, one for each event type.
         */
        @Subscriber(type = SubscriptionType.BROADCAST, name = "QueryHistoryJobsTest#added")
        private void onAdded(QueryHistoryItemAddedEvent event) {
            received.add(event);
        }

        @Subscriber(type = SubscriptionType.BROADCAST, name = "QueryHistoryJobsTest#clean")
        private void onClean(QueryHistoryCleanEvent event) {
            received.add(event);
        }
    }

    @BeforeEach
    void setUp() throws Exception {
        final var dataSource = new JdbcDataSource();
        // A random name gives each test a separate database; DB_CLOSE_DELAY=-1 keeps it after the
        // migration connection closes.
        dataSource.setURL("jdbc:h2:mem:" + UUID.randomUUID() + ";MODE=PostgreSQL;DB_CLOSE_DELAY=-1");
        try (var connection = dataSource.getConnection()) {
            final var database = DatabaseFactory.getInstance().findCorrectDatabaseImplementation(new JdbcConnection(connection));
            new Liquibase("db/changelog.xml", new ClassLoaderResourceAccessor(), database).update("");
        }
        injector = Guice.createInjector(new QueryHistoryModule(), new ProUserApiModule(), new AsyncEventsModule(), b -> {
            b.bind(Dbms.class).toInstance(Dbms.H2);
            b.bind(ObjectMapper.class).toInstance(MAPPER);
            b.bind(ConnectionProvider.class).toInstance(dataSource::getConnection);
            b.install(new JdbiModule(null, null));
            // The server is built with the same mapper, so its JSON matches what MAPPER parses.
            b.bind(JsonRpcServer.class).toInstance(JsonRpcServer.withMapper(MAPPER));
            // Eager, so the subscriber exists from injector creation, before any save, and
            // getInstance later returns that same instance and queue.
            b.bind(Events.class).asEagerSingleton();
        });
        history = injector.getInstance(QueryHistoryService.class);
    }

    @Test
    void newestUniqueDatabasesAreTheCurrentUsersSuccessfulOnesNewestFirst() throws Exception {
        // e1 uses database sales twice, at 10:00 and 12:00. e2 has no database, e3 only failed,
        // and e4 belongs to another user.
        history.saveAll(List.of(
                entry(ME, "e1", 0, "c1", "sales", ExecutionStatus.SUCCESS, "2026-01-01T10:00:00Z", null),
                entry(ME, "e1", 1, "c1", "sales", ExecutionStatus.SUCCESS, "2026-01-01T12:00:00Z", null),
                entry(ME, "e2", 0, "c2", null, ExecutionStatus.SUCCESS, "2026-01-01T11:00:00Z", null),
                entry(ME, "e3", 0, "c3", "failed_only", ExecutionStatus.FAILED, "2026-01-01T13:00:00Z", "boom"),
                entry("someone-else", "e4", 0, "c4", "theirs", ExecutionStatus.SUCCESS, "2026-01-01T14:00:00Z", null)));

        final JsonNode databases = rpc("newest_unique_databases", "{}").path("result").path("databases");

        // Two results: the failed-only and the other user's databases are left out, and the two e1
        // rows collapse into one.
        assertEquals(2, databases.size(), databases.toString());
        // c1 comes first because its latest use, 12:00, is newer than c2's 11:00.
        assertEquals("c1", databases.path(0).path("connectionId").asText());
        assertEquals("sales", databases.path(0).path("databaseName").asText());
        // lastUsed is the newer of c1's two start times, given in epoch seconds.
        assertEquals(Instant.parse("2026-01-01T12:00:00Z").getEpochSecond(), databases.path(0).path("lastUsed").asLong());
        assertEquals("c2", databases.path(1).path("connectionId").asText());
        // An entry without a database still counts, and its name comes back as JSON null.
        assertTrue(databases.path(1).path("databaseName").isNull());
    }

    @Test
    void executionLogIsFoundOnlyForTheCurrentUsersEntryThatHasOne() throws Exception {
        history.save(entry(ME, "e1", 0, "c1", "sales", ExecutionStatus.SUCCESS, "2026-01-01T10:00:00Z", null));
        history.save(entry(ME, "e1", 1, "c1", "sales", ExecutionStatus.FAILED, "2026-01-01T10:00:01Z",
                "You have an error in your SQL syntax near 'FORM t' at line 1"));
        history.save(entry("someone-else", "e2", 0, "c1", "sales", ExecutionStatus.FAILED, "2026-01-01T10:00:02Z", "theirs"));

        // Entry e1 with index 1 has a log, so its text comes back.
        final JsonNode log = rpc("get_execution_log", "{\"execution_id\": \"e1\", \"execution_index\": 1}").path("result");
        assertEquals("You have an error in your SQL syntax near 'FORM t' at line 1", log.path("executionLog").asText(), log.toString());

        // e1 with index 0 has no log, so the result is null.
        assertTrue(rpc("get_execution_log", "{\"execution_id\": \"e1\", \"execution_index\": 0}").path("result").isNull());
        // e2 has a log but belongs to another user, so it is not found either.
        assertTrue(rpc("get_execution_log", "{\"execution_id\": \"e2\", \"execution_index\": 0}").path("result").isNull());
    }

    @Test
    void savingAndCleaningPublishTheirEvents() throws Exception {
        final var events = injector.getInstance(Events.class).received;
        history.save(entry(ME, "e1", 0, "c1", null, ExecutionStatus.SUCCESS, "2026-01-01T10:00:00Z", null));
        // The event carries the saved entry's start time; poll returns null after 5 seconds, which
        // would fail the comparison.
        assertEquals(new QueryHistoryItemAddedEvent(Instant.parse("2026-01-01T10:00:00Z")), events.poll(5, TimeUnit.SECONDS));

        // Two entries for e2, the second starting an hour before the first.
        history.saveAll(List.of(
                entry(ME, "e2", 0, "c1", null, ExecutionStatus.SUCCESS, "2026-01-01T12:00:00Z", null),
                entry(ME, "e2", 1, "c1", null, ExecutionStatus.ABORTED, "2026-01-01T11:00:00Z", null)));
        // The event polled after saveAll carries 11:00, the earlier of the two starts, not the
        // first entry's 12:00.
        assertEquals(new QueryHistoryItemAddedEvent(Instant.parse("2026-01-01T11:00:00Z")), events.poll(5, TimeUnit.SECONDS));
        // e1/0 and e2/0 succeeded; the ABORTED e2/1 is not counted.
        assertEquals(2, history.numberOfQueries(EnumSet.of(ExecutionStatus.SUCCESS)));
        // all() lists the newest start first: e2/0 at 12:00, e2/1 at 11:00, then e1 at 10:00.
        assertEquals(List.of("e2", "e2", "e1"), history.all().items().stream().map(QueryHistoryRepresentation::executionId).toList());
        // The successful entries newest first are e2 then e1, and the arguments 1, 1 select the
        // second of them.
        assertEquals(List.of("e1"), history.all(EnumSet.of(ExecutionStatus.SUCCESS), 1, 1).items().stream()
                .map(QueryHistoryRepresentation::executionId).toList());
        // The only aborted entry, e2/1 at 11:00, starts after 10:30, so its index 1 is returned.
        assertEquals(List.of(1), history.allFrom(EnumSet.of(ExecutionStatus.ABORTED), Instant.parse("2026-01-01T10:30:00Z"))
                .items().stream().map(QueryHistoryRepresentation::executionIndex).toList());

        // removeAll publishes a clean event and leaves no entries of any status.
        history.removeAll();
        assertEquals(new QueryHistoryCleanEvent(), events.poll(5, TimeUnit.SECONDS));
        assertEquals(0, history.numberOfQueries(EnumSet.allOf(ExecutionStatus.class)));
    }

    private static QueryHistoryRepresentation entry(final String userId, final String executionId, final int index,
                                                    final String connectionId, final String database,
                                                    final ExecutionStatus status, final String start, final String log) {
        // The query text is SELECT plus the index, and start is parsed as an ISO-8601 instant.
        return new QueryHistoryRepresentation(userId, executionId, index, connectionId, database, "SELECT " + index,
                status, Instant.parse(start), log);
    }

    /**
     * params is spliced in unchanged and must be valid JSON. The request goes through
     * RpcResource.doProcess under the service name query-history, and the String entity it returns
     * is parsed into a tree.
     */
    private JsonNode rpc(final String method, final String params) throws Exception {
        final String request = "{\"jsonrpc\": \"2.0\", \"id\": 1, \"method\": \"" + method + "\", \"params\": " + params + "}";
        return MAPPER.readTree((String) injector.getInstance(RpcResource.class).doProcess("query-history", request).getEntity());
    }
}
