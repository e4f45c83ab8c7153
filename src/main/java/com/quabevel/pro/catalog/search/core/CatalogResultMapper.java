/*
 * Adds the asset type to each catalog search hit, on top of what the base mapper returns.
 */
package com.quabevel.pro.catalog.search.core;

import com.quabevel.pro.search.api.representation.SearchResultEntryMapper;

import java.util.Map;

/** Catalog hits also tell the asset type. */
public class CatalogResultMapper extends SearchResultEntryMapper<CatalogIndexDocument> {

    static final String ASSET_TYPE_PROPERTY = "asset_type";

    @Override
    protected Map<String, Object> additionalProperties(final CatalogIndexDocument document) {
        // Map.of cannot hold a null value, so a document without a type yields an empty map and
        // the property is absent; otherwise the property carries the enum name.
        return document.getAssetType() == null ? Map.of() : Map.of(ASSET_TYPE_PROPERTY, document.getAssetType().name());
    }
}
