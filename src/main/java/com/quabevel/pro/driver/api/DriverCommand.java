/*
 * Carries a create or update request for a driver as mutable Lombok data with a no-argument
 * constructor, so it can be filled in one property at a time.
 */
package com.quabevel.pro.driver.api;

import java.util.List;
import java.util.Optional;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A driver as the user defines it. New jar files come with the classes their upload found; custom
 * driver files already stored with the driver are kept by their ids.
 */
@Data
@NoArgsConstructor
public class DriverCommand {
    private String name;
    private String description;
    private String className;
    private String platform;
    private String filesMode;
    /**
     * Defaults to empty, and the two lists start empty, so an unset field is never null.
     */
    private Optional<String> providedDriverId = Optional.empty();
    private List<DriverFileIdAndClassesRepresentation> fileIdsAndClasses = List.of();
    private List<String> customDriverFileIds = List.of();
}
