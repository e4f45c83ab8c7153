package com.quabevel.core.lineage.api;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * A parse-resolved dependency of a lineage resource, inlined on the {@link LineageNode}. A reference is a landmark, not an edge: it may
 * point at a node, or stay unresolved.
 *
 * @param domain      the domain that produced it
 * @param regionId    the region whose resource records it, or {@code null}
 * @param nodeId      when resolved, the lineage node this reference points to; {@code null} when unresolved
 * @param kind        the reference kind
 * @param label       the reference's display text, or {@code null} when unknown
 * @param diagnostics diagnostics for the reference, such as why it is unresolved
 * @param nodeLabel   the target node's label when resolved, or {@code null}
 * @param location    where the reference sits in the resource's own code, or {@code null}
 * @param attributes  the clauses beside the reference in the code it comes from, by name; empty when there are none
 */
public record LineageReference(
   String domain, @Nullable String regionId, @Nullable String nodeId, String kind, @Nullable String label, List<LineageDiagnostic> diagnostics,
   @Nullable String nodeLabel, @Nullable LineageLocation location, @JsonInclude(JsonInclude.Include.NON_EMPTY) Map<String, String> attributes) {

  /**
   * {@link #attributes} is copied so the reference stays immutable; {@code null} becomes an empty map.
   */
  public LineageReference {
    // The copy keeps the reference unchanged by a caller's later edits to its map. Map.copyOf
    // throws on a null key or value.
    attributes = attributes == null ? Map.of() : Map.copyOf(attributes);
  }


  /**
   * Whether {@link #nodeId} is set.
   */
  @JsonIgnore
  public boolean isResolved() {
    // A blank node id counts as unresolved, just like null.
    return nodeId != null && !nodeId.isBlank();
  }

  /**
   * {@link #attributes} is omitted from the wire when empty.
   */
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  @Override
  public Map<String, String> attributes() {
    // The annotation is repeated on the accessor because Jackson serializes a record through its
    // accessors.
    return attributes;
  }
}
