package com.quabevel.team.user.api;

import java.util.Collection;

/**
 * Only token identifiers pass through this interface, never token values.
 */
public interface AccessTokenClientService {

    /**
     * Returns the identifiers of access tokens that are still considered valid.
     *
     * @return the valid token identifiers
     */
    Collection<String> listValidTokenIds();
}
