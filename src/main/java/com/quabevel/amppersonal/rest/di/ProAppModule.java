/*
 * Configures the Guice injector for the Pro edition by filling in the hooks of AbstractAppModule:
 * the node id from the local host name, the product, the supported external file systems and
 * several executor thread counts. appSpecificConfigure installs the Pro-only user, license,
 * scheduler, limit and template modules, then calls the static installLocalEditionModules, which
 * installs the modules and servlet bindings that locally run editions share. The two executors
 * created there come from the Dropwizard Environment passed to the constructor, so the module must
 * be built with the live application environment.
 */
package com.quabevel.amppersonal.rest.di;

import com.quabevel.amppersonal.rest.config.ProAppConfiguration;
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
import com.quabevel.pro.scheduler.di.ProSchedulerModule;
import com.quabevel.pro.scriptexecutor.di.LocalScriptExecutorModule;
import com.quabevel.pro.scriptexecutor.di.ObjectStoreExecutorModule;
import com.quabevel.pro.semanticsearch.di.SemanticSearchProModule;
import com.quabevel.pro.shared.local.di.LocalSharedModule;
import com.quabevel.pro.task.di.ProTaskServiceModule;
import com.quabevel.pro.template.di.ProTemplateModule;
import com.quabevel.pro.tracking.api.TrackingConfig;
import com.quabevel.pro.tracking.di.TrackingModule;
import com.quabevel.pro.transfer.outbound.di.OutboundTransferServiceModule;
import com.quabevel.pro.user.di.ProUserApiModule;
import com.quabevel.team.catalog.realtimeeditor.di.pro.ProCatalogRealTimeEditorModule;
import com.quabevel.validation.starter.support.common.di.CommonLicenseValidationStarterSupportModule;
import com.quabevel.validation.starter.support.pro.di.ProLicenseValidationStarterSupportModule;
import com.quabevel.validation.support.pro.di.ProLicenseValidationSupportModule;
import com.google.inject.Binder;
import com.google.inject.Scopes;

import io.dropwizard.core.setup.Environment;

import jakarta.servlet.http.HttpServlet;

import java.net.InetAddress;
import java.util.EnumSet;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.sql.DataSource;

import lombok.SneakyThrows;

public class ProAppModule extends AbstractAppModule<ProAppConfiguration> {

    /**
     * Policy id handed to LicenseServiceModule when the Pro license service is installed; it is
     * private because only appSpecificConfigure reads it.
     */
    private static final String PRO_LICENSE_POLICY_ID = "00000000-0000-0000-0000-000000000000";

    /**
     * Public and static so other code can reuse the same set. EnumSet iterates in enum declaration
     * order and is mutable, and supportedExternalFileSystems returns this instance directly rather
     * than a copy, so a change to it affects every caller.
     */
    public static final Set<FileSystemType> SUPPORTED_EXTERNAL_FILE_SYSTEMS = EnumSet.of(FileSystemType.S3, FileSystemType.MINIO, FileSystemType.AZURE_BLOB, FileSystemType.GOOGLE_CLOUD_STORAGE);

    public ProAppModule(
            final ProAppConfiguration appConfiguration,
            final Environment environment,
            final DataSource dataSource,
            final Profiler profiler) {
        super(appConfiguration, environment, dataSource, profiler);
    }

    @Nonnull
    @Override
    @SneakyThrows
    protected String nodeId() {
        // @SneakyThrows lets the checked UnknownHostException from getLocalHost escape unchecked,
        // so a host whose name cannot be resolved fails here rather than getting a fallback id.
        // Two processes on one host report the same node id.
        return InetAddress.getLocalHost().getHostName();
    }

    @Nonnull
    @Override
    protected Product product() {
        return Product.PRO;
    }

    @Override
    protected void appSpecificConfigure() {
        install(new ProUserApiModule());
        install(new LicenseServiceModule(PRO_LICENSE_POLICY_ID));
        install(new ProSchedulerModule());
        install(new ProLicenseLimitModule());
        install(new ProTemplateModule());
        // Passes this module's own binder, so the shared modules are installed into the same
        // injector as the Pro-specific modules above.
        installLocalEditionModules(binder(), environment);
    }

