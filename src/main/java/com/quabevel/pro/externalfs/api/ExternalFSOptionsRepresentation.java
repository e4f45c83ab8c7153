/*
 * Mutable options carrier with Lombok getters and no setters.
 */
package com.quabevel.pro.externalfs.api;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * What a file system call needs to reach a store: its type and the connection's properties.
 */
@Getter
@NoArgsConstructor
@AllArgsConstructor
public class ExternalFSOptionsRepresentation {
    // Public: the file-system router reads the type directly.
    public FileSystemType type;
    /**
     * This field has no setter, so it is set only through the all-arguments constructor or by
     * reflection.
     */
    private Map<String, String> properties;
}
