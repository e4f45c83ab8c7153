package com.quabevel.core.lineage.api;

import javax.annotation.Nullable;

/**
 * A lineage expansion that was attempted but did not fully resolve.
 *
 * @param origin   the provider that produced the notice
 * @param regionId the region the item was loaded under, or {@code null}
 * @param message  why it did not resolve
 */
public record LineageNotice(String origin, @Nullable String regionId, String message) {

  /**
   * For a notice not tied to any region. The region id is null.
   */
  public LineageNotice(final String origin, final String message) {
    this(origin, null, message);
  }
}
