package com.quabevel.pro.platform.commonapi.connection.info;

/**
 * A name and value written into a connection URL.
 */
public record ParameterValue(String name, String value) {
}
