/*
 * Resolves script packages against the catalog for the script runtime, always from the point of
 * view of one ResourceDescriptor. currentPackageIds finds the packages the resource lives in, and
 * sources turns a package's assets into Source texts, putting in the resource script's own
 * preprocessed text and any content override. packageByPath maps an import path to a package in a
 * fixed order: a dependency of the current project, then the current project's name, then a
 * catalog path. copyForResource and createNewForPath build a sibling that shares every service and
 * the override but is rooted elsewhere. A script outside the catalog gets a made-up "inmemory:"
 * package id that sources and packageById answer without asking the catalog.
 */
package com.quabevel.pro.dbbrowser.core.service.aginityscript;

import com.quabevel.pro.catalog.api.CatalogApplicationService;
import com.quabevel.pro.catalog.api.CatalogFqnApplicationService;
import com.quabevel.pro.catalog.api.CatalogFqnRequest;
import com.quabevel.pro.catalog.api.representations.AssetRepresentation;
import com.quabevel.pro.catalog.api.representations.CatalogPackage;
import com.quabevel.pro.catalog.api.representations.ProjectRepresentation;
import com.quabevel.pro.catalog.api.representations.SqlEntityRepresentation;
import com.quabevel.pro.dbbrowser.core.service.preprocess.ScriptPreprocessResult;
import com.quabevel.script.api.PackageSystem;
import com.quabevel.script.api.QuabevelScriptException;
import com.quabevel.script.core.lang.runtime.std.StdLibrary;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;

import javax.annotation.Nullable;

/**
 * Packages are catalog folders holding scripts, projects are folders with a project.toml. An import path names
 * a package by a dependency of the current project ("dep/sub"), by the current project's name
 * ("project/sub"), or by its catalog path ("@Shared/lib/utils"; in the Pro edition inside the personal
 * workspace, "lib/utils"). A script outside the catalog is a package of its own.
 */
public class CatalogPackageSystem implements PackageSystem {
    /**
     * Scheme compared with script.scheme() to tell catalog scripts apart; it is also the scheme of
     * every catalog Source and of the package descriptor built in createNewForPath.
     */
    private static final String CATALOG = "catalog";
    /**
     * Marks package ids made up for scripts outside the catalog, e.g. script id "abc" gives
     * "inmemory:abc"; sources and packageById return before such an id reaches a catalog lookup.
     */
    private static final String INMEMORY_PACKAGE_PREFIX = "inmemory:";

    private final ResourceDescriptor resource;
    private final StdLibrary stdLibrary;
    private final QuabevelScriptFacade quabevelScript;
    private final Function<String, ScriptPreprocessResult> scriptPreprocessor;
    private final Function<String, ScriptPreprocessResult> assetPreprocessor;
    private final CatalogApplicationService catalogApplicationService;
    private final CatalogFqnApplicationService catalogFqnApplicationService;
    private final CatalogDependencyResolver catalogDependencyResolver;
    /**
     * Called with an asset id and its stored content; returning the very same string reference
     * means "no override", because sources compares by identity.
     */
    private final BiFunction<String, String, String> contentOverride;

    @SuppressWarnings("java:S107")
    public CatalogPackageSystem(ResourceDescriptor resource,
                                StdLibrary stdLibrary,
                                QuabevelScriptFacade quabevelScript,
                                Function<String, ScriptPreprocessResult> scriptPreprocessor,
                                Function<String, ScriptPreprocessResult> assetPreprocessor,
                                CatalogApplicationService catalogApplicationService,
                                CatalogFqnApplicationService catalogFqnApplicationService,
                                CatalogDependencyResolver catalogDependencyResolver) {
        // The default override hands back the stored string itself, so no asset counts as
        // overridden and all stored text goes through assetPreprocessor.
        this(resource, stdLibrary, quabevelScript, scriptPreprocessor, assetPreprocessor, catalogApplicationService,
                catalogFqnApplicationService, catalogDependencyResolver, (id, content) -> content);
    }

