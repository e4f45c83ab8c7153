/*
 * Serves user lookups, the current caller's identity and user updates by reading from a user
 * repository and an auth context, and turns domain users into representations through a mapper.
 * Lookups that take a nullable key wrap it in an Optional first, so a null id or email gives an
 * empty result without a repository call. Updates load the stored user by username, check a
 * changed email for uniqueness, copy fields and save once. The doAs methods swap the identity held
 * in the auth context for the duration of a supplier and restore the previous user and token
 * afterwards, even when the supplier throws.
 */
package com.quabevel.team.user.core.application;

import com.quabevel.pro.user.api.UserClientService;
import com.quabevel.pro.user.api.exceptions.UniqueConstraintsViolationException;
import com.quabevel.pro.user.api.exceptions.UserDoesNotExistException;
import com.quabevel.pro.user.api.representations.UserPersonalDataRepresentation;
import com.quabevel.pro.user.api.representations.UserRepresentation;
import com.quabevel.team.user.core.Messages;
import com.quabevel.team.user.core.domain.model.AuthContext;
import com.quabevel.team.user.core.domain.model.identity.AccessTokenRepository;
import com.quabevel.team.user.core.domain.model.identity.User;
import com.quabevel.team.user.core.domain.model.identity.UserRepository;

import jakarta.inject.Inject;

