/*
 * Binds the Path named LocalFileService.FOLDER to a fixed relative path for the local file
 * service.
 */
package com.quabevel.pro.localfilesystem.di;

import com.quabevel.pro.fs.core.LocalFileService;
import com.google.inject.AbstractModule;
import com.google.inject.name.Names;

import java.nio.file.Path;

/**
 * The folder on this machine where stored files are kept: "data/files" under the working
 * directory, beside the default encryption key file.
 */
public class LocalFileSystemModule extends AbstractModule {

    @Override
    protected void configure() {
        // Relative, so it resolves against the working directory when used.
        bind(Path.class).annotatedWith(Names.named(LocalFileService.FOLDER)).toInstance(Path.of("data", "files"));
    }
}
