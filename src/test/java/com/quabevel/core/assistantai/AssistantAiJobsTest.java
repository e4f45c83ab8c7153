/*
 * Drives the running program end to end, as a client would. Each test sends JSON-RPC POSTs to
 * /api/rpc/<service> and reads ai.agentic.* notifications from a WebSocket on /command; a listener
 * parses those notifications into a queue that the test thread drains. Before every test, the
 * open-ai and claude preferences are pointed at an HTTP server that StandInLlmServer starts once
 * per class, and a fresh socket is opened; after every test that socket is closed. A typical test
 * creates a session, sends a chat, and then consumes that session's events through next and until,
 * replying to permission requests when the run asks for them. The database tests first register a
 * MySQL connection built from the MYSQL_TEST_* variables, then inspect the stored chat through
 * get_chat.
 */
package com.quabevel.core.assistantai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quabevel.amppersonal.rest.ProApp;
import com.quabevel.amppersonal.rest.config.ProAppConfiguration;
import com.quabevel.pro.preference.api.PreferenceService;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import io.dropwizard.testing.ResourceHelpers;
import io.dropwizard.testing.junit5.DropwizardAppExtension;
import io.dropwizard.testing.junit5.DropwizardExtensionsSupport;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import stubs.llmserver.StandInLlmServer;

/**
 * The agent chat jobs of the started program: JSON-RPC on /api/rpc/assistant-ai(-history), the
 * ai.agentic.* events on ws /command, the providers pointed at the stand-in LLM server, and the
 * database tools on the MariaDB named by the MYSQL_TEST_* variables.
 */
@ExtendWith(DropwizardExtensionsSupport.class)
class AssistantAiJobsTest {
    /**
     * Started by DropwizardExtensionsSupport before the tests and shared by all of them, so
     * preferences, sessions and connections left by one test remain in the program for the next;
     * its local port builds every HTTP and WebSocket URL.
     */
    static final DropwizardAppExtension<ProAppConfiguration> APP =
            new DropwizardAppExtension<>(ProApp.class, ResourceHelpers.resourceFilePath("test-config.yml"));
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Prompt that asks for three tool calls in turn; %s takes the connection name, and its one
     * query answers 42, which the tests look for in the stored chat.
     */
    private static final String DATABASE_TOOLS = "call skill with {\"name\":\"database\"}, then call list_connections, "
            + "then call execute_sql with {\"connectionName\":\"%s\",\"queries\":[\"select 40 + 2 as answer\"]}";

    /**
     * Bound to port 0 in startLlm, so the real port is read back from getAddress() whenever a
     * provider URL is built.
     */
    private static HttpServer llm;
    /**
     * Filled on the WebSocket listener's thread and drained on the test thread, so it needs a
     * thread-safe queue with timed poll. JUnit creates a new instance for each test, so each test
     * starts with an empty queue fed by its own socket.
     */
    private final BlockingQueue<JsonNode> events = new LinkedBlockingQueue<>();
    /**
     * Opened in pointProvidersAtStandIn and closed in closeCommands; no test sends on it, it only
     * receives events.
     */
    private WebSocket commands;

    @BeforeAll
    static void startLlm() throws Exception {
        // Port 0 lets the operating system choose a free port, so parallel runs do not clash.
        llm = StandInLlmServer.start(0);
    }

    @AfterAll
    static void stopLlm() {
        llm.stop(0);
    }

    @BeforeEach
    void pointProvidersAtStandIn() throws Exception {
        // Preferences are written into the running program's own PreferenceService, so the new
        // URLs and keys take effect without a restart; rewriting them before every test also
        // undoes chatWithoutApiKeyReportsIt, which clears the claude key.
        final var preferences = ((ProApp) APP.getApplication()).getInjector().getInstance(PreferenceService.class);
        final String base = "http://127.0.0.1:" + llm.getAddress().getPort();
        preferences.setValue("assistant-ai.open-ai.url", base + "/v1");
        preferences.setValue("assistant-ai.open-ai.api-key", "test-key");
        preferences.setValue("assistant-ai.open-ai.model", "gpt-4o");
        preferences.setValue("assistant-ai.claude.url", base + "/v1/");
        preferences.setValue("assistant-ai.claude.api-key", "test-key");
        preferences.setValue("assistant-ai.claude.model", "claude-sonnet-4-6");
        // The get with a 10 s limit blocks until the handshake is done, so the socket is listening
        // before the test sends its first chat.
        commands = HttpClient.newHttpClient().newWebSocketBuilder()
                .buildAsync(URI.create("ws://localhost:" + APP.getLocalPort() + "/command"), new WebSocket.Listener() {
                    // A single message can arrive in several onText calls; the parts are gathered
                    // here until the one marked last.
                    private final StringBuilder text = new StringBuilder();

                    @Override
                    public CompletionStage<?> onText(final WebSocket socket, final CharSequence data, final boolean last) {
                        text.append(data);
                        if (last) {
                            try {
                                // Only the complete message is parsed; a parse failure is rethrown
                                // unchecked because onText cannot throw checked exceptions.
                                events.add(MAPPER.readTree(text.toString()));
                            } catch (Exception e) {
                                throw new IllegalStateException(e);
                            }
                            // Cleared so the next message starts from empty instead of being
                            // appended to this one.
                            text.setLength(0);
                        }
                        // The java.net.http WebSocket delivers only as many messages as have been
                        // requested; without this request no further fragment or event would reach
                        // the listener. Returning null marks the data as consumed at once, which
                        // is fine because it was already copied into text.
                        socket.request(1);
                        return null;
                    }
                }).get(10, TimeUnit.SECONDS);
    }