import java.time.Instant;
import java.util.Collection;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TeamUserClientService implements UserClientService {

    private static final Logger log = LoggerFactory.getLogger(TeamUserClientService.class);

    private final UserMapper userMapper;
    private final UserRepository userRepository;
    private final AuthContext authContext;

    private final AccessTokenRepository accessTokenRepository;

    @Inject
    public TeamUserClientService(UserMapper userMapper, UserRepository userRepository,
                                 AccessTokenRepository accessTokenRepository, AuthContext authContext) {
        this.userMapper = userMapper;
        this.userRepository = userRepository;
        this.authContext = authContext;
        this.accessTokenRepository = accessTokenRepository;
    }

    @Override
    public Optional<String> doNotUseItThisIsCrutchValidAuthToken(String userId) {
        // Returns whatever token the repository holds for this user id, empty when it has none.
        return accessTokenRepository.getTokenByUserId(userId);
    }

    @Override
    public Collection<UserRepresentation> allUsers() {
        // Converts each stored identity with the mapper, keeping the repository's order.
        return userRepository.listUserIdentities().stream()
                .map(userMapper::toRepresentation)
                .collect(Collectors.toList());
    }

    @Override
    public Set<String> allUserIds() {
        return userRepository.allUserIds();
    }

    @Override
    public Collection<UserRepresentation> allUsersByIds(Set<String> userIds, boolean isDeletedAccepted) {
        // The isDeletedAccepted flag is passed to the repository unchanged; whether deleted users
        // appear is decided there.
        return userRepository.getUsersByIds(userIds, isDeletedAccepted).stream()
                .map(userMapper::toRepresentation)
                .toList();
    }

    @Override
    public Collection<UserRepresentation> allUsersByIds(final Set<String> userIds) {
        return userRepository.getUsersByIds(userIds).stream()
                .map(userMapper::toRepresentation)
                .toList();
    }

    @Override
    public Optional<UserRepresentation> currentUser() {
        // With nobody logged in the id is null, which getUser turns into an empty Optional rather
        // than an error.
        String userId = authContext.authenticatedUser();
        return getUser(userId);
    }

    @Override
    public String existingCurrentUserId() {
        String userId = authContext.authenticatedUser();
        // Unlike currentUserId, an absent login is treated as a caller error here and fails fast.
        if (userId == null) {
            throw new IllegalStateException("User is not logged in");
        }
        return userId;
    }

    @Override
    public Optional<String> currentUserId() {
        return Optional.ofNullable(authContext.authenticatedUser());
    }

    @Override
    public Optional<UserRepresentation> getUser(String userId) {
        return Optional.ofNullable(userId)
                .flatMap(userRepository::getByUserId)
                .map(userMapper::toRepresentation);
    }

    @Override
    public Optional<UserRepresentation> getUser(String userId,
                                                boolean isDeletedAccepted) {
        return Optional.ofNullable(userId)
                .flatMap(id -> userRepository.getByUserId(id, isDeletedAccepted))
                .map(userMapper::toRepresentation);
    }

    @Override
    public Optional<UserRepresentation> getUserByEmail(final String email) {
        return Optional.ofNullable(email)
                .flatMap(userRepository::getByEmail)
                .map(userMapper::toRepresentation);
    }

    @Override
    public String currentUserTokenId() {
        return authContext.authenticatedUserTokenId();
    }

    @Override
    public UserRepresentation updateUser(UserRepresentation userRepresentation) {
        // The stored user is located by username, not by id, so a missing username fails before
        // any repository call.
        String username = Optional.ofNullable(userRepresentation.getUsername())
                .orElseThrow(() -> new IllegalArgumentException("Username must be provided."));

        UserPersonalDataRepresentation personalData = userRepresentation.getPersonalData();
        User existingUser = existingUser(username);

        if (!personalData.getEmail().equalsIgnoreCase(existingUser.getEmail())) {
            checkEmailIsUnique(personalData.getEmail());
        }
        changeUserPersonalInfo(personalData, existingUser);
        existingUser.setUserRole(userMapper.toRole(userRepresentation.getUserRole()));
        userRepository.updateUserIdentity(existingUser);
        return userMapper.toRepresentation(existingUser);
    }

    @Override
    public <T> T doAs(String userId, Supplier<T> supplier) {
        // The previous user and token are captured before init so the finally block can restore
        // them; in nested calls the outer identity returns once the inner supplier returns or
        // throws.
        String previouslyAuthenticatedUser = authContext.authenticatedUser();
        String previousTokenId = authContext.authenticatedUserTokenId();
        // Only the user id is set here, with no token.
        authContext.init(userId);

        T result;
        try {
            result = supplier.get();
        } finally {
            authContext.init(previouslyAuthenticatedUser, previousTokenId);
        }
        return result;
    }

    @Override
    public <T> T doAs(String userId, String tokenId, Supplier<T> supplier) {
        String previouslyAuthenticatedUser = authContext.authenticatedUser();
        String previousTokenId = authContext.authenticatedUserTokenId();
        authContext.init(userId, tokenId);

        T result;
        try {
            result = supplier.get();
        } finally {
            authContext.init(previouslyAuthenticatedUser, previousTokenId);
        }
        return result;
    }

    @Override
    public <T> T doAsSuperUser(Supplier<T> supplier) {
        // Delegates to the single-argument doAs with a fixed user id.
        return doAs("da7re4af-1aad-182a-a8be-b3e75hr59ed1", supplier);
    }

    private User existingUser(String username) {
        // Throws instead of creating, so an update never adds a new user.
        return userRepository.getByUserName(username)
                .orElseThrow(() -> UserDoesNotExistException.userWithUsernameDoesNotExist(username));
    }

    private void checkEmailIsUnique(String email) {
        // Any stored user already holding the address counts as a conflict.
        if (userRepository.getByEmail(email).isPresent()) {
            throw new UniqueConstraintsViolationException(Messages.constructErrorUserWithEmailAlreadyExist(email));
        }
    }

    void changeUserPersonalInfo(UserPersonalDataRepresentation personalData, User existingUser) {
        // Name and email are left alone for external users, while company, role and the update
        // timestamp are written for every user.
        if (!existingUser.isExternal()) {
            existingUser.setFirstName(personalData.getFirstName());
            existingUser.setLastName(personalData.getLastName());
            existingUser.setEmail(personalData.getEmail());
        }
        existingUser.setCompany(personalData.getCompany());
        existingUser.setRole(personalData.getRole());
        existingUser.setUpdatedAt(Instant.now());
    }
}
