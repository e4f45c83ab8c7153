package com.quabevel.pro.catalog.core.service.dependency;

import com.quabevel.pro.catalog.api.CatalogClientService;
import com.quabevel.pro.catalog.api.CatalogFqnRequest;
import com.quabevel.pro.catalog.api.CatalogProjectDependencyApplicationService;
import com.quabevel.pro.catalog.api.representations.DeclaredProjectDependency;
import com.quabevel.pro.catalog.api.representations.ProjectRepresentation;
import com.quabevel.pro.catalog.api.representations.ResolvedProjectDependency;
import com.quabevel.pro.catalog.core.model.ProjectManifestService;
import com.quabevel.pro.tx.Transactional;
import com.quabevel.pro.user.api.UserClientService;
import com.quabevel.script.api.project.ProjectManifest;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.Ticker;

import jakarta.inject.Inject;

import java.time.Duration;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CatalogProjectDependencyApplicationServiceImpl implements CatalogProjectDependencyApplicationService {

    private static final Logger log = LoggerFactory.getLogger(CatalogProjectDependencyApplicationServiceImpl.class);

    /**
     * How long a cached index is kept after it was written.
     */
    public static final Duration TTL = Duration.ofMinutes(5);

    // The index is kept per user, since each user sees a different set of
    // projects. The bound limits how many per-user indexes are cached.
    private static final int MAX_USERS = 1_000;

    private final CatalogClientService catalog;
    private final ProjectManifestService manifests;
    private final UserClientService users;

    private final Cache<String, Index> byUser;
    // Bumped on every invalidation. An index records the value it was built
    // from and is reused only while that value is still current, so an index
    // built concurrently with an invalidation is not served afterwards.
    private final AtomicLong generation = new AtomicLong();

    @Inject
    public CatalogProjectDependencyApplicationServiceImpl(
            CatalogClientService catalog,
            ProjectManifestService manifests,
            UserClientService users
    ) {
        this(catalog, manifests, users, Ticker.systemTicker());
    }

    /**
     * Taking the ticker as a parameter lets expiry be driven without waiting on the clock.
     */
    CatalogProjectDependencyApplicationServiceImpl(
            CatalogClientService catalog,
            ProjectManifestService manifests,
            UserClientService users,
            Ticker ticker
    ) {
        this.catalog = catalog;
        this.manifests = manifests;
        this.users = users;
        this.byUser = Caffeine.newBuilder()
                .expireAfterWrite(TTL)
                .maximumSize(MAX_USERS)
                .ticker(ticker)
                .build();
    }

    /**
     * The visible projects, other than the given ones, that declare a
     * dependency resolving to any of the given projects.
     */
    @Override
    @Transactional
    public List<ProjectRepresentation> getDependentProjects(Collection<String> projectIds) {
        Index index = index();
        // Only projects visible to the current user are considered. A project is never reported as
        // dependent on itself or on another requested id.
        return index.projects().stream()
                .filter(project -> !projectIds.contains(project.id()))
                .filter(project -> index.dependencies().getOrDefault(project.id(), List.of()).stream()
                        .map(DeclaredProjectDependency::projectId)
                        .anyMatch(projectIds::contains))
                .toList();
    }

    @Override
    @Transactional
    public Map<String, List<DeclaredProjectDependency>> getDeclaredDependencies(Collection<String> projectIds) {
        Map<String, List<DeclaredProjectDependency>> dependencies = index().dependencies();
        // distinct is needed because toUnmodifiableMap throws on duplicate keys. Ids that are not
        // visible to the user are left out of the result.
        return projectIds.stream()
                .distinct()
                .filter(dependencies::containsKey)
                .collect(Collectors.toUnmodifiableMap(projectId -> projectId, dependencies::get));
    }

    /**
     * Exactly the resolution the dependency index applies: a published version
     * of the named package, or the project at the given path. Empty when the
     * dependency resolves to nothing.
     */
    @Override
    @Transactional
    public Optional<ResolvedProjectDependency> resolveDependency(String name, @Nullable String version, @Nullable String path) {
        return resolve(name, version, path);
    }

    /**
     * Drops every cached index; the next read builds a fresh one.
     */
    public void invalidate() {
        // The generation check alone makes existing entries unusable. invalidateAll frees their
        // memory.
        generation.incrementAndGet();
        byUser.invalidateAll();
    }

    private Index index() {
        String userId = users.existingCurrentUserId();
        // The generation is read before the build starts. If an invalidation lands during the
        // build, the index keeps the older value and the next read rebuilds it rather than serving
        // it.
        long current = generation.get();
        Index kept = byUser.getIfPresent(userId);
        // An entry from an earlier generation is ignored even when Caffeine has not yet evicted
        // it.
        if (kept != null && kept.generation() == current) {
            return kept;
        }

        Index index = build(current);
        // Two threads can build at once and overwrite each other. A stale put costs only a
        // rebuild, because its generation no longer matches.
        byUser.put(userId, index);
        return index;
    }

    private Index build(long generation) {
        // The copy and the Map.copyOf below keep the cached index unmodifiable while it is shared
        // across requests.
        List<ProjectRepresentation> projects = List.copyOf(catalog.getVisibleProjects());

        var dependencies = new HashMap<String, List<DeclaredProjectDependency>>();
        for (ProjectRepresentation project : projects) {
            dependencies.put(project.id(), dependenciesOf(project));
        }

        return new Index(generation, projects, Map.copyOf(dependencies));
    }

    private List<DeclaredProjectDependency> dependenciesOf(ProjectRepresentation project) {
        ProjectManifest manifest;
        try {
            // A manifest that fails to read or validate must not fail the whole index.
            manifest = manifests.readAndValidateManifestContent(project.manifest());
        } catch (RuntimeException e) {
            // An unreadable manifest is treated as declaring no dependencies.
            log.debug("Manifest of project '{}' is not readable", project.id(), e);
            return List.of();
        }
        // A manifest with no dependencies section declares none.
        if (manifest.dependencies() == null) {
            return List.of();
        }

        return manifest.dependencies().dependencies().entrySet().stream()
                .flatMap(dependency -> dependencyOf(project, dependency.getKey(), dependency.getValue()).stream())
                .toList();
    }

    /**
     * One dependency resolved to the project it names, or to nothing when it
     * does not resolve.
     */
    private Optional<DeclaredProjectDependency> dependencyOf(ProjectRepresentation project, String name, ProjectManifest.Dependency dependency) {
        // A failure is caught per dependency, so one bad entry drops only itself and not the
        // project's whole list.
        try {
            return resolve(name, dependency.version(), dependency.path())
                    .map(resolved -> new DeclaredProjectDependency(name, dependency.version(), dependency.path(), resolved.project().id()));
        } catch (RuntimeException e) {
            log.debug("Dependency '{}' of project '{}' does not resolve", name, project.id(), e);
            return Optional.empty();
        }
    }

    private Optional<ResolvedProjectDependency> resolve(String name, @Nullable String version, @Nullable String path) {
        // A version takes precedence over a path when both are set. "latest" maps to the package's
        // latest version, and an unknown version gives empty.
        if (version != null) {
            return catalog.getPublishedProjectByPackageName(name)
                    .flatMap(published -> Optional.ofNullable(published.versionInfo()
                                    .get("latest".equals(version) ? published.latestVersion() : version))
                            .flatMap(publishedVersion -> catalog.getProjectById(publishedVersion.folderId()))
                            .map(project -> new ResolvedProjectDependency(project, published.id())));
        }
        if (path != null) {
            return Optional.of(new ResolvedProjectDependency(
                    catalog.getProjectByFqn(CatalogFqnRequest.fqn(path)),
                    null
            ));
        }
        // Callers of resolveDependency get this exception. During indexing it is caught, so the
        // dependency is dropped.
        throw new IllegalArgumentException("Dependency '%s' names neither a version nor a path".formatted(name));
    }

    private record Index(
            long generation,
            // The projects visible to the user the index was built for.
            List<ProjectRepresentation> projects,
            // Resolved declared dependencies by project id.
            Map<String, List<DeclaredProjectDependency>> dependencies
    ) {}
}
