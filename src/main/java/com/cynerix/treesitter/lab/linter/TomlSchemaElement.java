package com.cynerix.treesitter.lab.linter;

import java.util.List;

import lombok.Getter;

/**
 * A setting of the linter configuration schema with the values it accepts.
 */
@Getter
public class TomlSchemaElement {

    public enum Type {
        BOOLEAN,
        STRING_ENUM
    }

    private final TomlSchemaMap parent;
    private final Type type;
    private final List<String> values;
    private final String name;

    public TomlSchemaElement(TomlSchemaMap parent, Type type, List<String> values, String name) {
        this.parent = parent;
        this.type = type;
        this.values = values;
        this.name = name;
    }
}
