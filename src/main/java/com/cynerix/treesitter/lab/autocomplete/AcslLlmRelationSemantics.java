/*
 * Recognizes a FROM item whose table name is a CSL call expression naming an LLM block, and builds
 * a QuerySemantics of kind LLM for it. The first build finds the call, asks OntoCslBlockResolver
 * for candidate blocks, and accepts the result only when exactly one block yields semantics. The
 * second build checks that the block can act as a relation, applies any alias from the FROM item,
 * and copies the block's schema columns in order as LLM_SCHEMA columns with their file and source
 * position.
 */
package com.cynerix.treesitter.lab.autocomplete;

import com.cynerix.treesitter.csl.CslNode;
import com.cynerix.treesitter.lab.ontology.OntoCslBlock;
import com.cynerix.treesitter.lab.ontology.OntoCslBlockResolver;
import com.cynerix.treesitter.lab.ontology.OntoCslSchemaColumn;

import java.util.List;
import java.util.Objects;

public final class AcslLlmRelationSemantics
{
    public static final String LLM_RELATION = "LLM";

    private AcslLlmRelationSemantics() {}

    /**
     * Returns null when there is no single from_item_table, no call expression, or not exactly one
     * relation.
     */
    public static QuerySemantics build(AcslContext context, CslNode fromItem) {
        CslNode fromTable = TreeNavigator.navigate(
                fromItem,
                TreeNavigator.Words.theOnlyChildOfType("from_item_table")
        );
        if(fromTable == null) {
            return null;
        }
        CslNode callExpr = findRelationCall(fromTable);
        if(callExpr == null) {
            return null;
        }
        // Each candidate goes through the second build, and those that are not relation-capable
        // come back null and are dropped.
        List<QuerySemantics> foundRelations = OntoCslBlockResolver.resolveLlmRelationCallName(
                        context,
                        callExpr.getField("name"),
                        context.src
                )
                .stream()
                .map(resolved -> build(context, resolved, fromItem))
                .filter(Objects::nonNull)
                .toList();
        // Several matching blocks are treated as ambiguous and give null rather than the first
        // one.
        if(foundRelations.size() != 1) {
            return null;
        }
        return foundRelations.getFirst();
    }

    public static QuerySemantics build(
            AcslContext context,
            OntoCslBlockResolver.ResolvedBlock foundBlock,
            CslNode fromItem
    ) {
        // Any null argument, a node that is not a from_item, or a block that cannot act as a
        // relation gives null.
        if(context == null
                || foundBlock == null
                || fromItem == null
                || !fromItem.isType("from_item")
                || !OntoCslBlockResolver.isRelationCapableLlmBlock(context, foundBlock)) {
            return null;
        }

        OntoCslBlock block = foundBlock.block();
        QuerySemantics result = new QuerySemantics(LLM_RELATION, fromItem);
        result.setName(block.name);
        // The alias must be a simple_identifier under the table's as_alias, and a blank alias is
        // ignored.
        CslNode aliasNode = TreeNavigator.navigate(
                fromItem,
                TreeNavigator.Words.theOnlyChildOfType("from_item_table"),
                TreeNavigator.Words.theOnlyChildOfType("as_alias"),
                TreeNavigator.Words.childAtField("alias_name"),
                TreeNavigator.Words.assertType("simple_identifier")
        );
        if(aliasNode != null) {
            String alias = CslNode.getText(aliasNode, context.src);
            if(!alias.isBlank()) {
                result.setAlias(alias);
            }
        }

        // Positions follow schema order from 0, so three schema columns get positions 0, 1 and 2.
        int position = 0;
        for(OntoCslSchemaColumn column : block.schemaColumns) {
            result.selectedColumns.add(new AcslDboColumn(
                    null,
                    column.name(),
                    null,
                    null,
                    result,
                    column.type(),
                    column.description(),
                    null,
                    position++,
                    AcslDboColumn.IdentifierSemantics.LLM_SCHEMA,
                    foundBlock.fileId(),
                    column.srcPosition()
            ));
        }
        return result;
    }

    /**
     * The table_name must be an object_identifier wrapping a single csl_inject_SimpleExpr, then a
     * csl_Expr whose expr field is a csl_CallExpr. Callers treat a null result as no relation
     * call.
     */
    public static CslNode findRelationCall(CslNode fromTable) {
        return TreeNavigator.navigate(
                fromTable,
                TreeNavigator.Words.childAtField("table_name"),
                TreeNavigator.Words.assertType("object_identifier"),
                TreeNavigator.Words.theOnlyChildOfType("csl_inject_SimpleExpr"),
                TreeNavigator.Words.theOnlyChildOfType("csl_Expr"),
                TreeNavigator.Words.childAtField("expr"),
                TreeNavigator.Words.assertType("csl_CallExpr")
        );
    }

    /**
     * True only when callExpr equals the call found at that path; a null call gives false.
     */
    public static boolean isRelationSourceCall(CslNode fromTable, CslNode callExpr) {
        return callExpr != null && callExpr.equals(findRelationCall(fromTable));
    }
}
