package com.quabevel.pro.catalog.core.service.activity.details;

import com.quabevel.core.serialization.api.SubtypeIdentifier;
import com.quabevel.pro.activity.api.ActivityDetails;

import java.util.List;

/** A catalog item's content changed; affectedEntityIds are the other items changed with it. */
@SubtypeIdentifier(baseType = ActivityDetails.class, identifier = "catalog_item_edited")
public record CatalogItemEditedDetails(List<String> affectedEntityIds, long version, String owner) implements ActivityDetails {
}
