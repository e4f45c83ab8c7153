/*
 * Guice wiring for object-store connections and the object-store browser. It registers the JDBI
 * repositories, the MapStruct mappers and the service implementations. It also adds entries to
 * shared sets and maps for upload jobs, auto-discovered resources and named JSON-RPC services,
 * which other modules can extend.
 */
package com.quabevel.pro.objectstore.di;

import com.quabevel.pro.common.resources.AutoDiscoveryResource;
import com.quabevel.pro.externalfs.api.ExternalFileSystemOptionsProvider;
import com.quabevel.pro.jdbi.di.JdbiRepositoryModule;
import com.quabevel.pro.job.api.ExecutableJobParameters;
import com.quabevel.pro.job.api.JobDescriptor;
import com.quabevel.pro.objectstore.browser.api.ObjectStoreBrowserService;
import com.quabevel.pro.objectstore.browser.core.ObjectStoreBrowserMapper;
import com.quabevel.pro.objectstore.browser.core.ObjectStoreBrowserServiceImpl;
import com.quabevel.pro.objectstore.browser.core.upload.job.UploadFileJob;
import com.quabevel.pro.objectstore.browser.core.upload.job.UploadFolderJob;
import com.quabevel.pro.objectstore.browser.infrastructure.resource.ObjectStoreDownloadResource;
import com.quabevel.pro.objectstore.browser.infrastructure.rpc.service.ObjectStoreBrowserRpcService;
import com.quabevel.pro.objectstore.connectioninfo.api.ObjectStoreConnectionClientService;
import com.quabevel.pro.objectstore.connectioninfo.api.ObjectStoreConnectionInfoApplicationService;
import com.quabevel.pro.objectstore.connectioninfo.api.ObjectStoreTemplateClientService;
import com.quabevel.pro.objectstore.connectioninfo.api.TemplateInfoApplicationService;
import com.quabevel.pro.objectstore.connectioninfo.api.importexport.ObjectStoreImportExportApplicationService;
import com.quabevel.pro.objectstore.connectioninfo.core.mapper.ObjectStoreConnectionInfoMapper;
import com.quabevel.pro.objectstore.connectioninfo.core.mapper.TemplateInfoMapper;
import com.quabevel.pro.objectstore.connectioninfo.core.service.ExternalFileSystemClient;
import com.quabevel.pro.objectstore.connectioninfo.core.service.ExternalFileSystemClientImpl;
import com.quabevel.pro.objectstore.connectioninfo.core.service.ObjectStoreConnectionClientServiceImpl;
import com.quabevel.pro.objectstore.connectioninfo.core.service.ObjectStoreConnectionInfoApplicationServiceImpl;
import com.quabevel.pro.objectstore.connectioninfo.core.service.ObjectStoreTemplateClientServiceImpl;
import com.quabevel.pro.objectstore.connectioninfo.core.service.TemplateInfoApplicationServiceImpl;
import com.quabevel.pro.objectstore.connectioninfo.core.service.TemplateOptionsProvider;
import com.quabevel.pro.objectstore.connectioninfo.core.service.importexport.ObjectStoreImportExportApplicationServiceImpl;
import com.quabevel.pro.objectstore.connectioninfo.infrastructure.jdbi.JdbiObjectStoreConnectionInfoRepository;
import com.quabevel.pro.objectstore.connectioninfo.infrastructure.jdbi.JdbiObjectStoreFilterRepository;
import com.quabevel.pro.objectstore.connectioninfo.infrastructure.rpc.service.ObjectStoreConnectionInfoRpcService;
import com.quabevel.pro.rpc.AbstractJsonRpcService;
import com.quabevel.pro.tx.TransactionScope;
import com.google.inject.AbstractModule;
import com.google.inject.Scopes;
import com.google.inject.TypeLiteral;
import com.google.inject.multibindings.MapBinder;
import com.google.inject.multibindings.Multibinder;

import java.util.List;

