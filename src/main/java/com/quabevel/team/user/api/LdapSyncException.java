/*
 * Unchecked exception for failures while syncing with the directory; it carries only a message.
 */
package com.quabevel.team.user.api;

public class LdapSyncException extends RuntimeException {
    public LdapSyncException(String message) {
        super(message);
    }
}
