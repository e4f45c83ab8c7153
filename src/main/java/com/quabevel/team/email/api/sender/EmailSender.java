package com.quabevel.team.email.api.sender;

/**
 * A failed send can show up either as a false return or as a SendEmailException, so callers must
 * handle both.
 */
public interface EmailSender {

    /**
     * Sends email to plain recipients.
     *
     * @param emailMessageRepresentation the message that defines email.
     *
     * @return {@code true} if email successfully sent; {@code false} otherwise.
     *
     * @throws SendEmailException  if error occurred while sending the email.
     */
    boolean sendEmail(EmailMessageRepresentation emailMessageRepresentation) throws SendEmailException;
}
