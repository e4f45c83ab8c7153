/*
 * Checks GSqlAnsiSqlProcessor, set up with backslash escaping and the generic quote characters. It
 * covers three things: removing the statement's final semicolon before execution, stripping
 * leading comments and white space, and finding the word at a cursor offset.
 */
package com.quabevel.pro.platform.gsqlwrapper.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quabevel.lexer.core.PlatformTokenizerOptions;
import com.quabevel.lexer.core.sql.SimpleSqlParserProvider;
import com.quabevel.pro.common.Product;
import com.quabevel.pro.common.appinfo.api.ApplicationInfo;
import com.quabevel.pro.platform.commonapi.sql.parsing.Lexer;

import java.util.Optional;

import org.junit.jupiter.api.Test;

class GSqlAnsiSqlProcessorTest {
    private final GSqlAnsiSqlProcessor processor = new GSqlAnsiSqlProcessor(new ApplicationInfo(Product.PRO),
            new SimpleSqlParserProvider(), PlatformTokenizerOptions.backlashEscaping(
                    PlatformTokenizerOptions.GENERIC_IDENTIFIER_QUOTES, PlatformTokenizerOptions.GENERIC_LITERAL_QUOTES));

    @Test
    void onlyTheSemicolonThatEndsTheStatementIsDroppedForExecuting() {
        // A comment after the final semicolon is dropped together with it.
        assertEquals("SELECT 1", processor.processQueryForExecuting("SELECT 1; -- done\n"));
        // A semicolon inside a string literal does not end the statement.
        assertEquals("SELECT ';'", processor.processQueryForExecuting("SELECT ';'"));
        assertEquals("SELECT 1 /* ; */", processor.processQueryForExecuting("SELECT 1 /* ; */"));
    }

    @Test
    void leadingCommentsAndWhiteSpaceAreStripped() {
        // Only leading comments are removed; the trailing comment stays.
        assertEquals("SELECT 1 -- x", processor.stripLeading("  /* a */ -- b\n  SELECT 1 -- x"));
        assertEquals("SELECT 1", processor.stripLeading("SELECT 1"));
    }

    @Test
    void lexerFindsTheQualifiedIdentifierAtTheCursorButNotInLiteralsOrComments() {
        String sql = "SELECT s.t, 'a b' FROM \"my tab\" -- note\n";
        Lexer lexer = processor.lexer(sql);
        // Word holds the text and its start and end offsets: "SELECT " is 7 characters, so s.t
        // spans 7 to 10, and a cursor on t still returns the whole qualified name.
        assertEquals(Optional.of(new Lexer.Word("s.t", 7, 10)), lexer.atOffset(sql.indexOf("t,")));
        // A quoted identifier is returned together with its quotes.
        assertEquals("\"my tab\"", lexer.atOffset(sql.indexOf("tab")).orElseThrow().text());
        assertTrue(lexer.atOffset(sql.indexOf("a b")).isEmpty());
        assertTrue(lexer.atOffset(sql.indexOf("note")).isEmpty());
    }
}
