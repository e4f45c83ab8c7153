package com.quabevel.core.lineage.core;

import com.quabevel.core.lineage.api.LineageDomain;
import com.quabevel.core.lineage.api.LineageEdge;
import com.quabevel.core.lineage.api.LineageException;
import com.quabevel.core.lineage.api.LineageExtent;
import com.quabevel.core.lineage.api.LineageIds;
import com.quabevel.core.lineage.api.LineageNode;
import com.quabevel.core.lineage.api.LineageNotice;
import com.quabevel.core.lineage.api.LineageReference;
import com.quabevel.core.lineage.api.LineageRegion;
import com.quabevel.core.lineage.api.LineageRegionDescriptor;
import com.quabevel.core.lineage.api.LineageRegionState;
import com.quabevel.core.lineage.api.LineageSeed;
import com.quabevel.core.lineage.api.LineageTrace;
import com.quabevel.core.lineage.api.LineageVocabulary;
import com.quabevel.core.lineage.api.UnifiedLineageRepresentation;
import com.quabevel.core.lineage.api.UnifiedLineageRequest;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The state of composing one request: regions, nodes and edges as the domains answer.
 *
 * <p>Instances are not shared between requests.
 */
final class LineageComposition {

  private static final Logger log = LoggerFactory.getLogger(LineageComposition.class);

  /** How many rounds of frontiers and expansions a composition runs at most. */
  private static final int MAX_EXPANSION_ROUNDS = 3;

  private final UnifiedLineageRequest request;
  private final LineageTrace trace;
  private final Map<String, LineageDomain.Session> sessions = new LinkedHashMap<>();

  private final Map<String, LineageRegionDescriptor> regions = new LinkedHashMap<>();
  private final Map<String, LineageNode> nodes = new LinkedHashMap<>();
  private final Map<String, LineageEdge> edges = new LinkedHashMap<>();

  private final Map<String, LineageExtent> requestedExtents = new LinkedHashMap<>();
  private final Set<String> homeRegionIds = new LinkedHashSet<>();
  private final Set<String> expandedRegionIds = new LinkedHashSet<>();
  private final Set<String> failedRegionIds = new LinkedHashSet<>();
  /**
   * Rows first brought by a frontier; a later loaded answer for the same id removes it.
   */
  private final Set<String> provisionalNodeIds = new LinkedHashSet<>();
  private final Set<LineageNotice> notices = new LinkedHashSet<>();
  private final List<String> roots = new ArrayList<>();

  private int round;

  /** Starts a composition, opening a session on every domain. */
  LineageComposition(Map<String, LineageDomain> domainsByName, UnifiedLineageRequest request, LineageTrace trace) {
    this.request = request;
    this.trace = trace;
    // Every domain gets a session, seeded or not, because every session is asked for frontiers.
    domainsByName.forEach((name, domain) -> sessions.put(name, domain.open()));
  }

  /** Resolves the seeds, loads frontiers and expansions, links references and states the result. */
  UnifiedLineageRepresentation compose() throws LineageException {
    for (var seed : request.seeds()) {
      // A failing seed throws out of the whole composition, unlike frontiers and expansions, which
      // become notices.
      var home = trace.phase("seed." + seed.domain(), () -> seed(seed));
      // Seed rows are not provisional.
      merge(home.regions(), home.nodes(), home.edges(), home.notices(), false);
      var seededRegions = seededRegions(home);
      homeRegionIds.addAll(seededRegions);
      if (home.extent() == LineageExtent.FULL) {
        wholeHomeRegionIds.addAll(seededRegions);
      }
      // Roots keep their first-seen order, without duplicates.
      home.roots().stream().filter(root -> !roots.contains(root)).forEach(roots::add);
    }
    // The home is whole only when every seeded region came back in full.
    seededWhole = !homeRegionIds.isEmpty() && wholeHomeRegionIds.containsAll(homeRegionIds);
    // Needs every seed merged first: an expand entry naming a home region is ignored.
    rememberRequestedExtents();
    // Loading runs before linking so references can reach rows brought by frontiers and
    // expansions.
    load();
    trace.phase("link", this::linkReferences);
    // Required before the card step, which looks up the region of both ends of every edge and
    // would hit a null for an end that was never loaded.
    dropDanglingEdges();
    trace.phase("cards", this::keepOnlyTheRowsOfCollapsedRegions);
    return new UnifiedLineageRepresentation(statedRegions(), List.copyOf(nodes.values()), List.copyOf(edges.values()), List.copyOf(roots), List.copyOf(notices));
  }

