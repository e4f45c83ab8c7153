/*
 * Builds the tree of named nodes that is serialized to JSON for the model. Any node may also carry
 * where its subtree can be loaded from. Null and empty fields are left out of the JSON, and the
 * search context is never written.
 */
package com.quabevel.core.assistantai.core.context.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import lombok.Getter;

/** One node of the schema tree given to the model: a connection, database, schema, table or column. */
@Getter
@JsonInclude(JsonInclude.Include.NON_EMPTY)
@JsonPropertyOrder({"name", "type", "platform", "children"})
public class MetadataNode {
    private final String name;
    /** Extra text the tree shows beside the name, e.g. a column's data type. */
    private final @Nullable String type;
    private final @Nullable String platform;
    @JsonIgnore
    private final @Nullable MetadataNodeSearchContext searchContext;
    // Starts empty and can be changed. Suppliers add to it through getChildren, and an empty list
    // is left out of the JSON.
    private final List<MetadataNode> children = new ArrayList<>();

    // Creates a plain node with no type, platform or search context; ConnectionContextSupplier
    // does not fill such a node and only descends into its children.
    public MetadataNode(String name) {
        this(name, null, null, null);
    }

    public MetadataNode(String name, @Nullable String type, @Nullable String platform,
                        @Nullable MetadataNodeSearchContext searchContext) {
        this.name = name;
        this.type = type;
        this.platform = platform;
        this.searchContext = searchContext;
    }
}
