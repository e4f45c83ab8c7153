package com.quabevel.pro.catalog.api.commands;

import com.quabevel.pro.catalog.api.representations.AssetType;

import javax.annotation.Nullable;

/** A text asset (SQL or CSL script, or a TOML file stored as one); comment becomes the revision's message. */
public record SqlEntityCommand(String parentId, String name, String content, AssetType assetType,
                               @Nullable String comment) implements AssetCommand {
}
