/*
 * Guice module that binds the super-user application service to its team implementation, together
 * with singleton token and encryption services, on top of the user repositories installed from
 * TeamUserRepositoryModule.
 */
package com.quabevel.team.user.di;

import com.quabevel.team.user.api.SuperUserApplicationService;
import com.quabevel.team.user.core.application.TeamSuperUserApplicationService;
import com.quabevel.team.user.core.application.encryption.EncryptionService;
import com.quabevel.team.user.core.domain.model.identity.AccessTokenService;
import com.quabevel.team.user.core.domain.model.identity.JwtSecret;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Scopes;
import com.google.inject.Singleton;

import java.nio.charset.StandardCharsets;

public class TeamSuperUserModule extends AbstractModule {

    /**
     * Raw secret string; it is only turned into key bytes by jwtSecretKey.
     */
    private final String jwtSecret;

    public TeamSuperUserModule(final String jwtSecret) {
        this.jwtSecret = jwtSecret;
    }

    @Provides
    @Singleton
    public JwtSecret jwtSecretKey() {
        // The string is encoded as UTF-8 bytes. @Singleton builds the key once per injector and
        // shares it with every injection of JwtSecret.
        return new JwtSecret(jwtSecret.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    protected void configure() {
        install(new TeamUserRepositoryModule());

        bind(SuperUserApplicationService.class).to(TeamSuperUserApplicationService.class).in(Scopes.SINGLETON);
        // These are untargeted bindings: each concrete class is bound to itself only so that it
        // gets singleton scope.
        bind(AccessTokenService.class).in(Scopes.SINGLETON);
        bind(EncryptionService.class).in(Scopes.SINGLETON);
    }

}
