/*
 * Takes a multipart upload of a driver file at POST /driver/upload, passes its name and byte
 * stream to DriverApplicationService, and returns the service's description of the stored file as
 * JSON.
 */
package com.quabevel.amppersonal.rest.resources;

import com.quabevel.pro.driver.api.DriverApplicationService;
import com.quabevel.pro.driver.api.DriverFileRepresentation;

import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import java.io.InputStream;

import org.glassfish.jersey.media.multipart.FormDataParam;

/** Uploads of driver jar files; a driver takes an upload by its file id. */
@Path("/driver")
public class DriverResource {
    private final DriverApplicationService driverApplicationService;

    @Inject
    public DriverResource(final DriverApplicationService driverApplicationService) {
        this.driverApplicationService = driverApplicationService;
    }

    @POST
    @Path("upload")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    public DriverFileRepresentation uploadDriver(@FormDataParam("name") final String name,
                                                 @FormDataParam("file") final InputStream inputStream) {
        // The stream is handed on unread, and the service reads it within this request.
        return driverApplicationService.uploadDriver(name, inputStream);
    }
}
