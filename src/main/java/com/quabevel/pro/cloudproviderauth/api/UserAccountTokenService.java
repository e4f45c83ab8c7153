/*
 * Declares the hook run when an object-store connection is deleted.
 */
package com.quabevel.pro.cloudproviderauth.api;

/** Tokens that users' cloud accounts granted to object-store connections. */
public interface UserAccountTokenService {
    void onConnectionDeleted(String connectionId);
}
