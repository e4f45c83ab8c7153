/*
 * Abstraction over the mail transport: sends a prepared message with a given server configuration,
 * or tests connectivity with one.
 */
package com.quabevel.team.email.core;

import com.quabevel.team.email.api.config.TestEmailConnectionException;
import com.quabevel.team.email.api.sender.SendEmailException;
import com.quabevel.team.email.core.config.domain.model.EmailServerConfig;

public interface EmailClient {
    void send(EmailMessage message, EmailServerConfig config) throws SendEmailException;

    void test(EmailServerConfig config) throws TestEmailConnectionException;
}
