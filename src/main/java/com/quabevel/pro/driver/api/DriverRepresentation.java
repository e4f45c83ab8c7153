package com.quabevel.pro.driver.api;

import java.time.Instant;
import java.util.List;

/**
 * A stored driver. Its provided driver is null when it names none or one that no longer exists;
 * custom files are kept on update by their ids.
 */
public record DriverRepresentation(String id,
                                   String platform,
                                   String name,
                                   String description,
                                   String className,
                                   String filesMode,
                                   ProvidedDriverRepresentation providedDriver,
                                   List<CustomFile> customFiles,
                                   String createdBy,
                                   Instant createdAt,
                                   String updatedBy,
                                   Instant updatedAt) {

    /** A jar uploaded for the driver; fileName is null when the stored file is gone. */
    public record CustomFile(String id, String fileId, String fileName, CustomDriverFileClassListRepresentation classes) {
    }
}
