package com.quabevel.core.lineage.api;

import java.util.List;

import javax.annotation.Nullable;

/**
 * A directed data-flow edge, joining two nodes by their {@link LineageNode#id()}.
 *
 * @param id          the edge id
 * @param from        the source node id
 * @param to          the target node id
 * @param kind        the edge kind
 * @param origin      the provider that produced the edge
 * @param label       optional transformation logic, such as the SQL statement, or {@code null}
 * @param diagnostics diagnostics for the edge
 */
public record LineageEdge(String id, String from, String to, String kind, String origin, @Nullable String label,
    List<LineageDiagnostic> diagnostics) {

  /**
   * Each withX returns this only for the very same reference (==, not equals), so an equal but
   * distinct string still makes a new edge. Every other field, including the diagnostics list, is
   * carried over by reference. Nothing is validated.
   */
  public LineageEdge withId(final String id) {
    return this.id == id ? this : new LineageEdge(id, from, to, kind, origin, label, diagnostics);
  }

  public LineageEdge withFrom(final String from) {
    return this.from == from ? this : new LineageEdge(id, from, to, kind, origin, label, diagnostics);
  }

  public LineageEdge withTo(final String to) {
    return this.to == to ? this : new LineageEdge(id, from, to, kind, origin, label, diagnostics);
  }

  public LineageEdge withKind(final String kind) {
    return this.kind == kind ? this : new LineageEdge(id, from, to, kind, origin, label, diagnostics);
  }

  public LineageEdge withOrigin(final String origin) {
    return this.origin == origin ? this : new LineageEdge(id, from, to, kind, origin, label, diagnostics);
  }

  public LineageEdge withLabel(@Nullable final String label) {
    // A null label is allowed and clears it.
    return this.label == label ? this : new LineageEdge(id, from, to, kind, origin, label, diagnostics);
  }

  public LineageEdge withDiagnostics(final List<LineageDiagnostic> diagnostics) {
    return this.diagnostics == diagnostics ? this : new LineageEdge(id, from, to, kind, origin, label, diagnostics);
  }
}
