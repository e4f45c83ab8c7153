package com.quabevel.pro.platform.commonapi.connection.info;

/**
 * The version of the JDBC driver a connection uses.
 */
public record ProviderConnectionDriverVersion(int majorVersion, int minorVersion) {
}
