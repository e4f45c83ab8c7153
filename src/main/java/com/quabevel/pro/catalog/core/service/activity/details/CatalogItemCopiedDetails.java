package com.quabevel.pro.catalog.core.service.activity.details;

import com.quabevel.core.serialization.api.SubtypeIdentifier;
import com.quabevel.pro.activity.api.ActivityDetails;

/** A catalog item was copied; copyId is the new item. */
@SubtypeIdentifier(baseType = ActivityDetails.class, identifier = "catalog_item_copied")
public record CatalogItemCopiedDetails(String folderFrom, String folderTo, String copyId, long version, String owner)
        implements ActivityDetails {
}
