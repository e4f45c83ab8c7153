/*
 * Answers script questions for the database browser by building script language environments
 * around catalog packages and handing the parsing, rendering, test-run and lineage work to
 * QuabevelScriptFacade. Each entry point resolves a platform, either from a session and its
 * connection or from an optional lineage runtime config, and wraps a CatalogPackageSystem and
 * standard library into a LanguageEnvironment. Lineage requests first sort the selected catalog
 * resources into whole packages and packages where only some scripts are chosen. They group these
 * by owning project, then trace each project and the dependent projects found by
 * findDownstreamProjects. The provider from createLangEnvProvider keeps one package system and
 * derives later ones from it, so its calls depend on order.
 */
package com.quabevel.pro.dbbrowser.core.service.aginityscript;

import com.quabevel.core.lineage.api.LineageTrace;
import com.quabevel.lexer.api.enums.ParameterParsing;
import com.quabevel.lexer.api.sql.SqlParserOptions;
import com.quabevel.lexer.core.CodeLexerImpl;
import com.quabevel.pro.catalog.api.CatalogApplicationService;
import com.quabevel.pro.catalog.api.CatalogFqnApplicationService;
import com.quabevel.pro.catalog.api.CatalogFqnRequest;
import com.quabevel.pro.catalog.api.CatalogProjectDependencyApplicationService;
import com.quabevel.pro.catalog.api.representations.DeclaredProjectDependency;
import com.quabevel.pro.catalog.api.representations.EntityRepresentation;
import com.quabevel.pro.catalog.api.representations.FolderRepresentation;
import com.quabevel.pro.catalog.api.representations.ProjectRepresentation;
import com.quabevel.pro.catalog.api.representations.SqlEntityRepresentation;
import com.quabevel.pro.common.connectioninfo.api.ConnectionInfoRepresentation;
import com.quabevel.pro.common.utils.CommonStringUtils;
import com.quabevel.pro.connectioninfo.api.DatabaseConnectionInfoApplicationService;
import com.quabevel.pro.dbbrowser.api.QuabevelScriptApplicationService;
import com.quabevel.pro.dbbrowser.api.enums.RunQueryMode;
import com.quabevel.pro.dbbrowser.api.representations.CodePosition;
import com.quabevel.pro.dbbrowser.api.representations.Fqn;
import com.quabevel.pro.dbbrowser.api.representations.LineageRuntimeConfig;
import com.quabevel.pro.dbbrowser.api.representations.ResourceRepresentation;
import com.quabevel.pro.dbbrowser.api.representations.ScriptResourceRepresentation;
import com.quabevel.pro.dbbrowser.core.domain.model.SessionService;
import com.quabevel.pro.dbbrowser.core.preferences.SqlExecutionPreferenceContribution;
import com.quabevel.pro.dbbrowser.core.service.preprocess.ScriptPreprocessResult;
import com.quabevel.pro.dbbrowser.core.service.preprocess.ScriptPreprocessor;
import com.quabevel.pro.platform.api.PlatformRegistry;
import com.quabevel.pro.platform.commonapi.PlatformInfo;
import com.quabevel.pro.platform.commonapi.sql.parsing.SqlProcessor;
import com.quabevel.pro.preference.api.PreferenceService;
import com.quabevel.pro.preference.api.PreferenceValueGetter;
import com.quabevel.script.api.QuabevelScriptException;
import com.quabevel.script.api.QuabevelScriptLineageService;
import com.quabevel.script.api.Coordinates;
import com.quabevel.script.api.DeclFqn;
import com.quabevel.script.api.LanguageEnvironment;
import com.quabevel.script.api.LanguageQueryProcessor;
import com.quabevel.script.api.Lineage;
import com.quabevel.script.api.PackageSystem;
import com.quabevel.script.api.ParametersContext;
import com.quabevel.script.api.execution.sql.PlatformPluginPlatformServiceAdapter;
import com.quabevel.script.api.exception.QuabevelScriptNamedCodeBlocksNotExecutableException;
import com.quabevel.script.api.execution.sql.PlatformPluginQueryTagsValidatorAdapter;
import com.quabevel.script.core.lang.ast.declaration.NamedDecl;
import com.quabevel.script.core.lang.runtime.ErrorPositionFactory;
import com.quabevel.script.core.lang.runtime.std.StdLibrary;

import io.vavr.control.Try;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements the QuabevelScriptApplicationService interface by parsing scripts and collecting lineage
 * information.
 */
