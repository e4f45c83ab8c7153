/*
 * Unchecked exception whose single constructor stores the given text as its message.
 */
package com.quabevel.pro.catalog.api.exception;

/** Nothing stands at a catalog path; the message is the path, which the MCP tools rely on. */
public class PathNotFoundException extends RuntimeException {

    public PathNotFoundException(String message) {
        super(message);
    }
}
