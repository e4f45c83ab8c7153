package com.quabevel.core.lineage.api;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * A single item in the lineage graph.
 *
 * <p>Nodes are untyped: a domain describes its item through its kind, label and attribute maps.
 *
 * @param id          a stable, deterministic id assigned by its domain
 * @param domain      the domain id that produced the node
 * @param kind        the node kind
 * @param regionId    the region this node groups under
 * @param parentId    optional parent node id (e.g. a column's parent view), or {@code null}
 * @param label       the display label
 * @param isTarget    whether the node is the lineage target
 * @param attributes  domain-specific display attributes (for example, a column's type), by name
 * @param diagnostics diagnostics attached to the node
 * @param references  parse-resolved dependencies attached to the node
 * @param location    the source location of the node's own code, or {@code null}
 */
public record LineageNode(String id, String domain, String kind, String regionId, @Nullable String parentId, String label, boolean isTarget,
    Map<String, String> attributes, List<LineageDiagnostic> diagnostics, List<LineageReference> references, @Nullable LineageLocation location) {

  /**
   * Each withX returns this only for the very same reference (==, not equals), so an equal but
   * distinct value still makes a new node. Every other field, including attributes, diagnostics
   * and references, is carried over by reference, not copied. Nothing is validated.
   */
  public LineageNode withId(final String id) {
    return this.id == id ? this
        : new LineageNode(id, domain, kind, regionId, parentId, label, isTarget, attributes, diagnostics, references, location);
  }

  /**
   * Changes only the domain field. The id keeps whatever domain prefix it already had.
   */
  public LineageNode withDomain(final String domain) {
    return this.domain == domain ? this
        : new LineageNode(id, domain, kind, regionId, parentId, label, isTarget, attributes, diagnostics, references, location);
  }

  public LineageNode withKind(final String kind) {
    return this.kind == kind ? this
        : new LineageNode(id, domain, kind, regionId, parentId, label, isTarget, attributes, diagnostics, references, location);
  }

  /**
   * The region must match the id of a region the node groups under. This is not checked.
   */
  public LineageNode withRegionId(final String regionId) {
    return this.regionId == regionId ? this
        : new LineageNode(id, domain, kind, regionId, parentId, label, isTarget, attributes, diagnostics, references, location);
  }

  public LineageNode withParentId(@Nullable final String parentId) {
    return this.parentId == parentId ? this
        : new LineageNode(id, domain, kind, regionId, parentId, label, isTarget, attributes, diagnostics, references, location);
  }

  public LineageNode withLabel(final String label) {
    return this.label == label ? this
        : new LineageNode(id, domain, kind, regionId, parentId, label, isTarget, attributes, diagnostics, references, location);
  }

  /**
   * A boolean, so this compares by value: the same flag returns this.
   */
  public LineageNode withTarget(final boolean isTarget) {
    return this.isTarget == isTarget ? this
        : new LineageNode(id, domain, kind, regionId, parentId, label, isTarget, attributes, diagnostics, references, location);
  }

  /**
   * The map is kept as given. Changes a caller makes to it later show through.
   */
  public LineageNode withAttributes(final Map<String, String> attributes) {
    return this.attributes == attributes ? this
        : new LineageNode(id, domain, kind, regionId, parentId, label, isTarget, attributes, diagnostics, references, location);
  }

  public LineageNode withDiagnostics(final List<LineageDiagnostic> diagnostics) {
    return this.diagnostics == diagnostics ? this
        : new LineageNode(id, domain, kind, regionId, parentId, label, isTarget, attributes, diagnostics, references, location);
  }

  public LineageNode withReferences(final List<LineageReference> references) {
    return this.references == references ? this
        : new LineageNode(id, domain, kind, regionId, parentId, label, isTarget, attributes, diagnostics, references, location);
  }

  /**
   * A null location clears it.
   */
  public LineageNode withLocation(@Nullable final LineageLocation location) {
    return this.location == location ? this
        : new LineageNode(id, domain, kind, regionId, parentId, label, isTarget, attributes, diagnostics, references, location);
  }
}
