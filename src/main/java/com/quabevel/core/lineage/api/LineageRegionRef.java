package com.quabevel.core.lineage.api;

import javax.annotation.Nullable;

/**
 * The compact identity of a region.
 *
 * @param domain    the domain id to ask
 * @param ownerId   the region's owner id
 * @param qualifier subdivides the owner's regions when it has more than one, {@code null} otherwise
 */
public record LineageRegionRef(String domain, String ownerId, @Nullable String qualifier) {

  /**
   * For an owner with a single region. The qualifier is null.
   */
  public LineageRegionRef(final String domain, final String ownerId) {
    this(domain, ownerId, null);
  }
}
