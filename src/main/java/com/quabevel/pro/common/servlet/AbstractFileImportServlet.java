/*
 * Accepts multipart file uploads, collects the form fields that arrive before the file part, and
 * passes them with the file stream to the subclass's consume method. Each failure becomes a JSON
 * body shaped as {"error":{"message":...}}, with the status chosen by exception type. A
 * non-multipart request gets 400, an aborted import 200, a ForbiddenOperation 403, and anything
 * else 500 plus a report. Subclasses choose the file part's name and a label used in logs and
 * messages, and can use the two null checks to require the file to be present or absent.
 */
package com.quabevel.pro.common.servlet;

import com.quabevel.pro.common.exceptions.QuabevelAbortedException;
import com.quabevel.pro.common.exceptions.ExceptionReportingService;
import com.quabevel.pro.common.exceptions.ForbiddenOperation;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.core.Response;

import java.beans.ConstructorProperties;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.fileupload2.core.FileItemInput;
import org.apache.commons.fileupload2.core.FileItemInputIterator;
import org.apache.commons.fileupload2.jakarta.servlet5.JakartaServletFileUpload;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Takes care of negative flows when importing data from files.
 */
public abstract class AbstractFileImportServlet extends HttpServlet {

    private static final Logger log = LoggerFactory.getLogger(AbstractFileImportServlet.class);
    private static final String FILE_PARAMETER_KEY = "file";
    public static final String DEFAULT_SERVLET_TYPE = "File upload";

    private final String servletType;
    private final ObjectMapper objectMapper;
    private final String streamParameter;
    private final ExceptionReportingService exceptionReportingService;

    protected AbstractFileImportServlet(final ObjectMapper objectMapper,
                                        final ExceptionReportingService exceptionReportingService) {
        // The defaults name the file part "file" and label the servlet "File upload".
        this(objectMapper, FILE_PARAMETER_KEY, DEFAULT_SERVLET_TYPE, exceptionReportingService);
    }

    protected AbstractFileImportServlet(final ObjectMapper objectMapper,
                                        final String streamParameter,
                                        final String servletType,
                                        final ExceptionReportingService exceptionReportingService) {
        this.objectMapper = objectMapper;
        this.streamParameter = streamParameter;
        this.servletType = servletType;
        this.exceptionReportingService = exceptionReportingService;
    }

    @Override
    protected void doPost(final HttpServletRequest req, final HttpServletResponse resp) {

        if (!JakartaServletFileUpload.isMultipartContent(req)) {
            final String message = "Attempt to use file import servlet without multipart content";
            log.error(message);
            writeError(resp, Response.Status.BAD_REQUEST, "The request doesn't contain a multipart content header");
            return;
        }

        try {
            // Parts are streamed in request order rather than stored, so each one must be read
            // before the next is taken.
            FileItemInputIterator itemIterator = new JakartaServletFileUpload<>().getItemIterator(req);

            HashMap<String, String> fields = new HashMap<>();
            // This stays null when no non-form part matches streamParameter, and consume is then
            // called with null.
            InputStream fileStream = null;

            while (itemIterator.hasNext()) {
                FileItemInput item = itemIterator.next();
                InputStream stream = item.getInputStream();

                // A part with the matching name that is a plain form field is read as text like
                // the others, not taken as the file.
                if (item.getFieldName().equals(streamParameter) && !item.isFormField()) {
                    fileStream = stream;
                    // Stopping here leaves the file stream unread for consume, but any parts after
                    // the file are never read, so fields must be sent before it.
                    break;
                } else {
                    // Each form value is decoded as UTF-8; when a field name repeats, only its
                    // last value is kept.
                    fields.put(item.getFieldName(), new String(stream.readAllBytes(), StandardCharsets.UTF_8));
                }
            }

            consume(fields, fileStream);
        } catch (QuabevelAbortedException e) {
            log.error("%s has been aborted".formatted(getServletType()), e);
            writeError(resp, Response.Status.OK, e.getMessage());
        } catch (Exception e) {
            writeFailure(resp, e);
        }
    }

    private void writeFailure(HttpServletResponse resp, Exception e) {
        // Permission failures get 403 with the exception's own message and are not passed to the
        // reporting service.
        if (e instanceof ForbiddenOperation) {
            log.error("%s permission denied error".formatted(getServletType()), e);
            writeError(resp, Response.Status.FORBIDDEN, e.getMessage());
            return;
        }

        log.error("%s error".formatted(getServletType()), e);
        exceptionReportingService.report(e);
        // With the label "File upload", the message reads "Error occurred during file upload: "
        // followed by the exception message.
        writeError(resp, Response.Status.INTERNAL_SERVER_ERROR, "Error occurred during %s: %s".formatted(getServletType().toLowerCase(Locale.ENGLISH), e.getMessage()));
    }

    /**
     * Status, content type and UTF-8 encoding are set before getWriter is called, because the
     * encoding only applies to a writer obtained afterwards.
     */
    private void writeError(HttpServletResponse resp, Response.Status status, String message) {
        try {
            resp.setStatus(status.getStatusCode());
            resp.setContentType("application/json");
            resp.setCharacterEncoding(StandardCharsets.UTF_8.name());
            objectMapper.writeValue(resp.getWriter(), new ImportResponse(new ErrorResponse(message)));
        } catch (IOException e) {
            log.error("Send response error.", e);
            // A failure to write the error body leaves doPost as an unchecked exception, since
            // doPost has no further handler for it.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Receives the fields read before the file part and the file stream, or null when no file part
     * was found. Any exception it throws is turned into an error response by doPost.
     */
    protected abstract void consume(Map<String, String> fields, @Nullable InputStream file) throws IOException;

    /**
     * For imports that must carry no file: a present stream raises IllegalArgumentException, which
     * doPost answers with 500.
     */
    protected static void checkFileIsNull(@Nullable final InputStream file) {
        if (file != null) {
            throw new IllegalArgumentException("File stream is not null");
        }
    }

    @Nonnull
    protected static InputStream checkFileIsNotNull(@Nullable final InputStream file) {
        if (file == null) {
            throw new IllegalArgumentException("File stream is null");
        }
        return file;
    }

    public String getServletType() {
        return servletType;
    }

    public static final class ImportResponse {
        @Nullable
        public final ErrorResponse error;

        @ConstructorProperties("error")
        public ImportResponse(@Nullable final ErrorResponse error) {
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
