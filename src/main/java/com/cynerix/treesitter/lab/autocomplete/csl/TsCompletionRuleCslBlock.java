/*
 * Offers block, constant and LLM parameter completions at an identifier, filtered by where it
 * sits: code, test run or publication run context, hook arguments that take only void blocks, and
 * SQL expression or relation positions. An unqualified identifier gets the parameters of the
 * enclosing LLM block plus the scope's blocks and constants, minus the block being edited. A
 * qualified name with exactly two identifiers gets the public blocks and constants of the package
 * named by the first. Each collector filters, builds documented items, sorts them
 * case-insensitively by insert text and appends them, so the result holds the groups in call
 * order, each group sorted. collectBlocksWithImport applies the same filters to asset files and
 * attaches one import action.
 */
package com.cynerix.treesitter.lab.autocomplete.csl;

import com.cynerix.treesitter.csl.CslNode;
import com.cynerix.treesitter.lab.autocomplete.AcslCompletionItem;
import com.cynerix.treesitter.lab.autocomplete.AcslContext;
import com.cynerix.treesitter.lab.autocomplete.AcslImportAction;
import com.cynerix.treesitter.lab.autocomplete.AcslRule;
import com.cynerix.treesitter.lab.autocomplete.TreeNavigator;
import com.cynerix.treesitter.lab.hover.TsHoverRuleCslImportedBlock;
import com.cynerix.treesitter.lab.hover.TsHoverRuleCslLlmParameter;
import com.cynerix.treesitter.lab.ontology.OntoAssetFile;
import com.cynerix.treesitter.lab.ontology.OntoCslBlock;
import com.cynerix.treesitter.lab.ontology.OntoCslBlockResolver;
import com.cynerix.treesitter.lab.ontology.OntoCslConstant;
import com.cynerix.treesitter.lab.ontology.OntoCslHoverUtils;
import com.cynerix.treesitter.lab.ontology.OntoCslUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

public class TsCompletionRuleCslBlock implements AcslRule {
    /**
     * When the enclosing argument has one of these names, voidOnly is set and only blocks whose
     * return type is void are offered.
     */
    private static final Set<String> VOID_HOOK_ARGS = Set.of(
            "postOp",
            "beforeAll",
            "beforeEach",
            "afterEach",
            "afterAll"
    );

