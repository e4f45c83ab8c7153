/*
 * Sends a templated email through EmailClient using the stored server configuration. If the
 * configuration is missing or disabled, sendEmail logs a warning and returns false instead of
 * throwing. Otherwise the named template is rendered into plain and HTML bodies. These are
 * combined with the recipients and subject into an EmailMessage, which is then sent.
 */
package com.quabevel.team.email.core.sender;

import com.quabevel.team.email.api.sender.EmailMessageRepresentation;
import com.quabevel.team.email.api.sender.EmailSender;
import com.quabevel.team.email.api.sender.SendEmailException;
import com.quabevel.team.email.core.EmailClient;
import com.quabevel.team.email.core.EmailMessage;
import com.quabevel.team.email.core.config.domain.EmailServerConfigRepository;
import com.quabevel.team.email.core.config.domain.model.EmailServerConfig;

import jakarta.inject.Inject;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class EmailSenderImpl implements EmailSender {

    private final EmailClient emailClient;
    private final EmailServerConfigRepository repository;
    private final EmailTemplateProcessor emailTemplateProcessor;

    @Inject
    public EmailSenderImpl(
            final EmailClient emailClient,
            final EmailServerConfigRepository repository,
            final EmailTemplateProcessor emailTemplateProcessor
    ) {
        this.emailClient = emailClient;
        this.repository = repository;
        this.emailTemplateProcessor = emailTemplateProcessor;
    }

    @Override
    public boolean sendEmail(EmailMessageRepresentation emailMessage) throws SendEmailException {
        // The config is loaded on every send, so configuration changes apply to the next message.
        var configOpt = repository.get();
        if (configOpt.isEmpty()) {
            log.warn("Could not send email message because email server configuration is not found");
            return false;
        }
        EmailServerConfig config = configOpt.get();
        // A stored but disabled config is treated like a missing one: a warning is logged and
        // false is returned.
        if (!config.isEnabled()) {
            log.warn("Could not send email message because email server configuration is disabled");
            return false;
        }
        // Rendering happens only after both configuration checks pass.
        EmailTemplate template = emailTemplateProcessor.process(
                emailMessage.templateName(),
                emailMessage.templateData()
        );
        // A SendEmailException from the client propagates, so true is returned only when send
        // completes normally.
        emailClient.send(
                new EmailMessage(
                        emailMessage.recipients(),
                        emailMessage.subject(),
                        template.plainText(),
                        template.htmlText()
                ),
                config
        );
        return true;
    }
}
