/*
 * Gathers the alias of each table item of a FROM clause, as listed by SqlLintUtils.tableItems, and
 * passes them to TsLinterRule_AliasingUniqueColumn.duplicates. The same normalization and report
 * format therefore apply, labeled "table".
 */
package com.cynerix.treesitter.lab.linter;

import com.cynerix.treesitter.csl.CslNode;

import java.util.ArrayList;
import java.util.List;

import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

/**
 * Two tables or sub-queries of one FROM clause (joins included) have the same alias.
 */
@SuperBuilder(toBuilder = true)
@NoArgsConstructor
public class TsLinterRule_AliasingUniqueTable extends TsLinterRule {

    @Override
    public List<TsLinterReport> getReports(CslNode node, String src) {
        if (!node.isType("from_clause")) {
            return null;
        }
        List<CslNode> aliases = new ArrayList<>();
        for (CslNode item : SqlLintUtils.tableItems(node)) {
            CslNode table = item.getFirstChildByType("from_item_table");
            // When the item wraps a from_item_table, the alias is looked up on that table node;
            // otherwise it is looked up on the item itself, as for a sub-query.
            CslNode alias = (table != null ? table : item).getFirstChildByType("as_alias");
            if (alias != null && alias.getField("alias_name") != null) {
                aliases.add(alias.getField("alias_name"));
            }
        }
        return TsLinterRule_AliasingUniqueColumn.duplicates(this, aliases, src, "table");
    }
}