    /**
     * The modules and bindings of the locally run editions; Team installs them beside its own user modules.
     */
    static void installLocalEditionModules(final Binder binder, final Environment environment) {
        binder.install(CatalogModule.proCache());

        binder.install(new AsyncEventsModule());
        binder.install(new LocalSharedModule());

        binder.install(new ProLicenseValidationStarterSupportModule());
        binder.install(new CommonLicenseValidationStarterSupportModule());

        binder.install(new ProLicenseValidationSupportModule());

        binder.install(new LocalFileSystemModule());

        // The backup executor is built through the Dropwizard lifecycle, so it is started and
        // stopped with the application. Its threads are numbered through the %d placeholder in the
        // name format. Each call of this method builds a new executor.
        binder.install(new CatalogBackupProModule(
                environment.lifecycle()
                        .scheduledExecutorService("catalog-backup-%d")
                        .build()
        ));

        binder.install(new ProCatalogWorkspaceModule());
        binder.install(new CatalogModule.ProCatalogProjectHubModule());

        binder.install(new ProxyProModule());
        binder.install(new LocalScriptExecutorModule());
        binder.install(new ObjectStoreExecutorModule());
        binder.install(new ProExecutionClientModule());
        binder.install(new LocalFileServiceModule());
        binder.install(new LocalSessionUsageCollectorModule());
        binder.install(new ProActivityLogModule());
        binder.install(new DbExecuteModule.Local());
        binder.install(new SemanticSearchProModule());

        // Each servlet slot is an HttpServlet qualified by a binding annotation. All four slots
        // here are bound to the local implementations, one shared singleton each, so code that
        // injects a qualified HttpServlet receives the local variant.
        binder.bind(HttpServlet.class).annotatedWith(CopyUnloadServlet.class).to(LocalCopyUnloadServlet.class).in(Scopes.SINGLETON);
        binder.bind(HttpServlet.class).annotatedWith(DataInsertServlet.class).to(LocalDataInsertServlet.class).in(Scopes.SINGLETON);

        binder.bind(HttpServlet.class).annotatedWith(ObjectStoreUploadServlet.class).to(LocalObjectStoreUploadServlet.class).in(Scopes.SINGLETON);
        binder.bind(HttpServlet.class).annotatedWith(ObjectStoreUploadFolderServlet.class).to(LocalObjectStoreFolderUploadServlet.class).in(Scopes.SINGLETON);
        binder.install(new ProTaskServiceModule());
        binder.install(new OutboundTransferServiceModule());
        binder.install(new CloudProviderAuthProModule());
        // Tracking sends run on a single lifecycle-managed thread, so they are handled one at a
        // time.
        binder.install(new TrackingModule(new TrackingConfig(
                environment.lifecycle().scheduledExecutorService("tracking-send-%d").threads(1).build()
        )));
        binder.install(new ProCatalogRealTimeEditorModule());
        binder.install(new ProCatalogAutosaveModule());
    }

    @Override
    protected Set<FileSystemType> supportedExternalFileSystems() {
        return SUPPORTED_EXTERNAL_FILE_SYSTEMS;
    }

    @Override
    protected int getDbBrowserBackgroundRefreshThreadCount() {
        // A null in the configuration means unset and falls back to the inherited
        // HALF_CPU_AT_LEAST_TWO. Any configured value, zero included, is auto-unboxed and returned
        // unchanged.
        return appConfiguration.getDbCatalogBackgroundRefreshThreadCount() == null ?
                HALF_CPU_AT_LEAST_TWO : appConfiguration.getDbCatalogBackgroundRefreshThreadCount();
    }

    @Override
    protected int getLangServerDiagnosticExecutorThreadCount() {
        // Fixed at one thread for this edition; no configuration value is consulted.
        return 1;
    }

    @Override
    protected int getOAuthExecutorMinThreadCount() {
        // Likewise fixed at one, whatever the configuration says.
        return 1;
    }
}
