/*
 * Message handed to EmailSender: recipient addresses, subject line, and a named template with the
 * data that fills it.
 */
package com.quabevel.team.email.api.sender;

import java.util.Collection;
import java.util.Map;

import javax.annotation.Nonnull;

public record EmailMessageRepresentation(@Nonnull Collection<String> recipients,
                                         @Nonnull String subject,
                                         @Nonnull String templateName,
                                         @Nonnull Map<String, Object> templateData) { }