    /** contentOverride gives the text to use for a catalog asset (by id) instead of its stored content. */
    @SuppressWarnings("java:S107")
    public CatalogPackageSystem(ResourceDescriptor resource,
                                StdLibrary stdLibrary,
                                QuabevelScriptFacade quabevelScript,
                                Function<String, ScriptPreprocessResult> scriptPreprocessor,
                                Function<String, ScriptPreprocessResult> assetPreprocessor,
                                CatalogApplicationService catalogApplicationService,
                                CatalogFqnApplicationService catalogFqnApplicationService,
                                CatalogDependencyResolver catalogDependencyResolver,
                                BiFunction<String, String, String> contentOverride) {
        this.resource = resource;
        this.stdLibrary = stdLibrary;
        this.quabevelScript = quabevelScript;
        this.scriptPreprocessor = scriptPreprocessor;
        this.assetPreprocessor = assetPreprocessor;
        this.catalogApplicationService = catalogApplicationService;
        this.catalogFqnApplicationService = catalogFqnApplicationService;
        this.catalogDependencyResolver = catalogDependencyResolver;
        this.contentOverride = contentOverride;
    }

    /** The same catalog, rooted at another resource. */
    public CatalogPackageSystem copyForResource(ResourceDescriptor other) {
        // Only the resource changes, so currentPackageIds and currentProject follow the new root
        // while content overrides and preprocessors stay the same.
        return new CatalogPackageSystem(other, stdLibrary, quabevelScript, scriptPreprocessor, assetPreprocessor,
                catalogApplicationService, catalogFqnApplicationService, catalogDependencyResolver, contentOverride);
    }

    @Override
    public List<String> currentPackageIds() {
        // Exhaustive over the sealed ResourceDescriptor. A catalog script belongs to the folder
        // that holds it, a script from elsewhere to its own in-memory package, a package to
        // itself, and a project to every package the catalog lists for it.
        return switch (resource) {
            case ResourceDescriptor.Script script when CATALOG.equals(script.scheme()) ->
                    List.of(catalogApplicationService.getEntityById(script.id()).getParentFolderId());
            case ResourceDescriptor.Script script -> List.of(INMEMORY_PACKAGE_PREFIX + script.id());
            case ResourceDescriptor.Package pack -> List.of(pack.id());
            case ResourceDescriptor.Project project -> catalogApplicationService.getProjectPackageIds(project.id());
        };
    }

    @Override
    public List<Source> sources(String packageId) {
        // An in-memory package holds exactly one source, the resource script, with its id used as
        // both id and path.
        if (resource instanceof ResourceDescriptor.Script script && isInmemory(packageId)) {
            return List.of(new Source(script.scheme(), script.id(), script.id(), packageId, script.preprocessed()));
        }
        // An empty string when the catalog has no path for the package, so paths below come out as
        // "/name".
        String packagePath = packagePath(packageId);
        List<Source> sources = new ArrayList<>();
        for (SqlEntityRepresentation asset : catalogPackage(packageId).assets()) {
            String text;
            // The asset that is the resource script itself uses the script's preprocessed text, so
            // the runtime sees what is in the editor and not the stored copy.
            if (resource instanceof ResourceDescriptor.Script script && script.id().equals(asset.getId())) {
                text = script.preprocessed();
            } else {
                // unsaved text of an open script goes through the script preprocessor, stored text through the asset one
                String stored = content(asset);
                // content may return null, and that null is handed to the override as is.
                String override = contentOverride.apply(asset.getId(), stored);
                // Uses a reference comparison, not equals: an override that returns an equal but
                // new string still counts as overridden and goes through scriptPreprocessor.
                text = (override != stored ? scriptPreprocessor : assetPreprocessor).apply(override).script();
            }
            // The source path joins the package path and the asset name, e.g. package path "a/b"
            // and asset "c" give "a/b/c".
            sources.add(new Source(CATALOG, asset.getId(), packagePath + "/" + asset.getName(), packageId, text));
        }
        return sources;
    }

    @Override
    public Optional<Package> packageById(String packageId) {
        // In-memory packages have no project, an empty name and an empty path.
        if (isInmemory(packageId)) {
            return Optional.of(new Package(packageId, null, "", ""));
        }
        // A package outside any project gets a null project id; its path is the personalized
        // catalog path, or "" when none is known.
        return catalogApplicationService.getPackageById(packageId).map(p -> new Package(p.id(),
                catalogApplicationService.getParentProject(p.id()).map(ProjectRepresentation::id).orElse(null),
                p.name(), packagePath(p.id())));
    }

    @Override
    public Optional<Project> projectById(String projectId) {
        // The manifest is read by the facade, so name, version and dependencies come from the
        // project's TOML, not from the catalog record.
        return catalogApplicationService.getProject(projectId).map(quabevelScript::deserializeProject);
    }

