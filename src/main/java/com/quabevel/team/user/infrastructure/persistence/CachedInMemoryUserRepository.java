/*
 * A write-through cache of users keyed by unique id, placed in front of another UserRepository.
 * Every write goes to the delegate first and only then updates the cache, so a write that throws
 * leaves the cache unchanged. Only the two getByUserId lookups read the cache. Every other query
 * goes straight to the delegate. The cache map comes from the injected CollectionFactory under a
 * fixed name.
 */
package com.quabevel.team.user.infrastructure.persistence;

import com.quabevel.pro.shared.api.CollectionFactory;
import com.quabevel.team.user.core.domain.model.identity.User;
import com.quabevel.team.user.core.domain.model.identity.UserRepository;

import jakarta.inject.Inject;

import java.time.Instant;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

public final class CachedInMemoryUserRepository implements UserRepository {

    private final UserRepository userRepository;
    /**
     * Maps a user's unique id to the User instance that callers receive on a cache hit.
     */
    private final Map<String, User> cache;

    @Inject
    public CachedInMemoryUserRepository(final UserRepository userRepository,
                                        final CollectionFactory collectionFactory) {
        this.userRepository = userRepository;
        cache = collectionFactory.getConcurrentMap("CachedInMemoryUserRepository/cache",
                String.class, User.class);
    }

    @Override
    public void createUserIdentity(final User user) {
        userRepository.createUserIdentity(user);
        // The put runs after the delegate call succeeds, so a failed create never leaves a user in
        // the cache.
        cache.put(user.getUniqueId(), user);
    }

    @Override
    public void updateUserIdentity(final User user) {
        userRepository.updateUserIdentity(user);
        cache.put(user.getUniqueId(), user);
    }

    @Override
    public void updateLastLoginAt(final String userId, final Instant lastLoginAt) {
        userRepository.updateLastLoginAt(userId, lastLoginAt);
        // computeIfPresent changes only users already cached and does not load absent ones. It
        // mutates the cached User in place, so any caller holding that instance also sees the new
        // time.
        cache.computeIfPresent(userId, (id, cachedUser) -> {
            cachedUser.setLastLoginAt(lastLoginAt);
            return cachedUser;
        });
    }

    @Override
    public void removeUserIdentity(final String userId) {
        userRepository.removeUserIdentity(userId);
        // The entry is dropped only after the delegate removal returns. If the removal throws, the
        // user stays cached.
        cache.remove(userId);
    }

    @Override
    public Optional<User> getByUserName(final String userName) {
        // Lookups by name, email and the super user bypass the cache and never fill it.
        return userRepository.getByUserName(userName);
    }

    @Override
    public User getSuperUser() {
        return userRepository.getSuperUser();
    }

    @Override
    public Optional<User> getByUserId(final String userId) {
        final User user = cache.get(userId);
        if (Objects.nonNull(user)) {
            return Optional.of(user);
        } else
            return userRepository.getByUserId(userId)
                    .map(u -> {
                        // putIfAbsent keeps an entry cached by a concurrent call. In that case
                        // this call still returns the delegate's instance, which is a different
                        // object from the cached one.
                        cache.putIfAbsent(userId, u);
                        return u;
                    });
    }

    @Override
    public Optional<User> getByUserId(final String userId, final boolean isDeletedAccepted) {
        final User user = cache.get(userId);
        // A cache hit is returned whatever isDeletedAccepted is.
        if (Objects.nonNull(user)) {
            return Optional.of(user);
        } else
            return userRepository.getByUserId(userId, isDeletedAccepted)
                    .map(u -> {
                        // A user loaded while deleted users are accepted is not cached. Only
                        // lookups that exclude deleted users fill the cache.
                        if (!isDeletedAccepted) {
                            cache.putIfAbsent(userId, u);
                        }
                        return u;
                    });
    }

    @Override
    public Optional<User> getByEmail(final String email) {
        return userRepository.getByEmail(email);
    }

    @Override
    public Collection<User> listUserIdentities() {
        return userRepository.listUserIdentities();
    }

    @Override
    public Set<String> allUserIds() {
        return userRepository.allUserIds();
    }

    @Override
    public long numberOfEnabledUsers() {
        return userRepository.numberOfEnabledUsers();
    }

    @Override
    public boolean isMarkedAsDeletedByUsername(final String username) {
        return userRepository.isMarkedAsDeletedByUsername(username);
    }

    @Override
    public long numberOfDisabledUsers() {
        return userRepository.numberOfDisabledUsers();
    }

    @Override
    public Collection<User> getUsersByIds(final Set<String> userIds) {
        // Bulk id lookups neither read nor fill the cache.
        return userRepository.getUsersByIds(userIds);
    }

    @Override
    public Collection<User> getUsersByIds(final Set<String> userIds, boolean isDeletedAccepted) {
        return userRepository.getUsersByIds(userIds, isDeletedAccepted);
    }
}
