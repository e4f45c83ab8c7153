/*
 * Immutable value naming a bundled driver file, with Lombok getters and toString, and equality
 * over both fields that ignores the superclass.
 */
package com.quabevel.pro.platform.commonapi.connection.driver;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * A driver jar that ships with the application.
 */
@Getter
@ToString
@EqualsAndHashCode(callSuper = false)
public class PlatformDriverIntegratedFileInfo extends PlatformDriverFileInfo {
    private final String fileName;
    /**
     * Part of equality, so the same file name with a different flag is a different entry.
     */
    private final boolean optional;

    public PlatformDriverIntegratedFileInfo(String fileName, boolean optional) {
        this.fileName = fileName;
        this.optional = optional;
    }
}
