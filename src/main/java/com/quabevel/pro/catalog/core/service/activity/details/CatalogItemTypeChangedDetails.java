package com.quabevel.pro.catalog.core.service.activity.details;

import com.quabevel.core.serialization.api.SubtypeIdentifier;
import com.quabevel.pro.activity.api.ActivityDetails;
import com.quabevel.pro.catalog.api.representations.AssetType;

/** An asset changed between SQL and CSL. */
@SubtypeIdentifier(baseType = ActivityDetails.class, identifier = "catalog_item_type_changed")
public record CatalogItemTypeChangedDetails(AssetType assetType, long version, String owner) implements ActivityDetails {
}
