/*
 * Tests WebFetch and BraveSearch against an in-process HttpServer that serves both an HTML page
 * and a search endpoint. start binds a fresh server on a free loopback port before each test, and
 * base carries its real address into the clients; stop shuts it down afterwards. The search
 * handler records each request's token header and decoded query in searches, so tests can check
 * what the client sent, and also check that nothing was sent when a call fails before any request.
 * A query containing "broken" gets status 500 to drive the error path.
 */
package com.quabevel.core.assistantai.infrastructure.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quabevel.core.assistantai.core.model.WebFetch;
import com.quabevel.pro.common.exceptions.QuabevelRuntimeException;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Web fetch and web search against a local server that plays the web and the search API. */
class WebAccessTest {

    private HttpServer server;
    private String base;
    /**
     * JUnit builds a new test instance for each test method by default, so this list starts empty
     * in every test and holds only that test's requests, in arrival order.
     */
    private final List<String> searches = new ArrayList<>();

    @BeforeEach
    void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/page", exchange -> reply(exchange, 200, "text/html; charset=utf-8", """
                <html><head><title>Window functions</title><script>var x = 1;</script></head>
                <body><h2>Ranking</h2><p>Use <code>ROW_NUMBER()</code> with
                <a href="https://example.org/over">OVER</a>.</p><ul><li>rank</li><li>dense_rank</li></ul></body></html>"""));
        server.createContext("/res/v1/web/search", exchange -> {
            // The raw query is decoded here, so the recorded entry reads "count=10&q=window
            // functions" rather than its percent-encoded form.
            String query = URLDecoder.decode(exchange.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
            searches.add(exchange.getRequestHeaders().getFirst("X-Subscription-Token") + " " + query);
            if (query.contains("broken")) {
                reply(exchange, 500, "application/json", "{}");
                return;
            }
            // The second result has no description, which tests that the client then prints no
            // description line for it.
            reply(exchange, 200, "application/json", """
                    {"web":{"results":[{"title":"MariaDB docs","url":"https://mariadb.com/kb","description":"The <strong>KB</strong>"},
                    {"title":"Other","url":"https://example.org"}]}}""");
        });
        server.start();
        // This is built after start because the port is only known once the server is bound.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    /**
     * The declared length must be the UTF-8 byte count, not the character count, or the client
     * would read a truncated or overlong body.
     */
    private static void reply(com.sun.net.httpserver.HttpExchange exchange, int status, String type, String body)
            throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        // Closing the exchange ends the response; without it the client would wait for the rest of
        // the body.
        exchange.close();
    }

    @Test
    void fetchTurnsAPageIntoMarkdownWithoutScripts() {
        var page = WebFetch.http().fetch(base + "/page");

        assertEquals("Window functions", page.title());
        // The expected text shows the conversion: h2 becomes "##", code becomes backticks, the
        // link keeps its href, and list items become "- " lines, with a blank line between blocks.
        // The title and the script text do not appear in the body.
        assertEquals("""
                ## Ranking

                Use `ROW_NUMBER()` with [OVER](https://example.org/over).

                - rank
                - dense_rank""", page.markdown());
        // No context is registered for /missing, so HttpServer answers 404, and fetch turns that
        // into the exception.
        assertThrows(QuabevelRuntimeException.class, () -> WebFetch.http().fetch(base + "/missing"));
    }

    @Test
    void searchSendsTheTokenAndListsTheResults() {
        var search = new BraveSearch(10, "token-1", () -> "u1", base);

        // Results are numbered from 1, each description is indented under its item, and the strong
        // tags are removed from it.
        assertEquals("""
                1. [MariaDB docs](https://mariadb.com/kb)
                   The KB
                2. [Other](https://example.org)""", search.search("window functions").markdown());
        search.searchSite("rank", "mariadb.com");
        // The count comes before q in the query, and searchSite appends " site:" plus the domain
        // to the words.
        assertEquals(List.of("token-1 count=10&q=window functions", "token-1 count=10&q=rank site:mariadb.com"), searches);
    }

    @Test
    void searchFailsWithoutATokenOrOnAnErrorStatus() {
        assertThrows(QuabevelRuntimeException.class, () -> new BraveSearch(10, " ", () -> "u1", base).search("q"));
        // A blank token fails before any request is made, so the handler recorded nothing.
        assertTrue(searches.isEmpty());
        assertThrows(QuabevelRuntimeException.class, () -> new BraveSearch(10, "t", () -> "u1", base).search("broken"));
    }
}
