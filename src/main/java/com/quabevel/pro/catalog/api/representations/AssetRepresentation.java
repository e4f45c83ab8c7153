/*
 * Abstract mutable base that adds an asset kind and optional text to the entity fields; the asset
 * subclasses add nothing more.
 */
package com.quabevel.pro.catalog.api.representations;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** An asset; content is its text, absent where the asset was read without it. */
@Getter
@Setter
@NoArgsConstructor
public abstract class AssetRepresentation extends EntityRepresentation {
    private AssetType assetType;
    private String content;
}
