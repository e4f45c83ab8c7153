package com.cynerix.treesitter.lab.linter;

import com.cynerix.treesitter.csl.CslNode;
import com.cynerix.treesitter.lab.autocomplete.TreeNavigator;

import java.util.List;

import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

/**
 * A table alias that no column reference of its query (sub-queries included) qualifies with.
 */
@SuperBuilder(toBuilder = true)
@NoArgsConstructor
public class TsLinterRule_AliasingPreventUnused extends TsLinterRule {

    @Override
    public List<TsLinterReport> getReports(CslNode node, String src) {
        if (!node.isType("as_alias") || node.getParent() == null || !node.getParent().isType("from_item_table")) {
            return null;
        }
        CslNode alias = node.getField("alias_name");
        CslNode tableName = node.getParent().getField("table_name");
        CslNode query = TreeNavigator.findParentOfType(node, "select_expr");
        if (alias == null || tableName == null || query == null
            || isUsed(query, SqlLintUtils.identifierKey(alias, src), src)) {
            return null;
        }
        return List.of(new TsLinterReport(this, "Alias '" + alias.getText(src) + "' is not used", node,
            new TsLinterFix("Remove unused alias", SqlLintUtils.afterUpTo(tableName, node), "")));
    }

    private static boolean isUsed(CslNode node, String alias, String src) {
        if (node.isType("dotted_prefix") && !isInTableName(node)) {
            CslNode qualifier = node.getFirstChildByType("simple_identifier");
            if (qualifier != null && SqlLintUtils.identifierKey(qualifier, src).equals(alias)) {
                return true;
            }
        }
        for (CslNode child : node.getAllChildren()) {
            if (isUsed(child, alias, src)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isInTableName(CslNode dottedPrefix) {
        CslNode identifier = dottedPrefix.getParent();
        return identifier != null && identifier.getParent() != null
            && identifier.getParent().isType("from_item_table")
            && identifier.getParent().getField("table_name") == identifier;
    }
}
