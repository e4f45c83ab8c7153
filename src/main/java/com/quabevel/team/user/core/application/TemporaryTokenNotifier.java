/*
 * Sends the email for a newly created temporary token and records the outcome on the token. notify
 * loads the token by id, then loads its user through the client service, builds the message and
 * sends it. The token is then saved back as notification sent or notification failed. There are
 * two exceptions: an unknown token id is only logged, and a token type with no email template
 * throws IllegalArgumentException, which is not caught, so that token is not updated.
 */
package com.quabevel.team.user.core.application;

import com.quabevel.pro.common.appinfo.api.ApplicationInfoService;
import com.quabevel.pro.tx.Transactional;
import com.quabevel.pro.user.api.UserClientService;
import com.quabevel.pro.user.api.representations.UserPersonalDataRepresentation;
import com.quabevel.pro.user.api.representations.UserRepresentation;
import com.quabevel.team.email.api.sender.EmailMessageRepresentation;
import com.quabevel.team.email.api.sender.EmailSender;
import com.quabevel.team.email.api.sender.SendEmailException;
import com.quabevel.team.user.core.domain.model.identity.TemporaryToken;
import com.quabevel.team.user.core.domain.model.identity.TemporaryTokenRepository;
import com.quabevel.team.user.core.domain.model.identity.TemporaryTokenType;
import com.google.inject.name.Named;

import jakarta.inject.Inject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TemporaryTokenNotifier {

    private static final Logger log = LoggerFactory.getLogger(TemporaryTokenNotifier.class);

    private final TemporaryTokenRepository temporaryTokenRepository;
    private final UserClientService userClientService;
    private final ApplicationInfoService applicationInfoService;
    private final EmailSender emailSender;
    /**
     * Base address used to build the reset link, and passed to the template as APP_BASE_URL.
     */
    private final String publicUrl;

    @Inject
    public TemporaryTokenNotifier(TemporaryTokenRepository temporaryTokenRepository,
            UserClientService userClientService,
            ApplicationInfoService applicationInfoService,
            EmailSender emailSender,
            @Named("publicUrl") String publicUrl) {
        this.temporaryTokenRepository = temporaryTokenRepository;
        this.userClientService = userClientService;
        this.applicationInfoService = applicationInfoService;
        this.emailSender = emailSender;
        this.publicUrl = publicUrl;
    }

    @Transactional
    public void notify(final String tokenId) {
        // The unknown-token branch logs without the id and saves nothing.
        temporaryTokenRepository.get(tokenId).ifPresentOrElse(
                this::notifyForToken,
                () -> log.error("Attempt to handle TemporaryTokenCreatedEvent event with unknown token id")
        );
    }

    // ----------------------------------
    // PRIVATE
    // ----------------------------------

    private void notifyForToken(TemporaryToken token) {
        // A token whose user cannot be found is marked notification failed rather than throwing.
        userClientService.getUser(token.getUserId()).ifPresentOrElse(
                user -> notifyForUser(user, token),
                () -> {
                    log.error("Failed to notify, no user associated with Token: {}", token);
                    temporaryTokenRepository.save(token.markAsNotificationFailed());
                }
        );
    }

    private void notifyForUser(UserRepresentation user, TemporaryToken token) {
        try {
            // Only SendEmailException is caught here; a false return from the sender is handled
            // inside notifyViaEmail.
            notifyViaEmail(user, token);
        } catch (SendEmailException e) {
            log.error("Failed to notify", e);
            temporaryTokenRepository.save(token.markAsNotificationFailed());
        }
    }

    private void notifyViaEmail(UserRepresentation user, TemporaryToken token) throws SendEmailException {
        EmailMessageRepresentation emailMessage = creteEmailMessage(user, token);
        // Both outcomes save the token with a new notification state, so a failed send is recorded
        // just like a send that threw.
        boolean sent = emailSender.sendEmail(emailMessage);
        if (sent) {
            log.info("Successfully notified user '{}' via email, type: {}", user.getUsername(), token.getTokenType());
            temporaryTokenRepository.save(token.markAsNotificationSent());
        } else {
            log.error("Failed to notify user '{}' via email, type: {}", user.getUsername(), token.getTokenType());
            temporaryTokenRepository.save(token.markAsNotificationFailed());
        }
    }

    private EmailMessageRepresentation creteEmailMessage(UserRepresentation user, TemporaryToken token) {
        if (token.getTokenType() == TemporaryTokenType.PASSWORD_RESET) {
            UserPersonalDataRepresentation personalData = user.getPersonalData();
            String appName = applicationInfoService.getProduct().getAppName();
            // The token id is URL-encoded before it goes into the link: with publicUrl P and token
            // id a/b, the link is P/reset-password?token=a%2Fb. Map.of rejects null values, so a
            // null app name fails here.
            Map<String, Object> data = Map.of(
                    "TITLE", "Password Reset",
                    "APP_NAME", appName,
                    "PERSON_NAME", "%s %s".formatted(personalData.getFirstName(), personalData.getLastName()),
                    "RESET_PWD_LINK", "%s/reset-password?token=%s"
                            .formatted(publicUrl, URLEncoder.encode(token.getId(), StandardCharsets.UTF_8)),
                    "APP_BASE_URL", publicUrl
            );
            // The recipient is the email from the user's personal data, not the username.
            return new EmailMessageRepresentation(
                    List.of(personalData.getEmail()),
                    "Password Reset",
                    "com/quabevel/team/user/email/user-reset-pwd-template",
                    data
            );
        }
        throw new IllegalArgumentException(
                String.format("%s type is not supported for email notification", token.getTokenType())
        );
    }

}
