/*
 * Carries the icon pair used for storages together with the storages of one connection, in the
 * form listStorageInfo returns them.
 */
package com.quabevel.pro.externalfs.api.representations;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class StorageInfoRepresentation {
    private IconSet iconSet;
    private List<StorageRepresentation> storages;
}
