package com.quabevel.pro.platform.foundry.infrastructure.reader;

import com.quabevel.pro.platform.commonapi.identifier.DbObjectName;
import com.quabevel.pro.platform.foundry.core.model.objectwithcolumns.FoundryDataset;

import java.util.List;

import javax.annotation.Nullable;

/**
 * One step of a folder hierarchy: the datasets placed directly in this folder and its child folders.
 *
 * @param folderName relative folder name; may be null
 * @param datasets datasets directly in this folder
 * @param children child folder nodes
 */
record FoundryFolderNode(@Nullable DbObjectName folderName, List<FoundryDataset> datasets,
                         List<FoundryFolderNode> children) {
}