import org.mapstruct.factory.Mappers;

/**
 * Object-store connections and their browser: services, repositories, upload jobs, the download
 * resource and the JSON-RPC services "objectstore-browser" and "objectstore-connection-info".
 * The file systems themselves come from ExternalFileSystemModule.
 */
public class ObjectStoreModule extends AbstractModule {

    @Override
    protected void configure() {
        // Both repository interfaces are declarations only; making them injectable is left to
        // JdbiRepositoryModule, which is given TransactionScope.
        install(new JdbiRepositoryModule(TransactionScope.class, List.of(
                JdbiObjectStoreConnectionInfoRepository.class, JdbiObjectStoreFilterRepository.class)));

        // Mappers.getMapper loads the MapStruct-generated implementation. Binding it with
        // toInstance shares one mapper across all injections.
        bind(ObjectStoreBrowserMapper.class).toInstance(Mappers.getMapper(ObjectStoreBrowserMapper.class));
        bind(ObjectStoreConnectionInfoMapper.class).toInstance(Mappers.getMapper(ObjectStoreConnectionInfoMapper.class));
        bind(TemplateInfoMapper.class).toInstance(Mappers.getMapper(TemplateInfoMapper.class));

        // Singleton scope gives one instance per injector, so these services are shared by
        // concurrent requests.
        bind(ObjectStoreBrowserService.class).to(ObjectStoreBrowserServiceImpl.class).in(Scopes.SINGLETON);
        bind(ObjectStoreConnectionInfoApplicationService.class).to(ObjectStoreConnectionInfoApplicationServiceImpl.class)
                .in(Scopes.SINGLETON);
        bind(TemplateInfoApplicationService.class).to(TemplateInfoApplicationServiceImpl.class).in(Scopes.SINGLETON);
        bind(ObjectStoreImportExportApplicationService.class).to(ObjectStoreImportExportApplicationServiceImpl.class)
                .in(Scopes.SINGLETON);
        bind(ObjectStoreConnectionClientService.class).to(ObjectStoreConnectionClientServiceImpl.class).in(Scopes.SINGLETON);
        bind(ObjectStoreTemplateClientService.class).to(ObjectStoreTemplateClientServiceImpl.class).in(Scopes.SINGLETON);
        bind(ExternalFileSystemClient.class).to(ExternalFileSystemClientImpl.class).in(Scopes.SINGLETON);
        // This is a plain binding rather than a set entry, so the injector holds exactly one
        // options provider; a second binding of this interface elsewhere would make Guice fail.
        bind(ExternalFileSystemOptionsProvider.class).to(TemplateOptionsProvider.class).in(Scopes.SINGLETON);

        // The anonymous TypeLiteral subclass keeps the full generic type, which erasure would
        // otherwise lose. Other modules adding to this same type contribute to the same set.
        var jobs = Multibinder.newSetBinder(binder(), new TypeLiteral<JobDescriptor<? extends ExecutableJobParameters>>() {
        });
        jobs.addBinding().to(UploadFileJob.Descriptor.class).in(Scopes.SINGLETON);
        jobs.addBinding().to(UploadFolderJob.Descriptor.class).in(Scopes.SINGLETON);

        // This entry has no scope, so Guice creates a new download resource each time the set is
        // provided.
        Multibinder.newSetBinder(binder(), AutoDiscoveryResource.class).addBinding().to(ObjectStoreDownloadResource.class);

        // The map keys are the JSON-RPC service names. A key bound twice across modules makes
        // Guice fail when the injector is created, unless duplicates are permitted.
        var rpcServices = MapBinder.newMapBinder(binder(), String.class, AbstractJsonRpcService.class);
        rpcServices.addBinding("objectstore-browser").to(ObjectStoreBrowserRpcService.class).in(Scopes.SINGLETON);
        rpcServices.addBinding("objectstore-connection-info").to(ObjectStoreConnectionInfoRpcService.class).in(Scopes.SINGLETON);
    }
}
