/*
 * Pairs a loaded JDBC driver with its class name as an immutable Lombok value with getters and
 * field-based equality.
 */
package com.quabevel.pro.platform.commonapi.connection;

import java.sql.Driver;

import lombok.Value;

/**
 * A loaded JDBC driver and the name of its class.
 */
@Value
public class DriverProperties {
    String className;
    Driver driver;
}
