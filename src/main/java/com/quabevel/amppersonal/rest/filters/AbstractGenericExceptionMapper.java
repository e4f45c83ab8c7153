/*
 * Maps exceptions to JSON error responses for Jersey. Each instance logs the exception through
 * Dropwizard's LoggingExceptionMapper, which yields a log id, and answers with a fixed status and
 * a message built from its template and that id. The public constants are ready-made mappers for
 * specific exception types; each is an anonymous subclass because the class is abstract. A mapper
 * built with blankMessageToInternalError answers 500 instead of its configured status when the
 * exception carries no usable message.
 */
package com.quabevel.amppersonal.rest.filters;

import com.quabevel.pro.externalfs.api.ExternalFSException;
import com.quabevel.pro.processor.api.FileProcessorException;
import com.quabevel.pro.user.api.exceptions.OperationNotAllowedException;

import io.dropwizard.jersey.errors.ErrorMessage;
import io.dropwizard.jersey.errors.LoggingExceptionMapper;

import jakarta.ws.rs.core.Response;

import java.beans.ConstructorProperties;

import org.glassfish.jersey.media.multipart.FormDataParamException;

public abstract class AbstractGenericExceptionMapper<E extends Throwable> extends LoggingExceptionMapper<E> {
    /**
     * Used by the external file system mapper. Like every template here, it prints the log id as
     * 16 zero-padded hex digits, so id 255 appears as 00000000000000ff.
     */
    private static final String UNRELATED_ERROR_MESSAGE = "Cannot handle. It has been logged (ID %016x).";

    public static final AbstractGenericExceptionMapper<ExternalFSException> EXTERNAL_FS_EXCEPTION_MAPPER = new AbstractGenericExceptionMapper<>(
            UNRELATED_ERROR_MESSAGE, Response.Status.INTERNAL_SERVER_ERROR, false) {
    };

    public static final AbstractGenericExceptionMapper<NullPointerException> NPE_EXCEPTION_MAPPER = new AbstractGenericExceptionMapper<>(
            "Request has a value missed. It has been logged (ID %016x).", Response.Status.BAD_REQUEST, true) {
    };

    public static final AbstractGenericExceptionMapper<FileProcessorException> FILE_PROCESSOR_EXCEPTION_MAPPER = new AbstractGenericExceptionMapper<>(
            "The file cannot be processed correctly. It has been logged (ID %016x).", Response.Status.BAD_REQUEST, true) {
    };

    public static final AbstractGenericExceptionMapper<FormDataParamException> FORM_DATA_PARAM_EXCEPTION_MAPPER = new AbstractGenericExceptionMapper<>(
            "FormData request has an invalid part '%s'. It has been logged (ID %016x).", Response.Status.BAD_REQUEST, false) {
        // The template needs the part name before the log id
        @Override
        protected String formatErrorMessage(final long id, final FormDataParamException exception) {
            return String.format("FormData request has an invalid part '%s'. It has been logged (ID %016x).",
                    exception.getParameterName(), id);
        }
    };

    public static final AbstractGenericExceptionMapper<OperationNotAllowedException> OPERATION_NOT_ALLOWED_MAPPER = new AbstractGenericExceptionMapper<>(
            "Operation is not allowed. It has been logged (ID %016x).", Response.Status.FORBIDDEN, false) {
    };

    private final String errorMessageTemplate;
    private final Response.Status status;
    private final boolean blankMessageToInternalError;

    @Override
    public Response toResponse(final E exception) {
        final long id = logException(exception);
        // Example: NPE_EXCEPTION_MAPPER receives a NullPointerException whose message is null, so
        // shouldAdjustStatus is true and the reply is 500. The same exception with a non-blank
        // message gets 400. Mappers built with false always keep their configured status.
        final boolean shouldAdjustStatus = blankMessageToInternalError &&
                (exception.getMessage() == null || exception.getMessage().isBlank());
        final Response.Status responseStatus = shouldAdjustStatus ? Response.Status.INTERNAL_SERVER_ERROR : status;
        return Response
                .status(responseStatus)
                .entity(new ErrorMessage(responseStatus.getStatusCode(), formatErrorMessage(id, exception)))
                .build();
    }

    @Override
    protected String formatErrorMessage(final long id, final E exception) {
        // Only the id is passed to String.format, so a template used on this default path must
        // contain no other format placeholder. A missing argument throws
        // MissingFormatArgumentException.
        return String.format(errorMessageTemplate, id);
    }

    @ConstructorProperties({"errorMessageTemplate", "status", "blankMessageToInternalError"})
    public AbstractGenericExceptionMapper(
            final String errorMessageTemplate,
            final Response.Status status,
            final boolean blankMessageToInternalError) {
        this.errorMessageTemplate = errorMessageTemplate;
        this.status = status;
        this.blankMessageToInternalError = blankMessageToInternalError;
    }
}
