/*
 * Read by the connection info constructors before any default database or schema name is written.
 */
package com.quabevel.pro.platform.commonapi.connection.info;

/**
 * INITIAL fills default database and schema names; COPY takes the parameters as they are.
 */
public enum ConnectionInfoConstructorMode {
    INITIAL,
    COPY
}
