/*
 * Outcome of a save: newly created, existing one changed, or unchanged.
 */
package com.quabevel.team.user.core.application;

public enum SavingEntityResult {
    CREATED, UPDATED, UNMODIFIED
}
