/*
 * Translates a Google Cloud Storage StorageException into the project's exception according to its
 * HTTP code. The result is returned rather than thrown, so ExternalFileSystemErrorHandler throws
 * it in place of the original.
 */
package com.quabevel.pro.externalfs.core.gcs;

import com.quabevel.pro.cloudproviderauth.api.UserAccountTokenService;
import com.quabevel.pro.common.exceptions.PermissionDeniedException;
import com.quabevel.pro.externalfs.api.ObjectNotFoundException;
import com.quabevel.pro.externalfs.core.exception.UnhandledExternalFileSystemException;
import com.google.cloud.storage.StorageException;
import com.google.inject.Provider;

/**
 * Maps Google Cloud Storage errors: refused sign-in and denied access to
 * PermissionDeniedException, a missing bucket or object to ObjectNotFoundException.
 */
public class GCSErrorHandler {

    // Built before the injector exists, so the token service is looked up only when needed.
    private final Provider<UserAccountTokenService> userAccountTokenService;

    public GCSErrorHandler(Provider<UserAccountTokenService> userAccountTokenService) {
        this.userAccountTokenService = userAccountTokenService;
    }

    public RuntimeException handle(StorageException exception) {
        // 401 and 403 both become PermissionDeniedException with different messages, and 404
        // becomes ObjectNotFoundException. Every other code becomes
        // UnhandledExternalFileSystemException, which keeps the code in its message and the
        // original as its cause.
        return switch (exception.getCode()) {
            case 401 -> new PermissionDeniedException("Google Cloud Storage refused the sign-in: " + exception.getMessage());
            case 403 -> new PermissionDeniedException("Access denied by Google Cloud Storage: " + exception.getMessage());
            case 404 -> new ObjectNotFoundException("Not found in Google Cloud Storage: " + exception.getMessage());
            default -> new UnhandledExternalFileSystemException(
                    "Google Cloud Storage returned an error (HTTP %d): %s".formatted(exception.getCode(), exception.getMessage()),
                    exception);
        };
    }
}
