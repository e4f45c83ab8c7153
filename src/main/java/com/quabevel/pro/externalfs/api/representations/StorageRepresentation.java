/*
 * Plain value holder built by the file systems' listStorageInfo, which marks every storage
 * writable and accessible and gives none a display name; only getters are generated.
 */
package com.quabevel.pro.externalfs.api.representations;

import javax.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * A top-level storage (bucket, container, dataset) of a connection; inaccessible ones are shown
 * with the error icon.
 */
@Getter
@NoArgsConstructor
@AllArgsConstructor
public class StorageRepresentation {
    private String name;
    private boolean writable;
    @Nullable
    private String displayName;
    private boolean inaccessible;
}
