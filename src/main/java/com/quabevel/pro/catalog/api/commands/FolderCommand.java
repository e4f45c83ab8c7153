package com.quabevel.pro.catalog.api.commands;

import com.quabevel.pro.catalog.api.representations.FolderType;

/** Creates or changes a folder named name in the folder parentId. */
public record FolderCommand(String parentId, String name, FolderType folderType) {
}
