/*
 * Reports a set_operation whose UNION keyword has neither ALL nor DISTINCT, with a fix that adds
 * DISTINCT after UNION.
 */
package com.cynerix.treesitter.lab.linter;

import com.cynerix.treesitter.csl.CslNode;

import java.util.List;

import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

/**
 * A bare UNION: write UNION DISTINCT (what it means) or UNION ALL.
 */
@SuperBuilder(toBuilder = true)
@NoArgsConstructor
public class TsLinterRule_AmbiguousUseFullyQualifiedUnion extends TsLinterRule {

    @Override
    public List<TsLinterReport> getReports(CslNode node, String src) {
        CslNode union = node.getFirstChildByType("kw_union");
        // Only UNION is checked; a set_operation without kw_union is skipped.
        if (!node.isType("set_operation") || union == null || SqlLintUtils.hasChild(node, "kw_all", "kw_distinct")) {
            return null;
        }
        // Inserting after the keyword gives "UNION DISTINCT", with DISTINCT spelled by keywordLike
        // from the UNION token.
        return List.of(new TsLinterReport(this, "Use UNION DISTINCT or UNION ALL instead of UNION", union,
            new TsLinterFix("Use UNION DISTINCT", SqlLintUtils.after(union),
                " " + SqlLintUtils.keywordLike(union, src, "distinct"))));
    }
}
