/*
 * Implements the token hook with nothing to do. Deleting a connection touches no state here,
 * because the class holds none and ignores the connection id.
 */
package com.quabevel.pro.cloudproviderauth.core;

import com.quabevel.pro.cloudproviderauth.api.UserAccountTokenService;

/**
 * The Pro edition signs in to cloud accounts only with the credentials kept in the connection itself, so no user
 * account token outlives a connection and there is nothing to remove when it is deleted.
 */
public class LocalUserAccountTokenService implements UserAccountTokenService {
    @Override
    public void onConnectionDeleted(final String connectionId) {
        // no tokens are stored apart from the connection
    }
}
