/*
 * Checks the one-shot assistant RPC methods against the running program, with no WebSocket
 * involved: each test sends a single JSON-RPC POST to /api/rpc/assistant-ai and reads the answer
 * straight from the response body. Before each test, preferences limit the supported platforms to
 * open-ai and point that platform at the server started by StandInLlmServer, whose replies repeat
 * the text they were sent. The tests therefore show that the code, query, error or plan reached
 * the model by finding it in the answer. The error tests read the error object's code, data and
 * message instead of result.
 */
package com.quabevel.core.assistantai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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
import java.util.List;
import java.util.Map;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import stubs.llmserver.StandInLlmServer;

/**
 * The one-shot assistant calls of the started program over POST /api/rpc/assistant-ai, answered by
 * the stand-in LLM server through the OpenAI platform.
 */
@ExtendWith(DropwizardExtensionsSupport.class)
class AssistantAiLegacyJobsTest {
    /**
     * Shared by all tests, so preferences changed in one test remain until useOpenAiStandIn resets
     * them.
     */
    static final DropwizardAppExtension<ProAppConfiguration> APP =
            new DropwizardAppExtension<>(ProApp.class, ResourceHelpers.resourceFilePath("test-config.yml"));
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Started on port 0; the chosen port is read from getAddress() when the URL is set.
     */
    private static HttpServer llm;

    @BeforeAll
    static void startLlm() throws Exception {
        llm = StandInLlmServer.start(0);
    }

    @AfterAll
    static void stopLlm() {
        llm.stop(0);
    }

    @BeforeEach
    void useOpenAiStandIn() {
        final var preferences = ((ProApp) APP.getApplication()).getInjector().getInstance(PreferenceService.class);
        // Rewritten before every test because providerRefusalBecomesAnAssistantError switches the
        // supported platforms to azure-open-ai.
        preferences.setValue("assistant-ai.supported-platforms", "open-ai");
        preferences.setValue("assistant-ai.open-ai.url", "http://127.0.0.1:" + llm.getAddress().getPort() + "/v1");
        preferences.setValue("assistant-ai.open-ai.api-key", "test-key");
        preferences.setValue("assistant-ai.open-ai.model", "gpt-4o");
        preferences.setValue("assistant-ai.open-ai.share-metadata", false);
    }

    @Test
    void commandsListTheSlashCommands() throws Exception {
        // The commands result is a JSON array; only the names are kept, in the order returned.
        final var names = StreamSupport.stream(result(call("commands", Map.of())).spliterator(), false)
                .map(command -> command.path("name").asText()).toList();

        // Both the order and the exact set of names are checked.
        assertEquals(List.of("explain", "optimize", "fix"), names);
    }

    @Test
    void platformDescriptionsNameEachPlatform() throws Exception {
        // orElseThrow fails the test if no platform has the id open-ai.
        final var openAi = StreamSupport.stream(result(call("platform_descriptions", Map.of())).spliterator(), false)
                .filter(platform -> platform.path("id").asText().equals("open-ai")).findFirst().orElseThrow();

        assertEquals("OpenAI", openAi.path("label").asText(), openAi.toString());
        assertTrue(openAi.path("welcomeMessage").asText().startsWith("Hi, how can I help you today?"));
        // The key named here is the same one useOpenAiStandIn writes.
        assertEquals("assistant-ai.open-ai.model", openAi.path("modelPreferenceKey").asText());
    }

    @Test
    void explainCodeGivesTheRequestAndTheAnswer() throws Exception {
        final var history = result(call("explain_code", Map.of("platform", "open-ai",
                "request", Map.of("chatId", "c1", "messageId", "m1", "code", "select 42 from dual"))));

        // Element 0 is the request, tagged with action explain and holding the code; element 1 is
        // the assistant's reply, whose first content block must repeat the code.
        final var messages = history.path("messages");
        assertEquals("explain", messages.get(0).path("action").asText(), history.toString());
        assertEquals("select 42 from dual", messages.get(0).path("code").asText());
        assertEquals("assistant", messages.get(1).path("role").asText());
        assertTrue(messages.get(1).path("contentBlocks").get(0).path("text").asText().contains("select 42 from dual"),
                history.toString());
    }

    @Test
    void optimizeCodeIsTaggedAsOptimize() throws Exception {
        final var messages = result(call("optimize_code", Map.of("platform", "open-ai",
                "request", Map.of("chatId", "c2", "code", "select * from orders")))).path("messages");

        // Same shape as explain_code, but the request is tagged optimize.
        assertEquals("optimize", messages.get(0).path("action").asText(), messages.toString());
        assertTrue(messages.get(1).path("contentBlocks").get(0).path("text").asText().contains("select * from orders"));
    }

    @Test
    void explainErrorSendsTheQueryAndTheError() throws Exception {
        final var messages = result(call("explain_error", Map.of("platform", "open-ai",
                "request", Map.of("chatId", "c3", "query", "selec 1", "error", "syntax error near selec"))))
                .path("messages");

        // For explain_error the request entry carries the error text, and the reply must include
        // it.
        assertEquals("syntax error near selec", messages.get(0).path("error").asText(), messages.toString());
        assertTrue(messages.get(1).path("contentBlocks").get(0).path("text").asText().contains("syntax error near selec"));
    }

