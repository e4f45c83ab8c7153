/*
 * Message ready for transport: the recipient addresses, the subject, and both plain-text and HTML
 * bodies.
 */
package com.quabevel.team.email.core;

import java.util.Collection;

import javax.annotation.Nonnull;

public record EmailMessage(
        @Nonnull Collection<String> recipients,
        @Nonnull String subject,
        @Nonnull String plainText,
        @Nonnull String htmlText
) {}
