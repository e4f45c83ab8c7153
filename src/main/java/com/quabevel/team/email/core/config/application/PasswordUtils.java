/*
 * Hides the SMTP password from outgoing representations and refills it from the stored config when
 * a request sends none.
 */
package com.quabevel.team.email.core.config.application;

import com.quabevel.team.email.api.config.EmailServerConfigRepresentation;
import com.quabevel.team.email.core.config.domain.model.EmailServerConfig;

final class PasswordUtils {
    private PasswordUtils() {
    }

    /**
     * Callers must use the returned value, whose password is set to null through withPassword.
     */
    static EmailServerConfigRepresentation filterPassword(EmailServerConfigRepresentation original) {
        return original.withPassword(null);
    }

    static EmailServerConfigRepresentation addBackPasswordIfNeeded(EmailServerConfigRepresentation original,
                                                                   EmailServerConfig loaded) {
        // if no new password is sent, use the previously saved one
        if (original.password() == null) {
            // Example: a stored password exists and the request password is null, so the result
            // carries the stored one. A non-null request password always wins.
            return original.withPassword(loaded.getPassword());
        } else {
            return original;
        }
    }
}