    @AfterEach
    void closeCommands() throws Exception {
        // A normal close so the server can drop this subscriber before the next test opens its
        // own.
        commands.sendClose(WebSocket.NORMAL_CLOSURE, "done").get(10, TimeUnit.SECONDS);
    }

    @Test
    void createsSession() throws Exception {
        final String id = createSession();

        assertFalse(id.isBlank());
        // The session id is passed as chat_id, so a session and its history share one id; a new
        // chat has no messages yet.
        assertTrue(result(call("assistant-ai-history", "get_chat", Map.of("chat_id", id))).path("messages").isEmpty());
    }

    @Test
    void chatStreamsTheAnswerAndCompletes() throws Exception {
        final String session = createSession();

        // A plain message without tool instructions; the expected answer below echoes it back
        // behind "You wrote: ".
        chat(session, "open-ai", "How are tables joined?");

        final var seen = until(session, "ai.agentic.runCompleted");
        // The concatenated ai.agentic.stream contents must spell out the whole echo; the events
        // seen so far are the failure message.
        assertEquals("You wrote: How are tables joined?", streamed(session, seen, "You wrote: How are tables joined?"),
                seen.toString());
    }

    @Test
    void chatRunsDatabaseToolsAfterPermission() throws Exception {
        // A random name keeps the connections made by different tests and runs from colliding.
        final String connection = "ai-" + UUID.randomUUID();
        createConnection(connection);
        final String session = createSession();

        chat(session, "open-ai", DATABASE_TOOLS.formatted(connection));

        // The run stops at each tool that needs permission; the helper grants them one by one
        // until the run completes.
        final var seen = answerPermissionsAndComplete(session);
        assertTrue(seen.stream().anyMatch(e -> e.path("method").asText().equals("ai.agentic.permissionAsked")
                && e.path("params").path("toolName").asText().equals("execute_sql")), seen.toString());
        // The whole stored chat is serialized and searched as text: it must name the tool and hold
        // 42, the result of 40 + 2.
        final var chat = MAPPER.writeValueAsString(result(call("assistant-ai-history", "get_chat", Map.of("chat_id", session))));
        assertTrue(chat.contains("execute_sql") && chat.contains("42"), chat);
    }

    @Test
    void columnsSharingANameEachKeepTheirValue() throws Exception {
        final String connection = "ai-" + UUID.randomUUID();
        createConnection(connection);
        final String session = createSession();

        // The select is rewritten before formatting, giving two columns both named a. The stored
        // result is expected to read a,a, then a newline, then 1,2; writeValueAsString escapes
        // that newline as backslash n, which is why the literal is written as \\n.
        chat(session, "open-ai", DATABASE_TOOLS.replace("40 + 2 as answer", "1 as a, 2 as a").formatted(connection));

        answerPermissionsAndComplete(session);
        final var chat = MAPPER.writeValueAsString(result(call("assistant-ai-history", "get_chat", Map.of("chat_id", session))));
        assertTrue(chat.contains("a,a\\n1,2"), chat);
    }

    @Test
    void sameChatRunsThroughAnthropic() throws Exception {
        final String connection = "ai-" + UUID.randomUUID();
        createConnection(connection);
        final String session = createSession();

        // The same prompt through the anthropic platform; the stored chat must show the tool
        // result phrased as "The tool execute_sql returned:".
        chat(session, "anthropic", DATABASE_TOOLS.formatted(connection));

        answerPermissionsAndComplete(session);
        final var chat = MAPPER.writeValueAsString(result(call("assistant-ai-history", "get_chat", Map.of("chat_id", session))));
        assertTrue(chat.contains("The tool execute_sql returned:") && chat.contains("42"), chat);
    }

