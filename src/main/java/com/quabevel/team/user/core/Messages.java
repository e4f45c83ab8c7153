/*
 * Holds the fixed user-facing texts and small String.format builders used when user, group,
 * password, token and license checks fail, so every caller raises or shows the same wording. The
 * constants are plain literals. Each construct method inserts one value into a template and
 * returns a new string. Nothing here keeps state.
 */
package com.quabevel.team.user.core;

public final class Messages {

    /**
     * The super-user texts pair with guards that stop the built-in account from being edited,
     * removed or losing its Admin role.
     */
    public static final String SUPER_USER_CANNOT_BE_MODIFIED = "Super user cannot be modified";
    public static final String SUPER_USER_CANNOT_BE_REMOVED = "Super user cannot be removed";

    public static final String NO_USER_AUTHENTICATED = "No user authenticated";
    public static final String USERNAME_MUST_BE_PROVIDED = "Username must be provided.";
    public static final String EMAIL_MUST_BE_PROVIDED = "Email must be provided.";
    public static final String TOKEN_MUST_BE_PROVIDED = "Token must be provided.";
    public static final String PASSWORD_MUST_BE_PROVIDED = "Password must be provided.";
    /**
     * Shown to an account that exists but has been disabled, as distinct from the
     * invalid-credentials text.
     */
    public static final String USER_ACCOUNT_IS_DISABLED = "Your account has been deactivated. Please contact administrator.";
    public static final String PSWORD_MUST_BE_PROVIDED = "Password must be provided";
    public static final String USER_INVALID_CREDENTIALS = "Invalid credentials";
    public static final String SUPER_USER_CANNOT_BE_DOWNGRADED = "Cannot revoke Admin role from Super user";
    public static final String LICENSE_SEAT_LIMIT_EXCEEDED = "You have reached your seat limit. Consider purchasing more seats.";
    public static final String CHANGE_PWD_EXTERNAL_USER = "To change your password, please contact your system administrator";
    public static final String PWD_IS_NOT_CONFIRMED = "The current password is not confirmed";
    public static final String PWD_IS_NOT_UNCHANGED = "The password is unchanged";

    public static final String GROUP_NAME_MUST_BE_PROVIDED = "Group Name must be provided";
    public static final String GROUP_EXTERNAL_UPDATE = "Group synchronized from external user directory or saml cannot be updated";

    public static final String INVALID_TOKEN = "Invalid token";
    public static final String TOKEN_EXPIRED = "Token expired";

    public static final String USER_DELETED_NOTIFICATION_MESSAGE = "User has been deleted";

    public static final String CONSUMER_CANNOT_BE_UPGRADED = "Consumers cannot be upgraded to any role with more permissions";

    public static String constructErrorUserWithEmailAlreadyExist(String email) {
        return String.format("User with given email already registered: %s", email);
    }

    public static String constructErrorUserWithUsernameAlreadyExist(String username) {
        return String.format("User with given username already registered: %s", username);
    }

    /**
     * The original error text is followed by one space and the contact sentence, so "Sync failed."
     * becomes "Sync failed. Please contact your system administrator."
     */
    public static String constructLdapSyncExceptionError(String originalError) {
        return String.format("%s Please contact your system administrator.", originalError);
    }

    public static String constructExternalUserExceptionError(String originalError) {
        return String.format("%s Please contact your system administrator.", originalError);
    }

    public static String constructErrorGroupWithNameAlreadyExist(String name) {
        return String.format("Group with given name already exists: %s", name);
    }

    public static String constructErrorGroupWithIdDoesNotExist(String id) {
        return String.format("Group with given ID does not exist: %s", id);
    }

    public static String constructErrorGroupUserWithIdDoesNotExist(String id) {
        return String.format("User with given ID does not exist: %s", id);
    }

    /**
     * The int is formatted through %s, so a length of 50 gives "Group Name cannot be longer than
     * 50 characters".
     */
    public static String constructErrorGroupNameMaxLength(int length) {
        return String.format("Group Name cannot be longer than %s characters", length);
    }

    /**
     * A private constructor and a final class mean the type only serves its static members and
     * cannot be instantiated.
     */
    private Messages() {}
}