    @Override
    public List<AcslCompletionItem> getOptions(AcslContext context, CslNode node, int pos) {
        if (context.thisFile == null) {
            return null;
        }
        if (!node.isType("csl_Identifier")) {
            return null;
        }
        if (node.getParent().isType("csl_ImportAlias")) {
            return null;
        }

        // If a child of type ERROR is found two levels above the identifier, the tree around it
        // holds a syntax error and nothing is offered.
        var inError = TreeNavigator.navigate(node,
                TreeNavigator.Words.UP,
                TreeNavigator.Words.UP,
                TreeNavigator.Words.childOfType("ERROR")
        );
        if (inError != null) {
            return null;
        }

        // An identifier directly inside a source, test or macro block header gets no completions.
        if (node.getParent().isType("csl_SrcBlock_header") ||
                node.getParent().isType("csl_TestBlock_header") ||
                node.getParent().isType("csl_MacroBlock_header")) {
            return null;
        }

        // An identifier in the name field of an argument gets no completions, only an argument's
        // value does.
        var inArgumentName = TreeNavigator.navigate(node,
                TreeNavigator.Words.isField("name"),
                TreeNavigator.Words.UP,
                TreeNavigator.Words.assertType("csl_Argument")
        );
        if (inArgumentName != null) {
            return null;
        }

        var blockContext = TsHoverRuleCslImportedBlock.getBlockContext(node, context.src);
        var argName = TsHoverRuleCslImportedBlock.getArgumentName(node, context.src);
        var voidOnly = argName != null && VOID_HOOK_ARGS.contains(argName);

        // In code context an argument value outside an LLM prompt body gets an empty list, unless
        // the argument is a void hook.
        if (blockContext == TsHoverRuleCslImportedBlock.BlockContext.CODE &&
                TreeNavigator.findParentOfType(node, "csl_Argument") != null &&
                !TreeNavigator.isInsideLlmPromptBody(node, context.src) &&
                !voidOnly) {
            return List.of();
        }

        // Runs after the check above, so in code context a "packages" argument outside a prompt
        // body has already returned an empty list; null is reached only in other cases.
        if ("packages".equals(argName)) {
            return null;
        }

        // The SQL expression flag removes void blocks in code context, unless the relation flag is
        // also set; the relation flag then calls for blocks that can act as a relation.
        var inSqlContext = TreeNavigator.findParentOfType(node, "select_expr") != null;
        var inSqlRelationContext = TreeNavigator.findParentOfType(node, "from_item_table") != null;
        var currentBlockStart = currentBlockStart(node);

        var result = new ArrayList<AcslCompletionItem>();
        // An identifier that is not part of a qualified name gets only what the current scope
        // offers.
        if (!node.getParent().isType("csl_Qualident")) {
            // In a test run context only public blocks are offered; constants are added only in
            // code context.
            var publicOnly = blockContext == TsHoverRuleCslImportedBlock.BlockContext.TEST_RUN;
            collectCurrentLlmParameters(result, context, node);
            collectResolvedBlocks(result,
                    OntoCslBlockResolver.currentScopeBlocks(context),
                    publicOnly, blockContext, voidOnly, inSqlContext, inSqlRelationContext, currentBlockStart, context);
            collectConstants(result,
                    OntoCslBlockResolver.currentScopeConstants(context),
                    publicOnly, blockContext, voidOnly, context);
            return result;
        }

        // In a qualified name only its last identifier gets completions.
        if (!node.isLastInParent()) {
            return null;
        }

        var identifiers = node.getParent().getChildrenByType("csl_Identifier");
        // Exactly a package and a member are handled; longer or shorter qualified names get null.
        if (identifiers.size() != 2) {
            return null;
        }

        var packageName = CslNode.getText(identifiers.getFirst(), context.src);
        // Blocks of an imported package are always filtered to public ones; the current block
        // cannot match here, as isCurrentBlock needs the same file.
        collectResolvedBlocks(result,
                OntoCslBlockResolver.importedPackageBlocks(context, packageName),
                true, blockContext, voidOnly, inSqlContext, inSqlRelationContext, currentBlockStart, context);
        collectConstants(result,
                OntoCslBlockResolver.importedPackageConstants(context, packageName),
                true, blockContext, voidOnly, context);
        return result;
    }

    /**
     * Nothing is added outside an LLM block. Each parameter field becomes a constant-kind item,
     * and the block's name goes into the details when the header has one.
     */
    private static void collectCurrentLlmParameters(List<AcslCompletionItem> result, AcslContext context, CslNode node) {
        var header = TsHoverRuleCslLlmParameter.getCurrentLlmBlockHeader(context.src, node);
        if (header == null) {
            return;
        }

        var blockName = TreeNavigator.navigateText(context.src, header, TreeNavigator.Words.childAtField("name"));
        result.addAll(header.getAllFields("parameter").stream()
                .map(parameter -> CslNode.getText(parameter, context.src))
                .map(parameterName -> new AcslCompletionItem(
                        parameterName,
                        AcslCompletionItem.Kind.CSL_CONSTANT,
                        parameterDetails(parameterName, blockName)
                ))
                .sorted(Comparator.comparing(AcslCompletionItem::insertText, String.CASE_INSENSITIVE_ORDER))
                .toList());
    }

    /**
     * Example: parameter "topic" in block "summarize" gives "parameter topic of summarize"; with
     * no block name, "parameter topic".
     */
    private static String parameterDetails(String parameterName, String blockName) {
        if (blockName == null) {
            return "parameter " + parameterName;
        }

        return "parameter " + parameterName + " of " + blockName;
    }