    @Test
    void cancelStopsAWaitingChat() throws Exception {
        final String connection = "ai-" + UUID.randomUUID();
        createConnection(connection);
        final String session = createSession();
        chat(session, "open-ai", DATABASE_TOOLS.formatted(connection));
        // Waiting for permissionAsked guarantees the run is paused on execute_sql when cancel is
        // sent.
        until(session, "ai.agentic.permissionAsked");

        result(call("assistant-ai", "cancel", Map.of("session_id", session)));

        // toolFinished can arrive before or after runCompleted; if it was not among the events
        // read so far, reading continues until it comes.
        final var seen = until(session, "ai.agentic.runCompleted");
        if (seen.stream().noneMatch(e -> e.path("method").asText().equals("ai.agentic.toolFinished"))) {
            seen.addAll(until(session, "ai.agentic.toolFinished"));
        }
        final var sql = seen.stream().filter(e -> e.path("method").asText().equals("ai.agentic.toolFinished")).findFirst()
                .orElseThrow().path("params");
        assertEquals("execute_sql", sql.path("toolName").asText(), seen.toString());
        // A cancelled tool call is reported as finished in state error rather than going missing.
        assertEquals("error", sql.path("state").asText(), seen.toString());
    }

    @Test
    void historyRenamesSharesAndDeletesChat() throws Exception {
        final String session = createSession();
        chat(session, "open-ai", "Remember this chat");
        // Waiting for runCompleted makes sure both the message and its answer are stored before
        // the history is changed.
        until(session, "ai.agentic.runCompleted");

        result(call("assistant-ai-history", "rename_chat", Map.of("chat_id", session, "title", "Renamed chat")));
        final var chats = result(call("assistant-ai-history", "get_chats", Map.of("limit", 50, "offset", 0)));
        assertTrue(chats.toString().contains("Renamed chat"), chats.toString());
        final var chat = result(call("assistant-ai-history", "get_chat", Map.of("chat_id", session)));
        // Two messages are expected: the one sent and the reply to it.
        assertEquals(2, chat.path("messages").size(), chat.toString());

        // The share token returned here is the only key needed to read the shared copy below,
        // which carries the new title and both messages.
        final String token = result(call("assistant-ai-history", "share_chat", Map.of("chat_id", session)))
                .path("shareToken").asText();
        final var shared = result(call("assistant-ai-history", "get_shared_chat", Map.of("share_token", token)));
        assertEquals("Renamed chat", shared.path("title").asText(), shared.toString());
        assertEquals(2, shared.path("messages").size());

        result(call("assistant-ai-history", "delete_chat", Map.of("chat_id", session)));
        // After deletion the session id must not appear anywhere in the first 50 chats listed.
        assertFalse(result(call("assistant-ai-history", "get_chats", Map.of("limit", 50, "offset", 0)))
                .toString().contains(session));
    }

    @Test
    void extractsQueryAtCursor() throws Exception {
        // "select 1;\n" takes offsets 0 to 9, so cursor_position 14 falls inside "select 2 from
        // t", which starts at 10.
        final var query = result(call("assistant-ai", "extract_query",
                Map.of("code", "select 1;\nselect 2 from t;", "cursor_position", 14)));

        // Whitespace and a trailing semicolon are removed so the check holds whether or not the
        // extracted query keeps its ";".
        assertEquals("select 2 from t", query.path("query").asText().strip().replaceAll(";$", ""), query.toString());
    }

    @Test
    void chatWithoutApiKeyReportsIt() throws Exception {
        ((ProApp) APP.getApplication()).getInjector().getInstance(PreferenceService.class)
                .setValue("assistant-ai.claude.api-key", null);
        // The claude key was just cleared on the shared PreferenceService; pointProvidersAtStandIn
        // sets it again before the next test.
        final String session = createSession();

        chat(session, "anthropic", "Hello");

        final var error = until(session, "ai.agentic.error");
        // until returns a list ending with the error event itself, so the last element holds the
        // error's params.
        final var params = error.get(error.size() - 1).path("params");
        assertEquals("api_key_not_found", params.path("code").asText(), params.toString());
        assertTrue(params.path("message").asText().contains("Anthropic API Key"), params.toString());
    }

    // ---- helpers

    private List<JsonNode> answerPermissionsAndComplete(final String session) throws Exception {
        // Replies ONCE to every permission request, using the requestId of that event, and returns
        // every event seen once runCompleted arrives. An ai.agentic.error fails the test, listing
        // all events seen so far.
        final List<JsonNode> seen = new ArrayList<>();
        while (true) {
            final var event = next(session);
            seen.add(event);
            final String method = event.path("method").asText();
            if (method.equals("ai.agentic.permissionAsked")) {
                result(call("assistant-ai", "reply_permission", Map.of("request", Map.of(
                        "request_id", event.path("params").path("requestId").asText(), "action", "ONCE"))));
            } else if (method.equals("ai.agentic.runCompleted")) {
                return seen;
            } else if (method.equals("ai.agentic.error")) {
                throw new AssertionError(seen.toString());
            }
        }
    }

