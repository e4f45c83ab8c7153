package com.quabevel.pro.driver.api;

/** An uploaded file, by its file id, with the driver classes its upload found. */
public record DriverFileIdAndClassesRepresentation(String id, CustomDriverFileClassListRepresentation classes) {
}
