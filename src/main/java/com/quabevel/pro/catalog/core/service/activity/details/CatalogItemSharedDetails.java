package com.quabevel.pro.catalog.core.service.activity.details;

import com.quabevel.core.serialization.api.SubtypeIdentifier;
import com.quabevel.pro.activity.api.ActivityDetails;

/** A folder was shared with the user. */
@SubtypeIdentifier(baseType = ActivityDetails.class, identifier = "catalog_item_shared")
public record CatalogItemSharedDetails(String sharedBy, String folderName) implements ActivityDetails {
}
