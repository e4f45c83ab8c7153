/*
 * Creates the built-in super-user account, which is always stored under SUPER_USER_ID, and resets
 * its password. registerSuperUser refuses when a user with that id already exists, then builds a
 * confirmed, enabled admin user and creates it. resetPasswordForSuperUser loads that same user,
 * sets the new password and updates the record. Both methods are @Transactional and use the
 * transaction-scoped repository. Passwords always go through User.setPassword together with the
 * encryption and access-token services.
 */
package com.quabevel.team.user.core.application;

import com.quabevel.pro.tx.TransactionScope;
import com.quabevel.pro.tx.Transactional;
import com.quabevel.team.user.api.SuperUserApplicationService;
import com.quabevel.team.user.core.application.encryption.EncryptionService;
import com.quabevel.team.user.core.domain.model.identity.AccessTokenService;
import com.quabevel.team.user.core.domain.model.identity.User;
import com.quabevel.team.user.core.domain.model.identity.UserRepository;
import com.quabevel.team.user.core.domain.model.identity.UserRole;
import com.quabevel.team.user.core.domain.model.identity.UserStatus;

import jakarta.inject.Inject;

import java.time.Instant;

public class TeamSuperUserApplicationService implements SuperUserApplicationService {
    /**
     * The fixed id under which the super user is created and looked up.
     */
    public static final String SUPER_USER_ID = "da7re4af-1aad-182a-a8be-b3e75hr59ed1";
    private final UserRepository userRepository;
    private final AccessTokenService accessTokenService;
    private final EncryptionService encryptionService;

    @Inject
    public TeamSuperUserApplicationService(@TransactionScope UserRepository userRepository,
                                           AccessTokenService accessTokenService,
                                           EncryptionService encryptionService) {
        this.userRepository = userRepository;
        this.accessTokenService = accessTokenService;
        this.encryptionService = encryptionService;
    }

    @Override
    @Transactional
    public void registerSuperUser(String username, String password) {
        // The check is keyed by id, not username, so a second registration with a different
        // username still fails. The message names the username already stored.
        userRepository.getByUserId(SUPER_USER_ID).ifPresent(u -> {
            throw new IllegalStateException(String.format(
                "Superuser with username \"%s\" is already registered in the system", u.getUsername()));
        });
        User user = new User();
        user.setUniqueId(SUPER_USER_ID);
        user.setUsername(username);
        // The password is handed to User together with the encryption and token services rather
        // than assigned directly.
        user.setPassword(password, encryptionService, accessTokenService);
        user.setUserStatus(UserStatus.CONFIRMED);
        user.setEmail("admin@email.com");
        // Both the role string and the UserRole enum are set to admin.
        user.setRole("admin");
        // Instant.now() is called separately for the two timestamps, so they can differ slightly.
        user.setCreatedAt(Instant.now());
        user.setUpdatedAt(Instant.now());
        user.setUserRole(UserRole.ADMIN);
        user.setEnabled(true);

        userRepository.createUserIdentity(user);
    }

    @Override
    @Transactional
    public void resetPasswordForSuperUser(String password) {
        // Resetting before registration fails with IllegalStateException.
        User user = userRepository.getByUserId(SUPER_USER_ID).orElseThrow(() -> {
            throw new IllegalStateException("Superuser is not registered");
        });

        user.setPassword(password, encryptionService, accessTokenService);
        // Updates the existing record rather than creating a new one.
        userRepository.updateUserIdentity(user);
    }
}
