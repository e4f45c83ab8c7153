/*
 * Shared accessors for commands that create or change an asset, so callers can read target folder,
 * name and type without knowing the concrete command.
 */
package com.quabevel.pro.catalog.api.commands;

import com.quabevel.pro.catalog.api.representations.AssetType;

/** Creates or changes an asset named name in the folder parentId. */
public interface AssetCommand {

    String parentId();

    String name();

    AssetType assetType();
}
