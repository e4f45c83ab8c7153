/*
 * Guice module that provides the user repository and registers the other Jdbi-backed repositories.
 * Two singleton UserRepository bindings exist: one qualified with @TransactionScope and one
 * unqualified. Each wraps a JdbiUserRepository in CachedInMemoryUserRepository. The access-token,
 * temporary-token and API-key repositories are registered with the TransactionScope qualifier,
 * while the directory and group repositories are registered without it.
 */
package com.quabevel.team.user.di;

import com.quabevel.pro.jdbi.di.JdbiRepositoryFactory;
import com.quabevel.pro.jdbi.di.JdbiRepositoryModule;
import com.quabevel.pro.shared.api.CollectionFactory;
import com.quabevel.pro.tx.TransactionScope;
import com.quabevel.team.user.core.domain.model.identity.UserRepository;
import com.quabevel.team.user.infrastructure.ldap.JdbiUserDirectoryRepository;
import com.quabevel.team.user.infrastructure.persistence.CachedInMemoryUserRepository;
import com.quabevel.team.user.infrastructure.persistence.JdbiAccessTokenRepository;
import com.quabevel.team.user.infrastructure.persistence.JdbiApiKeyRepository;
import com.quabevel.team.user.infrastructure.persistence.JdbiGroupRepository;
import com.quabevel.team.user.infrastructure.persistence.JdbiTemporaryTokenRepository;
import com.quabevel.team.user.infrastructure.persistence.JdbiUserRepository;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;

import java.util.List;

public class TeamUserRepositoryModule extends AbstractModule {

    @TransactionScope
    @Provides
    @Singleton
    private UserRepository provideCachedTxUserRepository(@TransactionScope JdbiRepositoryFactory factory, CollectionFactory collectionFactory) {
        return new CachedInMemoryUserRepository(factory.create(JdbiUserRepository.class), collectionFactory);
    }

    @Provides
    @Singleton
    private UserRepository provideCachedUserRepository(JdbiUserRepository rep, CollectionFactory collectionFactory) {
        return new CachedInMemoryUserRepository(rep, collectionFactory);
    }

    @Provides
    @Singleton
    private JdbiUserRepository provideUserRepository(JdbiRepositoryFactory factory) {
        return factory.create(JdbiUserRepository.class);
    }

    @Override
    protected void configure() {
        // Passes TransactionScope.class as the first argument for the token and API-key
        // repositories; the second install omits it.
        install(new JdbiRepositoryModule(TransactionScope.class,
                List.of(JdbiAccessTokenRepository.class, JdbiTemporaryTokenRepository.class, JdbiApiKeyRepository.class)));

        install(new JdbiRepositoryModule(
                List.of(JdbiUserDirectoryRepository.class, JdbiGroupRepository.class)));
    }

}