    private List<JsonNode> until(final String session, final String method) throws Exception {
        final List<JsonNode> seen = new ArrayList<>();
        // Reads until the last collected event has the wanted method; the isEmpty check avoids
        // reading element -1 on the first pass. The returned list always ends with that event.
        while (seen.isEmpty() || !method.equals(seen.get(seen.size() - 1).path("method").asText())) {
            seen.add(next(session));
        }
        return seen;
    }

    private JsonNode next(final String session) throws Exception {
        while (true) {
            // Waits at most 30 s for each event; a timeout yields null and fails the test. Events
            // of other sessions are taken from the queue and dropped for good.
            final var event = events.poll(30, TimeUnit.SECONDS);
            assertNotNull(event, "no ai.agentic event within 30 s");
            if (session.equals(event.path("params").path("sessionId").asText())) {
                return event;
            }
        }
    }

    /** The session's streamed text once it reads {@code expected}: stream events may arrive after runCompleted. */
    private String streamed(final String session, final List<JsonNode> seen, final String expected) throws Exception {
        // nanoTime is used because it is monotonic, so a clock change cannot stretch or cut the 10
        // s wait.
        final long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        // Short 100 ms polls let the deadline be checked often; if the text never matches,
        // whatever was collected is returned so the assertion shows the mismatch.
        while (!streamed(seen).equals(expected) && System.nanoTime() < end) {
            final var event = events.poll(100, TimeUnit.MILLISECONDS);
            if (event != null && session.equals(event.path("params").path("sessionId").asText())) {
                seen.add(event);
            }
        }
        return streamed(seen);
    }

    /**
     * Joins the content of the stream events in the order received, skipping every other method.
     */
    private static String streamed(final List<JsonNode> events) {
        final var text = new StringBuilder();
        events.stream().filter(e -> e.path("method").asText().equals("ai.agentic.stream"))
                .forEach(e -> text.append(e.path("params").path("content").asText()));
        return text.toString();
    }

    /**
     * Returns as soon as the RPC is accepted; the answer itself comes later as events on the
     * socket.
     */
    private static void chat(final String session, final String platform, final String text) throws Exception {
        result(call("assistant-ai", "chat", Map.of("session_id", session, "request", Map.of(
                "message", Map.of("content", text), "aiPlatform", platform))));
    }

    private static String createSession() throws Exception {
        return result(call("assistant-ai", "create_session", Map.of())).path("session_id").asText();
    }

    /**
     * Every connection setting comes from a MYSQL_TEST_* variable or a local default; the port is
     * sent as a string, and SSL is disabled.
     */
    private static void createConnection(final String name) throws Exception {
        result(call("connection-info", "create_connection_info", Map.of("connection_info", Map.of("name", name,
                "platform", "MySQL", "connectionProperties", Map.of(
                        "host", env("MYSQL_TEST_HOST", "127.0.0.1"), "port", env("MYSQL_TEST_PORT", "3306"),
                        "user", env("MYSQL_TEST_USER", "quabevel"), "password", env("MYSQL_TEST_PASSWORD", "quabevel"),
                        "database", env("MYSQL_TEST_DATABASE", "quabevel_test"), "ssl_mode", "DISABLED")))));
    }

    private static JsonNode result(final JsonNode answer) {
        // An answer carrying error instead of result fails here, with the full answer as the
        // message.
        assertTrue(answer.has("result"), answer.toString());
        return answer.path("result");
    }

    private static JsonNode call(final String service, final String method, final Map<String, Object> params)
            throws Exception {
        // The id is always 1, since each request goes out on its own and waits for its own
        // response.
        final var body = MAPPER.writeValueAsString(Map.of("jsonrpc", "2.0", "id", 1, "method", method, "params", params));
        final var response = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create("http://localhost:" + APP.getLocalPort() + "/api/rpc/" + service))
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(body)).build(),
                HttpResponse.BodyHandlers.ofString());
        // JSON-RPC errors also arrive with HTTP 200, so the parsed body may carry either result or
        // error.
        assertEquals(200, response.statusCode(), response.body());
        return MAPPER.readTree(response.body());
    }

    private static String env(final String name, final String fallback) {
        final String value = System.getenv(name);
        // A blank variable counts as unset, so an empty MYSQL_TEST_* value falls back to the
        // default.
        return value == null || value.isBlank() ? fallback : value;
    }
}
