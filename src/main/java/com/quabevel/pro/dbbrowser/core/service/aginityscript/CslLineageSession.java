/*
 * Builds a lineage graph of script blocks, packages and projects for one seeded session, turning
 * collected Lineage graphs into domain regions, nodes and "calls" edges. seed reads the seed into
 * the csl field and collects lineage from a script location or a resource list, plus whole home
 * projects for a FULL extent. expand and frontier then read runtimeConfig and resourceList from
 * that stored seed, so seed has to run first in a session. frontier combines stub nodes for
 * referenced but unloaded blocks with boundary nodes and edges from downstream calling projects.
 * Project addresses and names are looked up through two memos that live for the whole session.
 */
package com.quabevel.pro.dbbrowser.core.service.aginityscript;

import com.quabevel.core.lineage.api.LineageAttributes;
import com.quabevel.core.lineage.api.LineageDomain;
import com.quabevel.core.lineage.api.LineageEdge;
import com.quabevel.core.lineage.api.LineageException;
import com.quabevel.core.lineage.api.LineageExtent;
import com.quabevel.core.lineage.api.LineageIds;
import com.quabevel.core.lineage.api.LineageLocation;
import com.quabevel.core.lineage.api.LineageMemo;
import com.quabevel.core.lineage.api.LineageNode;
import com.quabevel.core.lineage.api.LineageNotice;
import com.quabevel.core.lineage.api.LineageReference;
import com.quabevel.core.lineage.api.LineageRegionDescriptor;
import com.quabevel.core.lineage.api.LineageRegionRef;
import com.quabevel.core.lineage.api.LineageSeed;
import com.quabevel.pro.catalog.api.CatalogProjectAddress;
import com.quabevel.pro.catalog.api.CatalogProjectHubApplicationService;
import com.quabevel.script.api.QuabevelScriptLineageService;
import com.quabevel.script.api.Lineage;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One seeded walk through CynerixScript lineage. Holds the seed read by
 * {@link #seed} for the {@link #expand} and {@link #frontier} calls that follow.
 */
final class CslLineageSession implements LineageDomain.Session {

    private static final Logger log = LoggerFactory.getLogger(CslLineageSession.class);

    /** Prefix of the local part of package node ids. */
    private static final String PACKAGE_PREFIX = "pkg:";

    /** Attribute keys of lineage nodes and regions. */
    private static final String ATTRIBUTE_PACKAGE = "package";
    private static final String ATTRIBUTE_PACKAGE_PATH = "package_path";
    private static final String ATTRIBUTE_TYPE = "type";
    private static final String ATTRIBUTE_LANGUAGE = "language";
    private static final String ATTRIBUTE_FQN = "fqn";
    private static final String ATTRIBUTE_BLOCKS = "blocks";
    private static final String ATTRIBUTE_PUBLICATION = "publication";
    /**
     * Holds a region's declared versions joined with a comma and a space, e.g. versions 1.0 and
     * 2.0 become "1.0, 2.0".
     */
    private static final String ATTRIBUTE_VERSION = "version";

    /**
     * Serves every lineage read, plus the downstream project search, declared versions and project
     * name lookups.
     */
    private final DefaultQuabevelScriptApplicationService lineages;
    /**
     * Used only to look up a project's catalog address in addressOf.
     */
    private final CatalogProjectHubApplicationService projectHub;
    /**
     * Used only by readSeed to turn the incoming seed into a CslSeed.
     */
    private final ObjectMapper objectMapper;

    /**
     * Keyed by project id and kept for the session, so repeated regions of one project go through
     * the same memo.
     */
    private final LineageMemo<String, CatalogProjectAddress> addresses = new LineageMemo<>();
    /**
     * Keyed by project id; a value is the project name, or the id itself when no name is found.
     */
    private final LineageMemo<String, String> names = new LineageMemo<>();

    /**
     * Starts as NONE and is replaced by seed; expand, frontier and the collectors read
     * runtimeConfig and resourceList from it.
     */
    private CslLineageDomain.CslSeed csl = CslLineageDomain.CslSeed.NONE;

    CslLineageSession(DefaultQuabevelScriptApplicationService lineages,
                      CatalogProjectHubApplicationService projectHub, ObjectMapper objectMapper) {
        this.lineages = lineages;
        this.projectHub = projectHub;
        this.objectMapper = objectMapper;
    }

    /** Reads the seed and collects the lineage of its blocks; a FULL extent adds the whole home projects. */
    @Override
    public LineageDomain.DomainLineage seed(LineageSeed seed, LineageExtent extent) throws LineageException {
        // If readSeed throws, the assignment never happens and the session keeps its earlier seed.
        csl = readSeed(seed);
        // A script seeds from its selected location; otherwise the seed is the resource list.
        var collected = csl.script() != null
                ? lineages.collectLocationLineages(csl.runtimeConfig(), csl.script(), csl.lineageLocation())
                : lineages.collectSeedLineages(csl.runtimeConfig(), csl.resourceList());
        // Copied into a new list so the FULL branch can append home project graphs without
        // changing the collected result.
        var graphs = new ArrayList<>(collected);
        // Roots are taken before home project graphs are appended, so only target blocks from the
        // seed's own graphs become roots.
        var roots = targetIds(graphs);
        // A FULL seed also collects the lineage of every home project.
        var homeProjectIds = homeProjectIds(graphs);
        if (extent == LineageExtent.FULL) {
            // Each home project is read with a null upstream boundary, the same way a FULL expand
            // reads its project.
            homeProjectIds.forEach(projectId -> graphs.add(
                    lineages.collectProjectLineage(csl.runtimeConfig(), projectId, null,
                            csl.resourceList())));
        }
        var lineage = toDomainLineage(graphs, roots);
        return extent == LineageExtent.FULL || seedsWholeProjects(homeProjectIds)
                ? new LineageDomain.DomainLineage(lineage.regions(), lineage.nodes(), lineage.edges(),
                        lineage.roots(), lineage.notices(), LineageExtent.FULL)
                : lineage;
    }

    /**
     * A resource seed whose every resource is one of its home projects counts as FULL
     * without naming {@link LineageExtent#FULL}.
     */
    private boolean seedsWholeProjects(Set<String> homeProjectIds) {
        var resources = csl.resourceList();
        // Example: resources p1 and p2 with home projects {p1, p2} yield true, while home projects
        // {p1} yield false. The isEmpty check matters because allMatch on an empty list would be
        // true.
        return csl.script() == null
                && !resources.isEmpty()
                && resources.stream().allMatch(resource -> homeProjectIds.contains(resource.id()));
    }

    /**
     * Collects the lineage of the region's project. A FULL expansion reads it without
     * an upstream boundary; any other expansion passes the loaded packages as upstream.
     */
    @Override
    public LineageDomain.DomainLineage expand(LineageRegionRef region, LineageExtent extent,
                                              LineageDomain.LoadedContext loaded) {
        // A non-FULL expansion can still get null here, since loadedPackages returns null when no
        // loaded node carries a package id.
        var frontier = extent == LineageExtent.FULL
                ? null
                : loadedPackages(loaded);
        var lineage = lineages.collectProjectLineage(csl.runtimeConfig(), region.ownerId(),
                frontier, csl.resourceList());
        // An expansion adds to an existing graph, so it brings no roots of its own.
        return toDomainLineage(List.of(lineage), List.of());
    }

    /**
     * The unexpanded frontier around the loaded nodes:
     * <ul>
     *   <li>blocks the loaded nodes reference that are not loaded themselves;</li>
     *   <li>projects downstream of the loaded projects that call into the loaded
     *       blocks, as stub regions with their boundary nodes and edges.</li>
     * </ul>
     */
    @Override
    public LineageDomain.Frontier frontier(LineageDomain.LoadedContext loaded) {
        // Maps keyed by id drop duplicates between the two collectors and keep the order in which
        // entries were first added.
        var regions = new LinkedHashMap<String, LineageRegionDescriptor>();
        var nodes = new LinkedHashMap<String, LineageNode>();
        var edges = new LinkedHashMap<String, LineageEdge>();
        var notices = new ArrayList<LineageNotice>();
        // Referenced blocks are collected first; a calling project's boundary node later
        // overwrites a stub with the same id, while a stub region already present is kept by
        // computeIfAbsent.
        collectReferencedBlocks(loaded, regions, nodes);
        collectCallingProjects(loaded, regions, nodes, edges, notices);
        // The results are copied into lists, so the returned Frontier does not share the working
        // maps.
        return new LineageDomain.Frontier(List.copyOf(regions.values()), List.copyOf(nodes.values()),
                List.copyOf(edges.values()), List.copyOf(notices));
    }

    private String domain() {
        // The domain string stamped on every node, region id and notice this class builds.
        return "csl";
    }

    /**
     * Stub nodes for blocks named in the loaded nodes' {@link LineageReference}s that
     * are not loaded themselves.
     */
    private void collectReferencedBlocks(LineageDomain.LoadedContext loaded,
                                         Map<String, LineageRegionDescriptor> regions,
                                         Map<String, LineageNode> nodes) {
        // Ids of all loaded nodes, whatever their domain, used to skip references to blocks that
        // are already loaded.
        var loadedIds = loaded.nodes().stream().map(LineageNode::id).collect(Collectors.toSet());
        for (var node : loaded.nodes()) {
            for (var reference : node.references()) {
                // The last check keeps only the first stub for a block that several loaded nodes
                // reference.
                if (namesBlock(reference) && !loadedIds.contains(reference.nodeId())
                        && !nodes.containsKey(reference.nodeId())) {
                    // namesBlock has already checked that the project_id attribute is present.
                    var projectId = reference.attributes().get("project_id");
                    // With no project record passed, the region label comes from projectNameOf and
                    // can fall back to the raw project id.
                    regions.computeIfAbsent(reference.regionId(),
                            id -> projectRegion(null, projectId));
                    nodes.put(reference.nodeId(), referencedBlock(reference));
                }
            }
        }
    }

    private boolean namesBlock(LineageReference reference) {
        // References from other domains, or without a node id, region id or project_id attribute,
        // are ignored.
        return domain().equals(reference.domain())
                && reference.nodeId() != null
                && reference.regionId() != null
                && reference.attributes().get("project_id") != null;
    }

    /**
     * Stub regions and boundary nodes for projects downstream of the loaded projects
     * that call into a loaded block. A project whose lineage cannot be read adds a
     * notice instead.
     */
    private void collectCallingProjects(LineageDomain.LoadedContext loaded,
                                        Map<String, LineageRegionDescriptor> regions,
                                        Map<String, LineageNode> nodes,
                                        Map<String, LineageEdge> edges,
                                        List<LineageNotice> notices) {
        // No loaded projects means there is nothing to look downstream of, so the service is not
        // called.
        if (loaded.projectIds().isEmpty()) {
            return;
        }
        var loadedIds = loaded.nodes().stream().map(LineageNode::id).collect(Collectors.toSet());
        var callers = new ArrayList<String>();
        // First project record per id wins, via putIfAbsent; it later labels the redescribed
        // caller regions.
        var named = new LinkedHashMap<String, Lineage.LineageProject>();
        for (var project : lineages.findDownstreamProjects(loaded.projectIds())) {
            try {
                // Each downstream project is read with the loaded packages as its upstream
                // boundary, as in a non-FULL expand.
                var lineage = lineages.collectProjectLineage(csl.runtimeConfig(), project.id(),
                        loadedPackages(loaded), csl.resourceList());
                collectBoundary(lineage, project.id(), loadedIds, regions, nodes, edges);
                // A project counts as a caller only when a region with its id exists after
                // collectBoundary, which happens when at least one boundary edge was found or that
                // region was already in the map.
                if (regions.containsKey(LineageIds.region(domain(), project.id(), null))) {
                    callers.add(project.id());
                    projectsById(List.of(lineage)).forEach(named::putIfAbsent);
                }
            } catch (RuntimeException e) {
                // One calling project failing must not take the rest of the frontier with it.
                log.warn("Failed to read the lineage of project '{}'", project.id(), e);
                // The notice carries the project's region id, so the failure is tied to the region
                // it would have filled; the message shows the project name and the log shows the
                // id.
                notices.add(new LineageNotice(domain(), LineageIds.region(domain(), project.id(), null),
                        "The lineage of project '%s' could not be read: %s".formatted(
                                project.name(), e.getMessage())));
            }
        }
        // Runs after the loop so the declared versions of all callers are fetched in one service
        // call.
        describeDependedOn(loaded, callers, named, regions);
    }

    /**
     * Redescribes, with its declared versions, the region of each caller project whose
     * region is among the loaded nodes.
     */
    private void describeDependedOn(LineageDomain.LoadedContext loaded, List<String> callers,
                                    Map<String, Lineage.LineageProject> named,
                                    Map<String, LineageRegionDescriptor> regions) {
        // No callers means no regions to redescribe, so findDeclaredVersions is not called.
        if (callers.isEmpty()) {
            return;
        }
        // Region ids of the loaded nodes in this domain only; nodes of other domains cannot point
        // at a project region here.
        var loadedRegionIds = loaded.nodes().stream()
                .filter(node -> domain().equals(node.domain()))
                .map(LineageNode::regionId)
                .collect(Collectors.toSet());
        lineages.findDeclaredVersions(callers).forEach((projectId, versions) -> {
            var regionId = LineageIds.region(domain(), projectId, null);
            // Only regions that loaded nodes already point at, and that this frontier has already
            // described without versions, are replaced here.
            if (loadedRegionIds.contains(regionId) && regions.containsKey(regionId)) {
                // named.get can return null, in which case projectRegion labels the region through
                // projectNameOf.
                regions.put(regionId, projectRegion(named.get(projectId), projectId, versions));
            }
        });
    }

    /**
     * Adds a caller project's call edges between a loaded block and a block of that
     * project, with the project's block as a boundary node.
     */
    private void collectBoundary(Lineage lineage, String projectId, Set<String> loadedIds,
                                 Map<String, LineageRegionDescriptor> regions,
                                 Map<String, LineageNode> nodes,
                                 Map<String, LineageEdge> edges) {
        var packages = packagesById(List.of(lineage));
        var projects = projectsById(List.of(lineage));
        // The merge function keeps the first node when ids repeat; without it Collectors.toMap
        // throws IllegalStateException on a duplicate key.
        var nodesById = lineage.nodes().stream()
                .collect(Collectors.toMap(Lineage.LineageNode::id, node -> node, (a, b) -> a));
        // False for an id missing from the lineage's nodes, for a node whose package is unknown,
        // or for a node whose package belongs to another project.
        Predicate<String> inProject = id -> belongsTo(nodesById.get(id), packages, projectId);
        lineage.graph().neighbors().forEach((target, sources) ->
                sources.forEach(source -> {
                    // neighbors maps each target to its sources; every pair becomes an edge from
                    // source to target.
                    var targetId = LineageIds.node(domain(), target);
                    var sourceId = LineageIds.node(domain(), source);
                    String boundary = null;
                    // Example: loaded block A and this project's block B with B listed under A as
                    // target give boundary B; when both branches could match, the first one wins.
                    if (loadedIds.contains(sourceId) && inProject.test(target)) {
                        boundary = target;
                    } else if (loadedIds.contains(targetId) && inProject.test(source)) {
                        boundary = source;
                    }
                    if (boundary == null) {
                        // Pairs where neither end is loaded, or where the other end lies outside
                        // this project, add nothing.
                        return;
                    }
                    regions.computeIfAbsent(LineageIds.region(domain(), projectId, null),
                            regionId -> projectRegion(projects.get(projectId), projectId));
                    // Uses put rather than putIfAbsent, so a full block node replaces any stub
                    // collected earlier for the same id.
                    nodes.put(LineageIds.node(domain(), boundary),
                            blockNode(nodesById.get(boundary), packages));
                    var edge = callsEdge(sourceId, targetId);
                    edges.put(edge.id(), edge);
                }));
    }

    /**
     * Merges all graphs into one domain lineage: one region per project, a node per package and
     * per block, and deduplicated calls edges that only link nodes present in the result.
     */
    private LineageDomain.DomainLineage toDomainLineage(List<Lineage> graphs, List<String> roots) {
        var packages = packagesById(graphs);
        var projects = projectsById(graphs);
        // Each project region carries the versions declared for it.
        var versions = lineages.findDeclaredVersions(projects.keySet());
        var regions = projects.entrySet().stream()
                .map(entry -> projectRegion(entry.getValue(), entry.getKey(),
                        versions.get(entry.getKey())))
                .toList();
        var nodes = new LinkedHashMap<String, LineageNode>();
        // Package nodes go in first, so block nodes that follow never collide with them thanks to
        // the pkg: prefix.
        packages.forEach((packageId, pack) -> nodes.put(LineageIds.node(domain(), PACKAGE_PREFIX + packageId),
                packageNode(pack, blockCount(graphs, packageId))));
        graphs.stream().flatMap(graph -> graph.nodes().stream())
                .forEach(node -> nodes.merge(LineageIds.node(domain(), node.id()),
                        blockNode(node, packages), CslLineageSession::keepTarget));
        var edges = new LinkedHashMap<String, LineageEdge>();
        graphs.forEach(graph -> graph.graph().neighbors().forEach((target, sources) ->
                sources.forEach(source -> {
                    var edge = callsEdge(LineageIds.node(domain(), source), LineageIds.node(domain(), target));
                    // Edges are keyed by id, so a call present in several graphs appears once.
                    edges.put(edge.id(), edge);
                })));
        // Drops edges whose endpoints are not among the built nodes, e.g. neighbor ids that no
        // graph lists as a node.
        edges.values().removeIf(edge -> !nodes.containsKey(edge.from()) || !nodes.containsKey(edge.to()));
        return new LineageDomain.DomainLineage(regions, List.copyOf(nodes.values()), List.copyOf(edges.values()),
                roots, List.of());
    }

    /**
     * Describes a project region without a version attribute.
     */
    private LineageRegionDescriptor projectRegion(@Nullable Lineage.LineageProject project, String projectId) {
        return projectRegion(project, projectId, null);
    }

    private LineageRegionDescriptor projectRegion(@Nullable Lineage.LineageProject project, String projectId,
                                                  @Nullable Collection<String> versions) {
        // A known project record gives the label directly; otherwise the name is looked up by id.
        var label = project == null ? projectNameOf(projectId) : project.name();
        var address = addressOf(projectId);
        // putIfPresent leaves out the version and published project id when they are null.
        var attributes = new LineageAttributes()
                .putIfPresent(ATTRIBUTE_VERSION, versions == null ? null : String.join(", ", versions))
                .putIfPresent("published_project_id", address == null ? null : address.publishedProjectId());
        // The region id depends only on the project id, so every path that describes the same
        // project yields the same region id.
        return new LineageRegionDescriptor(LineageIds.region(domain(), projectId, null), domain(), "project", label,
                address == null ? null : address.fqn(), projectId, null, projectId, attributes.build(), List.of());
    }

    @Nullable
    private CatalogProjectAddress addressOf(String projectId) {
        try {
            // Any runtime failure of the lookup is caught below, and the region is then described
            // without an address.
            return addresses.remember(projectId,
                    () -> projectHub.getProjectAddress(projectId).orElse(null));
        } catch (RuntimeException e) {
            // A project without a readable address is described without one.
            log.warn("Catalog project '{}' has no readable address", projectId, e);
            return null;
        }
    }

    private String projectNameOf(String projectId) {
        try {
            // A project with no name found is labelled by its id.
            return names.remember(projectId, () -> lineages.findProjectName(projectId).orElse(projectId));
        } catch (RuntimeException e) {
            // An unreadable name falls back to the project id rather than failing the lineage.
            log.debug("Catalog project '{}' of a referenced block has no readable name", projectId, e);
            return projectId;
        }
    }

    private boolean belongsTo(@Nullable Lineage.LineageNode node, Map<String, Lineage.LineagePackage> packages,
                              String projectId) {
        // nodesById.get returns null for ids that are not among the lineage's nodes.
        if (node == null) {
            return false;
        }
        var pack = packages.get(node.packageId());
        return pack != null && projectId.equals(pack.projectId());
    }

    /**
     * The existing entry survives only if it is a target; otherwise the newer node replaces it,
     * even when the newer one is not a target either.
     */
    private static LineageNode keepTarget(LineageNode first, LineageNode second) {
        return first.isTarget() ? first : second;
    }

    /**
     * A block with no known package, or whose package has no project, is placed in a region built
     * from its package id instead of a project id.
     */
    private LineageNode blockNode(Lineage.LineageNode node, Map<String, Lineage.LineagePackage> packages) {
        var pack = packages.get(node.packageId());
        var projectId = pack == null ? null : pack.projectId();
        var position = node.position();
        var attributes = new LineageAttributes()
                .put("package_id", node.packageId())
                .putIfPresent(ATTRIBUTE_PACKAGE, node.fqn().pkg())
                .putIfPresent(ATTRIBUTE_PACKAGE_PATH, pack == null ? null : pack.fullFqn())
                .putIfPresent("project_id", projectId)
                .put(ATTRIBUTE_TYPE, node.type())
                .put(ATTRIBUTE_LANGUAGE, node.language())
                .put(ATTRIBUTE_FQN, node.fqn().full())
                .putIfPresent(ATTRIBUTE_PUBLICATION, node.publication())
                .putIfPresent("asset_id", position.catalogAssetId());
        // The parent id is the block's package node id with the pkg: prefix, matching the id
        // packageNode builds for that package; the label is the short fqn name, and the full fqn
        // goes into an attribute.
        return new LineageNode(LineageIds.node(domain(), node.id()), domain(), "block",
                LineageIds.region(domain(), projectId == null ? node.packageId() : projectId, null),
                LineageIds.node(domain(), PACKAGE_PREFIX + node.packageId()), node.fqn().name(), node.isTarget(),
                attributes.build(), List.of(), List.of(),
                new LineageLocation(position.catalogAssetId(), position.resourcePath(),
                        position.position().line(), position.position().column(), null));
    }

    /**
     * The block count is stored as a string attribute; package nodes have no parent and no
     * location.
     */
    private LineageNode packageNode(Lineage.LineagePackage pack, int blocks) {
        var attributes = new LineageAttributes()
                .put("package_id", pack.id())
                .put(ATTRIBUTE_PACKAGE_PATH, pack.fullFqn())
                .putIfPresent("project_id", pack.projectId())
                .put(ATTRIBUTE_BLOCKS, String.valueOf(blocks));
        return new LineageNode(LineageIds.node(domain(), PACKAGE_PREFIX + pack.id()), domain(), "package",
                LineageIds.region(domain(), pack.projectId() == null ? pack.id() : pack.projectId(), null),
                null, pack.name(), pack.isTarget(), attributes.build(), List.of(), List.of(), null);
    }

    /**
     * Stub nodes are never targets and carry the reference's attributes and location unchanged;
     * without a label they show the local part of the node id.
     */
    private LineageNode referencedBlock(LineageReference reference) {
        var nodeId = reference.nodeId();
        return new LineageNode(nodeId, domain(), "block", reference.regionId(), null,
                reference.nodeLabel() != null ? reference.nodeLabel() : LineageIds.localOf(nodeId), false,
                reference.attributes(), List.of(), List.of(), reference.location());
    }

    private LineageEdge callsEdge(String from, String to) {
        // The edge id is built from both ends and the kind, so the same call yields the same id
        // and collapses in the edge maps.
        return new LineageEdge(LineageIds.edge(from, to, "calls"), from, to, "calls",
                "csl", null, List.of());
    }

    private static Map<String, Lineage.LineagePackage> packagesById(List<Lineage> graphs) {
        var packages = new LinkedHashMap<String, Lineage.LineagePackage>();
        graphs.stream().flatMap(graph -> graph.packages().stream())
                .forEach(pack -> packages.merge(pack.id(), pack, (a, b) -> a.isTarget() ? a : b));
        return packages;
    }

    private static Map<String, Lineage.LineageProject> projectsById(List<Lineage> graphs) {
        var projects = new LinkedHashMap<String, Lineage.LineageProject>();
        graphs.stream().flatMap(graph -> graph.projects().stream())
                .forEach(project -> projects.merge(project.id(), project, (a, b) -> a.isTarget() ? a : b));
        return projects;
    }

    private static int blockCount(List<Lineage> graphs, String packageId) {
        // Scans every node of every graph for each package, so the cost grows with packages times
        // nodes.
        return (int) graphs.stream().flatMap(graph -> graph.nodes().stream())
                .filter(node -> packageId.equals(node.packageId()))
                .map(Lineage.LineageNode::id).distinct().count();
    }

    /**
     * Builds the ids with the literal "csl", the same string domain() returns, so roots match the
     * block node ids.
     */
    private static List<String> targetIds(List<Lineage> graphs) {
        return graphs.stream()
                .flatMap(graph -> graph.nodes().stream())
                .filter(Lineage.LineageNode::isTarget)
                .map(node -> LineageIds.node("csl", node.id()))
                .distinct()
                .toList();
    }

    /** The ids of the target projects in the collected graphs. */
    private static Set<String> homeProjectIds(List<Lineage> graphs) {
        // A LinkedHashSet keeps the order in which the home projects were first met.
        return graphs.stream()
                .flatMap(graph -> graph.projects().stream())
                .filter(Lineage.LineageProject::isTarget)
                .map(Lineage.LineageProject::id)
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /** The packages of the loaded script blocks, or null when there are none. */
    @Nullable
    private List<QuabevelScriptLineageService.TargetLineagePackage> loadedPackages(
            LineageDomain.LoadedContext loaded) {
        // Only nodes of this domain with a non-blank package_id attribute count, and each package
        // id appears once.
        var packages = loaded.nodes().stream()
                .filter(node -> domain().equals(node.domain()))
                .map(node -> node.attributes().get("package_id"))
                .filter(packageId -> packageId != null && !packageId.isBlank())
                .distinct()
                .map(QuabevelScriptLineageService.TargetLineagePackage::new)
                .toList();
        // An empty result becomes null, so the collector is called with no upstream boundary, the
        // same as in a FULL expansion.
        return packages.isEmpty() ? null : packages;
    }

    private CslLineageDomain.CslSeed readSeed(LineageSeed seed) throws LineageException {
        // The message names the two accepted seed shapes: resources, or a script with a location.
        return seed.readAs(objectMapper, CslLineageDomain.CslSeed.class,
                "A CynerixScript lineage is seeded with resources, or with a script and a location");
    }

}