public class DefaultQuabevelScriptApplicationService implements QuabevelScriptApplicationService {
    private static final Logger log = LoggerFactory.getLogger(DefaultQuabevelScriptApplicationService.class);

    private final SessionService sessionService;
    private final DatabaseConnectionInfoApplicationService connectionInfoService;
    private final PreferenceService preferenceService;
    private final PlatformRegistry platformRegistry;
    private final ScriptPreprocessor scriptPreprocessor;
    private final CatalogApplicationService catalogApplicationService;
    /**
     * Facade that does the parsing, rendering, test-run generation and lineage work; this class
     * only prepares the environments and inputs it needs.
     */
    private final QuabevelScriptFacade quabevelScript;
    private final CatalogFqnApplicationService catalogFqnApplicationService;
    private final CatalogDependencyResolver catalogDependencyResolver;
    private final CatalogProjectDependencyApplicationService projectDependencies;

    @Inject
    public DefaultQuabevelScriptApplicationService(
            final SessionService sessionService,
            final DatabaseConnectionInfoApplicationService connectionInfoService,
            final PreferenceService preferenceService,
            final PlatformRegistry platformRegistry,
            final ScriptPreprocessor scriptPreprocessor,
            final CatalogApplicationService catalogApplicationService,
            final QuabevelScriptFacade quabevelScript,
            final CatalogFqnApplicationService catalogFqnApplicationService,
            final CatalogDependencyResolver catalogDependencyResolver,
            final CatalogProjectDependencyApplicationService projectDependencies) {
        this.sessionService = sessionService;
        this.connectionInfoService = connectionInfoService;
        this.preferenceService = preferenceService;
        this.platformRegistry = platformRegistry;
        this.scriptPreprocessor = scriptPreprocessor;
        this.catalogApplicationService = catalogApplicationService;
        this.quabevelScript = quabevelScript;
        this.catalogFqnApplicationService = catalogFqnApplicationService;
        this.catalogDependencyResolver = catalogDependencyResolver;
        this.projectDependencies = projectDependencies;
    }

    /**
     * Preprocesses the script with the session platform's lexer, parses it, and looks up the named
     * block in the resulting package. An empty result means a blank script, no such block, or a
     * parse failure.
     */
    @Override
    public Optional<CodePosition> getCodePosition(
            String sessionId, ScriptResourceRepresentation scriptResource, Fqn fqn) {
        var session = sessionService.getExistingById(sessionId);
        var connectionInfo = connectionInfoService.getExistingById(session.getConnectionId());
        var platformInfo = platformRegistry.getExistingById(connectionInfo.getPlatform());

        var sqlProcessor = platformInfo.getSqlProcessor();
        var preprocessedScript = scriptPreprocessor
                .preprocessSilently(scriptResource.script(), sqlProcessor.getCodeLexer())
                .script();
        // A script that preprocesses to blank text has nothing to find, so parsing is skipped.
        if (CommonStringUtils.isBlank(preprocessedScript)) {
            return Optional.empty();
        }
        // The parameter parsing mode comes from the preference, with the session's overrides
        // applied. valueOf throws for a value that names no ParameterParsing constant, and because
        // this runs outside the try block, that error reaches the caller.
        var parserOptions = new SqlParserOptions(
                ParameterParsing.valueOf(preferenceService.getValue(PreferenceValueGetter.builder(
                                SqlExecutionPreferenceContribution.PARSE_PARAMETERS_PREFERENCE)
                        .preferenceOverrides(session.getPreferenceOverrides())
                        .build())),
                false,
                false);

        // The descriptor carries both the original and the preprocessed text, and the environment
        // and parse context below share this one descriptor.
        var resource = new ResourceDescriptor.Script(
                scriptResource.scheme(), scriptResource.id(), scriptResource.script(), preprocessedScript);
        var languageEnvironment = createLanguageEnvironment(platformInfo, resource, sqlProcessor, parserOptions);
        // The parse context reuses the environment's error position factory, so the environment
        // has to be built first.
        var parseContext = createParseContext(resource, sqlProcessor, parserOptions, languageEnvironment.errorPositionFactory);

        try {
            // A fresh random id names each parse, so separate calls never share a parse id.
            var parseResult = quabevelScript.parse(UUID.randomUUID().toString(), parseContext, languageEnvironment);
            return parseResult.pack()
                    .findNamedBlockByFqn(new DeclFqn(fqn.full(), fqn.pkg(), fqn.file(), fqn.name()))
                    .map((NamedDecl decl) -> {
                        var position = decl.position();
                        return new CodePosition(
                                position.resourceScheme(),
                                position.resourceId(),
                                position.resourcePath(),
                                position.position());
                    });
        } catch (Throwable e) {
            // Any Throwable from parsing or lookup, errors included, is logged at info level and
            // becomes an empty result, so parse failures do not surface as exceptions from this
            // method.
            log.info("Failed to parse script when finding code position", e);
            return Optional.empty();
        }
    }