    private static void collectResolvedBlocks(List<AcslCompletionItem> result,
                                              List<OntoCslBlockResolver.ResolvedBlock> blocks,
                                              boolean publicOnly,
                                              TsHoverRuleCslImportedBlock.BlockContext blockContext,
                                              boolean voidOnly,
                                              boolean inSqlContext,
                                              boolean inSqlRelationContext,
                                              int currentBlockStart,
                                              AcslContext context) {
        // Filters run in order: drop the block being edited, drop non-public ones when required,
        // then check the block context and the SQL relation rule.
        result.addAll(blocks.stream()
                .filter(resolved -> !isCurrentBlock(context, resolved, currentBlockStart))
                .filter(resolved -> !publicOnly || OntoCslUtils.isPublic(resolved.block().name))
                .filter(resolved -> matchesBlockContext(resolved.block(), blockContext, voidOnly, inSqlContext, inSqlRelationContext))
                .filter(resolved -> matchesSqlRelationContext(context, resolved, inSqlRelationContext))
                .map(resolved -> {
                    var block = resolved.block();
                    var dirPath = OntoCslHoverUtils.compileDirPath(context, resolved.file());
                    return newBlockItem(block, blockContext, voidOnly)
                            .withDocumentation(OntoCslHoverUtils.compileBlockDocumentation(dirPath, block));
                })
                .sorted(Comparator.comparing(AcslCompletionItem::insertText, String.CASE_INSENSITIVE_ORDER))
                .toList());
    }

    /**
     * Same filtering as collectResolvedBlocks except the current-block exclusion; each block is
     * wrapped with its file so the relation check sees the same data. Every item, constants
     * included, carries the shared import action.
     */
    static void collectBlocksWithImport(List<AcslCompletionItem> result,
                                        List<OntoAssetFile> files,
                                        boolean publicOnly,
                                        TsHoverRuleCslImportedBlock.BlockContext blockContext,
                                        boolean voidOnly,
                                        boolean inSqlContext,
                                        boolean inSqlRelationContext,
                                        AcslContext context,
                                        AcslImportAction importAction) {
        result.addAll(files.stream()
                .flatMap(file -> {
                    var dirPath = OntoCslHoverUtils.compileDirPath(context, file);
                    return file.getBlocks().stream()
                            .filter(block -> !publicOnly || OntoCslUtils.isPublic(block.name))
                            .filter(block -> matchesBlockContext(block, blockContext, voidOnly, inSqlContext, inSqlRelationContext))
                            .filter(block -> matchesSqlRelationContext(context, new OntoCslBlockResolver.ResolvedBlock(block, file), inSqlRelationContext))
                            .map(block -> newBlockItem(block, blockContext, voidOnly)
                                    .withDocumentation(OntoCslHoverUtils.compileBlockDocumentation(dirPath, block))
                                    .withImportAction(importAction));
                })
                .sorted(Comparator.comparing(AcslCompletionItem::insertText, String.CASE_INSENSITIVE_ORDER))
                .toList());

        // Constants follow the same rule as collectConstants: only in code context and never for
        // void hook arguments.
        if (!voidOnly && blockContext == TsHoverRuleCslImportedBlock.BlockContext.CODE) {
            result.addAll(files.stream()
                    .flatMap(file -> {
                        var dirPath = OntoCslHoverUtils.compileDirPath(context, file);
                        return file.getConstants().stream()
                                .filter(constant -> !publicOnly || OntoCslUtils.isPublic(constant.name))
                                .map(constant -> new AcslCompletionItem(
                                        constant.name,
                                        AcslCompletionItem.Kind.CSL_CONSTANT,
                                        "constant " + constant.name + " = " + constant.stringValue
                                ).withDocumentation(OntoCslHoverUtils.compileConstDocumentation(dirPath, constant))
                                        .withImportAction(importAction));
                    })
                    .sorted(Comparator.comparing(AcslCompletionItem::insertText, String.CASE_INSENSITIVE_ORDER))
                    .toList());
        }
    }

    /**
     * Returns -1 outside any source, test or macro block; otherwise half the start byte, e.g. byte
     * 200 gives 100, the value compared with a block's srcPosition in isCurrentBlock.
     */
    private static int currentBlockStart(CslNode node) {
        var block = TreeNavigator.findParentOfType(node,
                "csl_SrcBlock",
                "csl_TestBlock",
                "csl_MacroBlock"
        );
        return block == null ? -1 : block.getStartByte() / 2;
    }

    /**
     * True only inside a block, for a block resolved from a file whose id matches the current
     * file's catalog id and whose srcPosition equals that start, so same-named blocks elsewhere
     * stay offered.
     */
    private static boolean isCurrentBlock(AcslContext context,
                                          OntoCslBlockResolver.ResolvedBlock resolved,
                                          int currentBlockStart) {
        return currentBlockStart >= 0
                && context.thisFile != null
                && resolved.file() != null
                && context.thisFile.getCatalogEnitiyId().equals(resolved.fileId())
                && resolved.block().srcPosition == currentBlockStart;
    }

