/*
 * Administrative operations on the single stored SMTP server configuration: reading it, saving it,
 * toggling it, testing a submitted configuration and checking the stored one. Representations are
 * converted by EmailServerConfigMapper. PasswordUtils strips the password from every returned
 * representation and restores the stored password when a request omits one. Saves go through one
 * private helper that persists and then publishes EmailServerConfigSavedEvent. Tests publish
 * EmailServerConfigTestedEvent with the outcome.
 */
package com.quabevel.team.email.core.config.application;

import static com.quabevel.pro.user.api.representations.UserRoleRepresentation.ADMIN;
import static com.quabevel.team.email.core.config.domain.ErrorMessages.MAIL_CHECK_AVAILABILITY_CONNECTION_FAILED;
import static com.quabevel.team.email.core.config.domain.ErrorMessages.MAIL_CHECK_AVAILABILITY_SMTP_IS_DISABLED;

import com.quabevel.pro.event.api.EventPublisher;
import com.quabevel.pro.tx.Transactional;
import com.quabevel.pro.user.api.CurrentUserProvider;
import com.quabevel.pro.user.api.RequiresPermissions;
import com.quabevel.team.email.api.config.CheckSmtpAvailabilityException;
import com.quabevel.team.email.api.config.EmailServerConfigApplicationService;
import com.quabevel.team.email.api.config.EmailServerConfigRepresentation;
import com.quabevel.team.email.api.config.TestEmailConnectionException;
import com.quabevel.team.email.core.EmailClient;
import com.quabevel.team.email.core.config.domain.EmailServerConfigRepository;
import com.quabevel.team.email.core.config.domain.event.EmailServerConfigSavedEvent;
import com.quabevel.team.email.core.config.domain.event.EmailServerConfigTestedEvent;
import com.quabevel.team.email.core.config.domain.model.EmailServerConfig;

import jakarta.inject.Inject;

import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class EmailServerConfigApplicationServiceImpl implements EmailServerConfigApplicationService {
    private final EmailServerConfigMapper mapper;
    private final EmailServerConfigRepository repository;
    private final EmailClient emailClient;
    private final CurrentUserProvider currentUserProvider;
    private final EventPublisher eventPublisher;

    @Inject
    public EmailServerConfigApplicationServiceImpl(
            final EmailServerConfigMapper mapper,
            final EmailServerConfigRepository repository,
            final EmailClient emailClient,
            final CurrentUserProvider currentUserProvider,
            final EventPublisher eventPublisher
    ) {
        this.mapper = mapper;
        this.repository = repository;
        this.emailClient = emailClient;
        this.currentUserProvider = currentUserProvider;
        this.eventPublisher = eventPublisher;
    }

    @Transactional
    @RequiresPermissions(roles = ADMIN)
    @Override
    public Optional<EmailServerConfigRepresentation> get() {
        // Empty when nothing is stored; otherwise the stored config is returned with its password
        // nulled.
        return repository.get().map(mapper::fromDomain).map(PasswordUtils::filterPassword);
    }

    @Transactional
    @RequiresPermissions(roles = ADMIN)
    @Override
    public EmailServerConfigRepresentation save(EmailServerConfigRepresentation dto) {
        // A null password in the request means the saved one is kept; with no stored config the
        // request is used as sent.
        EmailServerConfigRepresentation newConfig = repository.get()
                .map(loaded -> PasswordUtils.addBackPasswordIfNeeded(dto, loaded))
                .orElse(dto);
        EmailServerConfig emailServerConfig = mapper.toDomain(newConfig);
        save(emailServerConfig);
        // The response is rebuilt from the saved domain object and never carries the password.
        return PasswordUtils.filterPassword(mapper.fromDomain(emailServerConfig));
    }

    @Transactional
    @RequiresPermissions(roles = ADMIN)
    @Override
    public Optional<EmailServerConfigRepresentation> enable(boolean enable) {
        // Returns empty without saving when no config is stored; only the enabled flag of the
        // loaded config changes.
        return repository.get().map(c -> {
            c.setEnabled(enable);
            save(c);
            return PasswordUtils.filterPassword(mapper.fromDomain(c));
        });
    }

    private void save(EmailServerConfig c) {
        repository.save(c);
        // Runs after the repository save, so the event is published only when the save call
        // returned normally.
        eventPublisher.publish(new EmailServerConfigSavedEvent(currentUserProvider.existingCurrentUserId()));
    }

    @Transactional
    @RequiresPermissions(roles = ADMIN)
    @Override
    public void test(final EmailServerConfigRepresentation config) throws TestEmailConnectionException {
        // Read before the test so the success and failure events carry the same user id.
        var userId = currentUserProvider.existingCurrentUserId();
        // Lets an admin test an edited form without retyping the password; nothing here is
        // persisted.
        var configToTest = repository.get()
                .map(loaded -> PasswordUtils.addBackPasswordIfNeeded(config, loaded))
                .orElse(config);
        try {
            emailClient.test(mapper.toDomain(configToTest));
            eventPublisher.publish(new EmailServerConfigTestedEvent(userId, true));
        } catch (TestEmailConnectionException e) {
            eventPublisher.publish(new EmailServerConfigTestedEvent(userId, false));
            // The failure event is published before rethrowing; other exception types pass through
            // without any event.
            throw e;
        }
    }

    @Transactional
    @RequiresPermissions(roles = ADMIN)
    @Override
    public void checkAvailability() throws CheckSmtpAvailabilityException {
        Optional<EmailServerConfig> config = repository.get();
        // Tests the stored config, not a submitted one; a missing config and a disabled one both
        // yield the same disabled message.
        if (config.isEmpty() || !config.get().isEnabled()) {
            throw new CheckSmtpAvailabilityException(MAIL_CHECK_AVAILABILITY_SMTP_IS_DISABLED);
        }
        try {
            emailClient.test(config.get());
        } catch (TestEmailConnectionException e) {
            log.info("Test connection to email server failed", e);
            // The caller gets only the message text; the underlying cause appears only in the info
            // log.
            throw new CheckSmtpAvailabilityException(MAIL_CHECK_AVAILABILITY_CONNECTION_FAILED);
        }
    }
}
