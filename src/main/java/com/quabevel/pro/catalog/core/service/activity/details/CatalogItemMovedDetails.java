package com.quabevel.pro.catalog.core.service.activity.details;

import com.quabevel.core.serialization.api.SubtypeIdentifier;
import com.quabevel.pro.activity.api.ActivityDetails;

import java.util.List;

/** A catalog item moved between folders; affectedEntityIds are the items whose scripts were rewritten. */
@SubtypeIdentifier(baseType = ActivityDetails.class, identifier = "catalog_item_moved")
public record CatalogItemMovedDetails(String folderFrom, String folderTo, List<String> affectedEntityIds, long version,
                                      String owner) implements ActivityDetails {
}
