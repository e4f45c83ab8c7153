/*
 * Guice module that wires the team user feature into the wider platform. It maps the platform's
 * user, API-key, group, directory and client interfaces to team implementations, and it supplies
 * the JWT key and the access-token lifetime from the constructor arguments. It also installs a
 * permission-checking interceptor on @RequiresPermissions methods. Several Multibinder sets
 * receive contributions: lifecycle hooks, scheduler and job contributions, file garbage
 * collectors, resource usage providers and license limits. Two event handlers are created eagerly.
 */
package com.quabevel.team.user.di;

import com.quabevel.pro.common.lifecycle.Lifecycle;
import com.quabevel.pro.fs.api.gc.FileGarbageCollector;
import com.quabevel.pro.job.api.ExecutableJobParameters;
import com.quabevel.pro.job.api.JobDescriptor;
import com.quabevel.pro.license.api.LicenseLimit;
import com.quabevel.pro.license.api.ResourceUsageProvider;
import com.quabevel.pro.scheduler.api.SchedulerContribution;
import com.quabevel.pro.user.api.ApiKeyApplicationService;
import com.quabevel.pro.user.api.CurrentUserProvider;
import com.quabevel.pro.user.api.RequiresPermissions;
import com.quabevel.pro.user.api.UserApplicationService;
import com.quabevel.pro.user.api.UserClientService;
import com.quabevel.pro.user.api.UserManagementClientService;
import com.quabevel.pro.user.api.UserMonitoringService;
import com.quabevel.pro.user.api.group.GroupService;
import com.quabevel.team.user.api.AccessTokenClientService;
import com.quabevel.team.user.api.UserDirectoryApplicationService;
import com.quabevel.team.user.api.UserPasswordResetApplicationService;
import com.quabevel.team.user.core.application.AccessTokenBoundSessionSweeper;
import com.quabevel.team.user.core.application.AccessTokenClientServiceImpl;
import com.quabevel.team.user.core.application.TeamApiKeyApplicationService;
import com.quabevel.team.user.core.application.TeamUserApplicationService;
import com.quabevel.team.user.core.application.TeamUserClientService;
import com.quabevel.team.user.core.application.TeamUserManagementClientService;
import com.quabevel.team.user.core.application.TeamUserMonitoringService;
import com.quabevel.team.user.core.application.TeamUserPasswordResetApplicationService;
import com.quabevel.team.user.core.application.UserMapper;
import com.quabevel.team.user.core.application.activity.TeamUserActivityLoggingService;
import com.quabevel.team.user.core.application.activity.TeamUserActivityLoggingServiceImpl;
import com.quabevel.team.user.core.application.authorization.AuthorizationService;
import com.quabevel.team.user.core.application.authorization.AuthorizationWrapper;
import com.quabevel.team.user.core.application.directory.UserDirectoryApplicationServiceImpl;
import com.quabevel.team.user.core.application.directory.UserDirectoryMapper;
import com.quabevel.team.user.core.application.directory.UserDirectoryTrustStoreFileGarbageCollector;
import com.quabevel.team.user.core.application.directory.sync.SyncUserDirectoryStarter;
import com.quabevel.team.user.core.application.directory.sync.UserDirectorySyncService;
import com.quabevel.team.user.core.application.directory.sync.job.SyncUserDirectoryJobDescriptor;
import com.quabevel.team.user.core.application.directory.sync.job.SyncUserDirectorySchedulerContribution;
import com.quabevel.team.user.core.application.encryption.EncryptionService;
import com.quabevel.team.user.core.application.events.TeamUserEventHandler;
import com.quabevel.team.user.core.application.group.GroupMapper;
import com.quabevel.team.user.core.application.group.GroupServiceImpl;
import com.quabevel.team.user.core.application.license.SeatLicenseLimit;
import com.quabevel.team.user.core.application.license.SeatUsageProvider;
import com.quabevel.team.user.core.domain.model.directory.UserDirectoryService;
import com.quabevel.team.user.core.domain.model.identity.AccessTokenLifetime;
import com.quabevel.team.user.core.domain.model.identity.AccessTokenService;
import com.quabevel.team.user.core.domain.model.identity.ApiKeyService;
import com.quabevel.team.user.core.domain.model.identity.JwtSecret;
import com.quabevel.team.user.core.domain.model.identity.LastLoginRecorder;
import com.quabevel.team.user.infrastructure.event.TemporaryTokenEventHandler;
import com.quabevel.team.user.infrastructure.ldap.UnboundIdUserDirectoryService;
import com.quabevel.team.user.infrastructure.ldap.sync.UnboundIdSyncService;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Scopes;
import com.google.inject.Singleton;
import com.google.inject.TypeLiteral;
import com.google.inject.matcher.Matchers;
import com.google.inject.multibindings.Multibinder;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.mapstruct.factory.Mappers;

public class TeamUserApiModule extends AbstractModule {

    private final String jwtSecret;
    private final Duration accessTokenLifetime;

    public TeamUserApiModule(final String jwtSecret, final Duration accessTokenLifetime) {
        this.jwtSecret = jwtSecret;
        this.accessTokenLifetime = accessTokenLifetime;
    }

    @Provides
    @Singleton
    public JwtSecret jwtSecretKey() {
        // The configured secret is encoded as UTF-8 bytes once and shared as a singleton.
        return new JwtSecret(jwtSecret.getBytes(StandardCharsets.UTF_8));
    }

    @Provides
    @Singleton
    @AccessTokenLifetime
    public Duration accessTokenLifetime() {
        return accessTokenLifetime;
    }

