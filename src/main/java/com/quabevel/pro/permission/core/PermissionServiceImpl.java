/*
 * Answers the permission service by passing each call to the JDBI repository, which runs one SQL
 * statement per call. The read methods return an immutable empty result for empty input instead of
 * querying. setPermission replaces a grant by deleting before inserting, so this path leaves at
 * most one row for an object and subject.
 */
package com.quabevel.pro.permission.core;

import com.quabevel.pro.permission.api.PermissionService;
import com.quabevel.pro.permission.api.enums.SubjectType;
import com.quabevel.pro.permission.api.representations.PermissionRepresentation;
import com.quabevel.pro.permission.infrastructure.JdbiPermissionRepository;

import jakarta.inject.Inject;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

/** Grants kept in the application database. */
public class PermissionServiceImpl implements PermissionService {

    /**
     * The only state, shared by every call, since the module binds this class as a singleton.
     */
    private final JdbiPermissionRepository repository;

    @Inject
    public PermissionServiceImpl(final JdbiPermissionRepository repository) {
        this.repository = repository;
    }

    // An empty IN list is not valid SQL, so empty arguments are answered without a query.
    @Override
    public Collection<PermissionRepresentation> allPermissionsOfObjects(final Collection<String> objectIds) {
        return objectIds.isEmpty() ? List.of() : repository.findByObjectIds(objectIds);
    }

    @Override
    public Map<String, Integer> allAccessLevelsOfObjectTypesBySubject(final String subjectId,
                                                                      final SubjectType subjectType,
                                                                      final Set<String> objectTypes) {
        // Map.of() and the other empty results are immutable, so callers must not add to what
        // these methods return.
        return objectTypes.isEmpty() ? Map.of()
                : repository.findAccessLevelsBySubject(subjectId, subjectType, objectTypes);
    }

    @Override
    public Set<String> checkSharedObjects(final Set<String> objectIds) {
        return objectIds.isEmpty() ? Set.of() : repository.findGrantedObjectIds(objectIds);
    }

    @Override
    public void removePermissionsOfAnObject(final String objectId) {
        // One DELETE for all subjects' grants on the object; an object without grants changes
        // nothing.
        repository.deleteByObjectId(objectId);
    }

    @Override
    public void removePermissionsForSubject(final String subjectId, final SubjectType subjectType) {
        // Matches on both id and type, so the same id under another subject type keeps its grants.
        repository.deleteBySubject(subjectId, subjectType);
    }

    @Override
    public void setPermission(final String objectId, final String objectType, final SubjectType subjectType,
                              final String subjectId, @Nullable final Integer accessLevel) {
        // Deleting first makes this a replace: changing a level from 1 to 3 deletes the row with 1
        // and inserts one with 3, while a null level stops after the delete and leaves no grant.
        repository.delete(objectId, subjectType, subjectId);
        if (accessLevel != null) {
            // accessLevel is unboxed here and is known to be non-null.
            repository.insert(objectId, objectType, subjectType, subjectId, accessLevel);
        }
    }
}
