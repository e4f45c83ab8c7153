/*
 * Path-not-found exception for a missing project version; it only forwards its message.
 */
package com.quabevel.pro.catalog.api.exception;

public class ProjectVersionNotFoundException extends PathNotFoundException {

    public ProjectVersionNotFoundException(String message) {
        super(message);
    }

}