    /**
     * Builds the environment for a single script. Both preprocessing hooks of the package system
     * use the platform's own lexer, and one platform service instance is shared by the standard
     * library and the environment.
     */
    private LanguageEnvironment createLanguageEnvironment(
            PlatformInfo platformInfo,
            ResourceDescriptor resource,
            SqlProcessor sqlProcessor,
            SqlParserOptions parserOptions) {
        var platformService = PlatformPluginPlatformServiceAdapter.create(platformRegistry, platformInfo);
        var stdLibrary = StdLibrary.create(platformService);
        var packageSystem = new CatalogPackageSystem(
                resource,
                stdLibrary,
                quabevelScript,
                script -> scriptPreprocessor.preprocessSilently(script, sqlProcessor.getCodeLexer()),
                script -> scriptPreprocessor.preprocessSilently(script, sqlProcessor.getCodeLexer()),
                catalogApplicationService,
                catalogFqnApplicationService,
                catalogDependencyResolver);
        // Parameter parsing follows the caller's options; the second ParametersContext argument is
        // passed as null.
        return LanguageEnvironment.builder(
                        packageSystem,
                        new LanguageQueryProcessor(
                                sqlProcessor::processQueryForExecuting, sqlProcessor::stripLeading))
                .parametersContext(
                        new ParametersContext(parserOptions.parameterParsing(), null))
                .codeLexer(sqlProcessor.getCodeLexer())
                .queryTagsValidator(PlatformPluginQueryTagsValidatorAdapter.forPlatform(platformInfo))
                .platformService(platformService)
                .stdLibrary(stdLibrary)
                .build();
    }

    /**
     * Parse settings for a whole-script run: SCRIPT mode, an empty cursor list, the configured
     * parameter parsing and the platform's SQL processor.
     */
    private static ParseContext createParseContext(
            ResourceDescriptor resource,
            SqlProcessor sqlProcessor,
            SqlParserOptions parserOptions,
            ErrorPositionFactory errorPositionFactory) {
        return new ParseContext(
                resource,
                RunQueryMode.SCRIPT,
                new ParseContext.CursorContext(List.of()),
                null,
                new ParseContext.ParametersContext(parserOptions.parameterParsing()),
                false,
                sqlProcessor,
                errorPositionFactory);
    }

    /**
     * Builds a test-run script for the chosen catalog entities on the connection's platform.
     * Entities that canView rejects are skipped, folders are passed as package ids, and SQL
     * entities are grouped by their parent folder.
     */
    @Override
    public String generateTestRun(List<String> entityIds, String connectionId) {
        var connectionInfo = connectionInfoService.getExistingById(connectionId);
        var platformInfo = platformRegistry.getExistingById(connectionInfo.getPlatform());
        var sqlProcessor = platformInfo.getSqlProcessor();

        var scriptIds = new HashMap<String, List<String>>(); // key: packageId, value: scriptId
        var packageIds = new ArrayList<String>();
        for (var entityId : entityIds) {
            if (!catalogApplicationService.canView(entityId)) {
                continue;
            }
            var entity = catalogApplicationService.getEntityById(entityId);
            // A SQL entity whose parent folder is also in the list is not added on its own,
            // because the folder goes in as a whole package. For example, ids [F, S] with S inside
            // F give packageIds [F] and no scriptIds, while [S] alone gives scriptIds {F: [S]}.
            if (entity instanceof SqlEntityRepresentation sql
                    && !entityIds.contains(entity.getParentFolderId())) {
                scriptIds
                        .computeIfAbsent(sql.getParentFolderId(), k -> new ArrayList<>())
                        .add(sql.getId());
            } else if (entity instanceof FolderRepresentation folder) {
                packageIds.add(folder.getId());
            }
        }

        var platformService = PlatformPluginPlatformServiceAdapter.create(platformRegistry, platformInfo);
        var stdLibrary = StdLibrary.create(platformService);
        // The root resource is an empty in-memory script with a random id; the chosen entity ids
        // reach the facade separately, in the final call.
        var packageSystem = new CatalogPackageSystem(
            new ResourceDescriptor.Script("inmemory", UUID.randomUUID().toString(), "", ""),
            stdLibrary,
            quabevelScript,
            script -> scriptPreprocessor.preprocessSilently(script, sqlProcessor.getCodeLexer()),
            script -> scriptPreprocessor.preprocessSilently(script, sqlProcessor.getCodeLexer()),
            catalogApplicationService,
            catalogFqnApplicationService,
            catalogDependencyResolver);

        // Unlike createLanguageEnvironment, parameter parsing is disabled for test runs.
        var languageEnvironment = LanguageEnvironment.builder(
                        packageSystem,
                        new LanguageQueryProcessor(
                                sqlProcessor::processQueryForExecuting, sqlProcessor::stripLeading))
                .parametersContext(ParametersContext.disabled())
                .codeLexer(sqlProcessor.getCodeLexer())
                .queryTagsValidator(PlatformPluginQueryTagsValidatorAdapter.forPlatform(platformInfo))
                .platformService(platformService)
                .stdLibrary(stdLibrary)
                .build();

        return quabevelScript.generateTestRun(languageEnvironment, packageIds, scriptIds);
    }

