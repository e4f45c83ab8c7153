package com.cynerix.treesitter.lab.autocomplete.csl;

import com.cynerix.treesitter.csl.CslNode;
import com.cynerix.treesitter.csl.CslUtils;
import com.cynerix.treesitter.jni.TSPoint;
import com.cynerix.treesitter.jni.TSRange;
import com.cynerix.treesitter.lab.autocomplete.AcslCompletionItem;
import com.cynerix.treesitter.lab.autocomplete.AcslContext;
import com.cynerix.treesitter.lab.autocomplete.AcslImportAction;
import com.cynerix.treesitter.lab.autocomplete.AcslRule;
import com.cynerix.treesitter.lab.autocomplete.TreeNavigator;
import com.cynerix.treesitter.lab.hover.TsHoverRuleCslImportedBlock;
import com.cynerix.treesitter.lab.hover.TsHoverRuleCslLocalBlock;
import com.cynerix.treesitter.lab.ontology.OntoCslIndex;
import com.cynerix.treesitter.lab.ontology.OntoCslProject;
import com.cynerix.treesitter.lab.ontology.OntoCslUtils;
import com.cynerix.treesitter.lab.ontology.OntoDirectory;
import com.quabevel.pro.catalog.core.service.projecthub.PublishedProjectVersionComparator;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

/**
 * Offers block names for a {@code <pkg>.<name>} expression whose package is
 * not imported yet. Each item carries an {@link AcslImportAction} that inserts
 * the missing import.
 */
public class TsCompletionRuleCslBlockAutoImport implements AcslRule {
    /**
     * Collects all directories that CSL code in the current file can import:
     * <ul>
     *   <li>inside a project: the project dir and its sub-directories</li>
     *   <li>outside a project: the personal tree and, for teams, the shared tree</li>
     * </ul>
     * Only directories that have files and are not the current package are kept.
     */
    public static List<OntoDirectory> collectScopeDirs(AcslContext context) {
        // In a project only the project tree is scanned; the personal and shared trees are never
        // added, because of the early return below.
        var result = new ArrayList<OntoDirectory>();
        var project = context.thisFile.getProject();
        if (project != null) {
            // 1. Project dir itself
            addDirIfNotCurrent(context, project.directory, result);
            // 1b. Local project folders
            collectDirsRecursive(context, context.ontoCslIndex, project.directory, result);
            // Result is in pre-order: the project dir first, then each sub-directory before its
            // own children.
            return result;
        }

        // No project: personal tree, plus shared tree for teams
        collectDirsRecursive(context, context.ontoCslIndex, context.ontoCslIndex.getPersonalRoot(), result);
        if (context.ontoCslIndex.isTeam()) {
            var shared = context.ontoCslIndex.getSharedRoot();
            if (shared != null)
                collectDirsRecursive(context, context.ontoCslIndex, shared, result);
        }
        return result;
    }

    /**
     * Recursion continues below a directory even when that directory is itself skipped. A folder
     * with no files can still contribute importable children.
     */
    private static void collectDirsRecursive(AcslContext context, OntoCslIndex index, OntoDirectory dir, List<OntoDirectory> result) {
        for (var folderId : dir.folders) {
            var child = index.getDirectory(folderId);
            addDirIfNotCurrent(context, child, result);
            collectDirsRecursive(context, index, child, result);
        }
    }

    private static void addDirIfNotCurrent(AcslContext context, OntoDirectory dir, List<OntoDirectory> result) {
        if (isImportableDir(context, dir))
            result.add(dir);
    }

    /**
     * A directory is importable if it is not the current file's own package
     * and it has at least one file.
     */
    private static boolean isImportableDir(AcslContext context, OntoDirectory dir) {
        // A dir with no files is left out of the result, but callers still walk its
        // sub-directories.
        return !isCurrentPackage(context, dir) && !dir.files.isEmpty();
    }
    static boolean isCurrentPackage(AcslContext context, OntoDirectory dir) {
        // When the file has no parent directory id, nothing counts as the current package and
        // every dir may match.
        return context != null && context.thisFile != null
                && context.thisFile.getParendDirId() != null
                && dir.id.equals(context.thisFile.getParendDirId());
    }

