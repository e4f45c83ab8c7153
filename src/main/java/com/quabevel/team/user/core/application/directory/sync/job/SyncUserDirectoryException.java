/*
 * Unchecked exception for sync failures, with one factory per failure kind so that messages stay
 * uniform.
 */
package com.quabevel.team.user.core.application.directory.sync.job;

public class SyncUserDirectoryException extends RuntimeException {

    private static final long serialVersionUID = 7756885804527015334L;


    public SyncUserDirectoryException(String message) {
        super(message);
    }

    public SyncUserDirectoryException(String message, Throwable cause) {
        super(message, cause);
    }

    public static SyncUserDirectoryException noUserDirectory() {
        return new SyncUserDirectoryException(
            "Could not instantiate Sync LDAP job: LDAP Configuration is missing or disabled"
        );
    }

    /**
     * The caller's details are put after the colon, for example "timeout" gives "...remote LDAP
     * Configuration: timeout".
     */
    public static SyncUserDirectoryException connectionToUserDirectoryFailed(String details) {
        return new SyncUserDirectoryException(
            String.format("Could not establish connection to remote LDAP Configuration: %s", details)
        );
    }

    /**
     * Keeps t as the cause. If t has no message, String.format prints the text "null" after the
     * colon.
     */
    public static SyncUserDirectoryException syncWithUserDirectoryFailed(Throwable t) {
        return new SyncUserDirectoryException(
            String.format("Sync with remote LDAP Configuration failed: %s", t.getMessage()),
            t
        );
    }

    public static SyncUserDirectoryException syncStrategyUndetermined() {
        return new SyncUserDirectoryException("Could not determine the strategy to sync with LDAP Configuration");
    }

    /**
     * Like syncWithUserDirectoryFailed, this keeps the cause and copies its message, which may
     * print as "null".
     */
    public static SyncUserDirectoryException saveSyncedDataFailed(Throwable t) {
        return new SyncUserDirectoryException(
            String.format("Saving synced data from LDAP Configuration failed: %s", t.getMessage()),
            t
        );
    }
}
