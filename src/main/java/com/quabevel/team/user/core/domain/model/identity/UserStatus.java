/*
 * Account states; changePwdNeeded is true for REGISTERED and FORCE_RESET_PASSWORD and false for
 * CONFIRMED.
 */
package com.quabevel.team.user.core.domain.model.identity;

public enum UserStatus {
    REGISTERED, FORCE_RESET_PASSWORD, CONFIRMED;

    public boolean changePwdNeeded() {
        return switch (this) {
            case FORCE_RESET_PASSWORD, REGISTERED -> true;
            default -> false;
        };
    }

    /**
     * valueOf throws IllegalArgumentException on an unknown name and NullPointerException on null.
     */
    public static boolean changePwdNeeded(final String name) {
        return UserStatus.valueOf(name).changePwdNeeded();
    }
}
