/*
 * Persistence contract for User records: create, update and remove, lookups by user name, id or
 * email, bulk fetches, and counts of enabled and disabled users. The overloads that take
 * includeDeleted carry an explicit flag for deleted users.
 */
package com.quabevel.team.user.core.domain.model.identity;

import java.time.Instant;
import java.util.Collection;
import java.util.Optional;
import java.util.Set;

/**
 * User data access repository.
 */
public interface UserRepository {
    void createUserIdentity(User userIdentity);

    void updateUserIdentity(User userIdentity);

    /**
     * LastLoginRecorder calls this with the user's unique id and catches PersistenceException.
     */
    void updateLastLoginAt(String userId, Instant lastLoginAt);

    void removeUserIdentity(String uniqueId);

    Optional<User> getByUserName(String userName);

    Optional<User> getByUserId(String userId);

    Optional<User> getByUserId(String userId, boolean includeDeleted);

    Optional<User> getByEmail(String email);

    User getSuperUser();

    Collection<User> listUserIdentities();

    Set<String> allUserIds();

    long numberOfEnabledUsers();

    long numberOfDisabledUsers();

    Collection<User> getUsersByIds(Set<String> userIds);

    Collection<User> getUsersByIds(Set<String> userIds, boolean includeDeleted);

    boolean isMarkedAsDeletedByUsername(String userName);
}
