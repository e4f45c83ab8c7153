package com.quabevel.pro.driver.api;

/** A stored driver file with the driver classes found in it. */
public record DriverFileRepresentation(String id,
                                       String type,
                                       String source,
                                       String name,
                                       String path,
                                       CustomDriverFileClassListRepresentation classes) {
}
