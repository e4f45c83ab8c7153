package com.quabevel.core.lineage.api;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * A grouping of lineage nodes that share a {@link LineageNode#regionId()}, with its display state.
 *
 * @param id         the region id, matching nodes' {@link LineageNode#regionId()}
 * @param domain     the emitting domain id
 * @param kind       the region kind
 * @param label      the region label
 * @param sublabel   an optional secondary label, or {@code null}
 * @param ownerId    the region's owner id
 * @param qualifier  the qualifier subdividing the owner's regions, {@code null} when it has only one
 * @param attributes attributes attached to the region, by name
 * @param state      how the region currently appears
 * @param notices    notices for items that did not resolve
 */
public record LineageRegion(String id, String domain, String kind, String label, @Nullable String sublabel, String ownerId, @Nullable String qualifier,
    String catalogId, Map<String, String> attributes, LineageRegionState state, LineageExtent extent, boolean fixedExtent, List<String> frontier,
    List<LineageNotice> notices) {}
