/*
 * Produces hover text for an unqualified CSL identifier: a local block, a constant, or a relation
 * table called inside a from-table. A cursor inside a call argument is first moved to the called
 * name when that name resolves to a block. A chain of guards then returns null for several cases:
 * declaration names outside source block headers, qualified names, identifiers whose grandparent
 * holds a parse error, and the name field of an argument. Calls inside a from-table try relation
 * or table lookup first and fall back to block documentation. Other names try blocks, then
 * constants.
 */
package com.cynerix.treesitter.lab.hover;

import com.cynerix.treesitter.csl.CslNode;
import com.cynerix.treesitter.lab.autocomplete.AcslContext;
import com.cynerix.treesitter.lab.autocomplete.AcslLlmRelationSemantics;
import com.cynerix.treesitter.lab.autocomplete.TreeNavigator;
import com.cynerix.treesitter.lab.ontology.OntoCslBlockResolver;
import com.cynerix.treesitter.lab.ontology.OntoCslHoverUtils;

import java.util.List;
import java.util.Optional;

/**
 * Hovers for local block and constant names.
 */
public class TsHoverRuleCslLocalBlock implements TsHoverRule {

    @Override
    public String getHoverInfo(AcslContext context, CslNode node) {
        // The redirect returns null when no redirect applies, so the original node is kept in that
        // case.
        node = Optional.<CslNode>ofNullable(redirectFromCallArgumentForHover(context, node)).orElse(node);
        if (!node.isType("csl_Identifier")) {
            return null;
        }
        // Names declared in test or macro block headers get no hover, but names in source block
        // headers fall through and are documented like references.
        if (isDeclarationName(node) && !isSourceDeclarationName(node)) {
            return null;
        }
        if (node.getParent().isType("csl_Qualident")) {
            return null;
        }
        // A navigate call returns null as soon as a step fails. A non-null result here means the
        // grandparent has an ERROR child, so the surrounding parse is broken and no hover is
        // given.
        if (!isDeclarationName(node) && TreeNavigator.navigate(node,
                TreeNavigator.Words.UP,
                TreeNavigator.Words.UP,
                TreeNavigator.Words.childOfType("ERROR")) != null) {
            return null;
        }
        // Inside a declaration header, only the identifier in the name field is hovered; any other
        // identifier there yields nothing.
        if (isDeclarationHeader(node.getParent())
            && TreeNavigator.navigate(node, TreeNavigator.Words.isField("name")) == null) {
            return null;
        }
        if (TreeNavigator.navigate(node, TreeNavigator.Words.isField("name"),
                TreeNavigator.Words.UP,
                TreeNavigator.Words.assertType("csl_Argument")) != null) {
            return null;
        }

        String blockName = CslNode.getText(node, context.src);
        CslNode callExpr = node.getParent().isType("csl_CallExpr") ? node.getParent() : null;
        boolean isCall = callExpr != null;

        CslNode fromTable = TreeNavigator.findParentOfType(node, "from_item_table");

        // Relation source calls first try the relation hover, then plain block documentation.
        // Other calls in a from-table try table info with source names allowed and fall through to
        // block documentation when no table matches.
        if (isCall && fromTable != null) {
            if (AcslLlmRelationSemantics.isRelationSourceCall(fromTable, callExpr)) {
                List<OntoCslBlockResolver.ResolvedBlock> llmBlocks =
                    OntoCslBlockResolver.resolveUnqualifiedLlmRelationBlock(context, blockName);
                String tableInfo = TsHoverRuleCslImportedBlock.compileLlmRelationHover(
                    context, llmBlocks, fromTable);
                if (tableInfo != null) {
                    return tableInfo;
                }
                return compileBlockHover(context, blockName);
            }
            String tableInfo = TsHoverRuleTableFrom.getTableInfo(context, blockName, true);
            if (tableInfo != null) {
                return tableInfo;
            }
        }

        // Calls resolve only blocks, while bare names may also resolve to constants.
        return isCall
            ? compileBlockHover(context, blockName)
            : compileBlockOrConstHover(context, blockName);
    }

    private static boolean isDeclarationName(CslNode node) {
        return isDeclarationHeader(node.getParent())
            && TreeNavigator.navigate(node, TreeNavigator.Words.isField("name")) != null;
    }

