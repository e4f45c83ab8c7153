/*
 * Produces hover text for the second identifier of a two-part qualified name `package.block` in
 * CSL code. getHoverInfo resolves the package to imported directories. Depending on whether the
 * name is a call and sits in a from item, it then shows an LLM relation's columns, table info,
 * block documentation, or block-or-constant documentation. The compile helpers gather same-named
 * blocks and constants across the directory's files and report a not-found or an ambiguity note
 * under the directory's header. getArgumentName and getBlockContext read the surrounding call
 * argument.
 */
package com.cynerix.treesitter.lab.hover;

import com.cynerix.treesitter.csl.CslNode;
import com.cynerix.treesitter.lab.autocomplete.AcslContext;
import com.cynerix.treesitter.lab.autocomplete.AcslLlmRelationSemantics;
import com.cynerix.treesitter.lab.autocomplete.QuerySemantics;
import com.cynerix.treesitter.lab.autocomplete.TreeNavigator;
import com.cynerix.treesitter.lab.ontology.OntoCslBlock;
import com.cynerix.treesitter.lab.ontology.OntoCslBlockResolver;
import com.cynerix.treesitter.lab.ontology.OntoCslConstant;
import com.cynerix.treesitter.lab.ontology.OntoCslHoverUtils;
import com.cynerix.treesitter.lab.ontology.OntoCslUtils;
import com.cynerix.treesitter.lab.ontology.OntoDirectory;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public class TsHoverRuleCslImportedBlock implements TsHoverRule {

    @Override
    public String getHoverInfo(AcslContext context, CslNode currentNode) {
        // Only the last identifier of a two-part qualident qualifies; its first part is the
        // package name.
        var path = getPath(currentNode);
        if (path == null) {
            return null;
        }
        // This rule steps aside when the local block rule's call-argument redirect finds a target
        // for this node.
        if (TsHoverRuleCslLocalBlock.redirectFromCallArgument(context, currentNode) != null) {
            return null;
        }

        // try to check that package not has errors
        if (TreeNavigator.navigate(currentNode,
                TreeNavigator.Words.UP,
                TreeNavigator.Words.UP,
                TreeNavigator.Words.childOfType("ERROR")
        ) != null) {
            return null;
        }

        // getPath guarantees exactly two identifiers, so getFirst is the package and getLast is
        // the block.
        var packageName = CslNode.getText(path.getFirst(), context.src);
        var blockName = CslNode.getText(path.getLast(), context.src);

        // Zero matching directories give no hover, several give an ambiguity listing, and only a
        // single directory goes further.
        var options = OntoCslBlockResolver.resolveImportedDirs(context, packageName);
        if (options.isEmpty()) {
            // unknown package
            return null;
        } else if (options.size() > 1) {
            return OntoCslHoverUtils.compileAmbiguousImport(context, options);
        } else {
            // Inside an argument named packages, a name that is neither a block nor a constant of
            // the package gives "Package not found"; a hit continues to the normal hover below.
            if ("packages".equals(getArgumentName(currentNode, context.src))) {
                // import package from table @xxx.yyy
                boolean found = !OntoCslBlockResolver.resolveQualifiedBlock(context, packageName, blockName).isEmpty()
                                || !OntoCslBlockResolver.resolveQualifiedConstants(context, packageName, blockName).isEmpty();
                if (!found) {
                    return "Package not found";
                }
            }
            // if we use CodeFamework AST then
            // we can be either in
            //
            // 1) call_expr
            //      left: from_item_table
            //               blockName
            //      right: name - block_run
            //            left: string_literal
            //                   some publication
            // 2) call_expr
            //   left: object_access_expr
            //             left: csl_CallExpr
            //                       left: csl_Identifier / blockName
            //                       right: csl_Argument
            //               right csl_Identifier / cte_name
            //
            // or if just plain call expr - we found a declared (inside an editable file) block variable
            // 3.1) call_expr - in right (if we follow order from the left)
            // 3.2) right: csl_declared_block_identifer - in left (into a join definition)
            //
            // or if we declared a block constant we can find field definition
            var callExpr = TreeNavigator.navigate(currentNode,
                    TreeNavigator.Words.UP,
                    TreeNavigator.Words.UP,
                    TreeNavigator.Words.assertType("csl_CallExpr")
            );
            boolean isCallContext = callExpr != null;
            var fromTable = TreeNavigator.findParentOfType(currentNode, "from_item_table");
            // A call inside a from_item_table is either an LLM relation source or a table-valued
            // call. An LLM source shows its derived columns and falls back to the block docs. A
            // table-valued call shows table info when that is available.
            if (isCallContext && fromTable != null) {
                if (AcslLlmRelationSemantics.isRelationSourceCall(fromTable, callExpr)) {
                    var llmBlocks = OntoCslBlockResolver.resolveQualifiedLlmRelationBlock(context, packageName, blockName);
                    var tableInfo = compileLlmRelationHover(context, llmBlocks, fromTable);
                    if (tableInfo != null) {
                        return tableInfo;
                    }
                    // options.getFirst() is the only directory at this point.
                    return compileBlockHover(context, options.getFirst(), blockName, false, true);
                }
                var tableInfo = TsHoverRuleTableFrom.getTableInfo(context, blockName, true);
                if (tableInfo != null) {
                    return tableInfo;
                }
            }


            if (isCallContext) {
                // it is scenario 1 or scenario 3
                return compileBlockHover(context, options.getFirst(), blockName, false, true);
            } else {
                // resolve either const or block
                // it is scenario 2 or scenario 4
                return compileBlockOrConstHover(context, options.getFirst(), blockName, false, true);
            }
        }
    }

    /**
     * Returns the two identifiers of a qualident when the node is its last child and the qualident
     * has exactly two identifiers; any other shape gives null. E.g. on block in `pkg.block` it
     * gives [pkg, block], while on pkg, or in `a.b.c`, it gives null.
     */
    public static List<CslNode> getPath(CslNode node) {
        if (!node.isType("csl_Identifier")) {
            return null;
        }
        if (!node.getParent().isType("csl_Qualident")) {
            return null;
        }
        if (!node.isLastInParent()) {
            return null;
        }
        var path = node.getParent().getChildrenByType("csl_Identifier");
        if (path.size() != 2) {
            return null;
        }
        return path;
    }

    /**
     * Unqualified form: a missing block reads as `__name__ not found` instead of "Package has no".
     */
    public static String compileBlockHover(AcslContext context, OntoDirectory dir, String blockName, boolean isPublicContext) {
        return compileBlockHover(context, dir, blockName, isPublicContext, false);
    }

    /**
     * In a public context a non-public name gives no hover. Exactly one block gives its
     * documentation under the directory header. None or several give the header plus a not-found
     * or ambiguity note, worded according to qualifiedBlockContext.
     */
    public static String compileBlockHover(
            AcslContext context,
            OntoDirectory dir,
            String blockName,
            boolean isPublicContext,
            boolean qualifiedBlockContext
    ) {
        if (isPublicContext && !OntoCslUtils.isPublic(blockName)) {
            return null;
        }
        var blocks = collectBlocks(context, dir, blockName);

        if (blocks.isEmpty()) {
            var dirPath = OntoCslHoverUtils.compileHoverForDir(context, dir);
            return qualifiedBlockContext
                    ? dirPath + "\n\nPackage has no __" + blockName + "__"
                    : dirPath + "\n\n__" + blockName + "__ not found";
        } else if (blocks.size() > 1) {
            return OntoCslHoverUtils.compileHoverForDir(context, dir) + "\n\nPackage has ambiguity __" + blockName + "__";
        } else {
            // compile block doc
            var dirPath = OntoCslHoverUtils.compileHoverForDir(context, dir);
            return OntoCslHoverUtils.compileBlockDocumentation(dirPath, blocks.getFirst());
        }
    }

    public static String compileBlockOrConstHover(AcslContext context, OntoDirectory dir, String blockName, boolean isPublicContext) {
        return compileBlockOrConstHover(context, dir, blockName, isPublicContext, false);
    }

    /**
     * Blocks are checked before constants, so a block hides a constant of the same name, and a
     * constant shows only when no block matches. Ambiguity is judged within each kind separately.
     */
    private static String compileBlockOrConstHover(
            AcslContext context,
            OntoDirectory dir,
            String blockName,
            boolean isPublicContext,
            boolean qualifiedBlockContext
    ) {
        if (isPublicContext && !OntoCslUtils.isPublic(blockName)) {
            return null;
        }
        var dirPath = OntoCslHoverUtils.compileHoverForDir(context, dir);
        var blocks = collectBlocks(context, dir, blockName);
        if (!blocks.isEmpty()) {
            if (blocks.size() > 1) {
                return dirPath + "\n\nPackage has ambiguity __" + blockName + "__";
            } else {
                return OntoCslHoverUtils.compileBlockDocumentation(dirPath, blocks.getFirst());
            }
        }
        var consts = collectConsts(context, dir, blockName);
        if (!consts.isEmpty()) {
            if (consts.size() > 1) {
                return dirPath + "\n\nPackage has ambiguity __" + blockName + "__";
            } else {
                return OntoCslHoverUtils.compileConstDocumentation(dirPath, consts.getFirst());
            }
        }

        return qualifiedBlockContext
                ? dirPath + "\n\nPackage has no __" + blockName + "__"
                : dirPath + "\n\n__" + blockName + "__ not found";
    }

    /**
     * Gathers blocks with exactly this name across the directory's files, skipping files the
     * context can't resolve. All names are equal here, and Stream.sorted is stable on ordered
     * streams, so the file order is kept.
     */
    static List<OntoCslBlock> collectBlocks(AcslContext context, OntoDirectory dir, String blockName) {
        return dir.files.stream().map(fn -> context.resolveFile(fn))
                .filter(f -> f != null)
                .flatMap(f -> f.getBlocks().stream())
                .filter(f -> blockName.equals(f.name))
                .sorted(Comparator.comparing(a -> a.name)) // sort to keep order
                .toList();
    }

    /**
     * Builds relation semantics for each candidate LLM block against the enclosing from_item.
     * Hover text appears only when exactly one build succeeds, titled "LLM", the name and any
     * non-blank alias, over its selected columns. Zero or several successes return null, so the
     * caller falls back to other output.
     */
    static String compileLlmRelationHover(
            AcslContext context,
            List<OntoCslBlockResolver.ResolvedBlock> blocks,
            CslNode fromTable
    ) {
        var fromItem = TreeNavigator.navigate(fromTable,
                TreeNavigator.Words.UP,
                TreeNavigator.Words.assertType("from_item")
        );
        if (fromItem == null) {
            return null;
        }

        List<QuerySemantics> relations = blocks.stream()
                .map(block -> AcslLlmRelationSemantics.build(context, block, fromItem))
                .filter(Objects::nonNull)
                .toList();
        if (relations.size() != 1) {
            return null;
        }

        var relation = relations.getFirst();
        var title = "LLM " + relation.getName();
        if (relation.getAlias() != null && !relation.getAlias().isBlank()) {
            title += " " + relation.getAlias();
        }
        return TsHoverRuleTableFrom.generateInfo(title, relation.selectedColumns);
    }

    /**
     * Variant that resolves the candidate blocks from a call-name node; a null node gives null.
     */
    static String compileLlmRelationHover(AcslContext context, CslNode callName, CslNode fromTable) {
        if (callName == null) {
            return null;
        }
        return compileLlmRelationHover(
                context,
                OntoCslBlockResolver.resolveLlmRelationCallName(context, callName, context.src),
                fromTable
        );
    }

    /**
     * Where a block reference appears: plain code, a test Run call, or a publication Run call.
     */
    public enum BlockContext {
        CODE,
        TEST_RUN,
        PUBLICATION_RUN
    }

    /**
     * Text of the name field of the nearest enclosing csl_Argument; null outside any argument.
     */
    public static String getArgumentName(CslNode node, String src) {
        var argNode = TreeNavigator.findParentOfType(node, "csl_Argument");
        if (argNode == null) {
            return null;
        }
        return TreeNavigator.navigateText(src, argNode,
                TreeNavigator.Words.childAtField("name")
        );
    }

    /**
     * check if we are in the test context or publication context
     *
     * @param node     - the current node
     * @param src      - the source text
     * @return - type preference
     */
    public static BlockContext getBlockContext(
            CslNode node,
            String src
    ) {
        // process
        // #> key:  run Run' top10_defects_bnx
        //                            ^^^^   ^
        var argNode = TreeNavigator.findParentOfType(node, "csl_Argument");
        // A missing argument, a missing enclosing call, or a right part other than Run each give
        // CODE; only `test Run` and `publication Run` give the run contexts.
        if (argNode == null) {
            // no arguments
            return BlockContext.CODE;
        }
        // test Run' xxx
        // publication Run' xxx
        var callExpr = TreeNavigator.findParentOfType(argNode, "csl_CallExpr");
        if (callExpr == null) {
            return BlockContext.CODE;
        }

        // The call's name field is a two-part expression: its left part holds test or publication,
        // and its right part must be exactly Run.
        String leftText = TreeNavigator.navigateText(src, callExpr,
                TreeNavigator.Words.childAtField("name"),
                TreeNavigator.Words.childAtField("left")
        );

        String rightText = TreeNavigator.navigateText(src, callExpr,
                TreeNavigator.Words.childAtField("name"),
                TreeNavigator.Words.childAtField("right")
        );

        if (!"Run".equals(rightText)) {
            return BlockContext.CODE;
        }

        if ("test".equals(leftText)) {
            return BlockContext.TEST_RUN;
        } else if ("publication".equals(leftText)) {
            return BlockContext.PUBLICATION_RUN;
        } else {
            return BlockContext.CODE;
        }
    }

    /**
     * Same gathering as collectBlocks, but over the constants declared in the directory's files.
     */
    private static List<OntoCslConstant> collectConsts(AcslContext context, OntoDirectory dir, String blockName) {
        return dir.files.stream().map(fn -> context.resolveFile(fn))
                .filter(f -> f != null)
                .flatMap(f -> f.getConstants().stream())
                .filter(f -> blockName.equals(f.name))
                .sorted(Comparator.comparing(a -> a.name)) // sort to keep order
                .toList();
    }

}
