/*
 * Exposes the repository's list of valid token ids through the client-service interface used by
 * the session sweeper. Because the method is @Transactional, the read runs inside a transaction.
 */
package com.quabevel.team.user.core.application;

import com.quabevel.pro.tx.Transactional;
import com.quabevel.team.user.api.AccessTokenClientService;
import com.quabevel.team.user.core.domain.model.identity.AccessTokenRepository;

import jakarta.inject.Inject;

import java.util.Collection;

public class AccessTokenClientServiceImpl implements AccessTokenClientService {
    private final AccessTokenRepository accessTokenRepository;

    @Inject
    public AccessTokenClientServiceImpl(AccessTokenRepository accessTokenRepository) {
        this.accessTokenRepository = accessTokenRepository;
    }

    @Override
    @Transactional
    public Collection<String> listValidTokenIds() {
        return accessTokenRepository.listValidTokenIds();
    }
}