    /**
     * Computes the relative path from {@code ancestor} down to {@code target}.
     * Returns empty string when target == ancestor.
     * Returns {@code null} when target is not a descendant of ancestor.
     */
    public static String buildRelativePath(OntoDirectory target, OntoDirectory ancestor) {
        var parts = new ArrayList<String>();
        var current = target;
        // Compares by reference, not equals, so `ancestor` must be the same instance found on the
        // parent chain. A null ancestor lets the walk run to the top and return the full chain.
        while (current != null && current != ancestor) {
            parts.addFirst(current.name);
            current = current.parent;
        }
        // Here `current` is null unless the loop stopped at `ancestor`. Example: target
        // demo/utils/x with ancestor demo gives "utils/x".
        if (current != ancestor)
            return null; // not a descendant
        return String.join("/", parts);
    }

    /**
     * Collects the name chain from {@code dir} up to (but not including) the root.
     */
    public static java.util.List<String> buildPathToRoot(OntoDirectory dir) {
        var parts = new ArrayList<String>();
        var current = dir;
        // `dir` must be non-null. A root dir yields an empty list. Example: root → lib → utils
        // gives ["lib", "utils"], with the root name excluded.
        while (current.parent != null) {
            parts.addFirst(current.name);
            current = current.parent;
        }
        return parts;
    }

    /**
     * Computes the import path for a directory.
     *
     * Project dir      → project.name              e.g. "demo"
     * Dir inside project → project.name/relative   e.g. "demo/utils"
     * Outside project  → workspace import path
     */
    public static String computeImportPath(AcslContext context, OntoDirectory targetDir) {
        // Falls back to the workspace path when `targetDir` is not under the project directory.
        if (context.thisFile.getProject() != null) {
            var relativePath = buildRelativePath(targetDir, context.thisFile.getProject().directory);
            if (relativePath != null)
                return relativePath.isEmpty() ? context.thisFile.getProject().name
                        : context.thisFile.getProject().name + "/" + relativePath;
        }
        return computeWorkspaceImportPath(context, targetDir);
    }

    /**
     * Computes the import path for a directory outside the current project scope.
     *
     * Pro index → path from the root, e.g. "lib"
     * Otherwise → root folder name + path, e.g. "enterprise-lib/utils"
     */
    public static String computeWorkspaceImportPath(AcslContext context, OntoDirectory targetDir) {
        // Non-pro example: root "enterprise-lib" → utils gives "enterprise-lib/utils". For the
        // root dir itself `joined` is empty and the result ends in "/", which `implicitAlias`
        // trims.
        var joined = String.join("/", buildPathToRoot(targetDir));
        if (context.ontoCslIndex.isPro())
            return joined;

        var root = OntoCslUtils.findRootDir(targetDir);
        return root.name + "/" + joined;
    }

    /**
     * The name to propose as an import alias for the given directory:
     *
     * Project dir      → project.name
     * Any other dir    → dir.name
     */
    static String computeImportName(AcslContext context, OntoDirectory dir) {
        var project = context.thisFile.getProject();
        // Matched by id, so the project root is proposed under the project name, not its folder
        // name.
        if (project != null && project.directory.id.equals(dir.id))
            return project.name;
        return dir.name;
    }

