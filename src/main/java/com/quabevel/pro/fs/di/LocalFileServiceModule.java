/*
 * Binds FileService to a single LocalFileService, declares the collector set, and adds
 * FileGarbageCollection to the lifecycle set.
 */
package com.quabevel.pro.fs.di;

import com.quabevel.pro.common.lifecycle.Lifecycle;
import com.quabevel.pro.fs.api.FileService;
import com.quabevel.pro.fs.api.gc.FileGarbageCollector;
import com.quabevel.pro.fs.core.FileGarbageCollection;
import com.quabevel.pro.fs.core.LocalFileService;
import com.google.inject.AbstractModule;
import com.google.inject.Scopes;
import com.google.inject.multibindings.Multibinder;

/**
 * Stores files on this machine's disk, in the folder that LocalFileSystemModule names, and
 * deletes those their collectors report unused.
 */
public class LocalFileServiceModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(FileService.class).to(LocalFileService.class).in(Scopes.SINGLETON);
        // Declaring the set binder with no bindings lets Set<FileGarbageCollector> be injected,
        // empty, when no module contributes a collector.
        Multibinder.newSetBinder(binder(), FileGarbageCollector.class);
        Multibinder.newSetBinder(binder(), Lifecycle.class).addBinding().to(FileGarbageCollection.class);
    }
}
