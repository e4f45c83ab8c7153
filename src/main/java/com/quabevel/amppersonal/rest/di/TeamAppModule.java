package com.quabevel.amppersonal.rest.di;

import com.quabevel.amppersonal.rest.config.TeamAppConfiguration;
import com.quabevel.amppersonal.rest.profiler.Profiler;
import com.quabevel.amppersonal.rest.servlet.CopyUnloadServlet;
import com.quabevel.amppersonal.rest.servlet.DataInsertServlet;
import com.quabevel.amppersonal.rest.servlet.LocalCopyUnloadServlet;
import com.quabevel.amppersonal.rest.servlet.LocalDataInsertServlet;
import com.quabevel.pro.activity.di.ProActivityLogModule;
import com.quabevel.pro.autosave.di.ProCatalogAutosaveModule;
import com.quabevel.pro.catalog.backup.di.CatalogBackupProModule;
import com.quabevel.pro.catalog.di.CatalogModule;
import com.quabevel.pro.catalog.di.ProCatalogWorkspaceModule;
import com.quabevel.pro.cloudproviderauth.core.di.CloudProviderAuthProModule;
import com.quabevel.pro.common.Product;
import com.quabevel.pro.dbbrowser.di.DbExecuteModule;
import com.quabevel.pro.dbbrowser.di.LocalSessionUsageCollectorModule;
import com.quabevel.pro.event.reactor.di.AsyncEventsModule;
import com.quabevel.pro.execution.client.pro.di.ProExecutionClientModule;
import com.quabevel.pro.externalfs.api.FileSystemType;
import com.quabevel.pro.fs.di.LocalFileServiceModule;
import com.quabevel.pro.license.di.LicenseServiceModule;
import com.quabevel.pro.license.pro.di.ProLicenseLimitModule;
import com.quabevel.pro.localfilesystem.di.LocalFileSystemModule;
import com.quabevel.pro.objectstore.browser.infrastructure.servlet.LocalObjectStoreFolderUploadServlet;
import com.quabevel.pro.objectstore.browser.infrastructure.servlet.LocalObjectStoreUploadServlet;
import com.quabevel.pro.objectstore.browser.infrastructure.servlet.ObjectStoreUploadFolderServlet;
import com.quabevel.pro.objectstore.browser.infrastructure.servlet.ObjectStoreUploadServlet;
import com.quabevel.pro.proxy.di.ProxyProModule;
import com.quabevel.pro.scheduler.api.SchedulerContribution;
import com.quabevel.pro.scheduler.api.SchedulerService;
import com.quabevel.pro.scheduler.core.LocalSchedulerService;
import com.quabevel.pro.scriptexecutor.di.LocalScriptExecutorModule;
import com.quabevel.pro.scriptexecutor.di.ObjectStoreExecutorModule;
import com.quabevel.pro.semanticsearch.di.SemanticSearchProModule;
import com.quabevel.pro.shared.local.di.LocalSharedModule;
import com.quabevel.pro.task.di.ProTaskServiceModule;
import com.quabevel.pro.tracking.api.TrackingConfig;
import com.quabevel.pro.tracking.di.TrackingModule;
import com.quabevel.pro.transfer.outbound.di.OutboundTransferServiceModule;
import com.quabevel.team.catalog.realtimeeditor.di.pro.ProCatalogRealTimeEditorModule;
import com.quabevel.validation.starter.support.common.di.CommonLicenseValidationStarterSupportModule;
import com.quabevel.validation.starter.support.pro.di.ProLicenseValidationStarterSupportModule;
import com.quabevel.validation.support.pro.di.ProLicenseValidationSupportModule;
import com.google.inject.Scopes;
import com.google.inject.multibindings.Multibinder;
import com.quabevel.team.email.di.EmailServerConfigModule;
import com.quabevel.team.project.review.di.ProjectReviewModule;
import com.quabevel.team.user.api.SuperUserApplicationService;
import com.quabevel.team.user.core.application.TeamSuperUserApplicationService;
import com.quabevel.team.user.di.TeamUserApiModule;

import io.dropwizard.core.setup.Environment;

import jakarta.servlet.http.HttpServlet;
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
        install(CatalogModule.proCache());

        install(new AsyncEventsModule());
        install(new LocalSharedModule());
        install(new TeamUserApiModule(appConfiguration.getJwtSecret(), appConfiguration.getAccessTokenLifetime()));
        install(new EmailServerConfigModule());
        install(new ProjectReviewModule());
        // the application service of the super user, without TeamSuperUserModule's second copy of the user bindings
        bind(SuperUserApplicationService.class).to(TeamSuperUserApplicationService.class).in(Scopes.SINGLETON);
        // the Bean Validation of the directory settings
        bind(Validator.class).toInstance(environment.getValidator());

        install(new LicenseServiceModule(TEAM_LICENSE_POLICY_ID));
        install(new ProLicenseValidationStarterSupportModule());
        install(new CommonLicenseValidationStarterSupportModule());

        install(new ProLicenseValidationSupportModule());

        install(new ProLicenseLimitModule());
        install(new LocalFileSystemModule());

        // This executor comes from the Dropwizard lifecycle, so it is shut down together with the
        // application. "%d" numbers its threads.
        install(new CatalogBackupProModule(
                environment.lifecycle()
                        .scheduledExecutorService("catalog-backup-%d")
                        .build()
        ));

        install(new ProCatalogWorkspaceModule());
        install(new CatalogModule.ProCatalogProjectHubModule());

        Multibinder.newSetBinder(binder(), SchedulerContribution.class);
        bind(SchedulerService.class).to(LocalSchedulerService.class);
        install(new ProxyProModule());
        install(new LocalScriptExecutorModule());
        install(new ObjectStoreExecutorModule());
        install(new ProExecutionClientModule());
        install(new LocalFileServiceModule());
        install(new LocalSessionUsageCollectorModule());
        install(new ProActivityLogModule());
        install(new DbExecuteModule.Local());
        install(new SemanticSearchProModule());

        // Each servlet qualifier maps to its Local implementation. SINGLETON means one instance
        // serves every request, so these servlets must not keep per-request state in fields.
        bind(HttpServlet.class).annotatedWith(CopyUnloadServlet.class).to(LocalCopyUnloadServlet.class).in(Scopes.SINGLETON);
        bind(HttpServlet.class).annotatedWith(DataInsertServlet.class).to(LocalDataInsertServlet.class).in(Scopes.SINGLETON);

        bind(HttpServlet.class).annotatedWith(ObjectStoreUploadServlet.class).to(LocalObjectStoreUploadServlet.class).in(Scopes.SINGLETON);
        bind(HttpServlet.class).annotatedWith(ObjectStoreUploadFolderServlet.class).to(LocalObjectStoreFolderUploadServlet.class).in(Scopes.SINGLETON);
        install(new ProTaskServiceModule());
        install(new OutboundTransferServiceModule());
        install(new CloudProviderAuthProModule());
        // With a single thread, tracking sends never run at the same time.
        install(new TrackingModule(new TrackingConfig(
                environment.lifecycle().scheduledExecutorService("tracking-send-%d").threads(1).build()
        )));
        install(new ProCatalogRealTimeEditorModule());
        install(new ProCatalogAutosaveModule());
    }

    @Override
    protected Set<FileSystemType> supportedExternalFileSystems() {
        return ProAppModule.SUPPORTED_EXTERNAL_FILE_SYSTEMS;
    }

    @Override
    protected int getDbBrowserBackgroundRefreshThreadCount() {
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
