package com.quabevel.core.lineage.api;

import java.util.List;
import java.util.Set;

/**
 * A lineage domain — one kind of thing lineage can be traced through. Its nodes and edges are opaque ids, kind labels, and attribute maps, so
 * its contribution can be combined with other domains' without knowing what it came from.
 */
public interface LineageDomain {

  /** The stable domain id stamped into every node's {@code domain} field. */
  String domain();

  /**
   * Opens a session for one lineage operation.
   */
  Session open();

  /**
   * One lineage operation against one domain.
   */
  interface Session {

    /**
     * Builds the initial subgraph for {@code seed} at {@code extent}.
     */
    DomainLineage seed(LineageSeed seed, LineageExtent extent) throws LineageException;

    /**
     * The contribution for one region at {@code extent}, given what has been loaded so far.
     */
    DomainLineage expand(LineageRegionRef region, LineageExtent extent, LoadedContext loaded);

    /**
     * The frontier beyond what has been loaded so far.
     */
    Frontier frontier(LoadedContext loaded);
  }

  /**
   * Everything that has been loaded so far: the nodes, and the project ids they belong to.
   */
  record LoadedContext(List<LineageNode> nodes, Set<String> projectIds) {}

  /**
   * What a domain contributes for one seed or expansion: its regions, nodes, edges, root node ids and notices, at an extent.
   */
  record DomainLineage(List<LineageRegionDescriptor> regions, List<LineageNode> nodes, List<LineageEdge> edges, List<String> roots,
                       List<LineageNotice> notices, LineageExtent extent) {

    /** A contribution at {@link LineageExtent#LINEAGE}. */
    public DomainLineage(final List<LineageRegionDescriptor> regions, final List<LineageNode> nodes, final List<LineageEdge> edges,
        final List<String> roots, final List<LineageNotice> notices) {

      // Contributions that do not name an extent are taken as LINEAGE.
      this(regions, nodes, edges, roots, notices, LineageExtent.LINEAGE);
    }

    /** An empty contribution at {@link LineageExtent#LINEAGE}. */
    public static DomainLineage empty() {
      // Its lists are immutable, so a caller has to build a new contribution rather than add to
      // this one.
      return new DomainLineage(List.of(), List.of(), List.of(), List.of(), List.of());
    }
  }

  /**
   * A domain's {@link Session#frontier} answer: the regions, nodes, edges and notices beyond what has been loaded.
   */
  record Frontier(List<LineageRegionDescriptor> regions, List<LineageNode> nodes, List<LineageEdge> edges, List<LineageNotice> notices) {

    /**
     * Nothing beyond what is loaded. Its lists are immutable.
     */
    public static Frontier empty() {
      return new Frontier(List.of(), List.of(), List.of(), List.of());
    }
  }
}
