/*
 * Holds one user identity and keeps the rules for changing its password. All three public password
 * methods go through applyPassword, which validates, encrypts and stamps updatedAt, and then
 * revoke tokens through the AccessTokenService they are given. changePassword and resetPassword
 * first refuse external users. The services come in with each call, so the entity holds no
 * reference to them.
 */
package com.quabevel.team.user.core.domain.model.identity;

import com.quabevel.pro.user.api.exceptions.OperationNotAllowedException;
import com.quabevel.pro.user.api.exceptions.UserValidationException;
import com.quabevel.team.user.core.Messages;
import com.quabevel.team.user.core.application.UserValidator;
import com.quabevel.team.user.core.application.encryption.EncryptionService;

import java.time.Instant;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.jdbi.v3.core.mapper.Nested;

/**
 * A user identity as stored in team_user_identity. The password and salt columns map to the nested
 * encryptedPassword.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class User {
    private String uniqueId;
    private String firstName;
    private String lastName;
    private String username;
    private String email;
    private String company;
    private String role;
    @Nested
    private EncryptedPassword encryptedPassword;
    private UserStatus userStatus;
    private Instant createdAt;
    private Instant updatedAt;
    private UserRole userRole;
    private boolean enabled;
    private boolean external;
    private boolean deleted;
    private Instant lastLoginAt;

    /**
     * Leaves deleted false and lastLoginAt null, the two fields this constructor does not take.
     */
    @SuppressWarnings("ParameterNumber")
    public User(String uniqueId, String firstName, String lastName, String username, String email, String company,
                String role, EncryptedPassword encryptedPassword, UserStatus userStatus, Instant createdAt,
                Instant updatedAt, UserRole userRole, boolean enabled, boolean external) {
        this(uniqueId, firstName, lastName, username, email, company, role, encryptedPassword, userStatus, createdAt,
                updatedAt, userRole, enabled, external, false, null);
    }

    public boolean isAdmin() {
        return userRole == UserRole.ADMIN;
    }

    /**
     * Sets a new password and revokes every token of the user, so sessions opened with the old one end.
     */
    public void setPassword(String password, EncryptionService encryptionService,
                            AccessTokenService accessTokenService) {
        applyPassword(password, encryptionService);
        // A user without a uniqueId gets the new password with no token revocation, since tokens
        // are removed by that id.
        if (uniqueId != null) {
            accessTokenService.removeAllUserTokens(uniqueId);
        }
    }

    /**
     * The user's own change: the current password must match and the new one must differ. The
     * token the change is made with stays valid; without one every token is revoked.
     */
    public void changePassword(String currentPassword, String newPassword, String tokenId,
                               EncryptionService encryptionService, AccessTokenService accessTokenService) {
        checkNotExternal();
        // A user with no stored password fails here too, with the same message as a wrong current
        // password.
        if (currentPassword == null || encryptedPassword == null || encryptedPassword.getPassword() == null
                || !encryptionService.passwordsMatch(encryptedPassword, currentPassword)) {
            throw new UserValidationException(Messages.PWD_IS_NOT_CONFIRMED);
        }
        // A null new password skips this check and is left to UserValidator, which runs only after
        // the current password has been confirmed.
        if (newPassword != null && encryptionService.passwordsMatch(encryptedPassword, newPassword)) {
            throw new UserValidationException(Messages.PWD_IS_NOT_UNCHANGED);
        }
        // The password is replaced before any token is removed, so a failing validation leaves
        // both the password and the sessions as they were.
        applyPassword(newPassword, encryptionService);
        if (tokenId == null) {
            accessTokenService.removeAllUserTokens(uniqueId);
        } else {
            // Keeps the token the change was made with, so the caller's session survives while
            // every other one ends.
            accessTokenService.removeAllUserTokensExcept(uniqueId, tokenId);
        }
    }

    /** An admin's reset: no current password is asked for. */
    public void resetPassword(String newPassword, EncryptionService encryptionService,
                              AccessTokenService accessTokenService) {
        checkNotExternal();
        // Goes through setPassword, so every token of the user is revoked, including the admin's
        // own if admins reset their own password.
        setPassword(newPassword, encryptionService, accessTokenService);
    }

    private void applyPassword(String password, EncryptionService encryptionService) {
        UserValidator.validatePassword(password);
        this.encryptedPassword = encryptionService.encryptedPassword(password);
        this.updatedAt = Instant.now();
    }

    private void checkNotExternal() {
        // the directory owns the passwords of external users
        if (external) {
            throw new OperationNotAllowedException(Messages.CHANGE_PWD_EXTERNAL_USER);
        }
    }
}
