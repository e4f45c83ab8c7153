package com.quabevel.core.lineage.api;

import javax.annotation.Nullable;

/**
 * Builds and parses lineage ids, so every domain shapes them the same way.
 *
 * <p>A node id is {@code <domain>:<local>}. A region id is {@code region:<domain>:<owner>[/<qualifier>]}, where the qualifier subdivides one
 * owner's regions when it has more than one.
 *
 * <p>Every method validates its inputs and fails fast. A blank part, a {@code :} inside a domain, or a {@code /} inside an owner id would
 * parse back as something other than what was built.
 */
public final class LineageIds {

  private static final String SEPARATOR = ":";
  private static final String REGION_PREFIX = "region:";
  private static final String QUALIFIER_SEPARATOR = "/";
  private static final String EDGE_SEPARATOR = "|";


  private LineageIds() {
  }


  /**
   * A node id: {@code <domain>:<local>}.
   */
  public static String node(final String domain, final String localId) {

    // Blank parts and a colon in the domain are rejected, because the first colon is what
    // separates domain from local part. The local part may itself contain colons. For example,
    // node("sql", "db:t") gives "sql:db:t".
    requireText(domain, "domain");
    requireText(localId, "local id");
    requireNo(domain, SEPARATOR, "domain");

    return domain + SEPARATOR + localId;
  }

  /**
   * The domain segment of a node or region id — the part before the first {@code :}, after any {@code region:} prefix.
   */
  public static String domainOf(final String id) {

    requireText(id, "id");

    final String rest = isRegion(id) ? id.substring(REGION_PREFIX.length()) : id;
    final int separator = rest.indexOf(SEPARATOR);

    // Rejects an id with no colon, or one whose domain part is empty, such as ":t".
    if (separator <= 0) {
      throw new IllegalArgumentException("Not a lineage id: '%s'".formatted(id));
    }

    return rest.substring(0, separator);
  }

  /**
   * The local part of a node id — everything after its first {@code :}.
   */
  public static String localOf(final String nodeId) {

    requireText(nodeId, "node id");

    if (isRegion(nodeId)) {
      throw new IllegalArgumentException("Region id has no local part: '%s'".formatted(nodeId));
    }

    final int separator = nodeId.indexOf(SEPARATOR);

    // Also rejects an empty local part, such as "sql:".
    if (separator <= 0 || separator == nodeId.length() - 1) {
      throw new IllegalArgumentException("Not a node id: '%s'".formatted(nodeId));
    }

    return nodeId.substring(separator + 1);
  }

  /**
   * A region id: {@code region:<domain>:<owner>[/<qualifier>]}. A null or blank qualifier is left off.
   */
  public static String region(final String domain, final String ownerId, @Nullable final String qualifier) {

    requireText(domain, "domain");
    requireText(ownerId, "owner id");
    requireNo(domain, SEPARATOR, "domain");
    // Parsing splits owner from qualifier at the first slash, so the owner must not contain one.
    // The qualifier may. For example, region("sql", "db", "cols") gives "region:sql:db/cols".
    requireNo(ownerId, QUALIFIER_SEPARATOR, "owner id");

    final String id = REGION_PREFIX + domain + SEPARATOR + ownerId;

    // A blank qualifier gives the same id as no qualifier.
    return qualifier == null || qualifier.isBlank() ? id : id + QUALIFIER_SEPARATOR + qualifier;
  }

  /**
   * A region's id, read from its {@link LineageRegionRef}.
   */
  public static String region(final LineageRegionRef ref) {
    return region(ref.domain(), ref.ownerId(), ref.qualifier());
  }

  /**
   * Whether {@code id} is a region id (as opposed to a node id).
   */
  public static boolean isRegion(final String id) {
    // Null is simply not a region id. No exception is raised.
    return id != null && id.startsWith(REGION_PREFIX);
  }

  /**
   * Parses a region id back into its reference. The inverse of {@link #region}.
   */
  public static LineageRegionRef regionRef(final String regionId) {

    requireText(regionId, "region id");

    if (!isRegion(regionId)) {
      throw new IllegalArgumentException("Not a region id: '%s'".formatted(regionId));
    }

    final String rest = regionId.substring(REGION_PREFIX.length());
    final int separator = rest.indexOf(SEPARATOR);

    // Rejects an empty domain or an empty owner part. The owner may contain colons, because only
    // the first colon splits.
    if (separator <= 0 || separator == rest.length() - 1) {
      throw new IllegalArgumentException("Not a region id: '%s'".formatted(regionId));
    }

    final String domain = rest.substring(0, separator);
    final String owner = rest.substring(separator + 1);
    final int qualifier = owner.indexOf(QUALIFIER_SEPARATOR);

    // "region:sql:db/cols/x" gives domain "sql", owner "db" and qualifier "cols/x".
    return qualifier < 0 ? new LineageRegionRef(domain, owner) : new LineageRegionRef(domain, owner.substring(0, qualifier), owner.substring(qualifier + 1));
  }

  /**
   * An edge id: from, kind, to, joined by {@code |}.
   */
  public static String edge(final String from, final String to, final String kind) {

    requireText(from, "from");
    requireText(to, "to");
    requireText(kind, "kind");

    // Kind sits in the middle. For example, edge("a:x", "a:y", "reads") gives "a:x|reads|a:y".
    return from + EDGE_SEPARATOR + kind + EDGE_SEPARATOR + to;
  }


  private static void requireText(@Nullable final String value, final String name) {

    if (value == null || value.isBlank()) {
      throw new IllegalArgumentException("Lineage %s must not be blank".formatted(name));
    }
  }

  private static void requireNo(final String value, final String forbidden, final String name) {

    if (value.contains(forbidden)) {
      throw new IllegalArgumentException("Lineage %s must not contain '%s': '%s'".formatted(name, forbidden, value));
    }
  }
}
