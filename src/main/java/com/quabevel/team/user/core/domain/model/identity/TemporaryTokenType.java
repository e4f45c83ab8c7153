/*
 * Temporary token kinds; validate compares the token's kind against the expected one.
 */
package com.quabevel.team.user.core.domain.model.identity;

public enum TemporaryTokenType {
    PASSWORD_RESET
}
