/*
 * Ways to react when the seat limit is exceeded: throw, or disable.
 */
package com.quabevel.team.user.core.application;

public enum SeatsLimitExceededStrategy {
    THROW, DISABLE
}
