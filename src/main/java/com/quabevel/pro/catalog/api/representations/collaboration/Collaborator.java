/*
 * Mutable Lombok bean with an all-args constructor. Its setters return this, so calls chain, as in
 * collaborator.setName(n).setAccessLevel(AccessLevel.EDITOR).
 */
package com.quabevel.pro.catalog.api.representations.collaboration;

import com.quabevel.pro.catalog.api.representations.AccessLevel;

import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/** A user, group or everyone with their access level on a catalog item and the levels they may be given. */
@Getter
@Setter
@AllArgsConstructor
@Accessors(chain = true)
public class Collaborator {
    private CollaboratorKey key;
    private String name;
    private String username;
    private AccessLevel accessLevel;
    /**
     * The levels that may be offered to this collaborator, kept apart from the level currently
     * held.
     */
    private Set<AccessLevel> possibleAccessLevels;
}
