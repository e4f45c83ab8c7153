/*
 * Guice wiring for permissions: makes the JDBI permission repository available and binds the
 * service interface to its database implementation.
 */
package com.quabevel.pro.permission.di;

import com.quabevel.pro.jdbi.di.JdbiRepositoryModule;
import com.quabevel.pro.permission.api.PermissionService;
import com.quabevel.pro.permission.core.PermissionServiceImpl;
import com.quabevel.pro.permission.infrastructure.JdbiPermissionRepository;
import com.quabevel.pro.tx.TransactionScope;
import com.google.inject.AbstractModule;
import com.google.inject.Scopes;

import java.util.List;

/** Grants on objects such as catalog folders, kept in the application database. */
public class PermissionModule extends AbstractModule {
    @Override
    protected void configure() {
        // The repository interface is handed to JdbiRepositoryModule together with
        // TransactionScope; PermissionServiceImpl's constructor injects it.
        install(new JdbiRepositoryModule(TransactionScope.class, List.of(JdbiPermissionRepository.class)));
        // One PermissionServiceImpl serves every injection point.
        bind(PermissionService.class).to(PermissionServiceImpl.class).in(Scopes.SINGLETON);
    }
}