    @Override
    public Optional<Package> packageByPath(String path) {
        // Blank segments are dropped, so "/dep//sub/" becomes ["dep", "sub"].
        List<String> segments = Arrays.stream(path.split("/")).filter(s -> !s.isBlank()).toList();
        // Returns empty for an empty path and for a std library path, so neither is looked up in
        // the catalog.
        if (segments.isEmpty() || stdLibrary.isStdPath(path)) {
            return Optional.empty();
        }
        // Everything after the first segment, e.g. "dep/sub/x" gives "sub/x"; a single segment
        // gives "".
        String rest = String.join("/", segments.subList(1, segments.size()));
        Optional<ProjectRepresentation> project = currentProject();
        if (project.isPresent()) {
            Project current = quabevelScript.deserializeProject(project.get());
            // The first segment is tried as an exact dependency name of the current project before
            // anything else, so a dependency wins over a project or catalog path with the same
            // name.
            Optional<String> dependencyProjectId = catalogDependencyResolver
                    .resolveExactDependency(current, segments.getFirst())
                    .map(CatalogDependencyResolver.ResolvedDependency::projectId);
            if (dependencyProjectId.isPresent()) {
                return packageInProject(dependencyProjectId.get(), rest);
            }
            // Next the first segment is matched against both the manifest name and the catalog
            // name of the current project.
            if (segments.getFirst().equals(current.name()) || segments.getFirst().equals(project.get().name())) {
                return packageInProject(project.get().id(), rest);
            }
        }
        // Last, the whole original path, not the trimmed segments, is turned into a catalog path
        // and looked up. It is then read again through packageById to get its project and path.
        return catalogFqnApplicationService.getPackageByFqn(CatalogFqnRequest.fqn(quabevelScript.catalogPathOfImport(path)))
                .flatMap(p -> packageById(p.id()));
    }

    @Override
    public PackageSystem createNewForPath(String path) {
        // Fails with a script exception rather than an empty result, since the caller needs a
        // package to root the new system at.
        Package pack = packageByPath(path)
                .orElseThrow(() -> new QuabevelScriptException("Package '%s' not found".formatted(path)));
        return copyForResource(new ResourceDescriptor.Package(CATALOG, pack.id()));
    }

    /**
     * Throws when the project has no catalog path, even when rest is empty. An empty rest names
     * the project itself, which is then read as a package by its own id.
     */
    private Optional<Package> packageInProject(String projectId, String rest) {
        String projectPath = catalogFqnApplicationService.getPersonalizedFqnById(projectId)
                .orElseThrow(() -> new QuabevelScriptException("Project '%s' not found".formatted(projectId)));
        return rest.isEmpty() ? packageById(projectId)
                : catalogFqnApplicationService.getPackageByFqn(CatalogFqnRequest.fqn(projectPath + "/" + rest))
                        .flatMap(p -> packageById(p.id()));
    }

    /**
     * A project resource is its own project, and a script outside the catalog has none. A catalog
     * script or package asks the catalog for its parent project, so for these the package-path
     * rules depend on where the resource sits.
     */
    private Optional<ProjectRepresentation> currentProject() {
        return switch (resource) {
            case ResourceDescriptor.Project project -> catalogApplicationService.getProject(project.id());
            case ResourceDescriptor.Script script when !CATALOG.equals(script.scheme()) -> Optional.empty();
            default -> catalogApplicationService.getParentProject(resource.id());
        };
    }

    /**
     * Throws on an unknown id, so sources fails loudly instead of returning no sources.
     */
    private CatalogPackage catalogPackage(String packageId) {
        return catalogApplicationService.getPackageById(packageId)
                .orElseThrow(() -> new QuabevelScriptException("Package '%s' not found".formatted(packageId)));
    }

    private String packagePath(String packageId) {
        // Falls back to "" so callers can always join it into a path.
        return catalogFqnApplicationService.getPersonalizedFqnById(packageId).orElse("");
    }

    /** Package listings may leave content out; then the asset is read by itself. */
    @Nullable
    private String content(SqlEntityRepresentation asset) {
        // The listed content is used when present; otherwise the entity is fetched on its own, and
        // anything that is not an AssetRepresentation yields null.
        if (asset.getContent() != null) {
            return asset.getContent();
        }
        return catalogApplicationService.getEntityById(asset.getId()) instanceof AssetRepresentation a ? a.getContent() : null;
    }

    private static boolean isInmemory(String packageId) {
        return packageId.startsWith(INMEMORY_PACKAGE_PREFIX);
    }
}
