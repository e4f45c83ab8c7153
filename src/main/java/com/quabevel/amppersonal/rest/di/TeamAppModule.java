/*
 * Supplies the Team edition's part of the shared module. That covers product TEAM, the host name
 * as node id, the Pro file-system types and fixed thread counts. In appSpecificConfigure it adds
 * the token-based user modules, email, project review, the licence modules, templates, the local
 * scheduler and the Team JSON-RPC services. TeamApp.createDiModule builds it after the schema
 * migration, and its bindings are added at the end of AbstractAppModule.configure.
 */
package com.quabevel.amppersonal.rest.di;

import com.quabevel.amppersonal.rest.config.TeamAppConfiguration;
import com.quabevel.amppersonal.rest.filters.TeamAuthFilter;
import com.quabevel.amppersonal.rest.profiler.Profiler;
import com.quabevel.pro.common.Product;
import com.quabevel.pro.externalfs.api.FileSystemType;
import com.quabevel.pro.license.di.LicenseServiceModule;
import com.quabevel.pro.license.team.di.TeamLicenseLimitModule;
import com.quabevel.pro.rpc.AbstractJsonRpcService;
import com.quabevel.pro.scheduler.api.SchedulerContribution;
import com.quabevel.pro.scheduler.api.SchedulerService;
import com.quabevel.pro.scheduler.core.LocalSchedulerService;
import com.quabevel.pro.template.api.service.TemplateService;
import com.quabevel.pro.template.core.TeamTemplateService;
import com.google.inject.Scopes;
import com.google.inject.multibindings.MapBinder;
import com.google.inject.multibindings.Multibinder;
import com.quabevel.team.email.di.EmailServerConfigModule;
import com.quabevel.team.email.infrastructure.rpc.EmailServerConfigRpcService;
import com.quabevel.team.project.review.di.ProjectReviewModule;
import com.quabevel.team.user.api.SuperUserApplicationService;
import com.quabevel.team.user.core.application.TeamSuperUserApplicationService;
import com.quabevel.team.user.di.TeamUserApiModule;
import com.quabevel.team.user.infrastructure.rpc.TeamAuthRpcService;
import com.quabevel.team.user.infrastructure.rpc.TeamUserRpcService;
import com.quabevel.team.user.infrastructure.rpc.UserDirectoryRpcService;

import io.dropwizard.core.setup.Environment;

import jakarta.validation.Validator;

import java.net.InetAddress;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.sql.DataSource;

import lombok.SneakyThrows;

/**
 * Team product wiring: the Pro modules with the Team user modules in place of the local user.
 */
public class TeamAppModule extends AbstractAppModule<TeamAppConfiguration> {

    /** Team has no free licence to ask for. */
    private static final String TEAM_LICENSE_POLICY_ID = "00000000-0000-0000-0000-000000000000";

    public TeamAppModule(final TeamAppConfiguration appConfiguration, final Environment environment,
                         final DataSource dataSource, final Profiler profiler) {
        super(appConfiguration, environment, dataSource, profiler);
    }

    @Nonnull
    @Override
    @SneakyThrows
    protected String nodeId() {
        // Resolves the local host name on each call. @SneakyThrows rethrows an
        // UnknownHostException without a throws clause, so a failed lookup stops configure.
        return InetAddress.getLocalHost().getHostName();
    }

    @Nonnull
    @Override
    protected Product product() {
        return Product.TEAM;
    }

    @Override
    protected void appSpecificConfigure() {
        // the Pro wiring, with the Team user, email and scheduler modules in place of the local user
        install(new TeamUserApiModule(appConfiguration.getJwtSecret(), appConfiguration.getAccessTokenLifetime()));
        install(new EmailServerConfigModule());
        install(new ProjectReviewModule());
        // the Team's own jobs over JSON-RPC; TeamAuthFilter lets "auth" alone through without a token
        final var rpcServices = MapBinder.newMapBinder(binder(), String.class, AbstractJsonRpcService.class);
        // The key is the same constant TeamAuthFilter compares the request path against, so both
        // move together. Every key here must differ from keys other modules add to this map, or
        // injector creation fails.
        rpcServices.addBinding(TeamAuthFilter.PUBLIC_RPC_SERVICE).to(TeamAuthRpcService.class).in(Scopes.SINGLETON);
        rpcServices.addBinding("user").to(TeamUserRpcService.class).in(Scopes.SINGLETON);
        rpcServices.addBinding("user-directory").to(UserDirectoryRpcService.class).in(Scopes.SINGLETON);
        rpcServices.addBinding("email-server-config").to(EmailServerConfigRpcService.class).in(Scopes.SINGLETON);
        // the application service of the super user, without TeamSuperUserModule's second copy of the user bindings
        bind(SuperUserApplicationService.class).to(TeamSuperUserApplicationService.class).in(Scopes.SINGLETON);
        // the Bean Validation of the directory settings
        bind(Validator.class).toInstance(environment.getValidator());
        install(new LicenseServiceModule(TEAM_LICENSE_POLICY_ID));
        install(new TeamLicenseLimitModule());
        // Bound as a singleton, so the injector holds one TeamTemplateService.
        bind(TemplateService.class).to(TeamTemplateService.class).in(Scopes.SINGLETON);
        // Declared so that injecting the set of scheduler contributions works even when no module
        // adds one.
        Multibinder.newSetBinder(binder(), SchedulerContribution.class);
        // Bound without a scope, so Guice applies whatever scope LocalSchedulerService itself
        // declares, or none.
        bind(SchedulerService.class).to(LocalSchedulerService.class);
        // Called last with this module's binder, so whatever it binds lands in the same injector
        // as everything above.
        ProAppModule.installLocalEditionModules(binder(), environment);
    }

    @Override
    protected Set<FileSystemType> supportedExternalFileSystems() {
        // Shares ProAppModule's set, so Team supports the same external file systems as Pro.
        return ProAppModule.SUPPORTED_EXTERNAL_FILE_SYSTEMS;
    }

    @Override
    protected int getDbBrowserBackgroundRefreshThreadCount() {
        // The DB browser refresh uses half the processors, at least two; language server
        // diagnostics and the OAuth executor below get one thread each.
        return HALF_CPU_AT_LEAST_TWO;
    }

    @Override
    protected int getLangServerDiagnosticExecutorThreadCount() {
        return 1;
    }

    @Override
    protected int getOAuthExecutorMinThreadCount() {
        return 1;
    }
}
