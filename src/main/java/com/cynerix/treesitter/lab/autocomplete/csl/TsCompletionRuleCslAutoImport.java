/*
 * Builds package completions that carry an import action, drawn first from the scope directories
 * and then from either the project's dependencies or the project hub packages. One set of added
 * paths, seeded from the file's existing imports, is shared by all three sources, so a path that
 * is already imported, or that a source reached earlier, is not offered again. Existing aliases
 * feed the collision resolution, so an offered alias never equals one already imported. Results
 * are sorted by insert text, then details and label, and an empty result becomes null.
 */
package com.cynerix.treesitter.lab.autocomplete.csl;

import com.cynerix.treesitter.csl.CslNode;
import com.cynerix.treesitter.csl.CslUtils;
import com.cynerix.treesitter.lab.autocomplete.AcslCompletionItem;
import com.cynerix.treesitter.lab.autocomplete.AcslContext;
import com.cynerix.treesitter.lab.autocomplete.AcslImportAction;
import com.cynerix.treesitter.lab.autocomplete.AcslRule;
import com.cynerix.treesitter.lab.autocomplete.TreeNavigator;
import com.cynerix.treesitter.lab.ontology.OntoCslHoverUtils;
import com.cynerix.treesitter.lab.ontology.OntoDirectory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Auto-import completion for packages.
 * <p>
 * Offers the packages of the current scope directories together with pre-filled import
 * actions. Packages that are already imported are skipped.
 * <p>
 * <strong>With project simulation:</strong> additionally offers the direct dependencies of
 * the current project.
 * <p>
 * <strong>Without project simulation:</strong> additionally offers the project hub packages.
 * <p>
 * Aliases that collide with existing imports are disambiguated by prefixing parent path
 * segments or, as a last resort, appending a number.
 *
 * @see TsCompletionRuleCslPackage
 */
public class TsCompletionRuleCslAutoImport implements AcslRule {

    @Override
    public List<AcslCompletionItem> getOptions(AcslContext context, CslNode node, int pos) {
        // With no current file, or where the package rule does not apply, the result is null;
        // inside an argument it is an empty list instead.
        if (context.thisFile == null) return null;
        if (!TsCompletionRuleCslPackage.canApply(node)) return null;

        if (TreeNavigator.findParentOfType(node, "csl_Argument") != null) return List.of();

        // Only imports whose alias is a safe identifier are recorded, so other imports neither
        // reserve their alias nor block their path.
        Set<String> importedAliases = new HashSet<>();
        Set<String> importedPaths = new HashSet<>();
        context.thisFile.getImports().stream()
                .filter(i -> CslUtils.isSafeIdentifier(i.alias))
                .forEach(i -> {
                    importedAliases.add(i.alias);
                    importedPaths.add(String.join("/", i.path));
                });

        // Copied from the imported paths so already imported packages are skipped; add returns
        // false for a path already present, which makes the first source to reach a path the one
        // that is offered.
        Set<String> addedPaths = new HashSet<>(importedPaths);
        List<AcslCompletionItem> result = new ArrayList<>();

        for (OntoDirectory dir : TsCompletionRuleCslBlockAutoImport.collectScopeDirs(context)) {
            String importPath = TsCompletionRuleCslBlockAutoImport.computeImportPath(context, dir);
            if (!addedPaths.add(importPath)) continue;
            result.add(createPackageItem(context, dir,
                    TsCompletionRuleCslBlockAutoImport.computeImportName(context, dir),
                    importPath, importedAliases));
        }

        // With a project, its direct dependencies are offered; without one, every project hub
        // package is offered.
        if (context.thisFile.getProject() != null) {
            // Project simulation: only direct dependencies
            TsCompletionRuleCslBlockAutoImport.forEachDependencyDir(context, (depDir, depImportPath) -> {
                if (!addedPaths.add(depImportPath)) return;
                // The name is the last path segment, e.g. "a/b/c" gives "c"; with no slash,
                // lastIndexOf returns -1 and the whole path is used.
                String name = depImportPath.substring(depImportPath.lastIndexOf('/') + 1);
                result.add(createPackageItem(context, depDir, name, depImportPath, importedAliases));
            });
        } else {
            // No project simulation: all project hub packages
            TsCompletionRuleCslBlockAutoImport.forEachProjectHubDir(context, (hubDir, hubImportPath) -> {
                if (!addedPaths.add(hubImportPath)) return;
                // A hub entry is named after its project when it has one, otherwise after the
                // directory.
                String name = hubDir.project != null ? hubDir.project.name : hubDir.name;
                result.add(createPackageItem(context, hubDir, name, hubImportPath, importedAliases));
            });
        }

        // The boolean key sorts false before true, so for equal insert text an item whose insert
        // text equals its label comes first; null details and labels sort before others.
        result.sort(Comparator
                .comparing(AcslCompletionItem::insertText)
                .thenComparing(item -> !Objects.equals(item.insertText(), item.label()))
                .thenComparing(AcslCompletionItem::details, Comparator.nullsFirst(Comparator.naturalOrder()))
                .thenComparing(AcslCompletionItem::label, Comparator.nullsFirst(Comparator.naturalOrder())));

        return result.isEmpty() ? null : result;
    }

