/*
 * Wires the save-dataset feature into Guice: the application service, the MapStruct
 * DataTypeMapper, the thread pool the save jobs run on, the SaveDatasetJob descriptor in the
 * shared descriptor set, and the JSON-RPC service under the name save-dataset.
 */
package com.quabevel.pro.savedataset.di;

import com.quabevel.amppersonal.rest.rpc.SaveDatasetService;
import com.quabevel.pro.execution.common.api.mappers.DataTypeMapper;
import com.quabevel.pro.job.api.ExecutableJobParameters;
import com.quabevel.pro.job.api.JobDescriptor;
import com.quabevel.pro.rpc.AbstractJsonRpcService;
import com.quabevel.pro.savedataset.api.SaveDatasetApplicationService;
import com.quabevel.pro.savedataset.api.SaveDatasetExecutor;
import com.quabevel.pro.savedataset.core.application.SaveDatasetApplicationServiceImpl;
import com.quabevel.pro.savedataset.core.application.SaveDatasetJob;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.AbstractModule;
import com.google.inject.Scopes;
import com.google.inject.TypeLiteral;
import com.google.inject.multibindings.MapBinder;
import com.google.inject.multibindings.Multibinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.mapstruct.factory.Mappers;

public class SaveDatasetModule extends AbstractModule {
    @Override
    protected void configure() {
        // One session holds its service's map entry, so the service must be a singleton.
        bind(SaveDatasetApplicationService.class).to(SaveDatasetApplicationServiceImpl.class).in(Scopes.SINGLETON);
        // Mappers.getMapper returns the MapStruct-generated implementation, bound as a single
        // instance.
        bind(DataTypeMapper.class).toInstance(Mappers.getMapper(DataTypeMapper.class));
        // Each open session keeps a thread while it waits for its rows.
        bind(ExecutorService.class).annotatedWith(SaveDatasetExecutor.class)
                .toInstance(Executors.newCachedThreadPool(new ThreadFactoryBuilder()
                        .setNameFormat("save-dataset-%d")
                        .setDaemon(true)
                        .build()));
        Multibinder.newSetBinder(binder(), new TypeLiteral<JobDescriptor<? extends ExecutableJobParameters>>() {
        }).addBinding().to(SaveDatasetJob.Descriptor.class).in(Scopes.SINGLETON);

        // Adds SaveDatasetService to the map of JSON-RPC services under the key save-dataset.
        MapBinder.newMapBinder(binder(), String.class, AbstractJsonRpcService.class)
                .addBinding("save-dataset").to(SaveDatasetService.class);
    }
}
