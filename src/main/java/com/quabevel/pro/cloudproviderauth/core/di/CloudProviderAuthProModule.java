/*
 * Binds the token service used by the Pro edition.
 */
package com.quabevel.pro.cloudproviderauth.core.di;

import com.quabevel.pro.cloudproviderauth.api.UserAccountTokenService;
import com.quabevel.pro.cloudproviderauth.core.LocalUserAccountTokenService;
import com.google.inject.AbstractModule;
import com.google.inject.Scopes;

/** Cloud account sign-in of the Pro edition. */
public class CloudProviderAuthProModule extends AbstractModule {
    @Override
    protected void configure() {
        // The binding is a singleton, so one LocalUserAccountTokenService instance serves every
        // injection of UserAccountTokenService.
        bind(UserAccountTokenService.class).to(LocalUserAccountTokenService.class).in(Scopes.SINGLETON);
    }
}
