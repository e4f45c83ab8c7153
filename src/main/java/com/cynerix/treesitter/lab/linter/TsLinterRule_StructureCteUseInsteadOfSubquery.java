/*
 * Reports a sub-query that is the direct content of a non-LATERAL from_item, and builds a fix that
 * rewrites the whole outermost query_statement. fix climbs to that statement and writes "alias AS
 * sub-query" as a CTE. It picks an insertion point in or before the WITH clause, replaces the
 * sub-query and its alias with the alias name, then inserts the CTE. Without an alias or a select
 * it returns null, and the report then has no fix.
 */
package com.cynerix.treesitter.lab.linter;

import com.cynerix.treesitter.csl.CslNode;
import com.cynerix.treesitter.lab.autocomplete.TreeNavigator;

import java.util.List;

import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

/**
 * A sub-query used as a FROM or JOIN item. The fix moves an aliased one into the WITH clause of its statement,
 * before the CTE that holds it if there is one.
 */
@SuperBuilder(toBuilder = true)
@NoArgsConstructor
public class TsLinterRule_StructureCteUseInsteadOfSubquery extends TsLinterRule {

    @Override
    public List<TsLinterReport> getReports(CslNode node, String src) {
        // A LATERAL sub-query reads the items before it, as the cross-join rule notes, so it is
        // not reported.
        if (!node.isType("subquery_expression") || node.getParent() == null || !node.getParent().isType("from_item")
            || node.getParent().getFirstChildByType("kw_lateral") != null) {
            return null;
        }
        return List.of(new TsLinterReport(this, "Use a CTE instead of a sub-query in FROM/JOIN", node,
            fix(node, src)));
    }

    private static TsLinterFix fix(CslNode subquery, String src) {
        CslNode aliasNode = subquery.getParent().getFirstChildByType("as_alias");
        CslNode statement = TreeNavigator.findParentOfType(subquery, "query_statement");
        // The loop keeps climbing through enclosing query_statements until one sits directly under
        // source_file. The CTE therefore lands in the outermost statement's WITH, even for a
        // sub-query nested in another query or CTE.
        while (statement != null && statement.getParent() != null && !statement.getParent().isType("source_file")) {
            statement = TreeNavigator.findParentOfType(statement.getParent(), "query_statement");
        }
        CslNode select = statement == null ? null : statement.getFirstChildByType("select_expr");
        // Without an alias there is no name for the CTE, so the report is made with a null fix.
        if (aliasNode == null || aliasNode.getField("alias_name") == null || select == null) {
            return null;
        }
        String alias = aliasNode.getField("alias_name").getText(src);
        String cte = alias + " " + SqlLintUtils.keywordOfQuery(select, src, "as") + " " + subquery.getText(src);
        CslNode with = select.getFirstChildByType("with_clause");
        CslNode holder = TreeNavigator.findParentOfType(subquery, "cte_entry");
        // Climbs through cte_entry ancestors until it reaches one that belongs directly to this
        // WITH. That entry holds the sub-query, and the new CTE must precede it. When with is
        // null, no entry can match and holder ends as null.
        while (holder != null && holder.getParent() != with) {
            holder = TreeNavigator.findParentOfType(holder.getParent(), "cte_entry");
        }
        int insertAt;
        String insertion;
        // There are three insertion cases: before the holding CTE with a trailing ", ", after the
        // last CTE with a leading ", ", or a new WITH clause in front of the select.
        if (holder != null) {
            insertAt = holder.getStartChar();
            insertion = cte + ", ";
        } else if (with != null) {
            insertAt = with.getChildrenByType("cte_entry").getLast().getEndChar();
            insertion = ", " + cte;
        } else {
            insertAt = select.getStartChar();
            insertion = SqlLintUtils.keywordOfQuery(select, src, "with") + " " + cte + " ";
        }
        // The statement is rewritten as a whole: the CTE goes in, and the sub-query with its alias becomes the alias.
        int start = statement.getStartChar();
        String text = src.substring(start, statement.getEndChar());
        // In every branch insertAt lies at or before the sub-query, so cutting the sub-query first
        // leaves insertAt - start pointing at the same place. For a statement at 0 reading "SELECT
        // * FROM (SELECT 1) t", the text from the sub-query start through the alias end becomes
        // "t", giving "SELECT * FROM t".
        String rewritten = text.substring(0, subquery.getStartChar() - start) + alias
            + text.substring(aliasNode.getEndChar() - start);
        // Continuing the trace with no WITH and a sub-query text of "(SELECT 1)", "WITH t AS
        // (SELECT 1) " goes in at the select start, giving "WITH t AS (SELECT 1) SELECT * FROM t".
        rewritten = rewritten.substring(0, insertAt - start) + insertion + rewritten.substring(insertAt - start);
        return new TsLinterFix("Move sub-query to a CTE", SqlLintUtils.range(statement, statement), rewritten);
    }
}
