/*
 * Rendered email bodies: the plain-text and HTML versions of one template.
 */
package com.quabevel.team.email.core.sender;

import javax.annotation.Nonnull;

public record EmailTemplate(
        @Nonnull String plainText,
        @Nonnull String htmlText
) {
}
