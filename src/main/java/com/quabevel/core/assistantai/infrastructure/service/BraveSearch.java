/*
 * Runs a web query against the Brave Search API and returns the hits as a numbered Markdown list.
 * search and searchSite both go through run, which checks the subscription token, waits for a slot
 * from awaitSlot, sends one GET and converts the JSON body with toMarkdown. nextSlot is the only
 * mutable state and is guarded by the instance monitor. Every failure surfaces as
 * QuabevelRuntimeException.
 */
package com.quabevel.core.assistantai.infrastructure.service;

import com.quabevel.core.assistantai.core.model.WebSearch;
import com.quabevel.pro.common.exceptions.QuabevelRuntimeException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Web search over the Brave Search API. Calls are spaced so that no more than {@code rateLimit}
 * go out per second across all users, as the subscription allows. The API's base URL is read from
 * the system property {@value #BASE_URL_PROPERTY}, so runs and tests can point it at a local server.
 */
public class BraveSearch implements WebSearch {

    private static final Logger log = LoggerFactory.getLogger(BraveSearch.class);

    public static final String BASE_URL_PROPERTY = "quabevel.brave-search.url";
    static final String DEFAULT_BASE_URL = "https://api.search.brave.com";
    private static final int RESULT_COUNT = 10;
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Minimum gap between two requests; for example, rateLimit 4 gives 250_000_000 ns, a quarter
     * second.
     */
    private final long minIntervalNanos;
    private final String subscriptionToken;
    private final Supplier<String> userId;
    private final String baseUrl;
    private final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
    /**
     * The earliest nanoTime at which the next request may go out; it is read and written only
     * under the monitor in awaitSlot.
     */
    private long nextSlot;

    public BraveSearch(int rateLimit, String subscriptionToken, Supplier<String> userId) {
        this(rateLimit, subscriptionToken, userId, System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL));
    }

    BraveSearch(int rateLimit, String subscriptionToken, Supplier<String> userId, String baseUrl) {
        // A rateLimit of zero or below counts as one per second, which also keeps the division
        // from failing.
        this.minIntervalNanos = 1_000_000_000L / Math.max(1, rateLimit);
        this.subscriptionToken = subscriptionToken;
        this.userId = userId;
        // Only one trailing slash is dropped, so appending the path, which starts with a slash,
        // yields a single slash.
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
    }

    @Override
    public SearchResult search(String query) {
        return run(query);
    }

    @Override
    public SearchResult searchSite(String query, String site) {
        return run(query + " site:" + site);
    }

    private SearchResult run(String query) {
        // This check runs before awaitSlot, so a missing token fails at once and uses up no
        // rate-limit slot.
        if (subscriptionToken == null || subscriptionToken.isBlank()) {
            throw new QuabevelRuntimeException("Web search is not configured: no search subscription token is set.");
        }
        awaitSlot();
        log.debug("Web search for user {}: {}", userId.get(), query);
        // The whole query, including any site: part, is URL-encoded as UTF-8, so spaces and
        // operators reach the API as one q parameter.
        HttpRequest request = HttpRequest.newBuilder(URI.create(baseUrl + "/res/v1/web/search?count=" + RESULT_COUNT
                        + "&q=" + URLEncoder.encode(query, StandardCharsets.UTF_8)))
                .timeout(Duration.ofSeconds(30))
                .header("Accept", "application/json")
                .header("X-Subscription-Token", subscriptionToken)
                .GET().build();
        try {
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
            // Any status other than 200 is a failure, including other 2xx codes, and the body is
            // not read then.
            if (response.statusCode() != 200) {
                throw new QuabevelRuntimeException("Web search failed with HTTP status %d".formatted(response.statusCode()));
            }
            return new SearchResult(toMarkdown(MAPPER.readTree(response.body())));
        } catch (IOException e) {
            throw new QuabevelRuntimeException("Web search failed: " + e.getMessage(), e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching cleared, so code further up can still see
            // the interruption.
            Thread.currentThread().interrupt();
            throw new QuabevelRuntimeException("Web search was interrupted", e);
        }
    }

    /** Waits for this call's turn: calls are at least 1/rateLimit seconds apart. */
    private void awaitSlot() {
        // The slot is reserved under the lock but the sleep happens outside it, so concurrent
        // callers queue in slot order without holding the monitor while they wait.
        long wait;
        synchronized (this) {
            long now = System.nanoTime();
            // An idle period builds up no credit: if nextSlot lies in the past, the call takes
            // now. With a 250 ms gap, three calls arriving together get waits of 0, 250 and 500
            // ms.
            long slot = Math.max(now, nextSlot);
            nextSlot = slot + minIntervalNanos;
            wait = slot - now;
        }
        if (wait > 0) {
            try {
                Thread.sleep(Duration.ofNanos(wait));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new QuabevelRuntimeException("Web search was interrupted", e);
            }
        }
    }

    private static String toMarkdown(JsonNode body) {
        JsonNode results = body.path("web").path("results");
        if (!results.isArray() || results.isEmpty()) {
            return "No results found.";
        }
        StringBuilder markdown = new StringBuilder();
        int n = 1;
        for (JsonNode result : results) {
            // Numbering starts at 1. A missing title or url becomes empty text, because path gives
            // a missing node whose asText is empty.
            markdown.append(n++).append(". [").append(result.path("title").asText()).append("](")
                    .append(result.path("url").asText()).append(")\n");
            String description = result.path("description").asText("");
            if (!description.isBlank()) {
                // The description is indented under its item and loses HTML tags, so
                // '<strong>JDBC</strong> guide' becomes 'JDBC guide'; entities are left as they
                // are.
                markdown.append("   ").append(description.replaceAll("<[^>]+>", "")).append('\n');
            }
        }
        return markdown.toString().strip();
    }
}
