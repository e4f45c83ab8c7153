/*
 * Immutable Lombok wrapper for a provided driver's JDBC driver class name.
 */
package com.quabevel.pro.platform.commonapi.connection.driver;

import lombok.Value;

/**
 * The {@link java.sql.Driver} class of a provided driver.
 */
@Value
public class ProvidedDriverClasses {
    String driverClassName;
}
