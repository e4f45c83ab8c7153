/*
 * Asks an Ollama server's /api/show endpoint about one model, sending a JSON body that names it,
 * and collects the strings of the reply's capabilities array into an immutable set. A non-200
 * status, an I/O or JSON failure, or an interruption gives an empty set and never an exception.
 * Callers such as the capability cache can therefore always use the result directly.
 */
package com.quabevel.core.assistantai.core.ollama;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Asks an Ollama server what a model can do ("completion", "tools", "thinking", ...). */
public class OllamaCapabilityDetector {

    private static final Logger log = LoggerFactory.getLogger(OllamaCapabilityDetector.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * One client serves every request of this detector. The 10-second connect timeout limits
     * reaching the server, and the 30-second request timeout set below limits waiting for the
     * answer.
     */
    private final HttpClient httpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    /** Empty when the server can't tell; the model is then used without optional capabilities. */
    public Set<String> detect(final String url, final String model) {
        try {
            final HttpRequest request = HttpRequest.newBuilder(URI.create(url + "/api/show"))
                    .timeout(Duration.ofSeconds(30))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(MAPPER.writeValueAsString(Map.of("model", model))))
                    .build();
            final HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            // Any status other than 200 counts as "unknown capabilities", not as an error.
            if (response.statusCode() != 200) {
                log.warn("Ollama at {} answered {} for the capabilities of {}", url, response.statusCode(), model);
                return Set.of();
            }
            final Set<String> capabilities = new HashSet<>();
            // path gives a missing node, not null, when the field is absent, so a reply without
            // capabilities adds nothing. For example {"capabilities":["completion","tools"]} gives
            // {completion, tools}.
            MAPPER.readTree(response.body()).path("capabilities").forEach(node -> capabilities.add(node.asText()));
            // The result is immutable, because the cache hands the same set to every later caller.
            return Set.copyOf(capabilities);
        } catch (final IOException e) {
            log.warn("Can't read the capabilities of {} from Ollama at {}", model, url, e);
            return Set.of();
        } catch (final InterruptedException e) {
            // Restores the interrupt flag so the calling thread still sees the interruption after
            // receiving the empty result.
            Thread.currentThread().interrupt();
            return Set.of();
        }
    }
}