  /**
   * The regions of the seed's targets and roots, or every region the seed answered when none
   * is marked.
   */
  private Set<String> seededRegions(LineageDomain.DomainLineage home) {
    var roots = Set.copyOf(home.roots());
    var seeded = home.nodes().stream()
        .filter(node -> node.isTarget() || roots.contains(node.id()))
        .map(LineageNode::regionId)
        .collect(Collectors.toCollection(LinkedHashSet::new));
    // A seed with no target and no root row in any region counts all its regions as home.
    if (seeded.isEmpty()) {
      home.regions().forEach(region -> seeded.add(region.id()));
    }
    return seeded;
  }

  /**
   * A region that is not open keeps only its provisional rows and the rows on edges that
   * cross into another region.
   */
  private void keepOnlyTheRowsOfCollapsedRegions() {
    var stands = new LinkedHashSet<String>();
    edges.values().stream()
        .filter(edge -> !nodes.get(edge.from()).regionId().equals(nodes.get(edge.to()).regionId()))
        .forEach(edge -> {
          stands.add(edge.from());
          stands.add(edge.to());
        });
    // Home and expanded regions keep every row.
    nodes.values().removeIf(node -> !isOpen(node.regionId()) && !provisionalNodeIds.contains(node.id()) && !stands.contains(node.id()));
    dropDanglingEdges();
  }

  /** Removes every edge with an end that is no longer loaded. */
  private void dropDanglingEdges() {
    edges.values().removeIf(edge -> !nodes.containsKey(edge.from()) || !nodes.containsKey(edge.to()));
  }

  private boolean isOpen(String regionId) {
    return homeRegionIds.contains(regionId) || expandedRegionIds.contains(regionId);
  }

  private LineageDomain.DomainLineage seed(LineageSeed seed) throws LineageException {
    var session = sessions.get(seed.domain());
    if (session == null) {
      throw new LineageException("UNKNOWN_DOMAIN", "Lineage of '%s' is not available in this edition".formatted(seed.domain()));
    }
    try {
      return session.seed(seed, requestedHomeExtent());
    } catch (LineageException e) {
      // Rethrown as is so a domain's own error code is not wrapped in SEED_FAILED.
      throw e;
    } catch (RuntimeException e) {
      // Any other failure is reported as a lineage error.
      throw new LineageException("SEED_FAILED", failureMessage(e), e);
    }
  }

  private void rememberRequestedExtents() {
    // A region named twice keeps the last extent given.
    request.expand().stream()
        .filter(expansion -> !homeRegionIds.contains(expansion.regionId()))
        .forEach(expansion -> requestedExtents.put(expansion.regionId(), expansion.extent()));
  }

  /**
   * Collects frontiers and expands regions round by round, until a round brings nothing new
   * or the round limit is reached.
   */
  private void load() {
    var progressed = true;
    while (progressed && round < MAX_EXPANSION_ROUNDS) {
      round++;
      var mergedFrontier = collectFrontiers();
      // Copies the keys because expansions add regions while this runs; regions an expansion
      // brings wait for the next round.
      var expanded = expandRegions(Set.copyOf(regions.keySet()));
      progressed = mergedFrontier || expanded;
    }
    // Failed regions already have their own notice, so they are not counted again.
    var left = expandableRegions(Set.copyOf(regions.keySet())).stream()
        .filter(regionId -> !expandedRegionIds.contains(regionId))
        .filter(regionId -> !failedRegionIds.contains(regionId))
        .toList();
    if (!left.isEmpty()) {
      // Regions still waiting when the round limit is reached are reported, not loaded.
      notices.add(new LineageNotice(LineageVocabulary.ORIGIN_SEAM, "%d region(s) were left collapsed: the view loads at most %d steps away from where it started".formatted(left.size(), MAX_EXPANSION_ROUNDS)));
    }
  }

