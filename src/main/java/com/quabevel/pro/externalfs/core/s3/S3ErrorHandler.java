/*
 * Turns an SDK exception into the application's exceptions. The checks run in order: a client-side
 * error with no service answer, the credential error codes, status 403, then status 404 or the
 * not-found codes, with a generic error as the fallback. Each exception is returned rather than
 * thrown, so the caller throws it.
 */
package com.quabevel.pro.externalfs.core.s3;

import com.quabevel.pro.common.exceptions.PermissionDeniedException;
import com.quabevel.pro.externalfs.api.ObjectNotFoundException;
import com.quabevel.pro.externalfs.core.exception.UnhandledExternalFileSystemException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.SdkClientException;

import java.util.Set;

/**
 * Maps S3 errors: rejected keys and denied access to PermissionDeniedException, a missing bucket
 * or key to ObjectNotFoundException, anything else to UnhandledExternalFileSystemException.
 */
public class S3ErrorHandler {

    private static final Set<String> CREDENTIALS_ERROR_CODES =
            Set.of("InvalidAccessKeyId", "SignatureDoesNotMatch");
    private static final Set<String> NOT_FOUND_ERROR_CODES = Set.of("NoSuchBucket", "NoSuchKey");

    public RuntimeException handle(SdkClientException exception) {
        // Only AmazonServiceException carries a status and an error code; other SDK errors get a
        // generic message.
        if (!(exception instanceof AmazonServiceException e)) {
            // No answer from the service, e.g. the endpoint cannot be reached.
            return new UnhandledExternalFileSystemException(
                    "The object store cannot be reached: " + exception.getMessage(), exception);
        }
        // Checked before the status, so a 403 carrying InvalidAccessKeyId gets the credentials
        // message.
        if (e.getErrorCode() != null && CREDENTIALS_ERROR_CODES.contains(e.getErrorCode())) {
            return new PermissionDeniedException("The object store rejected the credentials: " + e.getErrorMessage());
        }
        if (e.getStatusCode() == 403) {
            return new PermissionDeniedException("Access denied by the object store: " + e.getErrorMessage());
        }
        // Either sign is enough: a 404 with any code, or one of the codes under another status.
        if (e.getStatusCode() == 404 || (e.getErrorCode() != null && NOT_FOUND_ERROR_CODES.contains(e.getErrorCode()))) {
            return new ObjectNotFoundException("Not found in the object store: " + e.getErrorMessage());
        }
        // A missing error code prints as "null".
        return new UnhandledExternalFileSystemException("The object store returned an error (HTTP %d, %s): %s"
                .formatted(e.getStatusCode(), e.getErrorCode(), e.getErrorMessage()), e);
    }
}
