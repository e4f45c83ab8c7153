/*
 * Immutable value with Lombok getters and an all-fields constructor. Its children are the same
 * type, so one node carries its whole loaded subtree.
 */
package com.quabevel.pro.dbbrowser.api.representations;

import java.util.List;

import javax.annotation.Nullable;

import lombok.Value;

/**
 * A node of a connection's database tree. A lazy node's children are loaded by refreshing it; a category
 * groups objects (such as Tables) rather than being one.
 */
@Value
public class DbTreeNodeRepresentation {
    /**
     * The number that refreshCatalog and generateScripts take as a node id.
     */
    long id;
    String label;
    @Nullable
    String extraText;
    boolean category;
    boolean lazy;
    // The number of a group's objects, when known, and why they could not be read.
    @Nullable
    Integer count;
    @Nullable
    String error;
    List<DbTreeNodeRepresentation> children;
}
