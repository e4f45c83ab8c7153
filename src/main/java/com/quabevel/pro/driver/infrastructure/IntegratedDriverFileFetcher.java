/*
 * Serves driver jars that are bundled as class path resources: the file info supplies a name, and
 * the jar is looked up under that name through this class's class loader.
 */
package com.quabevel.pro.driver.infrastructure;

import com.quabevel.pro.driver.core.service.provided.DriverFileFetcher;
import com.quabevel.pro.platform.commonapi.connection.driver.PlatformDriverFileInfo;
import com.quabevel.pro.platform.commonapi.connection.driver.PlatformDriverIntegratedFileInfo;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/** Takes a driver jar that ships with the application, from the class path folder drivers/. */
public class IntegratedDriverFileFetcher implements DriverFileFetcher {

    @Override
    public String getFileName(PlatformDriverFileInfo fileInfo) {
        // The cast needs a PlatformDriverIntegratedFileInfo, which the class key in
        // DriverFileFetcherManager ensures when calls go through it.
        return ((PlatformDriverIntegratedFileInfo) fileInfo).getFileName();
    }

    @Override
    public InputStream fetch(PlatformDriverFileInfo fileInfo) throws IOException {
        // The name is used as it is, so a name x.jar becomes the resource drivers/x.jar.
        final String resource = "drivers/" + getFileName(fileInfo);
        final InputStream content = IntegratedDriverFileFetcher.class.getClassLoader().getResourceAsStream(resource);
        // getResourceAsStream returns null for a missing resource, so the miss is raised as
        // FileNotFoundException, an IOException like those of the other fetchers.
        if (content == null) {
            throw new FileNotFoundException("The application has no driver file " + resource);
        }
        return content;
    }
}
