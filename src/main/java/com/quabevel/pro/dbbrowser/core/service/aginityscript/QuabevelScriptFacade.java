/*
 * Exposes the script runtime to the db browser. parse builds a fresh language with an
 * import-resolving transformer and parses the environment's current package, and renderBlock and
 * holdsOnlyNamedCodeBlocks build on parsing. generateTestRun writes a new script that imports
 * packages under the aliases p1, p2 and so on. deserializeProject reads a project's TOML manifest
 * for CatalogPackageSystem and for dependency resolution. The team flag, fixed when the facade is
 * built, decides whether import paths carry the personal workspace prefix, and catalogPathOfImport
 * and importPathOf rely on each other through it.
 */
package com.quabevel.pro.dbbrowser.core.service.aginityscript;

import com.quabevel.pro.catalog.api.CatalogFqnWorkspaceService;
import com.quabevel.pro.catalog.api.representations.ProjectRepresentation;
import com.quabevel.pro.catalog.core.model.ProjectManifestService;
import com.quabevel.pro.common.Product;
import com.quabevel.pro.common.appinfo.api.ApplicationInfoService;
import com.quabevel.pro.common.utils.Digraph;
import com.quabevel.pro.dbbrowser.api.QuabevelScriptApplicationService;
import com.quabevel.script.api.LanguageEnvironment;
import com.quabevel.script.api.Lineage;
import com.quabevel.script.api.PackageSystem;
import com.quabevel.script.api.QuabevelScriptException;
import com.quabevel.script.api.QuabevelScriptLineageService;
import com.quabevel.script.api.project.ProjectManifest;
import com.quabevel.script.core.lang.QuabevelScriptLanguage;
import com.quabevel.script.core.lang.ast.ImportNodeVisitor;
import com.quabevel.script.core.lang.ast.NameUtil;
import com.quabevel.script.core.lang.ast.Package;
import com.quabevel.script.core.lang.ast.body.BodyText;
import com.quabevel.script.core.lang.ast.declaration.CodeBlock;
import com.quabevel.script.core.lang.ast.declaration.Decl;
import com.quabevel.script.core.lang.ast.declaration.NamedDecl;
import com.quabevel.script.core.lang.ast.declaration.TestCodeBlock;
import com.quabevel.script.core.lang.runtime.EvaluatorFactory;
import com.quabevel.script.core.lang.runtime.std.StdLibrary;
import com.quabevel.script.core.lang.symbol.SymbolTableResolver;
import com.quabevel.script.core.lang.transform.Transformer;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import org.tomlj.Toml;
import org.tomlj.TomlParseResult;

/** The CSL runtime as the db browser uses it: parsing, test runs, dependencies and lineage. */
public class QuabevelScriptFacade {
    /**
     * Scheme of the catalog project descriptor that resolveDependency returns.
     */
    private static final String CATALOG = "catalog";
    /**
     * Scheme of the published project descriptor, which is set only when a published id exists.
     */
    private static final String PROJECT_HUB = "hub";
    /**
     * Carries a trailing slash, so only paths below the personal workspace match, not a path equal
     * to the bare prefix.
     */
    private static final String PERSONAL_PREFIX = CatalogFqnWorkspaceService.PERSONAL_WORKSPACE_PATH_PREFIX + "/";

    private final QuabevelScriptLineageService lineageService;
    private final CatalogDependencyResolver dependencyResolver;
    private final EvaluatorFactory evaluatorFactory;
    /**
     * Built directly rather than injected, one per facade.
     */
    private final ProjectManifestService manifestService = new ProjectManifestService();
    private final boolean team;

    @Inject
    public QuabevelScriptFacade(QuabevelScriptLineageService lineageService, CatalogDependencyResolver dependencyResolver,
                                EvaluatorFactory evaluatorFactory, ApplicationInfoService appInfoService) {
        this.lineageService = lineageService;
        this.dependencyResolver = dependencyResolver;
        this.evaluatorFactory = evaluatorFactory;
        // Read once, so the edition cannot change for the life of this facade.
        this.team = Product.isTeamSpecific(appInfoService.getInfo().product().getId());
    }

    /**
     * The catalog path of an import path. The Pro edition's language server reads import paths inside the
     * personal workspace, without its prefix; the Team edition's from a workspace prefix.
     */
    public String catalogPathOfImport(String importPath) {
        // Outside team mode every import path is taken to be inside the personal workspace, e.g.
        // "lib/utils" becomes the prefix followed by "lib/utils".
        return team ? importPath : PERSONAL_PREFIX + importPath;
    }

