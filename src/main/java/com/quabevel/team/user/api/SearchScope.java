/*
 * Three search depths, named by GroupSchemaRepresentation's searchScope validation.
 */
package com.quabevel.team.user.api;

public enum SearchScope {
    SUB_TREE, ONE, BASE
}