    private static void collectConstants(List<AcslCompletionItem> result,
                                         List<OntoCslBlockResolver.ResolvedConstant> constants,
                                         boolean publicOnly,
                                         TsHoverRuleCslImportedBlock.BlockContext blockContext,
                                         boolean voidOnly,
                                         AcslContext context) {
        // Constants are skipped for void hook arguments and outside code context.
        if (voidOnly || blockContext != TsHoverRuleCslImportedBlock.BlockContext.CODE) {
            return;
        }

        result.addAll(constants.stream()
                .filter(resolved -> !publicOnly || OntoCslUtils.isPublic(resolved.constant().name))
                .map(resolved -> {
                    var constant = resolved.constant();
                    var dirPath = OntoCslHoverUtils.compileDirPath(context, resolved.file());
                    return new AcslCompletionItem(
                            constant.name,
                            AcslCompletionItem.Kind.CSL_CONSTANT,
                            "constant " + constant.name + " = " + constant.stringValue
                    ).withDocumentation(OntoCslHoverUtils.compileConstDocumentation(dirPath, constant));
                })
                .sorted(Comparator.comparing(AcslCompletionItem::insertText, String.CASE_INSENSITIVE_ORDER))
                .toList());
    }

    /**
     * voidOnly takes precedence over the context: only blocks with a void return type (compared
     * case-insensitively) pass. In code context tests and file publications are excluded, and
     * inside a SQL expression a void block passes only when the relation flag is also set.
     */
    private static boolean matchesBlockContext(OntoCslBlock block,
                                               TsHoverRuleCslImportedBlock.BlockContext blockContext,
                                               boolean voidOnly,
                                               boolean inSqlContext,
                                               boolean inSqlRelationContext) {
        if (voidOnly) {
            return "void".equalsIgnoreCase(block.returnType);
        }

        return switch (blockContext) {
            case TEST_RUN -> block.isTest;
            case PUBLICATION_RUN -> block.isPublication;
            case CODE -> !block.isTest
                    && !block.isFilePublication
                    && (!inSqlContext || inSqlRelationContext || !"void".equalsIgnoreCase(block.returnType));
        };
    }

    private static boolean matchesSqlRelationContext(AcslContext context,
                                                     OntoCslBlockResolver.ResolvedBlock resolved,
                                                     boolean inSqlRelationContext) {
        // Outside a relation position every block passes; inside one an LLM block must be relation
        // capable and any other block must not return void.
        if (!inSqlRelationContext) {
            return true;
        }

        var block = resolved.block();
        if (block.isLlm()) {
            return OntoCslBlockResolver.isRelationCapableLlmBlock(context, resolved);
        }

        return !"void".equalsIgnoreCase(block.returnType);
    }

    /**
     * The label shows the parameters, e.g. "load(a, b)". Outside code context or for void hooks
     * the bare name is inserted; in code a block without parameters inserts "load()", and one with
     * parameters inserts "load($0)" as a snippet, with the cursor placed between the parentheses.
     */
    private static AcslCompletionItem newBlockItem(OntoCslBlock block,
                                                   TsHoverRuleCslImportedBlock.BlockContext blockContext,
                                                   boolean voidOnly) {
        var label = block.name + "(" + String.join(", ", block.parameters) + ")";
        var details = "block " + block.name;
        if (blockContext != TsHoverRuleCslImportedBlock.BlockContext.CODE || voidOnly) {
            return new AcslCompletionItem(block.name, label, blockKind(block), details);
        }

        if (block.parameters.isEmpty()) {
            return new AcslCompletionItem(
                    block.name + "()",
                    label,
                    blockKind(block),
                    details
            );
        }

        return new AcslCompletionItem(
                block.name + "($0)",
                label,
                blockKind(block),
                details
        ).withSnippet();
    }

    /**
     * A block flagged both as test and as publication counts as a test block.
     */
    private static AcslCompletionItem.Kind blockKind(OntoCslBlock block) {
        if (block.isTest) {
            return AcslCompletionItem.Kind.CSL_TEST_BLOCK;
        }
        if (block.isPublication) {
            return AcslCompletionItem.Kind.CSL_PUBLICATION_BLOCK;
        }
        return AcslCompletionItem.Kind.CSL_BLOCK;
    }
}