    @Override
    public List<AcslCompletionItem> getOptions(AcslContext context, CslNode node, int pos) {
        if (context.thisFile == null)
            return null;
        if (!node.isType("csl_Identifier"))
            return null;
        var parent = node.getParent();
        if (parent == null || !parent.isType("csl_Qualident"))
            return null;
        // Only the trailing identifier is completed here; the package part is handled by
        // TsCompletionRuleCslPackage.canApply.
        if (!node.isLastInParent())
            return null; // middle part, not the final block name
        var container = parent.getParent();
        if (container == null || container.getAllChildren().stream().anyMatch(c -> c.isType("ERROR")))
            return null;

        // current argument inside a call — no package completion
        if (TsHoverRuleCslLocalBlock.redirectFromCallArgument(context, node) != null)
            return List.of();

        var qualidentIds = parent.getChildrenByType("csl_Identifier");
        // Only the two-part `pkg.name` form is handled; longer qualidents are ignored.
        if (qualidentIds.size() != 2)
            return null;

        var packageName = CslNode.getText(qualidentIds.getFirst(), context.src);
        // package already imported: nothing to auto-import
        boolean isImported = context.thisFile.getImports().stream().anyMatch(i -> i.alias.equals(packageName));
        if (isImported)
            return null;

        var blockContext = TsHoverRuleCslImportedBlock.getBlockContext(node, context.src);
        boolean inSqlContext = TreeNavigator.findParentOfType(node, "select_expr") != null;
        boolean inSqlRelationContext = TreeNavigator.findParentOfType(node, "from_item_table") != null;

        var result = new ArrayList<AcslCompletionItem>();
        // Mutable dedup state shared by all candidate sets
        var addedPaths = collectImportedPaths(context);
        var addedDirIds = new java.util.HashSet<java.lang.String>();

        // 0a. Scope dirs whose import name matches packageName
        var scopeCandidates = new java.util.HashMap<String, OntoDirectory>();
        for (var dir : collectScopeDirs(context)) {
            var importName = computeImportName(context, dir);
            // Both sides go through `computeAlias`, so a dir whose name is not a safe identifier
            // matches its sanitized form.
            if (!computeAlias(importName).equals(packageName))
                continue;
            // Keyed by import path; the first dir found for a path wins.
            scopeCandidates.putIfAbsent(computeImportPath(context, dir), dir);
        }
        collectCandidateBlocks(result, context, packageName, scopeCandidates,
                blockContext, inSqlContext, inSqlRelationContext, addedPaths, addedDirIds);

        // 0b. Dependencies: match by leaf alias or full import path
        if (context.thisFile.getProject() != null) {
            var depCandidates = new java.util.HashMap<String, OntoDirectory>();
            forEachDependencyDir(context, (dir, importPath) -> {
                // Leaf segment of the path. Example: "gen/value" gives "value"; a path without '/'
                // is used whole.
                var depName = importPath.substring(importPath.lastIndexOf('/') + 1);
                if (!computeAlias(depName).equals(packageName) && !importPath.equals(packageName))
                    return;
                depCandidates.putIfAbsent(importPath, dir);
            });
            collectCandidateBlocks(result, context, packageName, depCandidates,
                    blockContext, inSqlContext, inSqlRelationContext, addedPaths, addedDirIds);
        } else {
            var phCandidates = new java.util.HashMap<String, OntoDirectory>();
            // 0c. ProjectHub: search for project/dir name matching alias
            forEachProjectHubDir(context, (dir, importPath) -> {
                // Project roots match by project name, plain sub-directories by folder name.
                var name = dir.project != null ? dir.project.name : dir.name;
                if (!computeAlias(name).equals(packageName) && !importPath.equals(packageName))
                    return;
                phCandidates.putIfAbsent(importPath, dir);
            });
            collectCandidateBlocks(result, context, packageName, phCandidates,
                    blockContext, inSqlContext, inSqlRelationContext, addedPaths, addedDirIds);
        }

        // Returns null rather than an empty list when no candidate produced a block.
        return result.isEmpty() ? null : result;
    }

    /**
     * Builds an {@link AcslImportAction} for the given {@code path} + {@code alias},
     * positioned on the line after the last {@code #+import} line (or file-top fallback).
     */
    static AcslImportAction createImportAction(AcslContext context, String importPath, String alias) {
        var insertRange = computeImportInsertionRange(context);
        var action = createImportAction(importPath, alias);
        // Divides by 2 to turn the point column into a char column, the same bytes-to-chars step
        // `afterNode` uses. `insertionRange` always yields column 0.
        return new AcslImportAction(action.directive(), insertRange.start_point.row, insertRange.start_point.column / 2);
    }

    /**
     * Builds an {@link AcslImportAction} for the given {@code path} + {@code alias} without
     * positioning.
     */
    static AcslImportAction createImportAction(String importPath, String alias) {
        // The 0,0 position is only a placeholder; the other overload supplies the real insertion
        // point.
        var importStatement = "#+import " + formatImportPathAndAlias(importPath, alias, false);
        return new AcslImportAction(importStatement, 0, 0);
    }

