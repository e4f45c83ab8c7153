/*
 * Transport form of a CatalogTree node, with children nested in the same way.
 */
package com.quabevel.team.project.review.api.representations;

import java.util.List;

import lombok.Value;

/** A catalog node of a reviewed project: how many comments it has and whether it differs from the published version. */
@Value
public class CatalogTreeRepresentation {
    String id;
    String name;
    String entityType;
    String assetType;
    List<CatalogTreeRepresentation> children;
    int commentCount;
    boolean modified;
}
