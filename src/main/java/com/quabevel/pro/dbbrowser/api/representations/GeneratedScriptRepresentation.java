/*
 * Immutable carrier of one generated script: Lombok's @Value makes the three fields private and
 * final, with getters, equality and an all-arguments constructor.
 */
package com.quabevel.pro.dbbrowser.api.representations;

import java.util.Map;

import lombok.Value;

/**
 * A script generated for objects of the tree, with the connection overrides (such as the database) it runs
 * with; a script that is not executable is a template the user completes first.
 */
@Value
public class GeneratedScriptRepresentation {
    String sql;
    boolean executable;
    Map<String, Object> overrides;
}
