package com.quabevel.pro.externalfs.core.exception;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks file system methods whose store errors are turned into user-facing exceptions by
 * {@link ExternalFileSystemErrorHandler}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface HandleExternalFileSystemException {
}