  /** Asks every domain for the frontier of what is loaded. */
  private boolean collectFrontiers() {
    // With nothing loaded no domain is asked, and only a successful expansion keeps the loop
    // going.
    if (nodes.isEmpty()) {
      return false;
    }
    var loaded = loadedContext();
    var mergedFrontier = false;
    for (var entry : sessions.entrySet()) {
      var domain = entry.getKey();
      var session = entry.getValue();
      try {
        // All domains in one round see the same context, taken before the first one answers.
        var frontier = trace.phase(phaseOf("frontier." + domain), () -> session.frontier(loaded));
        // A home that came back whole skips the trimming.
        if (homeExtent() == LineageExtent.LINEAGE) {
          // Keep only the frontier rows the roots reach.
          var answer = frontier;
          frontier = trace.phase(phaseOf("frontier_reach"), () -> FrontierReach.of(answer, List.copyOf(nodes.values()), List.copyOf(edges.values()), roots));
        }
        // Frontier rows enter provisional; only a new region, row or edge counts as progress.
        mergedFrontier |= merge(frontier.regions(), frontier.nodes(), frontier.edges(), frontier.notices(), true);
      } catch (RuntimeException e) {
        // A failing domain becomes a notice rather than failing the whole lineage.
        log.warn("Lineage domain '{}' failed to answer for a frontier", domain, e);
        notices.add(new LineageNotice(domain, failureMessage(e)));
      }
    }
    return mergedFrontier;
  }

  /** Expands every expandable region; {@code true} when any expansion succeeded. */
  private boolean expandRegions(Set<String> canvasRegions) {
    var expanded = false;
    for (var regionId : expandableRegions(canvasRegions)) {
      expanded |= expandRegion(regionId);
    }
    return expanded;
  }

  /**
   * The loaded regions that may be expanded: all of them when the request expands everything
   * reachable, otherwise the requested ones. Home regions are never expanded.
   */
  private List<String> expandableRegions(Set<String> canvasRegions) {
    var candidates = request.expandReachable() ? canvasRegions : requestedExtents.keySet();
    return candidates.stream()
        .filter(canvasRegions::contains)
        .filter(regionId -> !homeRegionIds.contains(regionId))
        .toList();
  }

  /**
   * Expands one region at the extent the client asked for, at most once.
   *
   * <p>{@code true} only when the region was expanded now.
   */
  private boolean expandRegion(String regionId) {
    // A failed region is remembered so it is not retried every round.
    if (expandedRegionIds.contains(regionId) || failedRegionIds.contains(regionId)) {
      return false;
    }
    if (!regions.containsKey(regionId)) {
      return false;
    }
    var regionRef = LineageIds.regionRef(regionId);
    var session = sessions.get(regionRef.domain());
    if (session == null) {
      // Counted as failed so it is neither retried nor reported again as left collapsed.
      failedRegionIds.add(regionId);
      notices.add(new LineageNotice(regionRef.domain(), regionId, "Lineage of '%s' is not available in this edition".formatted(regionRef.domain())));
      return false;
    }
    try {
      var extent = requestedExtent(regionId);
      // The context is built inside the call, so it includes rows from expansions earlier in the
      // same round.
      var lineage = trace.phase(phaseOf("expand." + regionRef.domain()), () -> session.expand(regionRef, extent, loadedContext()));
      if (extent == LineageExtent.LINEAGE) {
        // Keep only what of the region lies on the lineage of the canvas.
        var answer = lineage;
        lineage = trace.phase(phaseOf("region_reach"), () -> RegionReach.of(answer, regionId, List.copyOf(nodes.values()), List.copyOf(edges.values())));
      }
      merge(lineage.regions(), lineage.nodes(), lineage.edges(), lineage.notices(), false);
      // Marked only after the merge succeeded; an exception above leaves the region failed
      // instead.
      expandedRegionIds.add(regionId);
      return true;
    } catch (RuntimeException e) {
      log.warn("Lineage domain '{}' failed to expand region '{}'", regionRef.domain(), regionId, e);
      failedRegionIds.add(regionId);
      notices.add(new LineageNotice(regionRef.domain(), regionId, failureMessage(e)));
      return false;
    }
  }

  private LineageDomain.LoadedContext loadedContext() {
    // The owner id of every known region, handed over as the project ids.
    var projectIds = regions.values().stream()
        .map(LineageRegionDescriptor::ownerId)
        .collect(Collectors.toCollection(LinkedHashSet::new));
    return new LineageDomain.LoadedContext(List.copyOf(nodes.values()), projectIds);
  }

