/*
 * Builds a JSON-Schema-style object description for tool parameters: each adder records one
 * property's schema in a shared map, the required variants also append its name to a list, and
 * build snapshots both under an "object" type. Adders return this for chaining, and nested object
 * or array-of-object properties embed another builder's build output. Type names are the
 * ToolDefinition.Type constant lowercased with Locale.ROOT, so ARRAY becomes "array".
 */
package com.quabevel.core.assistantai.agentv2.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Builder of parameters of tools.
 *
 */
public final class ToolParameters {

    /**
     * Keyed by property name, so adding a name again replaces its earlier schema; a HashMap keeps
     * no insertion order.
     */
    private final Map<String, Object> properties = new HashMap<>();
    /**
     * A list, so a name made required twice is listed twice, and an optional adder never removes a
     * name already listed here.
     */
    private final List<String> required = new ArrayList<>();

    public ToolParameters required(String name, ToolDefinition.Type type, String description) {
        // Map.of rejects null keys and values, so a null name or description throws
        // NullPointerException.
        properties.put(name,
                Map.of("type", type.name().toLowerCase(Locale.ROOT), "description", description));
        required.add(name);
        return this;
    }

    public ToolParameters optional(String name, ToolDefinition.Type type, String description) {
        properties.put(name,
                Map.of("type", type.name().toLowerCase(Locale.ROOT), "description", description));
        return this;
    }

    /**
     * Items carry only a type: requiredArray("ids", "d", STRING) stores {type: array, description:
     * d, items: {type: string}}.
     */
    public ToolParameters requiredArray(String name, String description, ToolDefinition.Type itemType) {
        properties.put(name, Map.of("type", ToolDefinition.Type.ARRAY.name().toLowerCase(Locale.ROOT), "description",
                description, "items",
                Map.of("type", itemType.name().toLowerCase(Locale.ROOT))));
        required.add(name);
        return this;
    }

    public ToolParameters optionalArray(String name, String description, ToolDefinition.Type itemType) {
        properties.put(name, Map.of("type", ToolDefinition.Type.ARRAY.name().toLowerCase(Locale.ROOT), "description",
                description, "items",
                Map.of("type", itemType.name().toLowerCase(Locale.ROOT))));
        return this;
    }

    public ToolParameters requiredEnum(String name, String description, List<String> values) {
        properties.put(name,
                Map.of("type", ToolDefinition.Type.STRING.name().toLowerCase(Locale.ROOT),
                        "description", description, "enum", values));
        required.add(name);
        return this;
    }

    public ToolParameters optionalEnum(String name, String description, List<String> values) {
        properties.put(name,
                Map.of("type", ToolDefinition.Type.STRING.name().toLowerCase(Locale.ROOT),
                        "description", description, "enum", values));
        return this;
    }

    /**
     * itemSchema is built at this call, so later additions to it do not reach this property.
     */
    public ToolParameters requiredArrayOfObjects(String name, String description, ToolParameters itemSchema) {
        properties.put(name,
                Map.of("type", ToolDefinition.Type.ARRAY.name().toLowerCase(Locale.ROOT), "description",
                        description, "items",
                        itemSchema.build()));
        required.add(name);
        return this;
    }

    public ToolParameters optionalArrayOfObjects(String name, String description, ToolParameters itemSchema) {
        properties.put(name,
                Map.of("type", ToolDefinition.Type.ARRAY.name().toLowerCase(Locale.ROOT), "description",
                        description, "items",
                        itemSchema.build()));
        return this;
    }

    public ToolParameters requiredObject(String name, String description, ToolParameters schema) {
        properties.put(name, described(schema, description));
        required.add(name);
        return this;
    }

    public ToolParameters optionalObject(String name, String description, ToolParameters schema) {
        properties.put(name, described(schema, description));
        return this;
    }

    /**
     * Copies the nested build output into a mutable map so the description can sit beside its
     * type, properties and required keys, then freezes it again.
     */
    private static Map<String, Object> described(ToolParameters schema, String description) {
        LinkedHashMap<String, Object> nested = new LinkedHashMap<>(schema.build());
        nested.put("description", description);
        return Map.copyOf(nested);
    }

    /**
     * Each call returns a new immutable snapshot, so the builder stays usable afterwards; an empty
     * builder yields {type: object, properties: {}, required: []}.
     */
    public Map<String, Object> build() {
        Map<String, Object> schema = new HashMap<>();
        schema.put("type", ToolDefinition.Type.OBJECT.name().toLowerCase(Locale.ROOT));
        schema.put("properties", Map.copyOf(properties));
        schema.put("required", List.copyOf(required));
        return Map.copyOf(schema);
    }
}