    /**
     * Format the right part of a CSL import statement (without the #+import keyword).
     * Appends an explicit `as ALIAS` clause only when the alias differs from the
     * implicit one derived from the path's last segment (trailing '/' ignored).
     */
    public static String formatImportPathAndAlias(String importPath, String alias, boolean explicitAliasPresent) {
        // Example: ("demo/utils", "utils") gives "\"demo/utils\"", while ("demo/utils", "u") gives
        // "\"demo/utils\" as u".
        var result = "\"%s\"".formatted(importPath);
        if (explicitAliasPresent || alias.equals(implicitAlias(importPath)))
            return result;
        return result + " as " + alias;
    }

    private static String implicitAlias(String importPath) {
        var p = importPath;
        // Example: "enterprise-lib/" gives "enterprise-lib".
        while (p.endsWith("/"))
            p = p.substring(0, p.length() - 1);
        return p.substring(p.lastIndexOf('/') + 1);
    }

    /**
     * Locates the preferred insertion point for a new `#+import` directive
     * based on the position of the last `#+import` line in context.thisFileCslNode
     * Falls back to the position after the last script meta line, or to (line 0, col 0).
     */
    public static TSRange computeImportInsertionRange(AcslContext context) {
        if (context == null || context.thisFileCslNode == null)
            return insertionRange(0, 0);

        CslNode lastImport = null;
        CslNode lastScriptMeta = null;
        // Only top-level children are scanned; the last match of each type in document order is
        // kept.
        for (var child : context.thisFileCslNode.getAllChildren()) {
            if (child.isType("csl_Import"))
                lastImport = child;
            if (child.isType("csl_ScriptMeta"))
                lastScriptMeta = child;
        }

        // An import wins over script meta, even when the meta line comes later.
        if (lastImport != null)
            return afterNode(context, lastImport);
        if (lastScriptMeta != null)
            return afterNode(context, lastScriptMeta);
        return insertionRange(0, 0);
    }

    /** Returns a zero-width range on the line right after `node`'s last line. */
    private static TSRange afterNode(AcslContext context, CslNode node) {
        // End byte halved by Character.BYTES (2) gives a char offset into `src`. Example: end byte
        // 40 is char 20.
        return insertionRange(lineAt(context.src, node.getEndByte() / Character.BYTES) + 1, 0);
    }

    /** Returns the 0-based line containing `charOffset` (chars, not bytes). */
    private static int lineAt(String src, int charOffset) {
        int line = 0;
        // Clamped, so an offset past the end of `src` counts every line.
        int to = Math.min(charOffset, src.length());
        for (int i = 0; i < to; i++) {
            if (src.charAt(i) == '\n') line++;
        }
        return line;
    }

    /** Zero-width range at (line, col) in treesitter point space. */
    private static TSRange insertionRange(int line, int col) {
        var point = new TSPoint(line, col);
        // Start equals end, so the range is zero-width. Its byte offsets are left at 0.
        return new TSRange(point, point, 0, 0);
    }

    /**
     * Given a completion context and a {@code packageName}, returns the list of
     * {@code #+import "path"} directives that would make the package visible to
     * the current file. Paths that are already imported are skipped.
     *
     * Order:
     *  - scope dirs
     *  - project dependencies (inside a project)
     *  - ProjectHub projects (outside a project)
     */
    public static java.util.List<String> resolveImportDirectives(AcslContext context, String packageName) {
        // Keeps discovery order (scope, then dependencies or ProjectHub) and drops repeated
        // directives.
        var result = new java.util.LinkedHashSet<String>();
        var importedPaths = collectImportedPaths(context);

        for (var dir : collectScopeDirs(context)) {
            var importName = computeImportName(context, dir);
            if (!computeAlias(importName).equals(packageName))
                continue;
            addImportDirective(result, importedPaths, computeImportPath(context, dir), packageName);
        }

        if (context.thisFile.getProject() != null) {
            forEachDependencyDir(context, (dir, importPath) -> {
                var depName = importPath.substring(importPath.lastIndexOf('/') + 1);
                if (computeAlias(depName).equals(packageName) || importPath.equals(packageName))
                    addImportDirective(result, importedPaths, importPath, packageName);
            });
        } else {
            forEachProjectHubDir(context, (dir, importPath) -> {
                var name = dir.project != null ? dir.project.name : dir.name;
                if (computeAlias(name).equals(packageName) || importPath.equals(packageName))
                    addImportDirective(result, importedPaths, importPath, packageName);
            });
        }

        return new ArrayList<>(result);
    }

