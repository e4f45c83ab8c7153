/*
 * Produces hover text for a simple identifier that is one part of a dotted object name such as
 * a.b.c. The parts are collected in order, and the hovered part's position chooses the output: a
 * database with its schemas, a schema with its tables, or a table described through
 * TsHoverRuleTableFrom. An identifier outside any object identifier is looked up directly as a
 * table name. Database and schema listings are built from the context's available tables and
 * capped in length.
 */
package com.cynerix.treesitter.lab.hover;

import com.cynerix.treesitter.csl.CslNode;
import com.cynerix.treesitter.lab.autocomplete.AcslContext;
import com.cynerix.treesitter.lab.autocomplete.AcslDboTable;
import com.cynerix.treesitter.lab.autocomplete.TreeNavigator;
import com.cynerix.treesitter.lab.autocomplete.TsFqn;
import com.cynerix.treesitter.lab.autocomplete.TsFqn.IdentifierPart;

import java.util.ArrayList;
import java.util.List;

public class TsHoverRuleTable implements TsHoverRule {

    /**
     * This is the maximum number of names listed under a Schemas or Tables heading; any further
     * entries collapse into a single "- ..." line.
     */
    private static final int CHILD_LIST_LIMIT = 20;

    @Override
    public String getHoverInfo(AcslContext context, CslNode node) {
        if (TreeNavigator.navigate(node,
                TreeNavigator.Words.assertType("simple_identifier")) == null) {
            return null;
        }

        // The object identifier is the parent for the last part, or the grandparent through a
        // dotted_prefix for the leading parts.
        CslNode objectIdentifier = TreeNavigator.navigate(node,
                TreeNavigator.Words.assertType("simple_identifier"),
                TreeNavigator.Words.UP,
                TreeNavigator.Words.assertType("object_identifier"));
        if (objectIdentifier == null) {
            objectIdentifier = TreeNavigator.navigate(node,
                    TreeNavigator.Words.assertType("simple_identifier"),
                    TreeNavigator.Words.UP,
                    TreeNavigator.Words.assertType("dotted_prefix"),
                    TreeNavigator.Words.UP,
                    TreeNavigator.Words.assertType("object_identifier"));
        }
        if (objectIdentifier == null) {
            return TsHoverRuleTableFrom.getTableInfo(context, node.getText(context.src));
        }

        List<CslNode> parts = getIdentifierParts(objectIdentifier);
        // The index is -1 if the node is not among the collected parts; such a node ends up in the
        // whole-name table lookup at the bottom.
        int partIndex = parts.indexOf(node);
        // This is true only when the object identifier fills the table_name field of a
        // from_item_table.
        boolean fromTableName = TreeNavigator.navigate(objectIdentifier,
                TreeNavigator.Words.assertType("object_identifier"),
                TreeNavigator.Words.isField("table_name"),
                TreeNavigator.Words.UP,
                TreeNavigator.Words.assertType("from_item_table")) != null;

        // Example: hovering a in FROM a.b.c (three parts, index 0) describes database a. Hovering
        // a in FROM a.b (two parts, index 0) treats the connection database as the database and
        // describes schema a. Hovering b in a.b.c describes schema a.b.
        if (fromTableName && partIndex == 0 && parts.size() > 2) {
            return getDatabaseInfo(context, IdentifierPart.of(node, context.src));
        }

        // Without a connection database, a two-part from-table name skips the schema case and is
        // described as a whole table at the end.
        if (fromTableName && partIndex == 0 && parts.size() == 2 && context.connectionDb != null) {
            return getSchemaInfo(context, IdentifierPart.of(context.connectionDb),
                    IdentifierPart.of(node, context.src));
        }

        if (fromTableName && partIndex == 1 && parts.size() > 2) {
            return getSchemaInfo(context, IdentifierPart.of(parts.get(0), context.src),
                    IdentifierPart.of(node, context.src));
        }

        // Outside a from-table, a part that is not the last is looked up as a single-part table
        // name. For example, hovering a in a.b looks up table a.
        if (!fromTableName && partIndex >= 0 && partIndex < parts.size() - 1) {
            TsFqn tableName = new TsFqn(List.of(IdentifierPart.of(node, context.src)));
            return TsHoverRuleTableFrom.getTableInfo(context, tableName,
                    TsHoverRuleTableFrom.sourceDisplay(tableName));
        }

        TsFqn tableName = TsFqn.fromObjectIdentifier(objectIdentifier, context.src);
        return TsHoverRuleTableFrom.getTableInfo(context, tableName,
                TsHoverRuleTableFrom.sourceDisplay(tableName));
    }

    /**
     * A table belongs to the database either by the context's identifier matching or by exact text
     * equality. Null or blank schemas are dropped, and duplicates removed before sorting. An empty
     * result returns null, so no database hover appears.
     */
    private static String getDatabaseInfo(AcslContext context, IdentifierPart db) {
        List<String> schemas = context.getAvailableDbTables().stream()
                .filter(t -> context.identifierMatches(t.dataBase(), db) || db.text().equals(t.dataBase()))
                .map(AcslDboTable::schema)
                .filter(s -> s != null && !s.isBlank())
                .distinct()
                .sorted()
                .toList();
        if (schemas.isEmpty()) {
            return null;
        }
        return "**database** %s\n%s".formatted(db.text(), formatChildList("Schemas", schemas));
    }

    /**
     * Both database and schema use the same two-way match. Table names are deduplicated and
     * sorted, and an empty result returns null.
     */
    private static String getSchemaInfo(AcslContext context, IdentifierPart db, IdentifierPart schema) {
        List<String> tables = context.getAvailableDbTables().stream()
                .filter(t -> context.identifierMatches(t.dataBase(), db) || db.text().equals(t.dataBase()))
                .filter(t -> context.identifierMatches(t.schema(), schema) || schema.text().equals(t.schema()))
                .map(AcslDboTable::name)
                .filter(s -> s != null && !s.isBlank())
                .distinct()
                .sorted()
                .toList();
        if (tables.isEmpty()) {
            return null;
        }
        return "**schema** %s.%s\n%s".formatted(
                db.text(), schema.text(), formatChildList("Tables", tables));
    }

    /**
     * Example: 25 tables give "Tables:" followed by 20 "- name" lines and one "- ..." line.
     */
    private static String formatChildList(String label, List<String> children) {
        StringBuilder result = new StringBuilder(label).append(":");
        children.stream().limit(CHILD_LIST_LIMIT)
                .forEach(child -> result.append("\n- ").append(child));
        if (children.size() > CHILD_LIST_LIMIT) {
            result.append("\n- ...");
        }
        return result.toString();
    }

    /**
     * Prefix parts are taken in child order, and the object identifier's own simple identifier is
     * appended last as the leaf. This makes the list order a, b, c for a.b.c.
     */
    private static List<CslNode> getIdentifierParts(CslNode identifier) {
        List<CslNode> result = new ArrayList<>();
        for (CslNode child : identifier.getAllChildren()) {
            if (child.isType("dotted_prefix")) {
                CslNode part = child.getFirstChildByType("simple_identifier");
                if (part != null) {
                    result.add(part);
                }
            }
        }
        CslNode leaf = identifier.getFirstChildByType("simple_identifier");
        if (leaf != null) {
            result.add(leaf);
        }
        return result;
    }
}
