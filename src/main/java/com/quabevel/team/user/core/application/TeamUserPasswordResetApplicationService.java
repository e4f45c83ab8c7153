/*
 * Handles the password-reset flow through three calls. requestPasswordReset finds a user by email,
 * saves a reset token for them and publishes a TemporaryTokenCreatedEvent carrying the token id.
 * validatePasswordResetToken checks a token id without changing anything. resetUserPassword checks
 * the token again, sets the new password, marks the token used and cancels the user's other unused
 * reset tokens. Unknown, disabled or external users get no token, and the caller gets no error,
 * only a log entry.
 */
package com.quabevel.team.user.core.application;

import com.quabevel.pro.event.api.EventPublisher;
import com.quabevel.pro.id.api.IdGenerator;
import com.quabevel.pro.tx.TransactionScope;
import com.quabevel.pro.tx.Transactional;
import com.quabevel.pro.user.api.exceptions.TemporaryTokenInvalidException;
import com.quabevel.pro.user.api.exceptions.UserDoesNotExistException;
import com.quabevel.pro.validation.Validations;
import com.quabevel.team.user.api.UserPasswordResetApplicationService;
import com.quabevel.team.user.core.application.encryption.EncryptionService;
import com.quabevel.team.user.core.domain.model.identity.AccessTokenService;
import com.quabevel.team.user.core.domain.model.identity.TemporaryToken;
import com.quabevel.team.user.core.domain.model.identity.TemporaryTokenCreatedEvent;
import com.quabevel.team.user.core.domain.model.identity.TemporaryTokenRepository;
import com.quabevel.team.user.core.domain.model.identity.TemporaryTokenType;
import com.quabevel.team.user.core.domain.model.identity.User;
import com.quabevel.team.user.core.domain.model.identity.UserRepository;
import com.quabevel.team.user.core.domain.model.identity.UserStatus;

import jakarta.inject.Inject;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TeamUserPasswordResetApplicationService implements UserPasswordResetApplicationService {

    private static final Logger log = LoggerFactory.getLogger(TeamUserPasswordResetApplicationService.class);

    private final TemporaryTokenRepository temporaryTokenRepository;
    private final UserRepository userRepository;
    private final AccessTokenService accessTokenService;
    private final EncryptionService encryptionService;
    private final IdGenerator idGenerator;
    private final EventPublisher eventPublisher;
    private final TeamUserDisabledEmailNotifier userDisabledEmailNotifier;

    @Inject
    public TeamUserPasswordResetApplicationService(final TemporaryTokenRepository temporaryTokenRepository,
                                                   @TransactionScope final UserRepository userRepository,
                                                   final AccessTokenService accessTokenService,
                                                   final EncryptionService encryptionService,
                                                   final IdGenerator idGenerator, final EventPublisher eventPublisher,
                                                   final TeamUserDisabledEmailNotifier userDisabledEmailNotifier) {
        this.temporaryTokenRepository = temporaryTokenRepository;
        this.userRepository = userRepository;
        this.accessTokenService = accessTokenService;
        this.encryptionService = encryptionService;
        this.idGenerator = idGenerator;
        this.eventPublisher = eventPublisher;
        this.userDisabledEmailNotifier = userDisabledEmailNotifier;
    }

    @Override
    public void requestPasswordReset(final String username) {
        // The event is published only after the token method has returned with a saved token; an
        // empty result publishes nothing.
        createPasswordResetTemporaryToken(username).ifPresent(token -> {
            log.info("Password Reset TemporaryToken created for user: {}", username);
            eventPublisher.publish(new TemporaryTokenCreatedEvent(token.getId()));
        });
    }

    /**
     * Each refusal below returns empty instead of throwing, so the public call returns normally
     * whether the user is unknown, disabled or external.
     */
    @Transactional
    Optional<TemporaryToken> createPasswordResetTemporaryToken(final String username) {
        // the API asks for the user's email
        Validations.checkNonBlank(username, "Email must be provided.");
        Optional<User> byUserName = userRepository.getByEmail(username);
        if (byUserName.isEmpty()) {
            log.error("Attempt to request password reset for user which doesn't exist: `{}`", username);
            return Optional.empty();
        }
        User user = byUserName.get();
        // A disabled user gets a disabled-account notice labelled "Password Reset" instead of a
        // token.
        if (!user.isEnabled()) {
            log.error("Attempt to request password reset for disabled user: `{}`", username);
            userDisabledEmailNotifier.notifyAboutDisabledUserAccount(user, "Password Reset");
            return Optional.empty();
        }
        // This check comes after the enabled check, so a disabled external user still receives the
        // disabled-account notice.
        if (user.isExternal()) {
            log.error("Attempt to request password reset for external user: `{}`", username);
            return Optional.empty();
        }

        // The token stores the user's unique id rather than the email, and resetUserPassword later
        // loads the user by that id.
        TemporaryToken token = TemporaryToken.createPasswordResetToken(idGenerator.generate(), user.getUniqueId());
        temporaryTokenRepository.save(token);
        return Optional.of(token);
    }

    @Override
    @Transactional
    public void validatePasswordResetToken(final String tokenId) {
        Validations.checkNonBlank(tokenId, "Token must be provided.");
        validatedExistingToken(tokenId);
    }

    @Override
    @Transactional
    public void resetUserPassword(final String tokenId, final String password) {
        Validations.checkNonBlank(tokenId, "Token must be provided.");
        Validations.checkNonBlank(password, "Password must be provided.");

        // The token is checked again here, so a token that no longer passes validate is rejected
        // even if an earlier validatePasswordResetToken call succeeded.
        TemporaryToken token = validatedExistingToken(tokenId);
        User user = existingUserById(token.getUserId());

        user.setPassword(password, encryptionService, accessTokenService);
        // A status that demands a password change becomes CONFIRMED once the new password is set;
        // other statuses are left unchanged.
        if (user.getUserStatus().changePwdNeeded()) {
            user.setUserStatus(UserStatus.CONFIRMED);
        }
        userRepository.updateUserIdentity(user);

        // The user is saved first, then this token is saved as used, then every other unused
        // PASSWORD_RESET token of the same user is cancelled.
        temporaryTokenRepository.save(token.markAsUsed());
        temporaryTokenRepository.cancelUnusedTokens(user.getUniqueId(), TemporaryTokenType.PASSWORD_RESET);
    }

    /**
     * Throws TemporaryTokenInvalidException for an unknown id; for an existing token, validate
     * decides, given the expected PASSWORD_RESET type.
     */
    private TemporaryToken validatedExistingToken(String tokenId) {
        TemporaryToken token = temporaryTokenRepository.get(tokenId)
                .orElseThrow(() -> new TemporaryTokenInvalidException("Invalid token"));
        token.validate(TemporaryTokenType.PASSWORD_RESET);
        return token;
    }

    /**
     * Throws UserDoesNotExistException when no user has the token's user id.
     */
    private User existingUserById(String userId) {
        return userRepository.getByUserId(userId)
                .orElseThrow(() -> UserDoesNotExistException.userWithIdDoesNotExist(userId));
    }

}
