/*
 * Turns any WebApplicationException that Jersey hands it into a JSON error response carrying the
 * exception's own status and message.
 */
package com.quabevel.amppersonal.rest.filters;

import io.dropwizard.jersey.errors.ErrorMessage;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;

/**
 * Copies the status and message that a resource put into its exception into the JSON error answer, so a 403 raised
 * for a permission failure reaches the client with the permission message.
 */
public class CopyExceptionMapper implements ExceptionMapper<WebApplicationException> {
    @Override
    public Response toResponse(final WebApplicationException exception) {
        // Only the status is taken from the exception's response; its headers and body are not
        // carried over. A ForbiddenException with message "No access" becomes a 403 whose
        // ErrorMessage holds 403 and that message.
        final int status = exception.getResponse().getStatus();
        return Response.status(status)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity(new ErrorMessage(status, exception.getMessage()))
                .build();
    }
}
