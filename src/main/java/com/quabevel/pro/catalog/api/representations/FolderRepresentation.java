/*
 * Folder view: the shared entity fields plus a FolderType, with Lombok accessors.
 */
package com.quabevel.pro.catalog.api.representations;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class FolderRepresentation extends EntityRepresentation {
    private FolderType folderType;
}