  /** Draws the edges that cross a seam, from the references nodes carry for it. */
  private void linkReferences() {
    for (var node : List.copyOf(nodes.values())) {
      for (var reference : node.references()) {
        linkReference(node, reference);
      }
    }
  }

  private void linkReference(LineageNode node, LineageReference reference) {
    var referenced = reference.nodeId();
    // A null reference or one to a row not loaded draws nothing.
    if (referenced == null || !nodes.containsKey(referenced)) {
      return;
    }
    // The edge runs from the referenced row to the referencing one. An edge a domain already gave
    // under the same id keeps its origin and label.
    var id = LineageIds.edge(referenced, node.id(), reference.kind());
    edges.putIfAbsent(id, new LineageEdge(id, referenced, node.id(), reference.kind(), LineageVocabulary.ORIGIN_SEAM, reference.label(), reference.diagnostics()));
  }

  /** @return whether anything was brought that was not in the picture before */
  private boolean merge(List<LineageRegionDescriptor> newRegions, List<LineageNode> newNodes, List<LineageEdge> newEdges, List<LineageNotice> newNotices, boolean frontier) {
    var added = false;
    for (var region : newRegions) {
      added |= mergeRegion(region);
    }
    for (var node : newNodes) {
      added |= mergeNode(node, frontier);
    }
    for (var edge : newEdges) {
      added |= mergeEdge(edge);
    }
    notices.addAll(newNotices);
    return added;
  }

  private boolean mergeRegion(LineageRegionDescriptor region) {
    var existing = regions.get(region.id());
    if (existing == null) {
      regions.put(region.id(), region);
      return true;
    }
    // A region reported again adds its attributes and notices; existing attributes win.
    regions.put(region.id(), existing
        .withAttributes(union(region.attributes(), existing.attributes()))
        .withNotices(union(existing.notices(), region.notices())));
    // A region reported again never counts as progress.
    return false;
  }

  private boolean mergeNode(LineageNode node, boolean frontier) {
    var existing = nodes.get(node.id());
    if (existing == null) {
      nodes.put(node.id(), node);
      if (frontier) {
        provisionalNodeIds.add(node.id());
      }
      return true;
    }
    // A frontier row only refines a row that is still provisional. A loaded row replaces a
    // provisional one and merges into one that is already loaded.
    if (frontier) {
      if (provisionalNodeIds.contains(node.id())) {
        // The row already held is primary, so its fields stay; only target, diagnostics and
        // references are combined.
        nodes.put(node.id(), mergedNode(existing, node));
      }
      return false;
    }
    if (provisionalNodeIds.remove(node.id())) {
      nodes.put(node.id(), replacedRow(node, existing));
      return false;
    }
    // Between two loaded answers the newer one is primary and its fields win.
    nodes.put(node.id(), mergedNode(node, existing));
    return false;
  }

  /** The loaded row in place of the provisional one, keeping its target mark. */
  private LineageNode replacedRow(LineageNode loaded, LineageNode provisional) {
    // A provisional target whose loaded row is not a target yields the loaded row marked as
    // target; in every other case the loaded row is returned as is.
    if (loaded.isTarget() || !provisional.isTarget()) {
      return loaded;
    }
    return loaded.withTarget(true);
  }

  /** One row covering everything two sides had to say about it. */
  private LineageNode mergedNode(LineageNode primary, LineageNode other) {
    return primary
        .withTarget(primary.isTarget() || other.isTarget())
        .withDiagnostics(union(primary.diagnostics(), other.diagnostics()))
        .withReferences(union(primary.references(), other.references()));
  }

  private boolean mergeEdge(LineageEdge edge) {
    var existing = edges.get(edge.id());
    if (existing == null) {
      edges.put(edge.id(), edge);
      return true;
    }
    // The first label stays; diagnostics accumulate.
    edges.put(edge.id(), existing
        .withLabel(existing.label() == null ? edge.label() : existing.label())
        .withDiagnostics(union(existing.diagnostics(), edge.diagnostics())));
    return false;
  }

