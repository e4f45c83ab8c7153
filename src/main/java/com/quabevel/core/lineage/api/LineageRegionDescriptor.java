package com.quabevel.core.lineage.api;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * A grouping of lineage items, as a domain describes it: identity and display only, with no UI state.
 *
 * @param id         the region id
 * @param domain     the emitting domain
 * @param kind       what the region collapses, which drives its presentation
 * @param label      the region label
 * @param sublabel   an optional secondary label, or {@code null}
 * @param ownerId    the region's owner id
 * @param qualifier  subdivides the owner's regions when it has more than one, {@code null} otherwise
 * @param attributes attributes attached to the region, by name
 * @param notices    notices for items that did not resolve
 */
public record LineageRegionDescriptor(String id, String domain, String kind, String label, @Nullable String sublabel, String ownerId,
    @Nullable String qualifier, String catalogId, Map<String, String> attributes, List<LineageNotice> notices) {

  /**
   * Each withX returns this only for the very same reference (==, not equals), so an equal but
   * distinct value still makes a new descriptor. All other fields, including the attribute map and
   * notice list, are carried over by reference.
   */
  public LineageRegionDescriptor withId(final String id) {
    return this.id == id ? this
        : new LineageRegionDescriptor(id, domain, kind, label, sublabel, ownerId, qualifier, catalogId, attributes, notices);
  }

  /**
   * Changes only the domain field. The id keeps whatever domain it was built from.
   */
  public LineageRegionDescriptor withDomain(final String domain) {
    return this.domain == domain ? this
        : new LineageRegionDescriptor(id, domain, kind, label, sublabel, ownerId, qualifier, catalogId, attributes, notices);
  }

  public LineageRegionDescriptor withKind(final String kind) {
    return this.kind == kind ? this
        : new LineageRegionDescriptor(id, domain, kind, label, sublabel, ownerId, qualifier, catalogId, attributes, notices);
  }

  public LineageRegionDescriptor withLabel(final String label) {
    return this.label == label ? this
        : new LineageRegionDescriptor(id, domain, kind, label, sublabel, ownerId, qualifier, catalogId, attributes, notices);
  }

  public LineageRegionDescriptor withSublabel(@Nullable final String sublabel) {
    return this.sublabel == sublabel ? this
        : new LineageRegionDescriptor(id, domain, kind, label, sublabel, ownerId, qualifier, catalogId, attributes, notices);
  }

  /**
   * The id is not rebuilt to match a new owner. Keep the two consistent by setting the id as well.
   */
  public LineageRegionDescriptor withOwnerId(final String ownerId) {
    return this.ownerId == ownerId ? this
        : new LineageRegionDescriptor(id, domain, kind, label, sublabel, ownerId, qualifier, catalogId, attributes, notices);
  }

  /**
   * A null qualifier clears it. As with the owner, the id is left as it was.
   */
  public LineageRegionDescriptor withQualifier(@Nullable final String qualifier) {
    return this.qualifier == qualifier ? this
        : new LineageRegionDescriptor(id, domain, kind, label, sublabel, ownerId, qualifier, catalogId, attributes, notices);
  }

  public LineageRegionDescriptor withCatalogId(final String catalogId) {
    return this.catalogId == catalogId ? this
        : new LineageRegionDescriptor(id, domain, kind, label, sublabel, ownerId, qualifier, catalogId, attributes, notices);
  }

  /**
   * The map is kept as given, not copied.
   */
  public LineageRegionDescriptor withAttributes(final Map<String, String> attributes) {
    return this.attributes == attributes ? this
        : new LineageRegionDescriptor(id, domain, kind, label, sublabel, ownerId, qualifier, catalogId, attributes, notices);
  }

  /**
   * The list is kept as given, not copied.
   */
  public LineageRegionDescriptor withNotices(final List<LineageNotice> notices) {
    return this.notices == notices ? this
        : new LineageRegionDescriptor(id, domain, kind, label, sublabel, ownerId, qualifier, catalogId, attributes, notices);
  }
}