    /**
     * The name is turned into a safe identifier if needed and then made distinct from imported
     * aliases; the import action and the item both use that alias, and the hover text is compiled
     * for the directory.
     */
    private static AcslCompletionItem createPackageItem(AcslContext context, OntoDirectory dir,
                                                         String name, String importPath,
                                                         Set<String> importedAliases) {
        String baseAlias = CslUtils.isSafeIdentifier(name) ? name : CslIdentifierSanitizer.sanitize(name);
        String alias = resolveCollision(baseAlias, importPath, importedAliases);
        AcslImportAction action = TsCompletionRuleCslBlockAutoImport.createImportAction(
                context, importPath, alias);
        return new AcslCompletionItem(alias, name,
                AcslCompletionItem.Kind.CSL_PACKAGE, importPath)
                .withDocumentation(OntoCslHoverUtils.compileHover(context, dir))
                .withImportAction(action);
    }

    /**
     * Prefixing is tried only when the alias equals the sanitized last path segment; otherwise a
     * number is appended. Example: alias "copilot_settings", path "main/dbt/copilot_settings",
     * both prefixed forms taken: "dbt_copilot_settings", then "main_dbt_copilot_settings", then
     * "main_dbt_copilot_settings_1".
     */
    static String resolveCollision(String alias, String importPath, Set<String> importedAliases) {
        if (!importedAliases.contains(alias)) return alias;

        // Strategy: prefix with parent path segments to disambiguate
        // e.g. "copilot_settings" -> "dbt_copilot_settings" -> "main_dbt_copilot_settings"
        List<String> pathSegments = Arrays.stream(importPath.split("/"))
                .filter(s -> !s.isEmpty())
                .collect(Collectors.toCollection(ArrayList::new));

        // Drop leading "@" scope prefix if present
        if (!pathSegments.isEmpty() && pathSegments.getFirst().startsWith("@")) {
            // A leading segment such as "@scope" is removed, so it never becomes a prefix;
            // "@scope/pkg" leaves only "pkg".
            pathSegments.removeFirst();
        }

        String pathAlias = alias;
        if (!pathSegments.isEmpty() && alias.equals(sanitize(pathSegments.getLast()))) {
            // The iterator starts just before the last segment, so previous() yields the parents
            // nearest first, and each step prefixes the previously tried alias.
            ListIterator<String> parents = pathSegments.listIterator(pathSegments.size() - 1);
            while (parents.hasPrevious()) {
                pathAlias = sanitize(parents.previous() + "_" + pathAlias);
                if (!importedAliases.contains(pathAlias)) return pathAlias;
            }
        }

        // Last resort: append number
        for (int i = 1; ; i++) {
            // The number goes on the last tried alias: the original one when no prefixing was
            // done, else the fully prefixed one. The loop ends because the set of imported aliases
            // is finite.
            String candidate = pathAlias + "_" + i;
            if (!importedAliases.contains(candidate)) return candidate;
        }
    }

    private static String sanitize(String value) {
        return CslUtils.isSafeIdentifier(value) ? value : CslIdentifierSanitizer.sanitize(value);
    }
}
