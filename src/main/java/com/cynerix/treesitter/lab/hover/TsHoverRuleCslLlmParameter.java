/*
 * Shows hover text for a parameter name used inside an LLM prompt body. It finds the enclosing
 * block's header, checks that one of the header's parameters has the same text, and reports the
 * name as a parameter of that block.
 */
package com.cynerix.treesitter.lab.hover;

import com.cynerix.treesitter.csl.CslNode;
import com.cynerix.treesitter.lab.autocomplete.AcslContext;
import com.cynerix.treesitter.lab.autocomplete.TreeNavigator;

import javax.annotation.Nullable;

public class TsHoverRuleCslLlmParameter implements TsHoverRule {
    @Override
    public String getHoverInfo(AcslContext context, CslNode currentNode) {
        if (!currentNode.isType("csl_Identifier")) {
            return null;
        }
        var header = getCurrentLlmBlockHeader(context.src, currentNode);
        if (header == null) {
            return null;
        }

        var parameterName = CslNode.getText(currentNode, context.src);
        if (findCurrentLlmParameter(header, context.src, parameterName) == null) {
            return null;
        }

        var blockName = TreeNavigator.navigateText(context.src, header,
                TreeNavigator.Words.childAtField("name")
        );
        // E.g. topic inside block summarize gives `__topic__ parameter of `summarize``.
        return "__" + parameterName + "__ parameter of `" + blockName + "`";
    }

    @Nullable
    public static CslNode getCurrentLlmBlockHeader(String src, CslNode node) {
        if (!TreeNavigator.isInsideLlmPromptBody(node, src)) {
            return null;
        }

        var srcBlock = TreeNavigator.findParentOfType(node, "csl_SrcBlock");
        // Takes the single csl_SrcBlock_header child of the nearest enclosing csl_SrcBlock.
        return TreeNavigator.navigate(srcBlock,
                TreeNavigator.Words.theOnlyChildOfType("csl_SrcBlock_header")
        );
    }

    @Nullable
    public static CslNode findCurrentLlmParameter(CslNode header, String src, String parameterName) {
        // Exact, case-sensitive text match; the first matching parameter field wins, and null
        // means none matched.
        return header.getAllFields("parameter").stream()
                .filter(parameter -> parameterName.equals(CslNode.getText(parameter, src)))
                .findFirst()
                .orElse(null);
    }
}
