package com.quabevel.pro.driver.core.service.provided;

import com.quabevel.pro.platform.commonapi.connection.driver.PlatformDriverFileInfo;

import java.io.IOException;
import java.io.InputStream;

/** Gets the jar file a provided driver is made of, from where its file info says. */
public interface DriverFileFetcher {

    /** The name the fetched file is stored under. */
    String getFileName(PlatformDriverFileInfo fileInfo);

    /** Opens the file's content; the caller closes the stream. */
    InputStream fetch(PlatformDriverFileInfo fileInfo) throws IOException;
}