    /** The import path of a package at a catalog path, as the language server reads it. */
    public String importPathOf(String catalogPath) {
        // Undoes catalogPathOfImport for personal paths, e.g. prefix plus "lib/utils" gives
        // "lib/utils". Team paths and paths outside the personal workspace come back unchanged.
        return team || !catalogPath.startsWith(PERSONAL_PREFIX) ? catalogPath : catalogPath.substring(PERSONAL_PREFIX.length());
    }

    /** The parsed package of the context's resource, its imports resolved. */
    public record ParseResult(String id, Package pack) {
    }

    /**
     * A new Digraph and HashMap are handed to the import visitor on every call, so no import state
     * carries over between parses.
     */
    public ParseResult parse(String id, @Nullable ParseContext context, LanguageEnvironment environment) {
        QuabevelScriptLanguage language = new QuabevelScriptLanguage(environment,
                Transformer.create(environment, new ImportNodeVisitor(new Digraph<>(), environment, new HashMap<>())));
        return new ParseResult(id, language.parseCurrentPackage());
    }

    /**
     * The SQL of a public code block of the current package, its parameters bound to the arguments; calls of
     * other blocks become subqueries.
     */
    public String renderBlock(LanguageEnvironment environment, String blockName, Map<String, Object> arguments) {
        // The "block:" id only labels the parse result.
        Package pack = parse("block:" + blockName, null, environment).pack();
        // Symbols are resolved for the single parsed package, with a filter that accepts
        // everything, before the block is looked up.
        SymbolTableResolver.forPackages(List.of(pack), s -> true, environment.stdLibrary, environment.errorPositionFactory);
        // Anything named blockName that is not a CodeBlock, or whose name is not exported, fails
        // with the same "not a public code block" error.
        CodeBlock block = pack.findNamedBlock(null, blockName)
                .filter(CodeBlock.class::isInstance).map(CodeBlock.class::cast)
                .filter(b -> NameUtil.isExported(b.name()))
                .orElseThrow(() -> new QuabevelScriptException("'%s' is not a public code block".formatted(blockName)));
        return evaluatorFactory.newEvaluator(environment).render(block, arguments);
    }

    /** A script of named code blocks only has no code of its own to run. */
    public boolean holdsOnlyNamedCodeBlocks(LanguageEnvironment environment) {
        // Parsed without the import visitor, so imports are not followed here.
        Package pack = new QuabevelScriptLanguage(environment, Transformer.create(environment)).parseCurrentPackage();
        List<Decl> decls = pack.getScripts().stream().flatMap(s -> s.getDecls().stream()).toList();
        // True needs at least one named declaration that is not an implicit code block, and every
        // implicit block must be blank. One named block with only whitespace around it gives true;
        // any loose SQL text gives false; an empty script gives false.
        return decls.stream().anyMatch(d -> d instanceof NamedDecl n && !(d instanceof CodeBlock c && c.isImplicit()))
                && decls.stream().noneMatch(d -> d instanceof CodeBlock c && c.isImplicit() && !isBlank(c));
    }

    private static boolean isBlank(CodeBlock block) {
        // A block counts as blank when it has no body or only blank text parts; any non-text part
        // makes it non-blank.
        return block.getBody() == null || block.getBody().getParts().stream()
                .allMatch(p -> p instanceof BodyText t && t.getText().isBlank());
    }

