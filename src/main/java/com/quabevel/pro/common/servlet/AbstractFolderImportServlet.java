/*
 * Gives folder-import servlets a shared doPost. A non-multipart request is rejected with 400;
 * otherwise the whole request and response go to the subclass's process method. Exceptions from
 * process become JSON error bodies: 403 for a ForbiddenOperation, or 500 plus a report for
 * anything else. Unlike the file servlet, the subclass parses the parts itself and writes its own
 * success response. Error bodies reuse the file servlet's ImportResponse and ErrorResponse
 * classes, so both servlets send the same JSON shape.
 */
package com.quabevel.pro.common.servlet;

import com.quabevel.pro.common.exceptions.ExceptionReportingService;
import com.quabevel.pro.common.exceptions.ForbiddenOperation;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.core.Response;

import java.beans.ConstructorProperties;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.annotation.Nullable;

import org.apache.commons.fileupload2.jakarta.servlet5.JakartaServletFileUpload;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Takes care of negative flows when importing data and writes them back
 * as JSON error responses.
 */
public abstract class AbstractFolderImportServlet extends HttpServlet {

    private static final Logger log = LoggerFactory.getLogger(AbstractFolderImportServlet.class);
    public static final String DEFAULT_SERVLET_TYPE = "Folder upload";
    private static final String MISSING_MULTIPART_CONTENT_HEADER_LOG_MESSAGE = "Attempt to use folder import servlet without multipart content";
    private static final String MISSING_MULTIPART_CONTENT_HEADER_MESSAGE = "The request doesn't contain a multipart content header";

    private final String servletType;
    protected final ObjectMapper objectMapper;
    protected final ExceptionReportingService exceptionReportingService;

    protected AbstractFolderImportServlet(final ObjectMapper objectMapper,
                                          final ExceptionReportingService exceptionReportingService) {
        // Uses the label "Folder upload" in logs and messages.
        this(objectMapper, DEFAULT_SERVLET_TYPE, exceptionReportingService);
    }

    protected AbstractFolderImportServlet(final ObjectMapper objectMapper,
                                          final String servletType,
                                          final ExceptionReportingService exceptionReportingService) {
        this.objectMapper = objectMapper;
        this.servletType = servletType;
        this.exceptionReportingService = exceptionReportingService;
    }

    @Override
    protected void doPost(final HttpServletRequest req, final HttpServletResponse resp) {
        // The multipart check is inside the try, so a failure while writing its 400 response is
        // also passed on to writeFailure.
        try {

            if (!JakartaServletFileUpload.isMultipartContent(req)) {
                log.error(MISSING_MULTIPART_CONTENT_HEADER_LOG_MESSAGE);
                writeError(resp, Response.Status.BAD_REQUEST, MISSING_MULTIPART_CONTENT_HEADER_MESSAGE);
                return;
            }

            // process declares no checked exceptions, so subclasses must handle or wrap them; any
            // exception that escapes is answered by writeFailure.
            process(req, resp);

        } catch (Exception ex) {
            writeFailure(resp, ex);
        }
    }

    /**
     * Being protected, this can also be called from process for errors caught there, giving them
     * the same 403 or 500 mapping.
     */
    protected void writeFailure(final HttpServletResponse resp, final Exception ex) {
        if (ex instanceof ForbiddenOperation) {
            log.error("%s permission denied error".formatted(getServletType()), ex);
            writeError(resp, Response.Status.FORBIDDEN, ex.getMessage());
        } else {
            // Other errors are logged and answered with 500 and a message such as "Error occurred
            // during folder upload: " followed by the cause. They are reported only after the
            // response is written.
            log.error(ex.getMessage(), ex);
            writeError(resp, Response.Status.INTERNAL_SERVER_ERROR, "Error occurred during %s: %s".formatted(getServletType().toLowerCase(Locale.ENGLISH), ex.getMessage()));
            exceptionReportingService.report(ex);
        }
    }

    /**
     * Status, content type and UTF-8 are set before getWriter so the encoding applies; an
     * IOException while writing becomes an UncheckedIOException.
     */
    protected void writeError(HttpServletResponse resp, Response.Status status, String message) {
        try {
            resp.setStatus(status.getStatusCode());
            resp.setContentType("application/json");
            resp.setCharacterEncoding(StandardCharsets.UTF_8.name());
            objectMapper.writeValue(resp.getWriter(), new AbstractFileImportServlet.ImportResponse(new AbstractFileImportServlet.ErrorResponse(message)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Called only for multipart requests, and it must write the success response itself, since
     * doPost writes nothing on success.
     */
    protected abstract void process(HttpServletRequest req, HttpServletResponse resp);

    public String getServletType() {
        return servletType;
    }

    /**
     * Same JSON shape as the file servlet's ImportResponse, with its error typed as that servlet's
     * ErrorResponse.
     */
    public static final class ImportResponse {
        @Nullable
        public final AbstractFileImportServlet.ErrorResponse error;

        @ConstructorProperties("error")
        public ImportResponse(@Nullable final AbstractFileImportServlet.ErrorResponse error) {
            this.error = error;
        }
    }

    public static final class ErrorResponse {
        public final String message;

        @ConstructorProperties("message")
        public ErrorResponse(final String message) {
            this.message = message;
        }
    }
}
