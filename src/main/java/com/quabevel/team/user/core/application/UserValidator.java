/*
 * Provides static checks on user input, each of which throws UserValidationException with one of
 * the public messages. validateUserRepresentation checks the object, then the username, then hands
 * the password to validatePassword, so the first failing check decides the message.
 */
package com.quabevel.team.user.core.application;

import com.quabevel.pro.user.api.exceptions.UserValidationException;
import com.quabevel.pro.user.api.representations.UserRepresentation;
import com.google.common.base.Strings;

public final class UserValidator {
    private UserValidator() {
    }

    public static final String PASSWORD_SHOULD_BE_PROVIDED_MSG = "Password should be provided.";
    public static final String USER_REPRESENTATION_SHOULD_NOT_BE_NULL_MSG = "User representation should not be null.";
    public static final String USERNAME_SHOULD_BE_PROVIDED = "Username should be provided.";
    private static final int MIN_PASSWORD_LENGTH = 8;
    /**
     * Built from MIN_PASSWORD_LENGTH, so the message reads "at least 8 characters".
     */
    public static final String PASSWORD_VALIDATION_FAILED_MSG = String.format("Password should be at least %s characters long.", MIN_PASSWORD_LENGTH);

    public static void validatePassword(String password) {
        // Only null or "" fail this check; a whitespace-only password goes on to the length check.
        if (Strings.isNullOrEmpty(password)) {
            throw new UserValidationException(PASSWORD_SHOULD_BE_PROVIDED_MSG);
        }

        // Length counts chars: 7 characters fail and 8 pass, and eight spaces also pass.
        if (password.length() < MIN_PASSWORD_LENGTH) {
            throw new UserValidationException(PASSWORD_VALIDATION_FAILED_MSG);
        }
    }

    /**
     * Package-private, so only code in this package can call it; the username check accepts a
     * whitespace-only name.
     */
    static void validateUserRepresentation(UserRepresentation userRepresentation) {
        if (userRepresentation == null) {
            throw new UserValidationException(USER_REPRESENTATION_SHOULD_NOT_BE_NULL_MSG);
        }
        if (Strings.isNullOrEmpty(userRepresentation.getUsername())) {
            throw new UserValidationException(USERNAME_SHOULD_BE_PROVIDED);
        }
        validatePassword(userRepresentation.getPassword());
    }
}
