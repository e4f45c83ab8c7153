/*
 * Static helpers that make bearer-authenticated GET calls to a stack's filesystem API and read the
 * JSON answers with Jackson. Every call goes through get, which applies a 60-second request
 * timeout. It turns non-2xx answers, I/O failures and interrupts into
 * UnhandledExternalFileSystemException. children lets those failures propagate, while displayName
 * swallows them and returns empty. The HTTP client and object mapper are shared by all calls.
 */
package com.quabevel.pro.externalfs.core.s3.foundry;

import com.quabevel.pro.externalfs.core.exception.UnhandledExternalFileSystemException;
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
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

/**
 * Reads Foundry's folder tree through the stack's filesystem API (v2).
 */
final class FoundryFilesystemClient {

    /**
     * The 20-second connect timeout is separate from the per-request timeout set in get.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(20)).build();
    private static final ObjectMapper JSON = new ObjectMapper();

    private FoundryFilesystemClient() {
    }

    /**
     * displayName is null when the answer has it missing or null.
     */
    record Child(String rid, @Nullable String displayName) {
    }

    /** The first page, of at most pageSize entries, of a folder's or project's children. */
    static List<Child> children(String stackBaseUrl, String token, String folderRid, int pageSize) {
        // Only the first page is read; no page token is followed, so entries beyond pageSize are
        // not returned.
        var body = get(stackBaseUrl + "/api/v2/filesystem/folders/" + encode(folderRid)
                + "/children?preview=true&pageSize=" + pageSize, token);
        var children = new ArrayList<Child>();
        // A body without "data" yields an empty list, since path returns a missing node that
        // iterates nothing.
        body.path("data").forEach(node -> children.add(
                new Child(node.path("rid").asText(), node.hasNonNull("displayName") ? node.get("displayName").asText() : null)));
        return children;
    }

    /** The name Foundry shows for a resource; empty when it cannot be read. */
    static Optional<String> displayName(String stackBaseUrl, String token, String rid) {
        try {
            var body = get(stackBaseUrl + "/api/v2/filesystem/resources/" + encode(rid) + "?preview=true", token);
            // textValue is null for a missing or non-text field, which gives an empty Optional.
            return Optional.ofNullable(body.path("displayName").textValue());
        } catch (RuntimeException e) {
            return Optional.empty();
        }
    }

    private static JsonNode get(String url, String token) {
        var request = HttpRequest.newBuilder(URI.create(url)).header("Authorization", "Bearer " + token)
                .timeout(Duration.ofSeconds(60)).GET().build();
        try {
            var response = HTTP.send(request, HttpResponse.BodyHandlers.ofString());
            // Integer division groups the statuses: 200 and 204 pass, while 301 and 404 fail.
            // Redirects are not followed by a client built without a redirect policy.
            if (response.statusCode() / 100 != 2) {
                throw new UnhandledExternalFileSystemException(
                        "Palantir Foundry answered HTTP %d: %s".formatted(response.statusCode(), response.body()));
            }
            return JSON.readTree(response.body());
        } catch (IOException e) {
            throw new UnhandledExternalFileSystemException("Palantir Foundry cannot be reached: " + e.getMessage(), e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before converting.
            Thread.currentThread().interrupt();
            throw new UnhandledExternalFileSystemException(e.getMessage(), e);
        }
    }

    /**
     * UTF-8 form encoding turns a "/" inside a value into "%2F", so the value stays one path
     * segment.
     */
    static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
