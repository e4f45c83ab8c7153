/*
 * Builds the Maven repository path of a jar from its group id, artifact id and version, under the
 * Maven Central base URL, and downloads it through UrlDriverFileFetcher.download.
 */
package com.quabevel.pro.driver.infrastructure.maven;

import com.quabevel.pro.driver.core.service.provided.DriverFileFetcher;
import com.quabevel.pro.driver.infrastructure.UrlDriverFileFetcher;
import com.quabevel.pro.platform.commonapi.connection.driver.PlatformDriverFileInfo;
import com.quabevel.pro.platform.commonapi.connection.driver.PlatformDriverMavenFileInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

/** Downloads a driver jar from Maven Central by its coordinates. */
public class MavenDriverFileFetcher implements DriverFileFetcher {

    static final String MAVEN_CENTRAL_URL = "https://repo1.maven.org/maven2";

    @Override
    public String getFileName(PlatformDriverFileInfo fileInfo) {
        final PlatformDriverMavenFileInfo maven = (PlatformDriverMavenFileInfo) fileInfo;
        // Follows the repository naming artifactId-version.jar with no classifier, so artifact abc
        // at version 1.2 gives abc-1.2.jar.
        return maven.getArtifactId() + "-" + maven.getVersion() + ".jar";
    }

    @Override
    public InputStream fetch(PlatformDriverFileInfo fileInfo) throws IOException {
        final PlatformDriverMavenFileInfo maven = (PlatformDriverMavenFileInfo) fileInfo;
        // Dots in the group id become path segments, so group org.example, artifact abc and
        // version 1.2 give base/org/example/abc/1.2/abc-1.2.jar.
        return UrlDriverFileFetcher.download(URI.create(String.join("/",
                                                                    MAVEN_CENTRAL_URL,
                                                                    maven.getGroupId().replace('.', '/'),
                                                                    maven.getArtifactId(),
                                                                    maven.getVersion(),
                                                                    getFileName(fileInfo))));
    }
}
