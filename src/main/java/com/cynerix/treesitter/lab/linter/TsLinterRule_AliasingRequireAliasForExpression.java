/*
 * Reports a select list element that has no as_alias child and whose expression, found by
 * SqlLintUtils.elementExpression, is something other than a column name, a wildcard or a CSL
 * injection. The report carries no fix.
 */
package com.cynerix.treesitter.lab.linter;

import com.cynerix.treesitter.csl.CslNode;

import java.util.List;

import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

/**
 * A select list element that computes a value (anything but a column, a wildcard or a CSL injection) has an alias.
 */
@SuperBuilder(toBuilder = true)
@NoArgsConstructor
public class TsLinterRule_AliasingRequireAliasForExpression extends TsLinterRule {

    @Override
    public List<TsLinterReport> getReports(CslNode node, String src) {
        // Returning null means no report, so every other node type and every element that already
        // has an alias leaves here.
        if (!node.isType("select_list_element") || node.getFirstChildByType("as_alias") != null) {
            return null;
        }
        CslNode expression = SqlLintUtils.elementExpression(node);
        // An element whose expression cannot be found is skipped rather than reported.
        if (expression == null || expression.isType("object_identifier") || expression.isType("asterisk_expression")
            || expression.isType("csl_inject_SimpleExpr")) {
            return null;
        }
        return List.of(new TsLinterReport(this, "Column expression should have an alias", node, null));
    }
}
