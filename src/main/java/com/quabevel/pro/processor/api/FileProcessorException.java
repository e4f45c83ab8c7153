/*
 * Unchecked exception that keeps both a message and the underlying cause of the processing
 * failure.
 */
package com.quabevel.pro.processor.api;

/**
 * A file could not be processed; the REST layer answers 400.
 */
public class FileProcessorException extends RuntimeException {

    public FileProcessorException(String message, Throwable cause) {
        super(message, cause);
    }
}
