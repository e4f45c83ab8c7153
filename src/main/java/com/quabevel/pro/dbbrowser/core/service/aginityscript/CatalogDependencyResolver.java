/*
 * Resolves dependency names declared in a script project to catalog projects through the project
 * dependency service, and looks up published packages in the project hub. Published dependencies
 * are resolved by name and version, and local ones by name and path. The find methods turn catalog
 * failures into QuabevelScriptException factory results, so callers see script-level errors.
 */
package com.quabevel.pro.dbbrowser.core.service.aginityscript;

import com.quabevel.pro.catalog.api.CatalogApplicationService;
import com.quabevel.pro.catalog.api.CatalogProjectDependencyApplicationService;
import com.quabevel.pro.catalog.api.CatalogProjectHubApplicationService;
import com.quabevel.pro.catalog.api.exception.AmbiguousPathException;
import com.quabevel.pro.catalog.api.exception.NotAProjectException;
import com.quabevel.pro.catalog.api.exception.PathNotFoundException;
import com.quabevel.pro.catalog.api.representations.ProjectRepresentation;
import com.quabevel.pro.catalog.api.representations.ResolvedProjectDependency;
import com.quabevel.script.api.QuabevelScriptException;
import com.quabevel.script.api.PackageSystem;

import jakarta.inject.Inject;

import java.util.Collection;
import java.util.Optional;

import javax.annotation.Nullable;

/**
 * Maps dependencies declared by a script project to catalog projects, translating catalog lookup
 * failures into QuabevelScriptException.
 */
public class CatalogDependencyResolver {

    public static final String LATEST_VER = "latest";

    private final CatalogApplicationService catalogService;
    private final CatalogProjectHubApplicationService catalogProjectHubService;
    private final CatalogProjectDependencyApplicationService projectDependencies;

    @Inject
    CatalogDependencyResolver(
            CatalogApplicationService catalogService,
            CatalogProjectHubApplicationService catalogProjectHubService,
            CatalogProjectDependencyApplicationService projectDependencies) {

        this.catalogService = catalogService;
        this.catalogProjectHubService = catalogProjectHubService;
        this.projectDependencies = projectDependencies;
    }

    /**
     * projectId is the catalog project to use; publishedProjectId is null for local dependencies
     * and otherwise holds whatever the dependency service reported.
     */
    record ResolvedDependency(String projectId, @Nullable String publishedProjectId) {}

    /**
     * Returns empty when the project has no dependency map or no entry for the name. A published
     * entry resolves through the dependency service and stays empty if nothing is found, while a
     * local entry either yields a result or throws from findLocalProjectByFqn.
     */
    Optional<ResolvedDependency> resolveExactDependency(PackageSystem.Project project, String name) {
        if (project.dependencies() == null) {
            return Optional.empty();
        }
        PackageSystem.Project.Dependency dependency = project.dependencies().get(name);
        return switch (dependency) {
                // the project does not declare this dependency
            case null -> Optional.empty();
            case PackageSystem.Project.PublishedDependency pd ->
                projectDependencies
                        .resolveDependency(name, pd.version(), null)
                        .map(CatalogDependencyResolver::resolved);
            case PackageSystem.Project.LocalDependency ld ->
                Optional.of(new ResolvedDependency(findLocalProjectByFqn(name, ld.path()).id(), null));
        };
    }

    /**
     * An empty lookup is turned into PathNotFoundException inside the try, so it is caught below
     * and reported the same way as a not-found error thrown by the service itself.
     */
    ProjectRepresentation findLocalProjectByFqn(String name, String fqn) {
        try {
            return projectDependencies
                    .resolveDependency(name, null, fqn)
                    .map(ResolvedProjectDependency::project)
                    .orElseThrow(() -> new PathNotFoundException(fqn));
        } catch (PathNotFoundException e) {
            throw QuabevelScriptException.pathDependencyNotFound(name, fqn, e);
        } catch (NotAProjectException e) {
            throw QuabevelScriptException.pathDependencyNotProject(name, fqn, e);
        } catch (AmbiguousPathException e) {
            throw QuabevelScriptException.pathDependencyAmbiguous(name, fqn, e);
        }
    }

    /**
     * When no project matches, the hub decides which error to raise. If the package name is known
     * there, for example with version "2.0" missing, the error is version-not-found; otherwise it
     * is package-not-found.
     */
    ProjectRepresentation findPublishedProjectByNameAndVersion(String name, String version) {
        return projectDependencies
                .resolveDependency(name, version, null)
                .map(ResolvedProjectDependency::project)
                .orElseThrow(
                        () -> catalogProjectHubService.getPublishedProjectByPackageName(name).isPresent()
                                ? QuabevelScriptException.hubDependencyVersionNotFound(name, version)
                                : QuabevelScriptException.hubDependencyNotFound(name));
    }

    /**
     * For each published project with this package name, opens the folder of its latest version in
     * the catalog. Projects the catalog cannot return are dropped, so the result can be empty or
     * hold several entries.
     */
    Collection<ProjectRepresentation> findPublishedProjectByNameLatest(String name) {
        return catalogProjectHubService.findPublishedProjectsByPackageName(name).stream()
                .flatMap(p -> catalogService
                        .getProject(p.versionInfo().get(p.latestVersion()).folderId())
                        .stream())
                .toList();
    }

    private static ResolvedDependency resolved(ResolvedProjectDependency dependency) {
        return new ResolvedDependency(dependency.project().id(), dependency.publishedProjectId());
    }
}
