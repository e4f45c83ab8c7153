/*
 * Tests the CSL parser on one source that holds imports, a constant, a documented published SQL
 * block, a macro, an LLM prompt block and a plain SQL sentence. The first test checks the
 * declarations that OntoCslUtils.understandFile extracts, the second checks how the SQL and CSL
 * trees are joined, and the third checks that an incremental edit reuses the top-level nodes it
 * didn't touch.
 */
package com.cynerix.treesitter.csl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cynerix.treesitter.jni.TSInputEdit;
import com.cynerix.treesitter.lab.autocomplete.AcslUtils;
import com.cynerix.treesitter.lab.autocomplete.TreeNavigator;
import com.cynerix.treesitter.lab.ontology.OntoAssetFile;
import com.cynerix.treesitter.lab.ontology.OntoCslBlock;
import com.cynerix.treesitter.lab.ontology.OntoCslUtils;

import java.util.List;

import org.junit.jupiter.api.Test;

class CslParserTest {

    private static final String SRC = """
        #+import "@Shared/lib/utils" as u
        #+import "std/test"
        #+const
        LIMIT = 10;
        #+meta {:doc "Recent orders", :publication {:type "table" :name "orders"}}
        #+src sql Orders(since): recordset
        #+begin
        select o.id from {{ u.Base(since, n=LIMIT) }} o
        #+end
        #+macro Cols(prefix, suffix)
        #+begin
        {{ prefix }}_a, {{ suffix }}
        #+end
        #+src llm Ask(topic)
        #+begin
        Tell me about {{ topic }}
        #+end
        select 1;
        """;

    @Test
    void understandsTheDeclarationsOfAFile() {
        OntoAssetFile file = OntoCslUtils.understandFile("f1", "orders", SqlDialect.POSTGRES, SRC);

        // The second import has no "as", so its alias is expected to be the last path segment,
        // "test".
        assertEquals(List.of("u", "test"), file.getImports().stream().map(i -> i.alias).toList());
        // The import path is expected to be split at each '/', with the leading '@' kept.
        assertEquals(List.of("@Shared", "lib", "utils"), file.getImports().getFirst().path);
        assertEquals("LIMIT=10", file.getConstants().getFirst().name + "=" + file.getConstants().getFirst().stringValue);

        OntoCslBlock orders = file.getBlocks().get(0);
        assertEquals("Orders sql [since] recordset", orders.name + " " + orders.language + " " + orders.parameters + " " + orders.returnType);
        assertEquals("Recent orders", orders.doc);
        // Publication fields keep their keyword keys, and their values stay exactly as written,
        // quotes included.
        assertEquals("\"orders\"", orders.publicationFields.get(":name"));
        assertTrue(orders.isPublication && orders.selectableSqlBody);

        OntoCslBlock macro = file.getBlocks().get(1);
        assertEquals(List.of("prefix", "suffix"), macro.parameters);
        // The body runs from the end of the #+begin line to the start of #+end, so it keeps the
        // newlines on both sides.
        assertEquals("\n{{ prefix }}_a, {{ suffix }}\n", macro.body);
        assertEquals("\nTell me about {{ topic }}\n", file.getBlocks().get(2).body);
    }

    @Test
    void sqlTreesHangBeforeTheBodiesTheyWereParsedFrom() {
        try(CslParser parser = new CslParser()) {
            // A null edit asks for a parse from scratch; this test uses the Snowflake dialect and
            // the others use Postgres.
            parser.incrementalParse(SRC, null, SqlDialect.SNOWFLAKE);
            CslNode root = parser.getCurrentCslRootNode();
            // Fills in the parent links that the getParent and findParentOfType calls below depend
            // on.
            AcslUtils.fillParents(root);

            // The cursor in a block body lands in the SQL tree, which is the block's "sql" field.
            CslNode column = AcslUtils.findNodeAt(root, SRC.indexOf("o.id") + 2);
            // Two levels above the select expression is expected to be the root of the SQL tree.
            CslNode sqlRoot = TreeNavigator.findParentOfType(column, "select_expr").getParent().getParent();
            assertEquals("csl_SrcBlock", sqlRoot.getParent().getType());
            assertSame(sqlRoot, sqlRoot.getParent().getField("sql"));

            // A call in FROM sits under the table name as an injection, and also in the CSL body beside it.
            CslNode call = TreeNavigator.findParentOfType(AcslUtils.findNodeAt(root, SRC.indexOf("Base")), "csl_CallExpr");
            CslNode table = TreeNavigator.findParentOfType(call, "from_item_table");
            // The call is expected three levels below the table_name field; its two arguments are
            // "since" and "n=LIMIT".
            assertSame(table.getField("table_name"), call.getParent().getParent().getParent());
            assertEquals(2, TreeNavigator.collect(call, TreeNavigator.Words.childAtField("arguments"),
                    TreeNavigator.Words.childOfType("csl_Argument")).size());

            // An LLM body is not SQL; its parameters are identifiers inside the prompt body.
            CslNode topic = AcslUtils.findNodeAt(root, SRC.indexOf("topic }}"));
            assertEquals("csl_Identifier", topic.getType());
            assertTrue(TreeNavigator.isInsideLlmPromptBody(topic, SRC));
            // An LLM block has no "sql" field.
            assertNull(TreeNavigator.findParentOfType(topic, "csl_SrcBlock").getField("sql"));

            CslNode sentence = AcslUtils.findNodeAt(root, SRC.indexOf("select 1") + 1);
            // Text outside any block is wrapped as a notCslSentence node.
            assertEquals("notCslSentence", TreeNavigator.findParentOfType(sentence, "notCslSentence").getType());
        }
    }

    @Test
    void anEditKeepsTheTopLevelNodesItDidNotTouch() {
        try(CslParser parser = new CslParser()) {
            parser.incrementalParse(SRC, null, SqlDialect.POSTGRES);
            CslNode block = parser.getCurrentCslRootNode().getAllChildren().get(3);
            // Takes the offset of "1" in "select 1"; the edit swaps that one character for "2".
            int at = SRC.indexOf("select 1") + "select ".length();
            String edited = SRC.substring(0, at) + "2" + SRC.substring(at + 1);
            SourceLines lines = new SourceLines(SRC);
            // Edit positions count two bytes per character, so character offset at becomes byte at
            // * 2. The replaced character ends at at * 2 + 2 both before and after the edit.
            parser.incrementalParse(edited, new TSInputEdit(at * 2, at * 2 + 2, at * 2 + 2, lines.point(at),
                    lines.point(at + 1), lines.point(at + 1)), SqlDialect.POSTGRES);

            CslNode root = parser.getCurrentCslRootNode();
            // Asserting the same object, not an equal copy, shows that the fourth top-level node
            // was reused instead of rebuilt.
            assertSame(block, root.getAllChildren().get(3));
            CslNode sentence = root.getAllChildren().getLast();
            assertEquals("select 2;", sentence.getText(edited));
            // The sentence's "sql" field must show the new text too, so the SQL tree was parsed
            // again along with the edit.
            assertEquals("select 2;", sentence.getField("sql").getText(edited));
        }
    }
}
