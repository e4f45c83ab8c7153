/*
 * Immutable provided driver whose file id list is never null, because the constructor turns a null
 * list into an empty one.
 */
package com.quabevel.pro.driver.core.model;

import java.util.List;

import javax.annotation.Nullable;

import lombok.Value;

/**
 * A driver version a platform offers. Its files are empty until it is downloaded.
 */
@Value
public class ProvidedDriver {
    String id;
    String platform;
    String version;
    List<String> fileIds;

    public ProvidedDriver(String id, String platform, String version, @Nullable List<String> fileIds) {
        this.id = id;
        this.platform = platform;
        this.version = version;
        // A non-null list is kept as it was passed, without a copy.
        this.fileIds = fileIds == null ? List.of() : fileIds;
    }
}
