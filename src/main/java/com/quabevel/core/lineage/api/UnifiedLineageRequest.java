package com.quabevel.core.lineage.api;

import java.util.List;

import javax.annotation.Nullable;

/**
 * What the view asks for.
 *
 * @param seeds       where the lineage starts
 * @param expand      the regions the client has open, each with the extent it asked for;
 *                    empty when {@code null}
 * @param homeExtent  how much of the seeded regions to load; lineage when {@code null}
 * @param expandReachable whether every reachable region is expanded rather than only the
 *                    regions in {@code expand}
 */
public record UnifiedLineageRequest(
    List<LineageSeed> seeds,
    List<RegionExpansion> expand,
    @Nullable LineageExtent homeExtent,
    boolean expandReachable) {

  public UnifiedLineageRequest {
    // A null expand becomes an empty list so callers can stream it unchecked; seeds gets no such
    // default and must not be null.
    expand = expand == null ? List.of() : expand;
  }

  /** A region the client has open, and the extent it wants of it. */
  public record RegionExpansion(String regionId, LineageExtent extent) {
  }
}
