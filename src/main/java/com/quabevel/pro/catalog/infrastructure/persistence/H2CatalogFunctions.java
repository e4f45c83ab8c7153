/*
 * Static Java methods that stand in for the PostgreSQL functions used by the catalog SQL when it
 * runs on H2. Each method returns null when an input is null. Parsing uses a private plain
 * ObjectMapper, not the one from the Jdbi configuration.
 */
package com.quabevel.pro.catalog.infrastructure.persistence;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The PostgreSQL functions that the catalog's SQL calls, for H2, which lacks them. The changelog
 * makes them H2 aliases.
 */
public final class H2CatalogFunctions {
    private static final ObjectMapper JSON = new ObjectMapper();

    private H2CatalogFunctions() {
    }

    /** The text of the top-level key of a JSON object, null when the key or the JSON is absent. */
    public static String jsonExtractPathText(String json, String key) throws JsonProcessingException {
        if (json == null) {
            return null;
        }
        JsonNode value = JSON.readTree(json).get(key);
        if (value == null || value.isNull()) {
            return null;
        }
        // Scalars come back as their text, and objects or arrays as JSON: {"a":{"b":1}} with key a
        // gives {"b":1}. Malformed JSON throws JsonProcessingException.
        return value.isValueNode() ? value.asText() : value.toString();
    }

    public static Boolean startsWith(String text, String prefix) {
        if (text == null || prefix == null) {
            return null;
        }
        return text.startsWith(prefix);
    }
}
