/*
 * Rebuilds the block and attribute tree of an SMDL parse directly from the concrete syntax tree.
 * Every block is kept whatever its type, together with the nodes that lint rules report against.
 * from walks the root's direct blocks, and readBlock recurses into nested blocks, so the model
 * mirrors nesting to any depth. All lists are copied into unmodifiable ones. A source with no
 * top-level blocks gets the single shared EMPTY instance, which empty() also returns.
 */
package com.cynerix.treesitter.smdl.linter;

import com.cynerix.treesitter.csl.CslNode;
import com.cynerix.treesitter.csl.CslTextUtils;
import com.cynerix.treesitter.smdl.SmdlCstUtils;
import com.cynerix.treesitter.smdl.SmdlObjectValue;

import java.util.ArrayList;
import java.util.List;

/**
 * Source-span model used by SMDL lint rules.
 */
final class TsSmdlSourceModel {
    private static final TsSmdlSourceModel EMPTY = new TsSmdlSourceModel(List.of());

    private final List<Block> topLevelBlocks;

    private TsSmdlSourceModel(List<Block> topLevelBlocks) {
        this.topLevelBlocks = topLevelBlocks;
    }

    static TsSmdlSourceModel empty() {
        return EMPTY;
    }

    /**
     * src must be the text that root was parsed from, because every name and value is read through
     * getText(src).
     */
    static TsSmdlSourceModel from(CslNode root, String src) {
        var blocks = new ArrayList<Block>();
        for (CslNode block : SmdlCstUtils.directBlocks(root)) {
            blocks.add(readBlock(block, src));
        }

        return blocks.isEmpty() ? EMPTY : new TsSmdlSourceModel(List.copyOf(blocks));
    }

    List<Block> topLevelBlocks() {
        return topLevelBlocks;
    }

    /**
     * Attributes and nested blocks are gathered into two separate lists, so the Block does not
     * record how the two are interleaved in the source. Attributes without an identifier child are
     * dropped, because readAttribute returns null for them. The recursion goes as deep as the
     * blocks are nested.
     */
    private static Block readBlock(CslNode block, String src) {
        var header = SmdlCstUtils.readBlockHeader(block, src);
        var attributes = new ArrayList<Attribute>();
        var nestedBlocks = new ArrayList<Block>();

        for (CslNode attributeNode : SmdlCstUtils.directAttributes(block)) {
            var attribute = readAttribute(attributeNode, src);
            if (attribute != null) {
                attributes.add(attribute);
            }
        }

        for (CslNode nestedBlock : SmdlCstUtils.directBlocks(block)) {
            nestedBlocks.add(readBlock(nestedBlock, src));
        }

        return new Block(
            header.type(),
            header.name(),
            header.typeNode(),
            header.nameNode(),
            block,
            List.copyOf(attributes),
            List.copyOf(nestedBlocks)
        );
    }

    /**
     * value is the trimmed expression text passed through CslTextUtils.stripQuotes. Without an
     * expression child, value and valueNode are null but the attribute is still kept, and
     * SmdlObjectValue.read receives the null node. A missing identifier drops the attribute
     * entirely.
     */
    private static Attribute readAttribute(CslNode attribute, String src) {
        var nameNode = attribute.getFirstChildByType("identifier");
        if (nameNode == null) {
            return null;
        }

        var valueNode = attribute.getFirstChildByType("expression");
        var value = valueNode == null ? null : CslTextUtils.stripQuotes(valueNode.getText(src).trim());
        return new Attribute(
            nameNode.getText(src),
            value,
            nameNode,
            valueNode,
            SmdlObjectValue.read(valueNode, src)
        );
    }

    /**
     * type and name come from the block header and may lack their own nodes. nameNodeOrBlock and
     * typeNodeOrBlock fall back to the whole block node, so a rule has a node to report on even
     * when that part of the header is missing.
     */
    record Block(
        String type,
        String name,
        CslNode typeNode,
        CslNode nameNode,
        CslNode node,
        List<Attribute> attributes,
        List<Block> nestedBlocks
    ) {
        CslNode nameNodeOrBlock() {
            return nameNode == null ? node : nameNode;
        }

        CslNode typeNodeOrBlock() {
            return typeNode == null ? node : typeNode;
        }
    }

    record Attribute(
        String name,
        String value,
        CslNode nameNode,
        CslNode valueNode,
        SmdlObjectValue objectValue
    ) {
        /**
         * True only when the expression has a literal_value child that itself has a string_lit
         * child. A missing value node, or any other expression shape, gives false.
         */
        boolean hasStringValue() {
            if (valueNode == null) {
                return false;
            }

            var literal = valueNode.getFirstChildByType("literal_value");
            return literal != null && literal.getFirstChildByType("string_lit") != null;
        }

        /**
         * Plain string literals are accepted first. Failing that, the expression's template_expr
         * child must contain a quoted_template. A missing value node gives false.
         */
        boolean hasStringTemplateValue() {
            if (hasStringValue()) {
                return true;
            }

            var template = valueNode == null ? null : valueNode.getFirstChildByType("template_expr");
            return template != null && template.getFirstChildByType("quoted_template") != null;
        }
    }
}