    @Test
    void explainPlanAnswersWithThePlanExplained() throws Exception {
        final var messages = result(call("explain_plan", Map.of("platform", "open-ai",
                "request", Map.of("chatId", "c4", "query", "select 1", "plan", "Seq Scan on t (cost=0.00..35.50)"))));

        // Only one message is returned here, the answer, with no request entry before it, unlike
        // the other explain calls.
        assertEquals(1, messages.size(), messages.toString());
        assertTrue(messages.get(0).path("contentBlocks").get(0).path("text").asText().contains("Seq Scan on t"));
    }

    @Test
    void inlineChatAnswersTheInstructionWithoutItsCommand() throws Exception {
        final var response = result(call("inline_chat", Map.of("request", Map.of("chatId", "c5", "aiPlatform", "open-ai",
                "message", "/optimize keep the alias", "code", "select a as x from t",
                "contextResources", List.of()))));

        // inline_chat returns a single message rather than a history list.
        final var answer = response.path("message").path("contentBlocks").get(0).path("text").asText();
        assertTrue(answer.contains("keep the alias") && answer.contains("select a as x from t"), response.toString());
        // The /optimize prefix is removed from the instruction before it reaches the model, while
        // the rest of the text and the code are kept.
        assertFalse(answer.contains("/optimize"), answer);
    }

    @Test
    void unsupportedPlatformIsRefused() throws Exception {
        // Read with call alone, because result would fail on an answer that has no result field.
        final var error = call("explain_code", Map.of("platform", "no-such-platform",
                "request", Map.of("chatId", "c6", "code", "select 1"))).path("error");

        // findService's IllegalArgumentException has no RPC mapping, so it reaches the client as an internal error
        assertEquals(-32603, error.path("code").asInt(), error.toString());
    }

    /**
     * An empty string, not null, is stored as the key; useOpenAiStandIn restores it before the
     * next test.
     */
    @Test
    void emptyApiKeyGivesTheAssistantError() throws Exception {
        ((ProApp) APP.getApplication()).getInjector().getInstance(PreferenceService.class)
                .setValue("assistant-ai.open-ai.api-key", "");

        final var error = call("explain_code", Map.of("platform", "open-ai",
                "request", Map.of("chatId", "c7", "code", "select 1"))).path("error");

        // -32019 is the same code the provider failures below produce.
        assertEquals(-32019, error.path("code").asInt(), error.toString());
    }

    @Test
    void providerRefusalBecomesAnAssistantError() throws Exception {
        // Azure sends its key as api-key, which the stand-in (speaking the OpenAI API) refuses as missing
        final var preferences = ((ProApp) APP.getApplication()).getInjector().getInstance(PreferenceService.class);
        preferences.setValue("assistant-ai.supported-platforms", "azure-open-ai");
        // This URL has no /v1 path, unlike the open-ai URL.
        preferences.setValue("assistant-ai.azure-open-ai.url", "http://127.0.0.1:" + llm.getAddress().getPort());
        preferences.setValue("assistant-ai.azure-open-ai.api-key", "azure-key");
        preferences.setValue("assistant-ai.azure-open-ai.deployment", "gpt-4o");

        final var error = call("explain_code", Map.of("platform", "azure-open-ai",
                "request", Map.of("chatId", "c8", "code", "select 1"))).path("error");

        assertEquals(-32019, error.path("code").asInt(), error.toString());
        // The error's data code names the cause of the refusal.
        assertEquals("authentication_failed", error.path("data").path("code").asText());

        // an error without a message, such as a host that does not resolve, is named by its type
        preferences.setValue("assistant-ai.supported-platforms", "open-ai");
        // Names under the .invalid top-level domain never resolve, so the request fails before any
        // server answers.
        preferences.setValue("assistant-ai.open-ai.url", "http://unresolved.invalid/v1");
        final var unresolved = call("explain_code", Map.of("platform", "open-ai",
                "request", Map.of("chatId", "c9", "code", "select 1"))).path("error");
        assertEquals(-32019, unresolved.path("code").asInt(), unresolved.toString());
        // With no message of its own, the error is reported by its simple class name alone.
        assertEquals("UnresolvedModelServerException", unresolved.path("message").asText());
    }

    private static JsonNode result(final JsonNode answer) {
        assertTrue(answer.has("result"), answer.toString());
        return answer.path("result");
    }

    /**
     * Fixed to the assistant-ai service; HTTP 200 is required even when the body carries an error.
     */
    private static JsonNode call(final String method, final Map<String, Object> params) throws Exception {
        final var body = MAPPER.writeValueAsString(Map.of("jsonrpc", "2.0", "id", 1, "method", method, "params", params));
        final var response = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create("http://localhost:" + APP.getLocalPort() + "/api/rpc/assistant-ai"))
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(body)).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(200, response.statusCode(), response.body());
        return MAPPER.readTree(response.body());
    }
}
