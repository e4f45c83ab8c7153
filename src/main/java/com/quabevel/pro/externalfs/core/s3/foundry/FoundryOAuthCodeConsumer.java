/*
 * Forwards each OAuth redirect result, success or failure wrapped in a Try, to
 * FoundryAuthorization under its state value, so the sign-in that issued that state can go on.
 * platformCode ties this consumer to Foundry's redirects.
 */
package com.quabevel.pro.externalfs.core.s3.foundry;

import com.quabevel.pro.cloudproviderauth.api.OAuthCodeConsumer;
import com.google.inject.Inject;

import io.vavr.control.Try;

/**
 * Hands the codes that arrive at the Foundry OAuth redirect to the waiting sign-in.
 */
public class FoundryOAuthCodeConsumer implements OAuthCodeConsumer {

    private final FoundryAuthorization authorization;

    @Inject
    public FoundryOAuthCodeConsumer(FoundryAuthorization authorization) {
        this.authorization = authorization;
    }

    @Override
    public String platformCode() {
        return FoundryAuthorization.OAUTH_PLATFORM_CODE;
    }

    @Override
    public void consume(String state, Try<String> code) {
        authorization.addNewCode(state, code);
    }
}