    @Override
    protected void configure() {
        // Provides the UserRepository bindings and the Jdbi repositories that the services bound
        // below are constructed with.
        install(new TeamUserRepositoryModule());

        // The MapStruct-generated mapper is bound as a fixed instance. Guice does not construct
        // it, so method interceptors are not applied to it.
        bind(UserMapper.class).toInstance(Mappers.getMapper(UserMapper.class));
        // One scoped instance backs three interfaces. UserClientService and CurrentUserProvider
        // are linked to this binding, so they inherit its singleton scope and resolve to the same
        // object.
        bind(TeamUserClientService.class).in(Scopes.SINGLETON);
        bind(UserClientService.class).to(TeamUserClientService.class);
        // No scope is given here. Unless the implementation class declares one, each injection
        // gets a new instance; the same applies to the unscoped UserApplicationService and
        // ApiKeyApplicationService bindings.
        bind(UserManagementClientService.class).to(TeamUserManagementClientService.class);
        bind(CurrentUserProvider.class).to(TeamUserClientService.class);
        bind(UserApplicationService.class).to(TeamUserApplicationService.class);
        bind(UserMonitoringService.class).to(TeamUserMonitoringService.class).in(Scopes.SINGLETON);
        bind(UserPasswordResetApplicationService.class).to(TeamUserPasswordResetApplicationService.class).in(Scopes.SINGLETON);
        bind(AccessTokenService.class).in(Scopes.SINGLETON);
        bind(AccessTokenClientService.class).to(AccessTokenClientServiceImpl.class).in(Scopes.SINGLETON);
        bind(UserDirectoryService.class).to(UnboundIdUserDirectoryService.class).in(Scopes.SINGLETON);
        bind(UserDirectoryMapper.class).toInstance(Mappers.getMapper(UserDirectoryMapper.class));
        bind(GroupService.class).to(GroupServiceImpl.class).in(Scopes.SINGLETON);
        bind(GroupMapper.class).toInstance(Mappers.getMapper(GroupMapper.class));
        bind(AuthorizationService.class).in(Scopes.SINGLETON);

        // The wrapper is created with new, so Guice cannot construct it. requestInjection fills
        // its @Inject members when the injector is built, before any intercepted call can reach
        // it.
        final AuthorizationWrapper aopWrapper = new AuthorizationWrapper();
        requestInjection(aopWrapper);
        // Any method annotated with RequiresPermissions, on any class, is routed through the
        // wrapper. Guice applies this only to objects it constructs itself, so toInstance bindings
        // bypass the check.
        bindInterceptor(Matchers.any(), Matchers.annotatedWith(RequiresPermissions.class), aopWrapper);

        bind(EncryptionService.class).in(Scopes.SINGLETON);
        bind(UserDirectorySyncService.class).to(UnboundIdSyncService.class).in(Scopes.SINGLETON);
        bind(UserDirectoryApplicationService.class).to(UserDirectoryApplicationServiceImpl.class).in(Scopes.SINGLETON);

        // Each newSetBinder call for the same type adds to one shared set. Other modules can add
        // to it too, so this Lifecycle set ends up with at least these two entries.
        Multibinder.newSetBinder(binder(), Lifecycle.class)
                .addBinding().to(SyncUserDirectoryStarter.class).in(Scopes.SINGLETON);
        Multibinder.newSetBinder(binder(), Lifecycle.class)
                .addBinding().to(AccessTokenBoundSessionSweeper.class).in(Scopes.SINGLETON);
        Multibinder.newSetBinder(binder(), SchedulerContribution.class)
                .addBinding().to(SyncUserDirectorySchedulerContribution.class).in(Scopes.SINGLETON);
        // A TypeLiteral is needed because a Class object cannot express the wildcard generic type.
        // The empty anonymous subclass captures the full type so that it matches consumers
        // injecting Set<JobDescriptor<? extends ExecutableJobParameters>>.
        Multibinder.newSetBinder(binder(), new TypeLiteral<JobDescriptor<? extends ExecutableJobParameters>>() {
        })
                .addBinding().to(SyncUserDirectoryJobDescriptor.class).in(Scopes.SINGLETON);
        Multibinder.newSetBinder(binder(), FileGarbageCollector.class)
                .addBinding().to(UserDirectoryTrustStoreFileGarbageCollector.class);

        // Eager singletons are instantiated when the injector is created, even though nothing in
        // this module injects them. Their constructors therefore run at startup rather than on
        // first use.
        bind(TemporaryTokenEventHandler.class).asEagerSingleton();
        bind(TeamUserEventHandler.class).asEagerSingleton();

        bind(ApiKeyApplicationService.class).to(TeamApiKeyApplicationService.class);
        bind(ApiKeyService.class).in(Scopes.SINGLETON);

        bind(LastLoginRecorder.class).in(Scopes.SINGLETON);

        bind(TeamUserActivityLoggingService.class).to(TeamUserActivityLoggingServiceImpl.class).in(Scopes.SINGLETON);

        // The provider is scoped here first, so the set binding linked to it below contributes
        // that same singleton rather than a second instance.
        bind(SeatUsageProvider.class).in(Scopes.SINGLETON);
        Multibinder.newSetBinder(binder(), ResourceUsageProvider.class)
                .addBinding().to(SeatUsageProvider.class);
        Multibinder.newSetBinder(binder(), LicenseLimit.class)
                .addBinding().toInstance(SeatLicenseLimit.INSTANCE);
    }

}
