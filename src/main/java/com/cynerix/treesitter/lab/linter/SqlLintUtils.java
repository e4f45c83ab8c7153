package com.cynerix.treesitter.lab.linter;

import com.cynerix.treesitter.csl.CslNode;
import com.cynerix.treesitter.jni.TSRange;
import com.cynerix.treesitter.lab.autocomplete.TreeNavigator;
import com.cynerix.treesitter.lab.autocomplete.TsFqn;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

/**
 * Tree and text helpers shared by the SQL style rules.
 */
final class SqlLintUtils {

    private SqlLintUtils() {
    }

    /**
     * From the start of first to the end of last.
     */
    static TSRange range(CslNode first, CslNode last) {
        return new TSRange(first.getStartPoint(), last.getEndPoint(), first.getStartByte(), last.getEndByte());
    }

    /**
     * From the end of before to the start of after: the gap between two nodes.
     */
    static TSRange between(CslNode before, CslNode after) {
        return new TSRange(before.getEndPoint(), after.getStartPoint(), before.getEndByte(), after.getStartByte());
    }

    /**
     * From the end of before to the end of last: what follows before, up to and including last.
     */
    static TSRange afterUpTo(CslNode before, CslNode last) {
        return new TSRange(before.getEndPoint(), last.getEndPoint(), before.getEndByte(), last.getEndByte());
    }

    /**
     * From the start of first to the start of next: first and what follows it up to next.
     */
    static TSRange upTo(CslNode first, CslNode next) {
        return new TSRange(first.getStartPoint(), next.getStartPoint(), first.getStartByte(), next.getStartByte());
    }

    /**
     * The empty range just before node, where text is inserted.
     */
    static TSRange before(CslNode node) {
        return new TSRange(node.getStartPoint(), node.getStartPoint(), node.getStartByte(), node.getStartByte());
    }

    /**
     * The empty range just after node, where text is inserted.
     */
    static TSRange after(CslNode node) {
        return new TSRange(node.getEndPoint(), node.getEndPoint(), node.getEndByte(), node.getEndByte());
    }

    static boolean hasChild(CslNode node, String... types) {
        for (String type : types) {
            if (node.getFirstChildByType(type) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Children that are neither keywords nor punctuation, e.g. the expressions of a GROUP BY clause.
     */
    static List<CslNode> namedChildren(CslNode node) {
        List<CslNode> result = new ArrayList<>();
        for (CslNode child : node.getAllChildren()) {
            if (!child.getType().startsWith("kw_") && Character.isLetter(child.getType().charAt(0))) {
                result.add(child);
            }
        }
        return result;
    }

    /**
     * The value expression of a select list element, without its alias.
     */
    @Nullable
    static CslNode elementExpression(CslNode selectListElement) {
        return namedChildren(selectListElement).stream().filter(c -> !c.isType("as_alias")).findFirst().orElse(null);
    }

    /**
     * An identifier as compared by the rules: a quoted one by its text without quotes, a bare one in lower case.
     */
    static String identifierKey(CslNode identifier, String src) {
        TsFqn.IdentifierPart part = TsFqn.IdentifierPart.of(identifier, src);
        return part.quoted() ? part.text() : part.text().toLowerCase(Locale.ROOT);
    }

    /**
     * The name a FROM item is referred to by: its alias, else the last part of its table name; null when it has
     * neither (a join, an unaliased sub-query).
     */
    @Nullable
    static CslNode referenceName(CslNode fromItem) {
        CslNode table = fromItem.getFirstChildByType("from_item_table");
        CslNode owner = table != null ? table : fromItem;
        CslNode alias = owner.getFirstChildByType("as_alias");
        if (alias != null) {
            return alias.getField("alias_name");
        }
        CslNode tableName = table == null ? null : table.getField("table_name");
        return tableName == null ? null : tableName.getFirstChildByType("simple_identifier");
    }

    /**
     * The table references of a FROM clause in source order, joins flattened.
     */
    static List<CslNode> tableItems(CslNode fromClause) {
        List<CslNode> result = new ArrayList<>();
        for (CslNode item : fromClause.getChildrenByType("from_item")) {
            addTableItems(item, result);
        }
        return result;
    }

    private static void addTableItems(CslNode fromItem, List<CslNode> result) {
        CslNode join = fromItem.getFirstChildByType("from_item_join");
        if (join != null) {
            for (CslNode side : join.getChildrenByType("from_item")) {
                addTableItems(side, result);
            }
            return;
        }
        CslNode nested = fromItem.getFirstChildByType("from_item");
        if (nested != null) {
            addTableItems(nested, result);
        } else {
            result.add(fromItem);
        }
    }

    /**
     * A keyword to insert, in the letter case of a keyword already written beside it.
     */
    static String keywordLike(CslNode keyword, String src, String insertion) {
        String text = keyword.getText(src);
        return text.equals(text.toLowerCase(Locale.ROOT))
            ? insertion.toLowerCase(Locale.ROOT)
            : insertion.toUpperCase(Locale.ROOT);
    }

    /**
     * A keyword to insert, in the letter case of the SELECT of the query around node (upper case without one).
     */
    static String keywordOfQuery(CslNode node, String src, String insertion) {
        CslNode select = TreeNavigator.navigate(TreeNavigator.findParentOfType(node, "select_expr"),
            TreeNavigator.Words.childOfType("kw_select"));
        return select == null ? insertion.toUpperCase(Locale.ROOT) : keywordLike(select, src, insertion);
    }
}