    /** The SQL of a public code block of the catalog package at the path (of a Project Hub package: in a version). */
    public String renderBlock(String packagePath, @Nullable String projectVersion, String blockName, Map<String, Object> arguments) {
        // A missing package, including a missing version of it, is reported as a
        // QuabevelScriptException that names the path.
        var pack = catalogFqnApplicationService.getPackageByFqn(CatalogFqnRequest.fqn(packagePath).withProjectVersion(projectVersion))
                .orElseThrow(() -> new QuabevelScriptException("Package '%s' not found".formatted(packagePath)));
        // With no runtime config, the provider's platform service is created from a null platform
        // info. With no resources, the content override always falls back to the content it is
        // given.
        var env = createLangEnvProvider(null, List.of()).apply(new ResourceDescriptor.Package("catalog", pack.id()));
        return quabevelScript.renderBlock(env, blockName, arguments);
    }

    /** Refuses a script of named code blocks only: one of its blocks has to be chosen to run. */
    public void requireTopLevelCode(String script) {
        // The same text is given as both the original and the preprocessed script.
        var resource = new ResourceDescriptor.Script("inmemory", UUID.randomUUID().toString(), script, script);
        if (quabevelScript.holdsOnlyNamedCodeBlocks(createLangEnvProvider(null, List.of()).apply(resource))) {
            throw new QuabevelScriptNamedCodeBlocksNotExecutableException("The script holds only named code blocks");
        }
    }

    @Override
    public Optional<ProjectDependency> resolveDependency(String projectId, String dependencyName) {
        var maybeProject = catalogApplicationService.getProject(projectId);
        // An unknown project throws instead of returning empty; an empty result can only come from
        // the facade.
        if (maybeProject.isEmpty()) {
            throw new QuabevelScriptException("Project not found");
        }
        return quabevelScript.resolveDependency(maybeProject.get(), dependencyName);
    }

