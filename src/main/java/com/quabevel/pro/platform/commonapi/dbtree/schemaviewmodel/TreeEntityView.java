/*
 * Immutable node content built with a Lombok builder; @Value makes the fields private and final,
 * with getters.
 */
package com.quabevel.pro.platform.commonapi.dbtree.schemaviewmodel;

import java.util.List;

import lombok.Builder;
import lombok.Value;

/**
 * What a database tree node shows: its label, the text beside it and its tooltip, the tags that
 * give its icon and actions, and how it expands.
 */
@Value
@Builder
public class TreeEntityView {
    String label;
    String extraText;
    String tooltip;
    /**
     * Tag ids in the form the tag manager builds, such as "column:P----" or "action:DROPPABLE".
     */
    List<String> tagIds;
    // A group of objects (or of properties) rather than a database object.
    boolean category;
    // The children are loaded when the node is expanded.
    boolean lazy;
    boolean refreshable;
    boolean expandedByDefault;
    boolean canNavigate;
    // The node's SQL name can be copied.
    boolean sqlFqn;
    // Number of objects in a group, when known.
    Integer count;
    // Why the group's objects could not be read.
    String error;
}
