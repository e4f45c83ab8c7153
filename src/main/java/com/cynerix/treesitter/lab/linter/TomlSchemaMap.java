package com.cynerix.treesitter.lab.linter;

import java.util.LinkedHashMap;

import javax.annotation.Nullable;

import lombok.Getter;

/**
 * A table of the linter configuration schema: its keys map to nested TomlSchemaMaps or to
 * {@link TomlSchemaElement}s. Hidden tables are left out of completion.
 */
@Getter
public class TomlSchemaMap extends LinkedHashMap<String, Object> {

    @Nullable
    private final transient TomlSchemaMap parent;
    private final String name;
    private final boolean hidden;

    public TomlSchemaMap(@Nullable TomlSchemaMap parent, String name) {
        this(parent, name, false);
    }

    public TomlSchemaMap(@Nullable TomlSchemaMap parent, String name, boolean hidden) {
        this.parent = parent;
        this.name = name;
        this.hidden = hidden;
    }
}
