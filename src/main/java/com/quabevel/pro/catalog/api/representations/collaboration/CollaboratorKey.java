/*
 * Immutable key of type plus id; Lombok equals and hashCode cover both fields, and the factories
 * fix the type so callers pass only the id.
 */
package com.quabevel.pro.catalog.api.representations.collaboration;

import com.quabevel.pro.permission.api.enums.SubjectType;

import javax.annotation.Nullable;

import lombok.Value;

/** Identifies a collaborator; everyone (ALL) has no id. */
@Value
public class CollaboratorKey {
    CollaboratorType type;
    @Nullable
    String id;

    public static CollaboratorKey user(String userId) {
        return new CollaboratorKey(CollaboratorType.USER, userId);
    }

    public static CollaboratorKey group(String groupId) {
        return new CollaboratorKey(CollaboratorType.GROUP, groupId);
    }

    public static CollaboratorKey all() {
        return new CollaboratorKey(CollaboratorType.ALL, null);
    }

    public static CollaboratorKey forSubject(SubjectType subjectType, String subjectId) {
        // Switch expression with no default: USER and GROUP keep the subject id and ALL drops it.
        // A new SubjectType constant makes this fail to compile until it gets a case.
        return switch (subjectType) {
            case USER -> user(subjectId);
            case GROUP -> group(subjectId);
            case ALL -> all();
        };
    }
}
