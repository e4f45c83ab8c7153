package com.quabevel.pro.platform.foundry.infrastructure.reader;

import com.quabevel.pro.platform.foundry.core.model.objectwithcolumns.FoundryDataset;

import java.util.List;

/**
 * Directly-contained datasets and folder count returned for a Foundry project or
 * folder.
 */
public record FoundryProjectOrFolderContent(List<FoundryDataset> datasets, int folderCount) {}
