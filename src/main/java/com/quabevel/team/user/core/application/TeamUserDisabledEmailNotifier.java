/*
 * Emails a user that their account is disabled, filling a template with the user's full name, the
 * super user's email as the admin contact and the application name. The send is tried once; a
 * SendEmailException is logged and swallowed, so the caller carries on as if notified.
 */
package com.quabevel.team.user.core.application;

import com.quabevel.pro.common.appinfo.api.ApplicationInfoService;
import com.quabevel.team.email.api.sender.EmailMessageRepresentation;
import com.quabevel.team.email.api.sender.EmailSender;
import com.quabevel.team.email.api.sender.SendEmailException;
import com.quabevel.team.user.core.domain.model.identity.User;
import com.quabevel.team.user.core.domain.model.identity.UserRepository;

import jakarta.inject.Inject;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TeamUserDisabledEmailNotifier {

    private static final Logger log = LoggerFactory.getLogger(TeamUserDisabledEmailNotifier.class);

    private final EmailSender emailSender;
    private final UserRepository userRepository;
    private final ApplicationInfoService applicationInfoService;

    @Inject
    public TeamUserDisabledEmailNotifier(final EmailSender emailSender, final UserRepository userRepository,
            final ApplicationInfoService applicationInfoService) {
        this.emailSender = emailSender;
        this.userRepository = userRepository;
        this.applicationInfoService = applicationInfoService;
    }

    public void notifyAboutDisabledUserAccount(User user, String subject) {
        // The super user's address is read on every call and shown to the recipient as the
        // contact.
        var adminEmail = userRepository.getSuperUser().getEmail();
        var emailMessage = getEmailMessage(user, adminEmail, subject);
        try {
            // Only SendEmailException is caught, so a failed send does not break the calling flow
            // while other exceptions still propagate.
            emailSender.sendEmail(emailMessage);
        } catch (SendEmailException ex) {
            log.error("Failed to notify disabled user during reset password", ex);
        }
    }

    private EmailMessageRepresentation getEmailMessage(User user, String adminEmail, String subject) {
        var appName = applicationInfoService.getProduct().getAppName();
        // Map.of rejects null values, so a null subject, admin email or app name throws here; a
        // null name part is formatted as text, so first name "Ann" with no last name gives "Ann
        // null".
        var data = Map.<String, Object>of(
                "TITLE", subject,
                "PERSON_NAME", "%s %s".formatted(user.getFirstName(), user.getLastName()),
                "ADMIN_EMAIL", adminEmail,
                "APP_NAME", appName
        );
        // The mail goes only to the disabled user's own address, and the subject also fills the
        // template's TITLE value.
        return new EmailMessageRepresentation(
                List.of(user.getEmail()),
                subject,
                "com/quabevel/team/user/email/disabled-user-template",
                data
        );
    }
}
