/*
 * Method interceptor that runs the intercepted call and converts two SDK exception types: S3
 * client exceptions go through S3ErrorHandler and Google Cloud Storage exceptions through
 * GCSErrorHandler. Each handler returns the replacement, which is then thrown here. Only the
 * intercepted method's own execution is covered, so errors raised later, for instance by a
 * returned stream, pass unchanged.
 */
package com.quabevel.pro.externalfs.core.exception;

import com.quabevel.pro.externalfs.core.gcs.GCSErrorHandler;
import com.quabevel.pro.externalfs.core.s3.S3ErrorHandler;
import com.amazonaws.SdkClientException;
import com.google.cloud.storage.StorageException;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;

/**
 * Turns the errors of the stores' SDKs, thrown from methods marked
 * {@link HandleExternalFileSystemException}, into the project's exceptions with a message for the
 * user. Other exceptions pass unchanged.
 */
public class ExternalFileSystemErrorHandler implements MethodInterceptor {

    private final S3ErrorHandler s3ErrorHandler;
    private final GCSErrorHandler gcsErrorHandler;

    public ExternalFileSystemErrorHandler(S3ErrorHandler s3ErrorHandler, GCSErrorHandler gcsErrorHandler) {
        this.s3ErrorHandler = s3ErrorHandler;
        this.gcsErrorHandler = gcsErrorHandler;
    }

    @Override
    public Object invoke(MethodInvocation invocation) throws Throwable {
        try {
            return invocation.proceed();
        } catch (SdkClientException e) {
            throw s3ErrorHandler.handle(e);
        } catch (StorageException e) {
            throw gcsErrorHandler.handle(e);
        }
    }
}
