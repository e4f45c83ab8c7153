/*
 * The two kinds a stored connection can have.
 */
package com.quabevel.pro.common.connectioninfo.api.enums;

/**
 * A user's own connection, or a template that administrators share with users.
 */
public enum ConnectionType {
    CONNECTION,
    TEMPLATE;

    /** Orders connections and templates of the same name. */
    public String getId() {
        // Gives the constant's name: CONNECTION or TEMPLATE.
        return name();
    }
}