    /**
     * Asks the facade, for each project holding a selected package and then for each dependent
     * project, whether lineage needs a runtime config. It returns true at the first yes and false
     * when none answers yes.
     */
    @Override
    public boolean isLineageRuntimeConfigMandatory(List<ResourceRepresentation> resources) {
        var partialPackages = new HashMap<LineagePackage, List<String>>();
        var fullPackages = new HashSet<LineagePackage>();
        traverseResources(resources, partialPackages, fullPackages);
        var packagesByProject = collectPackagesByProject(fullPackages, partialPackages);

        // One provider serves every project here, so each environment after the first is copied
        // from the package system built for the first project.
        var langEnvProvider = createLangEnvProvider(null, resources);
        for (var projectId : packagesByProject.keySet()) {
            var langEnv = langEnvProvider.apply(new ResourceDescriptor.Project("catalog", projectId));
            if (quabevelScript.isLineageRuntimeConfigMandatory(langEnv)) {
                return true;
            }
        }
        for (var project : findDownstreamProjects(packagesByProject.keySet())) {
            var langEnv = langEnvProvider.apply(new ResourceDescriptor.Project("catalog", project.id()));
            if (quabevelScript.isLineageRuntimeConfigMandatory(langEnv)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Traces lineage for the selected resources with no location filter: a selected folder is
     * targeted as a whole package, and a selected script filters its package.
     */
    List<Lineage> collectSeedLineages(@Nullable LineageRuntimeConfig runtimeConfig, List<ResourceRepresentation> resources) {
        var partialPackages = new HashMap<LineagePackage, List<String>>();
        var fullPackages = new HashSet<LineagePackage>();

        traverseResources(resources, partialPackages, fullPackages);
        var packagesByProject = collectPackagesByProject(fullPackages, partialPackages);

        return collectLineages(runtimeConfig, packagesByProject, resources);
    }

    /**
     * Traces lineage narrowed to one viewable catalog SQL script and to the statements at the
     * given location. Any other resource, including a non-SQL catalog entity, ends in the
     * exception at the bottom.
     */
    List<Lineage> collectLocationLineages(@Nullable LineageRuntimeConfig runtimeConfig, ScriptResourceRepresentation script, LineageLocation location) {
        if (isAccessibleCatalogEntity(script)) {
            // A viewable script outside any project is an error here, whereas traverseResources
            // silently skips such entries.
            var projectId = catalogApplicationService
                .getParentProject(script.id())
                .orElseThrow(() -> new QuabevelScriptException("Catalog asset must be a part of a project"))
                .id();
            var entity = catalogApplicationService.getEntityById(script.id());
            if (entity instanceof SqlEntityRepresentation sql) {
                // The script's parent folder is the only target package. Its source filter keeps
                // only this script, and its coordinate filter also requires the statement's
                // coordinates to match the location.
                var packagesByProject = Map.of(projectId, List.of(new QuabevelScriptLineageService.TargetLineagePackage(
                    sql.getParentFolderId(),
                    sourceId -> sql.getId().equals(sourceId),
                    (sourceId, c) -> sql.getId().equals(sourceId) && matchesTargetLocation(location, c)
                )));
                return collectLineages(runtimeConfig, packagesByProject, List.of(script));
            }
        }
        throw new QuabevelScriptException("Failed to get lineage at location, script is not accessible or not found");
    }

    /**
     * Ranges take precedence, and positions are consulted only when there are no ranges. A
     * location with neither matches nothing; for example, with no ranges and positions [p], the
     * result is whether c contains p.
     */
    private static boolean matchesTargetLocation(LineageLocation location, Coordinates c) {
        if (!location.ranges().isEmpty()) {
            return location.ranges().stream().anyMatch(r -> r.containsCoordinates(c));
        } else if (!location.positions().isEmpty()) {
            return location.positions().stream().anyMatch(c::containsPosition);
        } else {
            return false;
        }
    }

    /**
     * Turns both package sets into per-project target lists. A full package is targeted whole. A
     * partial package gets a source filter that admits only its listed script ids, and no
     * coordinate filter.
     */
    private static Map<String, List<QuabevelScriptLineageService.TargetLineagePackage>> collectPackagesByProject(Set<LineagePackage> fullPackages, Map<LineagePackage, List<String>> partialPackages) {
        var packagesByProject = new HashMap<String, List<QuabevelScriptLineageService.TargetLineagePackage>>();
        for (var p : fullPackages) {
            packagesByProject
                .computeIfAbsent(p.projectId(), k -> new ArrayList<>())
                .add(new QuabevelScriptLineageService.TargetLineagePackage(p.pack().id()));
        }
        for (var p : partialPackages.entrySet()) {
            packagesByProject
                .computeIfAbsent(p.getKey().projectId(), k -> new ArrayList<>())
                .add(new QuabevelScriptLineageService.TargetLineagePackage(
                    p.getKey().pack().id(),
                    sourceId -> p.getValue().contains(sourceId),
                    null));
        }
        return packagesByProject;
    }

    /**
     * Grouping key; as a record, it compares by project id and package descriptor, so scripts
     * sharing both collect under one entry.
     */
    private record LineagePackage(String projectId, ResourceDescriptor.Package pack) {
    }

    /**
     * Sorts the selected resources. Only catalog entries that canView accepts are considered,
     * entries with no parent project are skipped, and entities that are neither SQL entities nor
     * folders are ignored.
     */
    private void traverseResources(List<ResourceRepresentation> resources, Map<LineagePackage, List<String>> partialPackages, Set<LineagePackage> fullPackages) {
        for (var resource : resources) {
            if (isAccessibleCatalogEntity(resource)) {
                var entity = catalogApplicationService.getEntityById(resource.id());
                Optional<ProjectRepresentation> maybeProject = catalogApplicationService.getParentProject(resource.id());
                if (maybeProject.isEmpty()) {
                    continue;
                }
                var projectId = maybeProject.get().id();
                // A script whose parent folder is also selected adds nothing, since that folder is
                // handled whole. Otherwise its id joins a partial package keyed by project and
                // parent folder; for example, scripts S1 and S2 of folder F in project P give {(P,
                // F): [S1, S2]}.
                if (entity instanceof SqlEntityRepresentation sql
                        && resources.stream().noneMatch(r -> r.id().equals(sql.getParentFolderId()))) {
                    partialPackages
                        .computeIfAbsent(new LineagePackage(projectId, new ResourceDescriptor.Package("catalog", sql.getParentFolderId())), k -> new ArrayList<>())
                        .add(sql.getId());
                } else if (entity instanceof FolderRepresentation folder) {
                    // Selecting the project's own folder stands for all of the project's package
                    // ids; any other folder is a single package.
                    var packageIds = folder.getId().equals(projectId) ? catalogApplicationService.getProjectPackageIds(projectId) : List.of(folder.getId());
                    packageIds.forEach(packageId -> fullPackages.add(new LineagePackage(projectId, new ResourceDescriptor.Package("catalog", packageId))));
                }
            }
        }
    }

    /**
     * Selected projects are traced against their own target packages. Each dependent project is
     * then traced with no targets and all selected packages as upstream; for example, targets in
     * P1 and P2 with one dependent P3 give three lineages.
     */
    private List<Lineage> collectLineages(
        @Nullable LineageRuntimeConfig runtimeConfig,
        Map<String, List<QuabevelScriptLineageService.TargetLineagePackage>> packagesByProject,
        List<ResourceRepresentation> resources
    ) {
        var lineages = new ArrayList<Lineage>();
        // Without a runtime config, the facade is told to fail on run conditions.
        var failOnRunCondition = runtimeConfig == null;
        var langEnvProvider = createLangEnvProvider(runtimeConfig, resources);
        packagesByProject.forEach((projectId, packages) -> {
            lineages.add(projectLineage(langEnvProvider, projectId, packages, null, failOnRunCondition));
        });

        // The upstream list flattens every project's target packages and is shared by all
        // downstream traces.
        var upstreamPackages = packagesByProject.values().stream().flatMap(Collection::stream).toList();
        findDownstreamProjects(packagesByProject.keySet())
            .forEach(project -> lineages.add(projectLineage(langEnvProvider, project.id(), null, upstreamPackages, failOnRunCondition)));

        return lineages;
    }

    /**
     * Builds the project's environment through the shared provider and wraps the facade call in a
     * trace measure named for project lineage.
     */
    private Lineage projectLineage(
        Function<ResourceDescriptor, LanguageEnvironment> langEnvProvider,
        String projectId,
        @Nullable List<QuabevelScriptLineageService.TargetLineagePackage> targetPackages,
        @Nullable List<QuabevelScriptLineageService.TargetLineagePackage> upstreamPackages,
        boolean failOnRunCondition
    ) {
        return LineageTrace.measure(
            "csl.project_lineage",
            () -> quabevelScript.getProjectLineage(
            langEnvProvider.apply(new ResourceDescriptor.Project("catalog", projectId)),
            targetPackages,
            upstreamPackages,
            failOnRunCondition));
    }

    /**
     * Traces a single project with no target packages; it fails on run conditions only when no
     * runtime config is given.
     */
    Lineage collectProjectLineage(
            @Nullable LineageRuntimeConfig runtimeConfig,
            String projectId,
            @Nullable List<QuabevelScriptLineageService.TargetLineagePackage> upstreamPackages,
            List<ResourceRepresentation> resources) {
        return projectLineage(createLangEnvProvider(runtimeConfig, resources), projectId, null, upstreamPackages, runtimeConfig == null);
    }

    /**
     * Prefers the name stored in the deserialized project. A deserialization failure, or a null or
     * blank name, falls back to the catalog project's name, and an unknown id gives empty.
     */
    Optional<String> findProjectName(String projectId) {
        return catalogApplicationService.getProject(projectId).map(project -> Try.of(() -> quabevelScript.deserializeProject(project).name())
                .filter(name -> name != null && !name.isBlank())
                .getOrElse(project.name()));
    }

    /**
     * Dependent projects that fail to deserialize are dropped instead of failing the whole lookup.
     */
    List<PackageSystem.Project> findDownstreamProjects(Set<String> projectIds) {
        return LineageTrace.measure(
            "csl.downstream_projects",
        () -> projectDependencies.getDependentProjects(projectIds).stream()
            .flatMap(p -> Try.of(() -> quabevelScript.deserializeProject(p)).toJavaStream())
            .toList());
    }

    /**
     * Discards the outer map's keys and groups each declared dependency's non-null version under
     * that dependency's projectId, as distinct values in natural string order. For example, A 1.2,
     * A 1.10 and A 1.2 give {A: [1.10, 1.2]}.
     */
    Map<String, SortedSet<String>> findDeclaredVersions(Collection<String> projectIds) {
        return LineageTrace.measure(
            "csl.declared_versions",
            () -> projectDependencies.getDeclaredDependencies(projectIds)
                .values().stream()
                .flatMap(Collection::stream)
                .filter(dependency -> dependency.version() != null)
                .collect(Collectors.groupingBy(DeclaredProjectDependency::projectId, Collectors.mapping(DeclaredProjectDependency::version, Collectors.toCollection(TreeSet::new)))));
    }

    /**
     * Returns a stateful environment factory. The first call builds a CatalogPackageSystem for its
     * descriptor, and each later call replaces the kept system with a copy for the new descriptor.
     * Call order therefore matters, and all environments from one provider descend from the first.
     */
    private Function<ResourceDescriptor, LanguageEnvironment> createLangEnvProvider(@Nullable LineageRuntimeConfig runtimeConfig, List<ResourceRepresentation> resources) {
        // The platform comes from the runtime config's connection when every lookup succeeds. With
        // no config, an unknown connection or an unknown platform, the adapter receives null.
        var platformService =
            PlatformPluginPlatformServiceAdapter.create(platformRegistry,
                Optional.ofNullable(runtimeConfig).map(LineageRuntimeConfig::connectionId)
                    .flatMap(connectionInfoService::getById)
                    .map(ConnectionInfoRepresentation::getPlatform)
                    .flatMap(platformRegistry::getById)
                    .orElse(null)
        );
        var stdLibrary = StdLibrary.create(platformService);
        var parametersContext = ParametersContext.disabled();
        // Catalog scripts are preprocessed with the default code lexer, not a platform-specific
        // one.
        Function<String, ScriptPreprocessResult> preprocessor =
                script -> scriptPreprocessor.preprocessSilently(script, CodeLexerImpl.DEFAULT_CODE_LEXER);
        return new Function<ResourceDescriptor, LanguageEnvironment>() {
            private CatalogPackageSystem packageSystem;

            @Override
            public LanguageEnvironment apply(ResourceDescriptor resourceDescriptor) {
                if (packageSystem == null) {
                    packageSystem =
                        new CatalogPackageSystem(
                            resourceDescriptor,
                            stdLibrary,
                            quabevelScript,
                            preprocessor,
                            preprocessor,
                            catalogApplicationService,
                            catalogFqnApplicationService,
                            catalogDependencyResolver,
                            (id, content) -> resources.stream().flatMap(r -> {
                                    // Content override: the first script resource with the
                                    // requested id and non-null text replaces the stored content;
                                    // otherwise the given content is used unchanged.
                                    if (r instanceof ScriptResourceRepresentation s && s.id().equals(id)) {
                                        return Stream.ofNullable(s.script());
                                    } else {
                                        return Stream.empty();
                                    }
                                }).findFirst()
                                .orElse(content));
                } else {
                    packageSystem = packageSystem.copyForResource(resourceDescriptor);
                }
                // These environments use the default query processor and set no code lexer or
                // query tags validator, unlike the per-script environments above.
                return LanguageEnvironment.builder(packageSystem, LanguageQueryProcessor.getDefaultQueryProcessor())
                        .parametersContext(parametersContext)
                        .platformService(platformService)
                        .stdLibrary(stdLibrary)
                        .build();
            }
        };
    }

    private boolean isAccessibleCatalogEntity(ResourceRepresentation res) {
        // The scheme is checked first, so canView is queried only for catalog resources.
        return res.scheme().equals("catalog") && catalogApplicationService.canView(res.id());
    }
}
