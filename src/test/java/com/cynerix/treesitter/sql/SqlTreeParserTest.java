/*
 * Tests SqlTreeParser and what is built on its tree. Column completion runs through
 * TsCompletePrompter with an in-memory Db provider for every SqlDialect. Syntax errors are found
 * by walking the parsed tree with TsLinterRule_SyntaxError. The last two tests check that {{ }}
 * injections become CSL nodes at the places where they occur, and that a src block whose body is a
 * set operation stays one selectable query while two statements do not.
 */
package com.cynerix.treesitter.sql;

import static com.cynerix.treesitter.lab.autocomplete.TreeNavigator.Words.childAtField;
import static com.cynerix.treesitter.lab.autocomplete.TreeNavigator.Words.childOfType;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cynerix.treesitter.csl.CslNode;
import com.cynerix.treesitter.csl.CslParser;
import com.cynerix.treesitter.csl.SqlDialect;
import com.cynerix.treesitter.lab.autocomplete.AcslCompletionItem;
import com.cynerix.treesitter.lab.autocomplete.AcslLlmRelationSemantics;
import com.cynerix.treesitter.lab.autocomplete.TreeNavigator;
import com.cynerix.treesitter.lab.linter.TsLinterRule_SyntaxError;
import com.cynerix.treesitter.lab.ontology.OntoCslIndex;
import com.cynerix.treesitter.lab.ontology.OntoCslUtils;
import com.quabevel.amp.platformplugin.parsing.TsCompletePrompter;
import com.quabevel.pro.platform.commonapi.sql.parsing.PlatformDbObject;
import com.quabevel.pro.platform.commonapi.sql.parsing.PlatformDbObjectProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

class SqlTreeParserTest {

    @ParameterizedTest
    @EnumSource(SqlDialect.class)
    void completesColumnsThroughCtesJoinsAndAliasesInEachDialect(SqlDialect dialect) {
        // Stored names follow each dialect's folding; the joined table is written quoted, as stored.
        boolean upper = dialect == SqlDialect.SNOWFLAKE;
        // Only BIGQUERY quotes identifiers with backticks, and every other dialect uses double
        // quotes.
        String quote = dialect == SqlDialect.BIGQUERY ? "`" : "\"";
        String customers = quote + (upper ? "CUSTOMERS" : "customers") + quote;
        // The CTE recent names its columns id and total through its select list, r and c are
        // aliases, and r.to and c.na are unfinished column names for the cursor to complete.
        String text = "WITH recent AS (SELECT o.id, o.amount AS total FROM sales.orders o WHERE o.amount > 10)\n"
            + "SELECT r.to, c.na FROM recent r JOIN sales." + customers + " AS c ON c.id = r.id LEFT JOIN sales.orders x"
            + " USING (id)\nORDER BY 1;\n";
        // Table and column names are given in lower case; Db folds them to upper case for
        // SNOWFLAKE, and its getColumns lowers the name it is asked for, so both spellings find
        // the same entry.
        PlatformDbObjectProvider db = new Db(upper, Map.of(
            "orders", List.of("id", "amount", "customer_id"),
            "customers", List.of("id", "name")));
        TsCompletePrompter prompter = new TsCompletePrompter(dialect);

        // Inside "to" after "r.": the CTE's columns, named by its select list and alias.
        assertEquals(Set.of("id", "total"), columns(prompter, text, text.indexOf("r.to") + 3, db));
        // Inside "na" after "c.": the quoted table's columns through its alias.
        assertEquals(Set.of("id", "name"), columns(prompter, text, text.indexOf("c.na") + 3, db));
    }

    private static Set<String> columns(TsCompletePrompter prompter, String text, int cursor, PlatformDbObjectProvider db) {
        // Each call uses a fresh OntoCslIndex(false), so no CSL definitions take part in the
        // completion.
        TsCompletePrompter.CompletionResult result = prompter.getCompletionResult("f1", text, cursor, db, new OntoCslIndex(false));
        assertTrue(result.allowLegacyFallback(), "plain SQL text is a notCslSentence");
        // Only column items are kept, and their insert text is lowered so that folded upper-case
        // and quoted names compare equal to the expected lower-case sets.
        return result.items().stream()
            .filter(item -> item.kind() == AcslCompletionItem.Kind.COLUMN)
            .map(item -> item.insertText().toLowerCase(Locale.ROOT))
            .collect(Collectors.toSet());
    }

    @Test
    void syntaxErrorsAreReportedOnTheTokenThatCannotGoOn() {
        // The error lands on the trailing comma before FROM, not on FROM.
        assertEquals(List.of(","), errorTexts("SELECT a, FROM t", SqlDialect.POSTGRES));
        // BigQuery allows the trailing comma.
        assertEquals(List.of(), errorTexts("SELECT a, FROM t", SqlDialect.BIGQUERY));
        assertEquals(List.of("WHERE"), errorTexts("SELECT a FROM t WHERE", SqlDialect.SNOWFLAKE));
        assertEquals(List.of("("), errorTexts("SELECT a FROM (SELECT b FROM u", SqlDialect.REDSHIFT));
        // The two extra words after the alias come back as one error node whose text is y z.
        assertEquals(List.of("y z"), errorTexts("SELECT a FROM t AS x y z WHERE a = 1", SqlDialect.POSTGRES));
        // "<" after a cast is a comparison; only BigQuery types take <parameters>.
        assertEquals(List.of(), errorTexts("SELECT a FROM t WHERE a::int < 5 AND b = 1", SqlDialect.POSTGRES));
        assertEquals(List.of(), errorTexts("SELECT v::array < w FROM t", SqlDialect.SNOWFLAKE));
        // Other statements and macro fragments are kept as tokens, never as errors.
        assertEquals(List.of(), errorTexts("INSERT INTO t (a) VALUES (1); a = 1 AND b IN (", SqlDialect.POSTGRES));
    }

