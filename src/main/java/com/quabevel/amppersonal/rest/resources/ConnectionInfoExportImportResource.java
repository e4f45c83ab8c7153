/*
 * Exposes export and import of connection info over REST, delegating the work to
 * ConnectionInfoImportExportApplicationService. Export turns a JSON request into a binary download
 * through ExportRestUtil, with connection_info_export passed as the name. Import hands an uploaded
 * multipart file to the service and returns its JSON description.
 */
package com.quabevel.amppersonal.rest.resources;

import com.quabevel.pro.common.exceptions.PermissionDeniedException;
import com.quabevel.pro.connectioninfo.api.importexport.ConnectionInfoImportExportApplicationService;
import com.quabevel.pro.importexport.api.representation.ConnectionsImportPackageFileRepresentation;
import com.quabevel.pro.importexport.api.representation.ExportRequestRepresentation;
import com.quabevel.pro.importexport.api.util.ExportRestUtil;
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

@Path("/connection-info")
public class ConnectionInfoExportImportResource {
  private final ConnectionInfoImportExportApplicationService exportImportService;

  @Inject
  public ConnectionInfoExportImportResource(final ConnectionInfoImportExportApplicationService exportImportService) {
    this.exportImportService = exportImportService;
  }

  @POST
  @Produces(MediaType.APPLICATION_OCTET_STREAM)
  @Consumes(MediaType.APPLICATION_JSON)
  @Path("export")
  public Response export(@NotNull final ExportRequestRepresentation exportRequest) {
    try {
      // The lambda ignores its argument and exports using the outer exportRequest; the stream it
      // returns is what ExportRestUtil sends back.
      return ExportRestUtil.export(exportRequest,
              r -> exportImportService.exportPackage(exportRequest).getInputStream(),
              "connection_info_export");
    } catch (final PermissionDeniedException | OperationNotAllowedException e) {
      throw new ForbiddenException(e.getMessage(), e);
    } catch (final Exception e) {
      throw new ServerErrorException("Failed to export package due to internal error",
              Response.Status.INTERNAL_SERVER_ERROR, e);
    }
  }

  @POST
  @Produces(MediaType.APPLICATION_JSON)
  @Consumes(MediaType.MULTIPART_FORM_DATA)
  @Path("import")
  public ConnectionsImportPackageFileRepresentation uploadConnectionPackage(
          @FormDataParam("file") final FormDataContentDisposition fileDetails,
          @FormDataParam("file") final InputStream inputStream) {
    // Both parameters read the same file part: its disposition supplies the file name and its
    // stream supplies the content, which the service consumes.
    return exportImportService.uploadImportPackage(fileDetails.getFileName(), inputStream);
  }
}
