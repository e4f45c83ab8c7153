/*
 * Mutable driver record. Its id, platform and creation fields are fixed when it is constructed,
 * while its name, description, class, files mode, provided driver and update fields change through
 * setters. The files mode decides whether the provided driver or the custom files supply the jars.
 */
package com.quabevel.pro.driver.core.model;

import java.time.Instant;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

/**
 * A driver a user defined for a platform. Its jar files are either those of a provided driver or
 * the custom files uploaded for it, as its files mode says.
 */
@Getter
@Setter
@AllArgsConstructor
public class DriverEntity {
    private final String id;
    private final String platform;
    private String name;
    private String description;
    private String className;
    private FilesMode filesMode;
    private Optional<String> providedDriverId;
    private final String createdBy;
    private final Instant createdAt;
    private String updatedBy;
    private Instant updatedAt;

    public enum FilesMode {
        PROVIDED,
        CUSTOM
    }
}
