/*
 * Exposes HTTP endpoints for exporting object store connection info as a binary download and for
 * uploading an import package. Both endpoints delegate to the import/export application service.
 * Export translates the service's failures into JAX-RS errors, and import passes the uploaded
 * stream straight through.
 */
package com.quabevel.pro.objectstore.connectioninfo.infrastructure.resource;

import static jakarta.ws.rs.core.Response.Status.INTERNAL_SERVER_ERROR;

import com.quabevel.pro.common.exceptions.PermissionDeniedException;
import com.quabevel.pro.importexport.api.representation.ConnectionsImportPackageFileRepresentation;
import com.quabevel.pro.importexport.api.representation.ExportRequestRepresentation;
import com.quabevel.pro.importexport.api.util.ExportRestUtil;
import com.quabevel.pro.objectstore.connectioninfo.api.importexport.ObjectStoreImportExportApplicationService;
import com.quabevel.pro.user.api.exceptions.OperationNotAllowedException;

import jakarta.inject.Inject;
import jakarta.validation.constraints.NotNull;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.ForbiddenException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.ServerErrorException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.InputStream;

import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataParam;

@Path("/objectstore/connection-info")
public class ObjectStoreConnectionInfoExportImportResource {
    private final ObjectStoreImportExportApplicationService importExportApplicationService;

    @Inject
    public ObjectStoreConnectionInfoExportImportResource(
            ObjectStoreImportExportApplicationService importExportApplicationService) {
        this.importExportApplicationService = importExportApplicationService;
    }

    @POST
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    @Consumes(MediaType.APPLICATION_JSON)
    @Path("export")
    public Response export(@NotNull ExportRequestRepresentation exportRequest) {
        try {
            // ExportRestUtil builds the octet-stream response, taking its content from the
            // service's exported package stream and using "object_store_export" as the download
            // name.
            return ExportRestUtil
                    .export(exportRequest,
                            r -> importExportApplicationService.exportPackage(exportRequest).getInputStream(),
                            "object_store_export");
        } catch (PermissionDeniedException | OperationNotAllowedException e) {
            throw new ForbiddenException(e.getMessage(), e);
        } catch (Exception e) {
            throw new ServerErrorException("Failed to export package due to internal error",
                    INTERNAL_SERVER_ERROR, e);
        }
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Path("import")
    public ConnectionsImportPackageFileRepresentation uploadConnectionPackage(
            @FormDataParam("file") FormDataContentDisposition fileDetails,
            @FormDataParam("file") InputStream inputStream) {
        // Only the client-supplied file name is taken from the disposition, and the stream goes to
        // the service unread.
        return importExportApplicationService.uploadImportPackage(fileDetails.getFileName(), inputStream);
    }
}
