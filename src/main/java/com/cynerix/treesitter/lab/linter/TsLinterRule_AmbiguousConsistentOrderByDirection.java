/*
 * Finds the ORDER BY elements that lack both kw_asc and kw_desc. When some but not all of them
 * lack a direction, it reports the whole clause once, with a fix that rewrites the clause text
 * with ASC inserted after each undirected expression.
 */
package com.cynerix.treesitter.lab.linter;

import com.cynerix.treesitter.csl.CslNode;

import java.util.List;

import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

/**
 * An ORDER BY where some columns say ASC or DESC and others don't. The fix adds ASC (the default) where it is
 * missing.
 */
@SuperBuilder(toBuilder = true)
@NoArgsConstructor
public class TsLinterRule_AmbiguousConsistentOrderByDirection extends TsLinterRule {

    @Override
    public List<TsLinterReport> getReports(CslNode node, String src) {
        if (!node.isType("order_by_clause")) {
            return null;
        }
        List<CslNode> elements = node.getChildrenByType("order_by_element");
        List<CslNode> missing = elements.stream().filter(e -> !SqlLintUtils.hasChild(e, "kw_asc", "kw_desc")).toList();
        // No element missing a direction, or every element missing one, is consistent, so either
        // case yields no report.
        if (missing.isEmpty() || missing.size() == elements.size()) {
            return null;
        }
        CslNode keyword = node.getFirstChildByType("kw_order");
        // Without an ORDER keyword, upper-case ASC is used; otherwise keywordLike derives the
        // spelling from that keyword.
        String asc = " " + (keyword == null ? "ASC" : SqlLintUtils.keywordLike(keyword, src, "asc"));
        // One fix rewrites the clause: ASC goes right after each expression that lacks a direction.
        StringBuilder text = new StringBuilder(node.getText(src));
        // Inserting from the last element backwards keeps the earlier offsets valid, because each
        // insertion only shifts the text after it.
        for (CslNode element : missing.reversed()) {
            CslNode expression = SqlLintUtils.namedChildren(element).getFirst();
            // Offsets are relative to the clause start: for a clause starting at char 100 and an
            // expression ending at 112, " ASC" goes in at index 12.
            text.insert(expression.getEndChar() - node.getStartChar(), asc);
        }
        return List.of(new TsLinterReport(this,
            "If any ORDER BY column specifies ASC or DESC, all of them should", node,
            new TsLinterFix("Add ASC", SqlLintUtils.range(node, node), text.toString())));
    }
}
