/*
 * Collects node actions per tag id in registration order, as the tag manager registers its action
 * tags.
 */
package com.quabevel.pro.platform.commonapi.dbtree.action;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The actions offered on nodes, by the id of the tag that brings them.
 */
public class DbTreeNodeActionManager {
    private final Map<String, List<NodeAction>> actions = new LinkedHashMap<>();

    public void register(String tagId, NodeActionGroup group) {
        // Registering the same tag id twice adds a second, equal action.
        actions.computeIfAbsent(tagId, ignored -> new ArrayList<>()).add(new NodeAction(tagId, group.getCommand()));
    }

    public Map<String, List<NodeAction>> getActions() {
        // Returns the live map, not a copy.
        return actions;
    }

    /**
     * Nodes tagged with {@code tagId} offer {@code command}.
     */
    public record NodeAction(String tagId, String command) {
    }
}
