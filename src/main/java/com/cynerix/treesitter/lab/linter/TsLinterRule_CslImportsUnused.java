/*
 * Warns about an import whose alias is never referenced anywhere else in the file's syntax tree,
 * and offers to remove it. Imports with parse errors, or with stray text after them on the same
 * line, are skipped. Otherwise the whole tree is searched from its root, ignoring import nodes. A
 * reference counts as a use when its package qualifier equals the alias, or when it is the bare
 * alias passed as the packages argument of a Run call.
 */
package com.cynerix.treesitter.lab.linter;

import com.cynerix.treesitter.csl.CslNode;
import com.cynerix.treesitter.lab.autocomplete.AcslContext;
import com.cynerix.treesitter.lab.autocomplete.TreeNavigator;
import com.cynerix.treesitter.lab.ontology.OntoCslUtils;

import java.util.List;

import javax.annotation.Nullable;

import lombok.experimental.SuperBuilder;

/** Verifies that imported package names/aliases are used by expressions in the file. */
@SuperBuilder(toBuilder = true)
public class TsLinterRule_CslImportsUnused extends TsCslContextAwareLinterRule
{
    public TsLinterRule_CslImportsUnused()
    { setSeverity(TsLinterSeverity.WARNING); }


    @Override
    public List<TsLinterReport> getReports(final CslNode node, final String src, @Nullable final AcslContext context)
    {
        if (!node.isType("csl_Import"))
            return null;
        if (node.hasError() || hasUnexpectedTrailingText(node, src))
            return null;

        final var pathNode = node.getField("path");
        final var cslImport = OntoCslUtils.extractImport(node, src);
        final var alias = cslImport == null ? null : cslImport.alias;
        final var root = TreeNavigator.findRoot(node);
        // A missing path, alias or root also yields no report, so only imports that can be fully
        // checked are flagged.
        if (pathNode == null || alias == null || root == null || usesAlias(root, alias, src))
            return null;

        final var fix = new TsLinterFix(
                "Remove unused import",
                CslLinterImportUtils.removalRange(node, src),
                "");
        return List.of(new TsLinterReport(
                this,
                "Import '" + pathNode.getText(src) + "' is not used",
                pathNode,
                fix));
    }


    /** Detects uses such as {@code alias.Object(...)} without treating the import statement as a use. */
    private static boolean usesAlias(final CslNode node, final String alias, final String src)
    {
        // Returning false here also stops the search from descending into any import, so another
        // import naming the same alias does not count as a use.
        if (node.isType("csl_Import"))
            return false;

        final var reference = CslLinterSymbolResolver.referenceNode(node);
        if (reference != null)
        {
            final var packageName = CslLinterSymbolResolver.packageName(reference, src);
            // An unqualified name also counts as a use when it is passed as the packages argument of Run.
            if (alias.equals(packageName)
                    || (packageName == null
                    && alias.equals(CslLinterSymbolResolver.symbolName(reference, src))
                    && isPackagesArgumentReference(reference, src)))
                return true;
        }

        for (final var child : node.getAllChildren())
            if (usesAlias(child, alias, src))
                return true;
        return false;
    }


    /** Detects a reference passed to {@code Run(...)} as the {@code packages} argument, by name or as the second positional argument. */
    private static boolean isPackagesArgumentReference(final CslNode reference, final String src)
    {
        // The nearest enclosing argument decides, so a reference nested deeper inside an argument
        // expression is judged by that argument.
        final var argument = TreeNavigator.findParentOfType(reference, "csl_Argument");
        if (argument == null)
            return false;
        final var argumentName = CslNode.getText(argument.getField("name"), src);
        // A named packages argument counts without checking which call it belongs to.
        if ("packages".equals(argumentName))
            return true;
        if (argumentName == null && argument.getParent() != null)
        {
            final var arguments = argument.getParent().getAllChildren().stream()
                    .filter(child -> child.isType("csl_Argument"))
                    .toList();
            // For positional arguments only index 1 qualifies, the second argument, e.g. the x in
            // Run(a, x).
            if (arguments.indexOf(argument) != 1)
                return false;
            final var call = TreeNavigator.findParentOfType(argument, "csl_CallExpr");
            return call != null && "Run".equals(CslLinterSymbolResolver.symbolName(call.getField("name"), src));
        }
        return false;
    }


    /** Detects non-comment text after the import on the same line. */
    private static boolean hasUnexpectedTrailingText(final CslNode importNode, final String src)
    {
        // Halving the end byte offset gives a char index in src, consistent with two bytes per
        // char; e.g. end byte 40 starts the scan at index 20.
        final var start = importNode.getEndByte() / 2;
        final var end = src.indexOf('\n', start);
        final var trailing = src.substring(start, end < 0 ? src.length() : end).trim();
        // Text up to the next newline, or to the end of the source, is trimmed; blank text or text
        // starting with -- is allowed.
        return !trailing.isEmpty() && !trailing.startsWith("--");
    }
}