    private static List<String> errorTexts(String sql, SqlDialect dialect) {
        // Parses the whole string, from offset 0 to its length, in the given dialect.
        CslNode root = SqlTreeParser.parse(sql, 0, sql.length(), dialect);
        List<String> texts = new ArrayList<>();
        collectErrors(root, sql, new TsLinterRule_SyntaxError(), texts);
        return texts;
    }

    /**
     * Stops at the first node that the rule reports and does not go into its children, so each
     * error is counted once, at its outermost node; a null report list means no error at that
     * node.
     */
    private static void collectErrors(CslNode node, String src, TsLinterRule_SyntaxError rule, List<String> texts) {
        var reports = rule.getReports(node, src);
        if (reports != null) {
            texts.add(node.getText(src));
            return;
        }
        node.getAllChildren().forEach(child -> collectErrors(child, src, rule, texts));
    }

    @Test
    void injectionsBecomeCslNodesAndAStandaloneOneHangsUnderTheRoot() {
        // Three injections: one standalone at the start, one in place of a table, and one inside a
        // string literal.
        String sql = "{{ Load() }}\nSELECT a FROM {{ Orders(1) }} o WHERE d = '{{ day }}';";
        CslNode root = SqlTreeParser.parse(sql, 0, sql.length(), SqlDialect.SNOWFLAKE);

        // The standalone injection becomes the first child of the root, ahead of the query.
        assertEquals("csl_inject_SimpleExpr", root.getAllChildren().getFirst().getType());
        CslNode select = TreeNavigator.navigate(root, childOfType("query_statement"), childOfType("select_expr"));
        CslNode table = TreeNavigator.navigate(select, childOfType("from_clause"), childOfType("from_item"),
            childOfType("from_item_table"));
        // The table reference is a call named Orders, and the alias o after it still parses as an
        // ordinary alias.
        assertEquals("Orders", AcslLlmRelationSemantics.findRelationCall(table).getField("name").getText(sql));
        assertEquals("o", TreeNavigator.navigateText(sql, table, childOfType("as_alias"), childAtField("alias_name")));
        // The injection inside the quoted string is still parsed as an injection node on the right
        // side of the comparison.
        assertEquals("{{ day }}", TreeNavigator.navigateText(sql, select, childOfType("where_clause"),
            childOfType("binary_expression"), childAtField("right"), childOfType("csl_inject_SimpleExpr")));
    }

    @Test
    void aSetOperationBodyStaysOneSelectableQuery() {
        String block = "#+src sql Both(): recordset\n#+begin\nSELECT a FROM t UNION ALL SELECT b FROM u\n#+end\n";
        String twoStatements = "#+src sql Two(): recordset\n#+begin\nSELECT a FROM t; SELECT b FROM u\n#+end\n";

        assertTrue(selectable(block));
        assertFalse(selectable(twoStatements));
        // The union node starts with its keyword, has no select_expr of its own, and holds exactly
        // one nested query_statement.
        CslNode union = srcBlock(block).getField("sql").getFirstChildByType("query_statement")
            .getFirstChildByType("set_operation");
        assertEquals("kw_union", union.getAllChildren().getFirst().getType());
        assertNull(union.getFirstChildByType("select_expr"));
        assertEquals(1, union.getChildrenByType("query_statement").size());
    }

    private static boolean selectable(String src) {
        return OntoCslUtils.isSelectableSqlBody(srcBlock(src), "recordset");
    }

    /**
     * The parser is closed by try-with-resources, and the method returns the root's first
     * csl_SrcBlock child.
     */
    private static CslNode srcBlock(String src) {
        try (var parser = new CslParser()) {
            parser.incrementalParse(src, null, SqlDialect.POSTGRES);
            return parser.getCurrentCslRootNode().getFirstChildByType("csl_SrcBlock");
        }
    }

    /**
     * In-memory provider: every table lives in schema sales with no database, and names are
     * upper-cased when upper is set.
     */
    private record Db(boolean upper, Map<String, List<String>> tables) implements PlatformDbObjectProvider {
        @Override
        public List<PlatformDbObject> getTables() {
            return tables.keySet().stream().map(t -> new PlatformDbObject(name(t), name("sales"), null, "TABLE", 0)).toList();
        }

        @Override
        public List<PlatformDbObject> getColumns(String tableName) {
            // An unknown table gives an empty column list; each column is typed INT, and its
            // position in the list is passed as the last argument.
            List<String> names = tables.getOrDefault(tableName.toLowerCase(Locale.ROOT), List.of());
            List<PlatformDbObject> result = new ArrayList<>();
            for (int i = 0; i < names.size(); i++) {
                result.add(new PlatformDbObject(name(names.get(i)), null, null, "INT", i));
            }
            return result;
        }

        private String name(String stored) {
            return upper ? stored.toUpperCase(Locale.ROOT) : stored;
        }
    }
}
