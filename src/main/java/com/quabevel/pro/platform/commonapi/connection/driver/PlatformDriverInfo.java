/*
 * Immutable Lombok value describing one offered driver version.
 */
package com.quabevel.pro.platform.commonapi.connection.driver;

import java.util.List;

import lombok.Value;
import lombok.experimental.Accessors;

/**
 * One provided driver version: its position in the offered list, the files it consists of and its driver class.
 */
@Value
public class PlatformDriverInfo {
    /**
     * Exposed as orderIndex() through fluent accessors; PlatformDriverRegistry treats a higher
     * value as a newer version.
     */
    @Accessors(fluent = true)
    int orderIndex;
    List<PlatformDriverFileInfo> files;
    ProvidedDriverClasses providedDriverClasses;
}
