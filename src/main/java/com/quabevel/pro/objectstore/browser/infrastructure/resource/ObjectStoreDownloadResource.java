/*
 * Two POST endpoints under /objectstore/browser take a JSON download request and return the
 * object's bytes as an octet stream. The download endpoint adds an attachment Content-Disposition
 * header built from the request's name, while open returns the bare stream. Both turn exceptions
 * from the browser service into HTTP responses. Permission errors become 403 and any other failure
 * becomes 400, except in download, where a missing object becomes 404. Error bodies carry the
 * exception message.
 */
package com.quabevel.pro.objectstore.browser.infrastructure.resource;

import com.quabevel.pro.common.exceptions.PermissionDeniedException;
import com.quabevel.pro.common.resources.AutoDiscoveryResource;
import com.quabevel.pro.externalfs.api.ObjectNotFoundException;
import com.quabevel.pro.objectstore.browser.api.ObjectStoreBrowserService;
import com.quabevel.pro.objectstore.browser.api.ObjectStoreObjectDownloadRequestRepresentation;
import com.quabevel.pro.user.api.exceptions.OperationNotAllowedException;

import jakarta.inject.Inject;
import jakarta.validation.constraints.NotNull;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/objectstore/browser")
public class ObjectStoreDownloadResource implements AutoDiscoveryResource {

    private static final Logger log = LoggerFactory.getLogger(ObjectStoreDownloadResource.class);

    private final ObjectStoreBrowserService objectStoreBrowserService;

    @Inject
    public ObjectStoreDownloadResource(final ObjectStoreBrowserService objectStoreBrowserService) {
        this.objectStoreBrowserService = objectStoreBrowserService;
    }

    /**
     * The service returns an open stream that the JAX-RS runtime writes as the response body. The
     * header is built from the request's name only, independent of the stored object's path.
     */
    @POST
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    @Consumes("application/json")
    @Path("download")
    public Response download(@NotNull ObjectStoreObjectDownloadRequestRepresentation request) {
        try {
            // FilenameUtils.getName drops any directory part, so a name of "a/b/report.csv"
            // becomes "report.csv". The expose header lets cross-origin browser scripts read
            // Content-Disposition. A name of letters, digits, '_', '.' and '-' goes out bare; any other is
            // quoted, with its UTF-8 form in filename*.
            String fileName = String.valueOf(FilenameUtils.getName(request.getName()));
            // For example, "report.csv" gives attachment; filename=report.csv. "my report.pdf" has
            // a space, so it gives filename="my report.pdf" and filename*=UTF-8''my%20report.pdf.
            // URLEncoder encodes a space as '+' and leaves '*' untouched, which is why both are
            // rewritten as percent escapes. In the quoted form, characters outside printable
            // ASCII, double quotes and backslashes become '_' so the quoted string stays well
            // formed.
            return Response.ok(objectStoreBrowserService.download(request))
                    .header("Content-Disposition", fileName.matches("[\\w.-]+") ? "attachment; filename=" + fileName
                            : String.format("attachment; filename=\"%s\"; filename*=UTF-8''%s",
                            fileName.replaceAll("[^\\x20-\\x7E]|[\"\\\\]", "_"),
                            URLEncoder.encode(fileName, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A")))
                    .header("Access-Control-Expose-Headers", "Content-Disposition")
                    .build();
        } catch (PermissionDeniedException | OperationNotAllowedException e) {
            log.error(String.format("Could not download object with request = '%s' due to insufficient permissions", request), e);
            return Response.status(Response.Status.FORBIDDEN)
                    .entity(e.getMessage())
                    .type(MediaType.APPLICATION_JSON).build();
        } catch (ObjectNotFoundException e) {
            log.error(String.format("Could not download object with request = '%s', object not found", request), e);
            return Response.status(Response.Status.NOT_FOUND).type(MediaType.APPLICATION_JSON).entity(e.getMessage()).build();
        } catch (Exception e) {
            log.error(String.format("Could not download object with request = '%s'", request), e);
            return Response.status(Response.Status.BAD_REQUEST).type(MediaType.APPLICATION_JSON).entity(e.getMessage()).build();
        }
    }

    /**
     * No Content-Disposition header is set here, and service.open sends no tracking events. A
     * missing object falls into the general catch and is answered with 400, not 404.
     */
    @POST
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    @Consumes("application/json")
    @Path("open")
    public Response open(@NotNull ObjectStoreObjectDownloadRequestRepresentation request) {
        try {
            return Response.ok(objectStoreBrowserService.open(request)).build();
        } catch (PermissionDeniedException | OperationNotAllowedException e) {
            log.error(String.format("Could not open object with request = '%s' due to insufficient permissions", request), e);
            return Response.status(Response.Status.FORBIDDEN)
                    .entity(e.getMessage())
                    .type(MediaType.APPLICATION_JSON).build();
        } catch (Exception e) {
            log.error(String.format("Could not open object with request = '%s'", request), e);
            return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build();
        }
    }
}