    private static void addImportDirective(Set<String> result, Set<String> importedPaths, String importPath, String alias) {
        if (importedPaths.contains(importPath))
            return;
        // `packageName` is used as the alias, so "as" is appended whenever the path's leaf differs
        // from it.
        result.add(createImportAction(importPath, alias).directive());
    }

    /** Returns the set of already-imported paths (joined) to avoid duplicates. */
    private static java.util.Set<String> collectImportedPaths(AcslContext context) {
        // Import path segments are joined with '/' so they compare equal to computed import paths.
        return context.thisFile.getImports().stream()
                .map(i -> String.join("/", i.path))
                .collect(java.util.stream.Collectors.toCollection(java.util.HashSet::new));
    }

    private static String computeAlias(String name) {
        return CslUtils.isSafeIdentifier(name) ? name : CslIdentifierSanitizer.sanitize(name);
    }

    private static void collectBlocksFromDir(List<AcslCompletionItem> result, AcslContext context, OntoDirectory dir, String alias,
                                             String importPath, TsHoverRuleCslImportedBlock.BlockContext blockContext,
                                             boolean inSqlContext, boolean inSqlRelationContext,
                                             Set<String> addedPaths, Set<String> addedDirIds) {
        if (isCurrentPackage(context, dir)) return;
        // A dir is skipped when either its id or its path was seen. The id is recorded even when
        // the path check then rejects it.
        if (!addedDirIds.add(dir.id) || !addedPaths.add(importPath))
            return;
        // One import action is shared by every block of this directory.
        var action = createImportAction(context, importPath, alias);
        var dirFiles = dir.files.stream()
                .map(id -> context.resolveFile(id))
                .toList();
        TsCompletionRuleCslBlock.collectBlocksWithImport(result, dirFiles, true,
                blockContext, false, inSqlContext,
                inSqlRelationContext, context, action);
    }

    /**
     * Single pipeline for every candidate set: sorts by
     * (mismatched-implicit-alias last, alphabetic path) and delegates to
     * {@link #collectBlocksFromDir}, so candidates whose implicit alias
     * equals the typed package name come first.
     */
    private static void collectCandidateBlocks(List<AcslCompletionItem> result,
                                               AcslContext context,
                                               String packageName,
                                               Map<String, OntoDirectory> candidates,
                                               TsHoverRuleCslImportedBlock.BlockContext blockContext,
                                               boolean inSqlContext,
                                               boolean inSqlRelationContext,
                                               Set<String> addedPaths,
                                               Set<String> addedDirIds) {
        // false sorts before true, so paths whose implicit alias equals `packageName` come first.
        // Ties sort by path, which gives a stable order despite HashMap iteration. Example for
        // "utils": "demo/utils" precedes "a/b".
        candidates.entrySet().stream()
                .sorted(Comparator.<java.util.Map.Entry<String, OntoDirectory>, Boolean>
                                comparing(e -> !packageName.equals(implicitAlias(e.getKey())))
                        .thenComparing(java.util.Map.Entry::getKey))
                .forEach(e -> collectBlocksFromDir(result, context, e.getValue(), packageName,
                        e.getKey(), blockContext, inSqlContext, inSqlRelationContext, addedPaths, addedDirIds));
    }

    // ── Dependency resolution ──────────────────────────

    /** Low-level: resolves a single dependency by path or name/version without instantiating the rule. */
    static List<OntoDirectory> resolveDependencyRoot(AcslContext context, OntoCslProject.ProjectDependency dep) {
        var result = new ArrayList<OntoDirectory>();
        // A path dependency takes precedence over a version. With neither set, the list stays
        // empty.
        if (dep.path != null) {
            result.addAll(OntoCslUtils.findDir(context, dep));
        } else if (dep.version != null) {
            OntoCslUtils.findGlobalDir(context, result, context.ontoCslIndex.getProjectHubRoot(), java.util.Arrays.asList(dep.decomposedName), dep.version);
        }
        return result;
    }