    /**
     * A script that runs std/test over the test blocks of the given scripts (by package) and over whole
     * packages.
     */
    public String generateTestRun(LanguageEnvironment environment, List<String> packageIds, Map<String, List<String>> scriptIds) {
        QuabevelScriptLanguage language = new QuabevelScriptLanguage(environment, Transformer.create(environment));
        // The insertion order keeps whole-package ids first, in the given order, followed by
        // packages named only in scriptIds. Each id appears once, and aliases follow this order.
        Set<String> allPackages = new LinkedHashSet<>(packageIds);
        allPackages.addAll(scriptIds.keySet());
        Map<String, String> aliases = new LinkedHashMap<>();
        // The first line always imports the std test library as "test".
        StringBuilder script = new StringBuilder("#+import \"%s\" as test\n".formatted(StdLibrary.TEST));
        for (String packageId : allPackages) {
            PackageSystem.Package pack = environment.packageSystem.packageById(packageId)
                    .orElseThrow(() -> new QuabevelScriptException("Package '%s' not found".formatted(packageId)));
            // Aliases count up as packages are added, e.g. packageIds [A] and scriptIds {B: ...}
            // import A as p1 and B as p2.
            String alias = "p" + (aliases.size() + 1);
            aliases.put(packageId, alias);
            // importPathOf is used so that, outside team mode, personal packages are imported
            // without the workspace prefix.
            script.append("#+import \"%s\" as %s\n".formatted(importPathOf(pack.path()), alias));
        }
        List<String> tests = new ArrayList<>();
        // Each package in scriptIds is parsed again. Only scripts whose source id is listed are
        // kept, and only exported test blocks are collected, as alias.name.
        scriptIds.forEach((packageId, ids) -> language.parsePackage(packageId, new HashMap<>()).getScripts().stream()
                .filter(s -> ids.contains(s.getSourceCode().id()))
                .flatMap(s -> s.getDecls().stream())
                .filter(d -> d instanceof TestCodeBlock t && NameUtil.isExported(t.name()))
                .forEach(d -> tests.add(aliases.get(packageId) + "." + ((TestCodeBlock) d).name())));
        List<String> arguments = new ArrayList<>();
        // Packages named only in scriptIds add tests but never appear in the packages argument.
        if (!tests.isEmpty()) {
            arguments.add("tests=[%s]".formatted(String.join(", ", tests)));
        }
        if (!packageIds.isEmpty()) {
            arguments.add("packages=[%s]".formatted(String.join(", ", packageIds.stream().map(aliases::get).toList())));
        }
        // With neither argument, e.g. no exported test blocks and no whole packages, no script is
        // produced.
        if (arguments.isEmpty()) {
            throw new QuabevelScriptException("The selection holds no public test blocks");
        }
        // E.g. one test t1 in p2 and package p1 end the script with "{{ test.Run(tests=[p2.t1],
        // packages=[p1]) }}".
        return script.append("{{ test.Run(%s) }}\n".formatted(String.join(", ", arguments))).toString();
    }

    public Optional<QuabevelScriptApplicationService.ProjectDependency> resolveDependency(ProjectRepresentation project, String name) {
        // The manifest is read first. The catalog descriptor is always set, while the published
        // descriptor is null unless the dependency has a published project id.
        return dependencyResolver.resolveExactDependency(deserializeProject(project), name)
                .map(d -> new QuabevelScriptApplicationService.ProjectDependency(
                        new ResourceDescriptor.Project(CATALOG, d.projectId()),
                        d.publishedProjectId() == null ? null : new ResourceDescriptor.Project(PROJECT_HUB, d.publishedProjectId())));
    }

    public boolean isLineageRuntimeConfigMandatory(LanguageEnvironment environment) {
        return lineageService.isLineageRuntimeConfigMandatory(environment);
    }

    public Lineage getProjectLineage(LanguageEnvironment environment,
                                     @Nullable List<QuabevelScriptLineageService.TargetLineagePackage> targetPackages,
                                     @Nullable List<QuabevelScriptLineageService.TargetLineagePackage> upstreamPackages,
                                     boolean failOnRunCondition) {
        return lineageService.getProjectLineage(environment, targetPackages, upstreamPackages, failOnRunCondition);
    }

    /**
     * The project as its project.toml declares it: [general] name, description and version, and [dependencies]
     * (a path makes a catalog dependency, else a version of the Project Hub).
     */
    public PackageSystem.Project deserializeProject(ProjectRepresentation project) {
        // A missing manifest is read as empty TOML text.
        String manifest = project.manifest() == null ? "" : project.manifest();
        // The manifest is parsed twice: the general fields come from the raw TOML table, and
        // dependencies come from the validated manifest.
        TomlParseResult toml = Toml.parse(manifest);
        ProjectManifest parsed = manifestService.readAndValidateManifestContent(manifest);
        // Stays null when the manifest has no dependencies section, which is different from an
        // empty map.
        Map<String, PackageSystem.Project.Dependency> dependencies = null;
        if (parsed.dependencies() != null) {
            dependencies = new LinkedHashMap<>();
            for (var entry : parsed.dependencies().dependencies().entrySet()) {
                ProjectManifest.Dependency d = entry.getValue();
                // When a dependency has both a path and a version, the path wins and the
                // dependency is local.
                dependencies.put(entry.getKey(), d.path() != null
                        ? new PackageSystem.Project.LocalDependency(d.path())
                        : new PackageSystem.Project.PublishedDependency(d.version()));
            }
        }
        // tomlj returns null for a missing key, so a manifest without [general] gives a project
        // with null name, description and version.
        return new PackageSystem.Project(project.id(), toml.getString("general.name"), toml.getString("general.description"),
                toml.getString("general.version"), dependencies);
    }
}
