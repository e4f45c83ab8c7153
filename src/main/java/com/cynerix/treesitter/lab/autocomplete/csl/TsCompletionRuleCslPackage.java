/*
 * Suggests the current file's imported package aliases when an identifier sits where a package
 * reference can start. canApply first checks the syntax position. getOptions then returns an empty
 * list inside a code-context call argument outside an LLM prompt body, and otherwise builds one
 * item per usable import, with its package documentation.
 */
package com.cynerix.treesitter.lab.autocomplete.csl;

import com.cynerix.treesitter.csl.CslNode;
import com.cynerix.treesitter.csl.CslUtils;
import com.cynerix.treesitter.lab.autocomplete.AcslCompletionItem;
import com.cynerix.treesitter.lab.autocomplete.AcslContext;
import com.cynerix.treesitter.lab.autocomplete.AcslRule;
import com.cynerix.treesitter.lab.autocomplete.TreeNavigator;
import com.cynerix.treesitter.lab.hover.TsHoverRuleCslImportedBlock;
import com.cynerix.treesitter.lab.ontology.OntoCslHoverUtils;

import java.util.ArrayList;
import java.util.List;

public class TsCompletionRuleCslPackage implements AcslRule {
    @Override
    public List<AcslCompletionItem> getOptions(AcslContext context, CslNode node, int pos) {
        if (context.thisFile == null)
            return null;
        if (!canApply(node))
            return null;

        // Inside an argument in CODE context (and not in an LLM prompt body),
        // suppress package completion entirely.
        if (TreeNavigator.findParentOfType(node, "csl_Argument") != null)
            if (TsHoverRuleCslImportedBlock.getBlockContext(node, context.src) == TsHoverRuleCslImportedBlock.BlockContext.CODE
                && !TreeNavigator.isInsideLlmPromptBody(node, context.src))
                return List.of();

        // For the "name" field of a csl_Argument the list is returned even when empty.
        var isArgumentName = TreeNavigator.navigate(
                node,
                TreeNavigator.Words.isField("name"),
                TreeNavigator.Words.UP,
                TreeNavigator.Words.assertType("csl_Argument")
        ) != null;

        var result = new ArrayList<AcslCompletionItem>();
        // Aliases failing CslUtils.isSafeIdentifier are left out. Every other import adds its own
        // CSL_PACKAGE item, so two imports with the same alias give two items.
        context.thisFile.getImports()
                .stream().filter(i -> CslUtils.isSafeIdentifier(i.alias))
                .forEach(i -> result.add(new AcslCompletionItem(i.alias, AcslCompletionItem.Kind.CSL_PACKAGE, "imported " + i.alias)
                .withDocumentation(OntoCslHoverUtils.compilePackageDocumentation(context, i))));

        if (isArgumentName)
            return result;

        return result.isEmpty() ? null : result;
    }

    /**
     * Accepts only a csl_Identifier whose parent exists and is neither an import alias nor a src,
     * test or macro block header.
     */
    public static boolean canApply(CslNode node) {
        if (!node.isType("csl_Identifier"))
            return false;
        var parent = node.getParent();
        if (parent == null)
            return false;
        if (parent.isType("csl_ImportAlias"))
            return false;
        // Header context: identifier must be a new name, not a package reference
        if (parent.isType("csl_SrcBlock_header")
            || parent.isType("csl_TestBlock_header")
            || parent.isType("csl_MacroBlock_header"))
            return false;
        // In a qualified name such as a.b only the first identifier, a, passes; b returns false.
        if (parent.isType("csl_Qualident") && !node.isFirstInParent())
            return false;
        // The grandparent must exist, and any tree-sitter ERROR child in it blocks completion.
        var container = parent.getParent();
        return container != null
            && container.getAllChildren().stream().noneMatch(c -> c.isType("ERROR"));
    }
}
