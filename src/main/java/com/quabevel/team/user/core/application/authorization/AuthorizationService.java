/*
 * Resolves the role of the currently authenticated user for permission checks. It takes the
 * authenticated user id from AuthContext, loads that user, and maps the stored role to its API
 * representation.
 */
package com.quabevel.team.user.core.application.authorization;

import com.quabevel.pro.user.api.representations.UserRoleRepresentation;
import com.quabevel.team.user.core.application.UserMapper;
import com.quabevel.team.user.core.domain.model.AuthContext;
import com.quabevel.team.user.core.domain.model.identity.User;
import com.quabevel.team.user.core.domain.model.identity.UserRepository;

import jakarta.inject.Inject;

public class AuthorizationService {

    private final AuthContext authContext;

    private final UserRepository userRepository;

    private final UserMapper userMapper;

    @Inject
    public AuthorizationService(AuthContext authContext, UserRepository userRepository, UserMapper userMapper) {
        this.authContext = authContext;
        this.userRepository = userRepository;
        this.userMapper = userMapper;
    }

    /**
     * Returns null when no stored user matches the authenticated id, so callers compare roles
     * against null rather than getting an Optional.
     */
    UserRoleRepresentation userRole() {
        return userRepository.getByUserId(authContext.authenticatedUser())
                .map(User::getUserRole)
                .map(userMapper::toRepresentation)
                .orElse(null);
    }
}
