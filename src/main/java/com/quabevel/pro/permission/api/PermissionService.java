/*
 * Declares the operations on grants that tie subjects to objects: reading them by object or by
 * subject and object type, finding which objects are shared, revoking them by object or by
 * subject, and setting a single grant. A subject is its id together with its SubjectType, so the
 * same id under USER and under GROUP names two different subjects.
 */
package com.quabevel.pro.permission.api;

import com.quabevel.pro.permission.api.enums.SubjectType;
import com.quabevel.pro.permission.api.representations.PermissionRepresentation;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

/** Permissions granted on objects, such as catalog folders, to users, groups or everyone. */
public interface PermissionService {

    Collection<PermissionRepresentation> allPermissionsOfObjects(Collection<String> objectIds);

    /** Access level codes by object id, for the subject's grants on objects of those types. */
    Map<String, Integer> allAccessLevelsOfObjectTypesBySubject(String subjectId, SubjectType subjectType,
                                                              Set<String> objectTypes);

    /** The ids among objectIds that have any permission granted. */
    Set<String> checkSharedObjects(Set<String> objectIds);

    /**
     * Revokes every subject's grant on this one object.
     */
    void removePermissionsOfAnObject(String objectId);

    /**
     * Revokes this subject's grants on all objects, of any type.
     */
    void removePermissionsForSubject(String subjectId, SubjectType subjectType);

    /** Grants the subject this access level code on the object in place of any earlier grant; null revokes it. */
    void setPermission(String objectId, String objectType, SubjectType subjectType, String subjectId,
                       @Nullable Integer accessLevel);
}
