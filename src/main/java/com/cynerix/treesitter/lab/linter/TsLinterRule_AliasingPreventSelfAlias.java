package com.cynerix.treesitter.lab.linter;

import com.cynerix.treesitter.csl.CslNode;

import java.util.List;

import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

/**
 * A column or table aliased to its own name ({@code a AS a}, {@code t.a AS a}, {@code orders AS orders}).
 */
@SuperBuilder(toBuilder = true)
@NoArgsConstructor
public class TsLinterRule_AliasingPreventSelfAlias extends TsLinterRule {

    @Override
    public List<TsLinterReport> getReports(CslNode node, String src) {
        if (!node.isType("as_alias") || node.getField("alias_name") == null || node.getParent() == null) {
            return null;
        }
        CslNode owner = node.getParent();
        CslNode named = owner.isType("from_item_table") ? owner.getField("table_name")
            : owner.isType("select_list_element") ? SqlLintUtils.elementExpression(owner) : null;
        if (named == null || !named.isType("object_identifier")) {
            return null;
        }
        CslNode name = named.getFirstChildByType("simple_identifier");
        CslNode alias = node.getField("alias_name");
        if (name == null || !SqlLintUtils.identifierKey(name, src).equals(SqlLintUtils.identifierKey(alias, src))) {
            return null;
        }
        return List.of(new TsLinterReport(this, "'" + alias.getText(src) + "' is aliased to itself", node,
            new TsLinterFix("Remove self alias", SqlLintUtils.afterUpTo(named, node), "")));
    }
}
