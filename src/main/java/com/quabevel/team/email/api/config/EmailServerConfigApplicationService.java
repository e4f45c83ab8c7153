/*
 * Contract for reading, saving and enabling the email server configuration, where test and
 * checkAvailability report failure through checked exceptions rather than return values.
 */
package com.quabevel.team.email.api.config;

import java.util.Optional;

public interface EmailServerConfigApplicationService {
    Optional<EmailServerConfigRepresentation> get();

    EmailServerConfigRepresentation save(EmailServerConfigRepresentation config);

    Optional<EmailServerConfigRepresentation> enable(boolean enabled);

    void test(EmailServerConfigRepresentation config) throws TestEmailConnectionException;

    void checkAvailability() throws CheckSmtpAvailabilityException;
}
