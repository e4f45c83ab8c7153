/*
 * Reports an asterisk_expression that sits directly in a select_list_element of the query giving
 * the statement's result. isFinalProjection climbs element → select_list → select_expr →
 * query_statement, steps over set_operation wrappers, and accepts only a query_statement directly
 * under source_file.
 */
package com.cynerix.treesitter.lab.linter;

import com.cynerix.treesitter.csl.CslNode;

import java.util.List;

import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

/**
 * A wildcard in the select list of a statement's outermost query (and of the queries it is set-combined with),
 * whose columns are the result.
 */
@SuperBuilder(toBuilder = true)
@NoArgsConstructor
public class TsLinterRule_AmbiguousAvoidSelectStarInFinalProjection extends TsLinterRule {

    @Override
    public List<TsLinterReport> getReports(CslNode node, String src) {
        if (!node.isType("asterisk_expression") || node.getParent() == null
            || !node.getParent().isType("select_list_element") || !isFinalProjection(node.getParent())) {
            return null;
        }
        return List.of(new TsLinterReport(this, "SELECT * in the final projection gives an unknown set of columns",
            node, null));
    }

    private static boolean isFinalProjection(CslNode element) {
        CslNode list = element.getParent();
        CslNode select = list == null ? null : list.getParent();
        CslNode query = select == null ? null : select.getParent();
        // A query_statement inside a set_operation is one operand. Moving two levels up reaches
        // the query_statement holding the operation, and the loop repeats for chains such as a
        // UNION b UNION c.
        while (query != null && query.isType("query_statement") && query.getParent() != null
            && query.getParent().isType("set_operation")) {
            query = query.getParent().getParent();
        }
        // Any query that does not end up directly under source_file, such as a sub-query, is not
        // reported.
        return query != null && query.isType("query_statement") && query.getParent() != null
            && query.getParent().isType("source_file");
    }
}
