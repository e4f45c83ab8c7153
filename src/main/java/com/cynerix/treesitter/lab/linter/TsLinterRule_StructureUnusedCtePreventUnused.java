/*
 * Finds CTEs that nothing in their statement reads and offers to delete them. getReports checks
 * that the cte_entry sits directly in a with_clause that has a grandparent. It then has
 * isReferenced search that grandparent's subtree for a matching table name. Only when nothing
 * matches does it build one report on the CTE name, whose fix replaces the removalRange span with
 * an empty string.
 */
package com.cynerix.treesitter.lab.linter;

import com.cynerix.treesitter.csl.CslNode;
import com.cynerix.treesitter.jni.TSRange;

import java.util.List;

import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

/**
 * A CTE that no table reference of its statement names. The fix removes it (the WITH clause with its last CTE).
 */
@SuperBuilder(toBuilder = true)
@NoArgsConstructor
public class TsLinterRule_StructureUnusedCtePreventUnused extends TsLinterRule {

    @Override
    public List<TsLinterReport> getReports(CslNode node, String src) {
        CslNode with = node.getParent();
        CslNode name = node.getFirstChildByType("simple_identifier");
        // Any other node, or a clause with no grandparent above it, gives null rather than an
        // empty list.
        if (!node.isType("cte_entry") || with == null || !with.isType("with_clause") || name == null
            || with.getParent() == null || with.getParent().getParent() == null) {
            return null;
        }
        // The CTE is visible in the rest of its WITH clause and in the query the clause belongs to, set operations
        // included; that query is the container of the select_expr holding the clause.
        if (isReferenced(with.getParent().getParent(), node, SqlLintUtils.identifierKey(name, src), src)) {
            return null;
        }
        return List.of(new TsLinterReport(this, "CTE '" + name.getText(src) + "' is not used", name,
            new TsLinterFix("Remove unused CTE", removalRange(with, node), "")));
    }

    /**
     * A lone CTE takes the whole WITH clause with it, up to the next sibling in the parent or
     * alone when the clause is last. Otherwise the CTE goes up to the next CTE, or for the last
     * one from after its predecessor: dropping c from a, b, c starts after b.
     */
    private static TSRange removalRange(CslNode with, CslNode cte) {
        List<CslNode> ctes = with.getChildrenByType("cte_entry");
        int index = ctes.indexOf(cte);
        if (ctes.size() == 1) {
            List<CslNode> siblings = with.getParent().getAllChildren();
            int at = siblings.indexOf(with);
            return at + 1 < siblings.size() ? SqlLintUtils.upTo(with, siblings.get(at + 1)) : SqlLintUtils.range(with, with);
        }
        return index + 1 < ctes.size()
            ? SqlLintUtils.upTo(cte, ctes.get(index + 1))
            : SqlLintUtils.afterUpTo(ctes.get(index - 1), cte);
    }

    /**
     * Depth-first, stopping at the first hit. The CTE's own subtree is never entered, so a name
     * read only inside its own body still counts as unused, and a table name with a dotted_prefix
     * such as s.t never matches.
     */
    private static boolean isReferenced(CslNode node, CslNode cte, String name, String src) {
        if (node == cte) {
            return false;
        }
        if (node.isType("from_item_table")) {
            CslNode table = node.getField("table_name");
            if (table != null && table.getFirstChildByType("dotted_prefix") == null
                && table.getFirstChildByType("simple_identifier") != null
                && SqlLintUtils.identifierKey(table.getFirstChildByType("simple_identifier"), src).equals(name)) {
                return true;
            }
        }
        for (CslNode child : node.getAllChildren()) {
            if (isReferenced(child, cte, name, src)) {
                return true;
            }
        }
        return false;
    }
}
