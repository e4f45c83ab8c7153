/*
 * Offers table-like names when the cursor is on a bare identifier that is not a FROM table name,
 * an alias or a dotted name. Candidates are the from-tables, earlier CTEs and aliased sub-queries
 * of the current query, then of each parent query in turn. The collected list is sorted by insert
 * text. Duplicates across scopes are kept.
 */
package com.cynerix.treesitter.lab.autocomplete;

import com.cynerix.treesitter.csl.CslNode;
import com.cynerix.treesitter.lab.autocomplete.AcslCompletionItem.Kind;
import com.cynerix.treesitter.lab.format.CslPrinter;
import com.cynerix.treesitter.lab.sql.SqlIdentifierKind;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import static com.cynerix.treesitter.lab.autocomplete.TreeNavigator.Words.UP;
import static com.cynerix.treesitter.lab.autocomplete.TreeNavigator.Words.assertType;
import static com.cynerix.treesitter.lab.autocomplete.TreeNavigator.Words.childOfType;
import static com.cynerix.treesitter.lab.autocomplete.TreeNavigator.Words.isField;

public class AcslRuleTableNameAnywhere implements AcslRule {

    @Override
    public List<AcslCompletionItem> getOptions(AcslContext context, CslNode node, int pos) {
        CslNode identifierNode = TreeNavigator.navigate(node, assertType("simple_identifier"), UP, assertType("object_identifier"));
        if (identifierNode == null) {
            return Collections.emptyList();
        }

        if (TreeNavigator.navigate(node, assertType("simple_identifier"), UP, assertType("object_identifier"), isField("table_name"), UP, assertType("from_item_table"), UP, assertType("from_item")) != null) {
            return Collections.emptyList();
        }

        // `select * from foobar f(|`

        if (TreeNavigator.navigate(node, assertType("simple_identifier"), UP, assertType("object_identifier"), UP, assertType("as_alias")) != null) {
            // An alias is being typed here, so no table names are offered.
            return Collections.emptyList();
        }

        // `select * from foo.bar.|
        if (TreeNavigator.navigate(node, assertType("simple_identifier"), UP, assertType("object_identifier"), childOfType("dotted_prefix")) != null) {
            // A dotted qualifier already names a schema or table, so the bare table names gathered
            // here would not fit.
            return Collections.emptyList();
        }

        final List<AcslCompletionItem> result = CslPrinter.al();

        QuerySemantics semantics = context.semantics;
        collectTables(context, semantics, result);

        // Natural String order, so the sort is case-sensitive: uppercase names sort before
        // lowercase ones.
        final Comparator<AcslCompletionItem> comparator = Comparator.comparing(AcslCompletionItem::insertText);
        result.sort(comparator);
        return result;
    }

    private static void collectTables(AcslContext context, QuerySemantics semantics, List<AcslCompletionItem> result) {
        for (AcslDboTable t : semantics.fromTables) {
            result.add(toCompletionItem(context, t));
        }
        // Only previousCte is used, so a CTE is suggested only where the semantics list it as
        // defined before this point.
        for (QuerySemantics cte : semantics.previousCte) {
            result.add(new AcslCompletionItem(cte.getName(), Kind.TABLE, "CTE"));
        }
        for (QuerySemantics subQuery : semantics.fromSubQueries) {
            // A sub-query without an alias has no name to type and is skipped.
            if (subQuery.getAlias() != null) {
                result.add(new AcslCompletionItem(subQuery.getAlias(), Kind.TABLE, "sub-query"));
            }
        }
        // Recurses outward so tables of enclosing queries are also offered inside a sub-query.
        if (semantics.getParentQuery() != null) {
            collectTables(context, semantics.getParentQuery(), result);
        }
    }

    public static AcslCompletionItem toCompletionItem(AcslContext context, AcslDboTable t) {
        // Only a real catalog table gets platform formatting such as quoting; an alias or CTE name
        // is inserted exactly as declared.
        String insertText = t.aliasTo() == null && !"CTE".equals(t.schema())
                ? context.platformSemantics.formatIdentifierForCompletion(t.name(), SqlIdentifierKind.TABLE)
                : t.name();

        return new AcslCompletionItem(
                insertText,
                t.name(),
                Kind.TABLE,
                t.aliasTo() == null ? t.getTablePrefix() : "alias");
    }

    /**
     * Unlike the overload above, it applies no platform formatting and always inserts the raw
     * name.
     */
    public static AcslCompletionItem toCompletionItem(AcslDboTable t) {
        return new AcslCompletionItem(
                t.name(),
                Kind.TABLE,
                t.aliasTo() == null ? t.getTablePrefix() : "alias");
    }

}
