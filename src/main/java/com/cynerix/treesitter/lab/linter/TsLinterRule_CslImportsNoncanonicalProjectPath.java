/*
 * Flags a CSL import whose path text matches the workspace path of a directory inside a project,
 * and offers a fix where possible. Candidate project roots come from trying successively shorter
 * prefixes of the import path and keeping directories whose workspace import path equals that
 * prefix; the report names the first root found. A fix is built only when the full path resolves
 * to exactly one such target in the current file's own project, and its canonical import path
 * resolves back to that same target. The fix then either rewrites the path or removes the import
 * when the canonical path is already imported with the same alias.
 */
package com.cynerix.treesitter.lab.linter;

import com.cynerix.treesitter.csl.CslNode;
import com.cynerix.treesitter.jni.TSRange;
import com.cynerix.treesitter.lab.autocomplete.AcslContext;
import com.cynerix.treesitter.lab.autocomplete.csl.TsCompletionRuleCslBlockAutoImport;
import com.cynerix.treesitter.lab.ontology.OntoCslImport;
import com.cynerix.treesitter.lab.ontology.OntoCslUtils;
import com.cynerix.treesitter.lab.ontology.OntoDirectory;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import javax.annotation.Nullable;

import lombok.experimental.SuperBuilder;

/**
 * Warns when an import refers to a target inside a project through its physical
 * workspace path.
 */
@SuperBuilder(toBuilder = true)
public class TsLinterRule_CslImportsNoncanonicalProjectPath extends TsCslContextAwareLinterRule
{
    public TsLinterRule_CslImportsNoncanonicalProjectPath()
    { setSeverity(TsLinterSeverity.WARNING); }


    @Override
    public List<TsLinterReport> getReports(
            final CslNode node,
            final String src,
            @Nullable final AcslContext context)
    {
        // Imports with parse errors, and calls without a current file in the context, produce no
        // report.
        if (!node.isType("csl_Import") || node.hasError())
            return null;
        if (context == null || context.thisFile == null)
            return null;

        final var pathNode = node.getField("path");
        final var cslImport = OntoCslUtils.extractImport(node, src);
        if (pathNode == null || cslImport == null)
            return null;

        final var importPath = String.join("/", cslImport.path);
        // An empty result means no prefix of the path names a project directory by its workspace
        // path, so nothing is reported.
        final var projectRoots = findPhysicalProjectRoots(context, cslImport.path);
        if (projectRoots.isEmpty())
            return null;

        final var projectRoot = projectRoots.getFirst();
        final var projectName = projectRoot.project.name;
        final var targets = findPhysicalTargets(context, cslImport.path);
        final var fix = createFix(node, src, context, cslImport, importPath, targets);

        return List.of(new TsLinterReport(
                this,
                "Import uses the physical path of project '" + projectName + "'",
                pathNode,
                fix));
    }


    private static List<OntoDirectory> findPhysicalTargets(
            final AcslContext context,
            final List<String> path)
    {
        final var importPath = String.join("/", path);
        return OntoCslUtils.resolveImports(context, path).stream()
                .filter(target -> findProjectRoot(target) != null)
                .filter(target -> importPath.equals(TsCompletionRuleCslBlockAutoImport.computeWorkspaceImportPath(
                        context,
                        target)))
                .toList();
    }


    private static List<OntoDirectory> findPhysicalProjectRoots(
            final AcslContext context,
            final List<String> path)
    {
        final var roots = new LinkedHashMap<String, OntoDirectory>();
        // Tries prefixes from longest to shortest, e.g. a/b/c, then a/b, then a, so a path
        // reaching into a project subdirectory still finds its project root. The linked map drops
        // repeated roots by id and keeps them in the order found, longest prefix first.
        for (int size = path.size(); size > 0; --size)
            for (final var target : findPhysicalTargets(context, path.subList(0, size)))
            {
                final var root = findProjectRoot(target);
                if (root != null)
                    roots.putIfAbsent(root.id, root);
            }
        return List.copyOf(roots.values());
    }


    /** Creates the path replacement or removes a duplicate when the canonical alias is already imported. */
    @Nullable
    private static TsLinterFix createFix(
            final CslNode importNode,
            final String src,
            final AcslContext context,
            final OntoCslImport cslImport,
            final String importPath,
            final List<OntoDirectory> targets)
    {
        // Zero or several matching targets leave the replacement ambiguous, so no fix is offered.
        if (targets.size() != 1)
            return null;

        final var thisProject = context.thisFile.getProject();
        final var target = targets.getFirst();
        final var projectRoot = findProjectRoot(target);
        // Only targets in the current file's own project are rewritten.
        if (thisProject == null || projectRoot == null || !thisProject.directory.id.equals(projectRoot.id))
            return null;

        final var canonicalPath = TsCompletionRuleCslBlockAutoImport.computeImportPath(context, target);
        final var canonicalTargets = OntoCslUtils.resolveImports(context, Arrays.asList(canonicalPath.split("/")));
        // The canonical path must differ from the written one and resolve back to this exact
        // target, so applying the fix cannot change what the import refers to.
        if (canonicalPath.equals(importPath)
                || canonicalTargets.size() != 1
                || !target.id.equals(canonicalTargets.getFirst().id))
            return null;

        final var canonicalImports = context.thisFile.getImports().stream()
                .filter(existing -> canonicalPath.equals(String.join("/", existing.path)))
                .toList();
        if (!canonicalImports.isEmpty())
        {
            // If the canonical path is already imported under the same alias, this import is
            // removed as a duplicate; if the alias differs, no fix is offered.
            if (canonicalImports.stream().anyMatch(existing -> cslImport.alias.equals(existing.alias)))
                return new TsLinterFix(
                        "Remove duplicate import",
                        CslLinterImportUtils.removalRange(importNode, src),
                        "");
            return null;
        }

        // Whether the original spelled out an alias is passed on, so the replacement keeps that
        // form.
        final var explicitAliasPresent = importNode.getFirstChildByType("csl_ImportAlias") != null;
        final var replacement = TsCompletionRuleCslBlockAutoImport.formatImportPathAndAlias(
                canonicalPath,
                cslImport.alias,
                explicitAliasPresent);
        return new TsLinterFix(
                "Use current project import path",
                TSRange.startEnd(importNode.getField("path")),
                replacement);
    }


    @Nullable
    private static OntoDirectory findProjectRoot(final OntoDirectory target)
    {
        var current = target;
        // Walks up the parent chain and returns the nearest directory that carries a project, or
        // null when none does.
        while (current != null)
        {
            if (current.project != null)
                return current;
            current = current.parent;
        }
        return null;
    }
}
