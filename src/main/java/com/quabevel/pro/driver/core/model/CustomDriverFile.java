/*
 * Immutable link between a driver, by driverId, and a stored file, by fileId, together with its
 * scan result.
 */
package com.quabevel.pro.driver.core.model;

import lombok.Value;

/** A jar file uploaded for a driver, with the driver classes found in it. */
@Value
public class CustomDriverFile {
    String id;
    String driverId;
    String fileId;
    CustomDriverFileClasses classes;
}