    private static boolean isSourceDeclarationName(CslNode node) {
        return node.getParent().isType("csl_SrcBlock_header");
    }

    private static boolean isDeclarationHeader(CslNode node) {
        return node != null
            && (node.isType("csl_SrcBlock_header")
            || node.isType("csl_TestBlock_header")
            || node.isType("csl_MacroBlock_header"));
    }

    /**
     * Blocks are checked before constants, so a constant sharing a block's name is never shown.
     * Two or more matches of the same kind return an ambiguity message rather than picking one.
     */
    private String compileBlockOrConstHover(AcslContext context, String identifier) {
        List<OntoCslBlockResolver.ResolvedBlock> blocks =
            OntoCslBlockResolver.resolveUnqualifiedBlock(context, identifier);
        if (!blocks.isEmpty()) {
            if (blocks.size() > 1) {
                return "Ambiguity __" + identifier + "__";
            }
            OntoCslBlockResolver.ResolvedBlock resolved = blocks.getFirst();
            return OntoCslHoverUtils.compileBlockDocumentation(
                OntoCslHoverUtils.compileDirPath(context, resolved.file()), resolved.block());
        }

        // Constants are matched by exact, case-sensitive string equality of the name.
        List<OntoCslBlockResolver.ResolvedConstant> consts =
            OntoCslBlockResolver.currentScopeConstants(context).stream()
                .filter(f -> identifier.equals(f.constant().name))
                .toList();
        if (!consts.isEmpty()) {
            if (consts.size() > 1) {
                return "Ambiguity __" + identifier + "__";
            }
            OntoCslBlockResolver.ResolvedConstant resolved = consts.getFirst();
            return OntoCslHoverUtils.compileConstDocumentation(
                OntoCslHoverUtils.compileDirPath(context, resolved.file()), resolved.constant());
        }

        return formatNotFound(context, "__" + identifier + "__ not found");
    }

    private String compileBlockHover(AcslContext context, String blockName) {
        List<OntoCslBlockResolver.ResolvedBlock> blocks =
            OntoCslBlockResolver.resolveUnqualifiedBlock(context, blockName);
        if (blocks.isEmpty()) {
            return formatNotFound(context, "__" + blockName + "__ not found");
        }
        if (blocks.size() > 1) {
            return "Ambiguity __" + blockName + "__";
        }
        OntoCslBlockResolver.ResolvedBlock resolved = blocks.getFirst();
        return OntoCslHoverUtils.compileBlockDocumentation(
            OntoCslHoverUtils.compileDirPath(context, resolved.file()), resolved.block());
    }

    /**
     * The directory path of the current file is placed above the message, separated by a blank
     * line; when that path is null, the message stands alone.
     */
    private String formatNotFound(AcslContext context, String message) {
        String dirPath = OntoCslHoverUtils.compileDirPath(context, context.thisFile);
        return dirPath == null ? message : dirPath + "\n\n" + message;
    }

    /**
     * Returns the callee's name node for a node inside a call argument in code context, only when
     * the callee is unqualified and resolves to at least one block; otherwise returns null.
     */
    public static CslNode redirectFromCallArgument(AcslContext context, CslNode node) {
        CslNode argNode = TreeNavigator.findParentOfType(node, "csl_Argument");
        if (argNode == null) {
            return null;
        }
        if (TsHoverRuleCslImportedBlock.getBlockContext(node, context.src)
            != TsHoverRuleCslImportedBlock.BlockContext.CODE) {
            return null;
        }
        CslNode callExpr = TreeNavigator.findParentOfType(argNode, "csl_CallExpr");
        if (callExpr == null) {
            return null;
        }
        CslNode nameNode = TreeNavigator.navigate(callExpr,
            TreeNavigator.Words.childAtField("name"));
        if (nameNode == null) {
            return null;
        }
        if (nameNode.isType("csl_Qualident")) {
            return null;
        }
        String blockName = CslNode.getText(nameNode, context.src);
        if (OntoCslBlockResolver.resolveUnqualifiedBlock(context, blockName).isEmpty()) {
            return null;
        }
        return nameNode;
    }

    private static CslNode redirectFromCallArgumentForHover(AcslContext context, CslNode node) {
        return redirectFromCallArgument(context, node);
    }
}
