/*
 * Sends email and checks SMTP connectivity with Apache Commons Email, built from a stored server
 * configuration. Both paths share one builder that sets host, port, STARTTLS, sender and optional
 * credentials on a multipart/alternative message. Sending adds subject, recipients and non-blank
 * text and HTML parts, then sends. Testing only opens and closes a transport from that message's
 * mail session, so no email is delivered.
 */
package com.quabevel.team.email.infrastructure.mail;

import com.quabevel.team.email.api.config.TestEmailConnectionException;
import com.quabevel.team.email.api.sender.SendEmailException;
import com.quabevel.team.email.core.EmailClient;
import com.quabevel.team.email.core.EmailMessage;
import com.quabevel.team.email.core.config.domain.model.EmailServerConfig;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;

import org.apache.commons.mail.Email;
import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.MultiPartEmail;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApacheEmailClient implements EmailClient {

  private static final Logger log = LoggerFactory.getLogger(ApacheEmailClient.class);

  public static final String TEXT_PLAIN_CONTENT_TYPE = "text/plain; charset=UTF-8";
  public static final String HTML_CONTENT_TYPE = "text/html; charset=UTF-8";

  public static final String MULTIPART_ALTERNATIVE_TYPE = "alternative";

  /**
   * Any Commons Email failure, from building or sending, is rethrown as a SendEmailException
   * keeping the original message and cause.
   */
  @Override
  public void send(final EmailMessage emailMessage, final EmailServerConfig config) throws SendEmailException {
    try {
      Email email = composeNewEmail(emailMessage, config);
      email.send();
    } catch (EmailException e) {
      throw new SendEmailException(e.getMessage(), e);
    }
  }

  @Override
  public void test(final EmailServerConfig config) throws TestEmailConnectionException {
    // Declared outside the try so the finally block can close it even when connect fails.
    Transport transport = null;
    try {
      Session session = prepareEmail(config).getMailSession();
      transport = session.getTransport();
      // Credentials are passed to connect here regardless of the authentication flag, unlike the
      // send path.
      transport.connect(config.getHost(), config.getPort(), config.getUsername(), config.getPassword());
    } catch (MessagingException | EmailException e) {
      log.error(e.getMessage(), e);
      throw new TestEmailConnectionException(e.getMessage(), e);
    } finally {
      // A close failure is only logged, so it never replaces the connection error or turns a
      // successful test into a failure.
      if (transport != null) {
        try {
          transport.close();
        } catch (MessagingException e) {
          log.error(e.getMessage(), e);
        }
      }
    }
  }

  private static Email composeNewEmail(EmailMessage emailMessage, EmailServerConfig config) throws EmailException {
    MultiPartEmail email = prepareEmail(config);
    email.setSubject(emailMessage.subject());
    // All recipients go into the To header as one array.
    email.addTo(emailMessage.recipients().toArray(new String[0]));

    // Blank bodies are skipped, so a message with only HTML text gets a single HTML part.
    if (!emailMessage.plainText().isBlank()) {
      // Plain text is added before HTML because in multipart/alternative the later part is the
      // preferred rendering.
      email.addPart(emailMessage.plainText(), TEXT_PLAIN_CONTENT_TYPE);
    }

    if (!emailMessage.htmlText().isBlank()) {
      email.addPart(emailMessage.htmlText(), HTML_CONTENT_TYPE);
    }

    return email;
  }

  /**
   * Used by both send and test, so connection settings are applied identically in each.
   */
  private static MultiPartEmail prepareEmail(EmailServerConfig config) throws EmailException {
    MultiPartEmail email = new MultiPartEmail();
    email.setSubType(MULTIPART_ALTERNATIVE_TYPE);
    email.setHostName(config.getHost());
    email.setSmtpPort(config.getPort());
    email.setStartTLSEnabled(config.isStartTls());
    email.setFrom(config.getFromEmail());

    // Credentials are attached only when the config requires authentication.
    if (config.isAuthentication()) {
      email.setAuthentication(config.getUsername(), config.getPassword());
    }

    return email;
  }
}
