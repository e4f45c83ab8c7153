/*
 * Exception for external file system failures that have no more specific handling; each
 * constructor passes its message and cause unchanged to the parent type.
 */
package com.quabevel.pro.externalfs.core.exception;

import com.quabevel.pro.common.exceptions.QuabevelRuntimeException;

public class UnhandledExternalFileSystemException extends QuabevelRuntimeException {

	public UnhandledExternalFileSystemException(final Throwable cause) {
		super(cause);
	}

	public UnhandledExternalFileSystemException(final String message) {
		super(message);
	}

	public UnhandledExternalFileSystemException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