    /**
     * Walk all project dependencies (path-deps and ProjectHub version-deps)
     * and call {@code visitor(dir, importPath)} for every importable dir under a dep root.
     * The importPath includes the dep name as the first segment, e.g. "gen/value".
     */
    static void forEachDependencyDir(AcslContext context,
                                     BiConsumer<OntoDirectory, String> visitor) {
        if (context.thisFile.getProject() == null)
            return;
        for (var dep : context.thisFile.getProject().dependencies.values()) {
            for (var depRoot : resolveDependencyRoot(context, dep)) {
                // The dep root is reported under `dep.name`, not its directory name, and sub-paths
                // build on that name.
                if (isImportableDir(context, depRoot))
                    visitor.accept(depRoot, dep.name);
                walkSubDirs(context, context.ontoCslIndex, depRoot, dep.name, visitor);
            }
        }
    }

    /**
     * Walk all directories under the ProjectHub root and call {@code visitor}
     * for every project root found, plus every importable sub-directory inside it.
     * Visitor receives {@code importPath} = project name followed by the sub-directory names
     * (e.g. "quickstart/utils" for a dir nested inside project "quickstart").
     */
    static void forEachProjectHubDir(AcslContext context,
                                     BiConsumer<OntoDirectory, String> visitor) {
        var phRoot = context.ontoCslIndex.getProjectHubRoot();
        if (phRoot == null) return;
        findProjectsRecursive(context, context.ontoCslIndex, phRoot, visitor);
    }

    /**
     * Recursively walk from ProjectHub root. When a directory is a Cynerix project,
     * emit the root of the latest version and all its subdirs, then stop — older versions
     * are skipped.
     */
    private static void findProjectsRecursive(AcslContext context, OntoCslIndex index,
                                              OntoDirectory dir,
                                              BiConsumer<OntoDirectory, String> visitor) {
        var projects = new ArrayList<OntoDirectory>();
        var nonProjects = new ArrayList<OntoDirectory>();
        for (var folderId : dir.folders) {
            var child = index.getDirectory(folderId);
            // Project directories are walked only through `walkSubDirs`; only non-project folders
            // are searched for more projects.
            if (child.project != null)
                projects.add(child);
            else
                nonProjects.add(child);
        }
        // Pick only the latest version per Cynerix project (max by dotted version, numeric parts compared as numbers).
        projects.stream()
                .collect(java.util.stream.Collectors.groupingBy(d -> d.project.name))
                .values()
                .forEach(group -> {
                    // Versions are compared part by part, numeric parts as numbers, and a null
                    // version counts as "" and so loses to any set version. Every group has at
                    // least one entry, so `orElseThrow` cannot fire.
                    var latest = group.stream()
                            .max(Comparator.comparing(d -> d.project.version != null ? d.project.version : "", PublishedProjectVersionComparator::compareVersions))
                            .orElseThrow();
                    // Sub-directories are walked even when the latest root itself has no files.
                    if (isImportableDir(context, latest))
                        visitor.accept(latest, latest.project.name);
                    walkSubDirs(context, index, latest, latest.project.name, visitor);
                });
        // Recurse into folders that are not projects
        for (var child : nonProjects)
            findProjectsRecursive(context, index, child, visitor);
    }

    /**
     * Walk from {@code dir} downward, calling {@code visitor} for every importable
     * descendant directory (not for {@code dir} itself, which is handled by the caller).
     */
    private static void walkSubDirs(AcslContext context, OntoCslIndex index,
                                    OntoDirectory dir, String basePath,
                                    BiConsumer<OntoDirectory, String> visitor) {
        for (var folderId : dir.folders) {
            var child = index.getDirectory(folderId);
            // Example: base "quickstart" plus child "utils" gives "quickstart/utils".
            var childPath = basePath + "/" + child.name;
            if (isImportableDir(context, child))
                visitor.accept(child, childPath);
            walkSubDirs(context, index, child, childPath, visitor);
        }
    }
}
