/*
 * Fetches driver jars over HTTP through one shared client that follows redirects. The stored file
 * name is the last segment of the URL path. download is public so that MavenDriverFileFetcher can
 * reuse it with a URL it builds.
 */
package com.quabevel.pro.driver.infrastructure;

import com.quabevel.pro.driver.core.service.provided.DriverFileFetcher;
import com.quabevel.pro.platform.commonapi.connection.driver.PlatformDriverFileInfo;
import com.quabevel.pro.platform.commonapi.connection.driver.PlatformDriverUrlFileInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

/** Downloads a driver jar from its URL. */
public class UrlDriverFileFetcher implements DriverFileFetcher {

    /**
     * One static client is shared by all instances; NORMAL follows redirects except from HTTPS to
     * HTTP.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build();

    @Override
    public String getFileName(PlatformDriverFileInfo fileInfo) {
        // getPath drops the query, so a path /a/b/driver.jar gives driver.jar, while a path ending
        // in a slash gives an empty name.
        final String path = URI.create(((PlatformDriverUrlFileInfo) fileInfo).getUrl()).getPath();
        return path.substring(path.lastIndexOf('/') + 1);
    }

    @Override
    public InputStream fetch(PlatformDriverFileInfo fileInfo) throws IOException {
        return download(URI.create(((PlatformDriverUrlFileInfo) fileInfo).getUrl()));
    }

    /** The response body of a GET; any status but 200 is an error. */
    public static InputStream download(URI uri) throws IOException {
        final HttpResponse<InputStream> response;
        try {
            // The body comes back as a stream, so the jar is not held in memory; the caller reads
            // it and closes it.
            response = HTTP.send(HttpRequest.newBuilder(uri).GET().build(), HttpResponse.BodyHandlers.ofInputStream());
        } catch (InterruptedException e) {
            // The interrupt flag is restored before the IOException is thrown, so an interrupt
            // from cancelling a download stays visible on the worker thread.
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Download of " + uri + " was interrupted");
        }
        // Only 200 counts as success; the unread body is closed first so that its stream is not
        // left open.
        if (response.statusCode() != 200) {
            response.body().close();
            throw new IOException(String.format("Could not download %s: HTTP status %d", uri, response.statusCode()));
        }
        return response.body();
    }
}