  /**
   * What the view is told about each region.
   *
   * <p>Only home regions and regions with at least one loaded node are stated.
   */
  private List<LineageRegion> statedRegions() {
    var nodesByRegion = nodes.values().stream()
        .collect(Collectors.groupingBy(LineageNode::regionId, LinkedHashMap::new, Collectors.mapping(LineageNode::id, Collectors.toList())));
    return regions.values().stream()
        .filter(region -> homeRegionIds.contains(region.id()) || nodesByRegion.containsKey(region.id()))
        .map(region -> statedRegion(region, nodesByRegion.getOrDefault(region.id(), List.of())))
        .toList();
  }

  private LineageRegion statedRegion(LineageRegionDescriptor region, List<String> regionNodes) {
    var home = homeRegionIds.contains(region.id());
    var expanded = expandedRegionIds.contains(region.id());
    // Row ids are listed only for collapsed regions.
    var frontierNodes = home || expanded ? List.<String>of() : regionNodes;
    return new LineageRegion(
        region.id(),
        region.domain(),
        region.kind(),
        region.label(),
        region.sublabel(),
        region.ownerId(),
        region.qualifier(),
        region.catalogId(),
        region.attributes(),
        stateOf(home, expanded),
        extentOf(region.id(), home),
        home && wholeHomeRegionIds.contains(region.id()),
        frontierNodes,
        region.notices());
  }

  private static LineageRegionState stateOf(boolean home, boolean expanded) {
    if (home) {
      return LineageRegionState.HOME;
    }
    return expanded ? LineageRegionState.EXPANDED : LineageRegionState.COLLAPSED;
  }

  private LineageExtent extentOf(String regionId, boolean home) {
    if (home) {
      return wholeHomeRegionIds.contains(regionId) ? LineageExtent.FULL : requestedHomeExtent();
    }
    // A region that was never expanded reports LINEAGE.
    return expandedRegionIds.contains(regionId) ? requestedExtent(regionId) : LineageExtent.LINEAGE;
  }

  private LineageExtent requestedExtent(String regionId) {
    return requestedExtents.getOrDefault(regionId, LineageExtent.LINEAGE);
  }

  private LineageExtent requestedHomeExtent() {
    return request.homeExtent() == null ? LineageExtent.LINEAGE : request.homeExtent();
  }

  /**
   * Declared here but initialized with the other fields, before the constructor body, so compose
   * can use it.
   */
  private final Set<String> wholeHomeRegionIds = new LinkedHashSet<>();
  private boolean seededWhole;

  private LineageExtent homeExtent() {
    return seededWhole ? LineageExtent.FULL : requestedHomeExtent();
  }

  private String phaseOf(String step) {
    // Round 2 asking csl for a frontier is traced as "round2.frontier.csl".
    return "round" + round + "." + step;
  }

  int rounds() {
    return round;
  }

  /** The shape of this composition, for the log line that explains how long it took. */
  String shape() {
    var domains = request.seeds().stream().map(LineageSeed::domain).collect(Collectors.joining("+"));
    var open = request.expand().size();
    // Seeds in csl and semantic, two open regions and expandReachable give "csl+semantic, home
    // <extent>, 2 open, reachable".
    return "%s, home %s, %d open%s".formatted(domains, homeExtent(), open, request.expandReachable() ? ", reachable" : "");
  }

  private static Map<String, String> union(Map<String, String> first, Map<String, String> second) {
    // An empty first map returns the second map itself, not a copy. Otherwise entries of the
    // second win, and the result is immutable and rejects null keys or values.
    if (first.isEmpty()) {
      return second;
    }
    var all = new LinkedHashMap<>(first);
    all.putAll(second);
    return Map.copyOf(all);
  }

  private static <T> List<T> union(List<T> first, List<T> second) {
    // An empty second list returns the first list itself; otherwise a new mutable list without
    // duplicates, in first-seen order.
    if (second.isEmpty()) {
      return first;
    }
    return Stream.concat(first.stream(), second.stream())
        .distinct()
        .collect(Collectors.toCollection(ArrayList::new));
  }

  private static String failureMessage(RuntimeException e) {
    var message = e.getMessage();
    // An exception without a message, such as a bare NullPointerException, is reported by its
    // simple class name.
    return message != null && !message.isBlank() ? message : e.getClass().getSimpleName();
  }
}
