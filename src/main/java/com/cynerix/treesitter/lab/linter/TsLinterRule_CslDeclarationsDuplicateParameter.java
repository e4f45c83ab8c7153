/*
 * Reports formal parameters whose name text repeats within one source, test or macro block header.
 * The rule acts only when called with the tree root. It walks the root's children, skips source
 * blocks whose header declares the llm source type, and checks each remaining block's header
 * parameters against a set of names already seen. Both levels return null rather than an empty
 * list when nothing is found.
 */
package com.cynerix.treesitter.lab.linter;

import com.cynerix.treesitter.csl.CslNode;
import com.cynerix.treesitter.lab.autocomplete.TreeNavigator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import lombok.experimental.SuperBuilder;

/** Reports repeated formal parameter names in one function-like declaration. */
@SuperBuilder(toBuilder = true)
public class TsLinterRule_CslDeclarationsDuplicateParameter extends TsLinterRule
{

    /**
     * Instances made with this constructor default to error severity.
     */
    public TsLinterRule_CslDeclarationsDuplicateParameter()
    { setSeverity(TsLinterSeverity.ERROR); }


    /**
     * Only a node without a parent triggers the scan, so the check runs from the root and every
     * other node yields null.
     */
    @Override
    public List<TsLinterReport> getReports(final CslNode node, final String src)
    { return (node.getParent() == null) ? declarationReports(node, src) : null; }


    private List<TsLinterReport> declarationReports(final CslNode root, final String src)
    {
        final var reports = new ArrayList<TsLinterReport>();
        for (final var child : root.getAllChildren())
            if (isDeclaration(child) && !isLlmBlock(child, src))
            {
                final var declarationReports = duplicateFormalParameters(child, src);
                if (declarationReports != null)
                    reports.addAll(declarationReports);
            }
        return reports.isEmpty() ? null : reports;
    }


    /** Detects whether a declaration is a source block whose source type is {@code llm}. */
    private static boolean isLlmBlock(final CslNode declaration, final String src)
    {
        // Test and macro blocks never count as llm blocks; the comparison ignores case, so LLM
        // also matches.
        if (!declaration.isType("csl_SrcBlock"))
            return false;
        final var srcType = TreeNavigator.navigate(
                declaration,
                TreeNavigator.Words.childOfType("csl_SrcBlock_header"),
                TreeNavigator.Words.childAtField("srcType")
        );
        return srcType != null && "llm".equalsIgnoreCase(srcType.getText(src));
    }


    /** Reports every repeated formal parameter identifier after the first occurrence. */
    private List<TsLinterReport> duplicateFormalParameters(final CslNode declaration, final String src)
    {
        final var header = TreeNavigator.navigate(
                declaration,
                TreeNavigator.Words.childOfType(declaration.getType() + "_header")
        );
        // A header with parse errors is skipped, so no reports are made on a broken parameter
        // list.
        if (header == null || header.hasError())
            return null;

        final var names = new HashSet<String>();
        final var reports = new ArrayList<TsLinterReport>();
        for (final var parameter : header.getChildrenByFieldName("parameter"))
        {
            final var name = parameter.getText(src);
            // Set.add returns false for a name already seen, so for parameters a, b, a, a the
            // first a is kept and the third and fourth each get a report.
            if (!names.add(name))
                reports.add(new TsLinterReport(this, "Duplicate formal parameter '" + name + "'", parameter, null));
        }
        return reports.isEmpty() ? null : reports;
    }


    private static boolean isDeclaration(final CslNode node)
    {
        return node.isType("csl_SrcBlock")
                || node.isType("csl_TestBlock")
                || node.isType("csl_MacroBlock");
    }
}
