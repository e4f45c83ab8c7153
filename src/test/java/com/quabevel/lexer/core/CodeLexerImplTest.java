/*
 * Tests token offsets with the default lexer, then statement splitting with a lexer set up like
 * the MySQL one. The MySQL cases cover stored routine bodies, executable comments, '#' and '--'
 * comments, and quote escaping. mysqlStatements runs a script through SimpleSqlParserProvider with
 * MYSQL_LEXER and returns the SQL of each parsed statement, so the splitting rules are checked
 * through the parser's output.
 */
package com.quabevel.lexer.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quabevel.lexer.api.CodeLexer;
import com.quabevel.lexer.api.Token;
import com.quabevel.lexer.api.TokenizerOptions;
import com.quabevel.lexer.api.enums.ParameterParsing;
import com.quabevel.lexer.api.sql.SqlParserOptions;
import com.quabevel.lexer.api.sql.SqlStatement;
import com.quabevel.lexer.core.model.CodeBlockToken;
import com.quabevel.lexer.core.model.CommentBlockToken;
import com.quabevel.lexer.core.model.StatementToken;
import com.quabevel.lexer.core.sql.SimpleSqlParserProvider;
import com.quabevel.pro.platform.mysql.core.sql.clean.MySqlScriptCleaner;
import com.quabevel.pro.platform.mysql.core.sql.split.MySqlStatementSplitter;

import java.util.List;

import org.junit.jupiter.api.Test;

class CodeLexerImplTest {
  /** The options and splitter the MySQL plug-in's SQL processor builds its lexer with. */
  private static final CodeLexer MYSQL_LEXER =
      new CodeLexerImpl(
          new MySqlStatementSplitter(),
          PlatformTokenizerOptions.bothEscaping(List.of("`"), List.of("'", "\""))
              .withExecutableCommentPrefixes(List.of("/*!"))
              .withSingleLineCommentMarkers(MySqlScriptCleaner.MYSQL_SINGLE_LINE_COMMENT_MARKERS));

  private static List<String> mysqlStatements(String script) {
    // A position of -1 asks for every statement in the script rather than the one at a cursor.
    return new SimpleSqlParserProvider()
        .getParser(script, MYSQL_LEXER, -1, true, SqlParserOptions.EMPTY_PARSER_OPTIONS)
        .parse().getStatements().stream()
        .map(SqlStatement::getSql)
        .toList();
  }

  @Test
  void tokensCarryOffsetsIntoTheScannedText() {
    String script = "SELECT 1; /*c*/ SELECT $p;  ";
    List<Token> tokens =
        CodeLexerImpl.DEFAULT_CODE_LEXER.scan(
            script, new TokenizerOptions(true, ParameterParsing.REGULAR));

    // End positions are exclusive, and each token begins where the previous one ends. For example,
    // "SELECT 1;" covers 0 to 9, so the space at 9 opens the second token, which ends at 26 after
    // its semicolon. The two trailing spaces belong to no token.
    assertEquals(List.of(0, 9), tokens.stream().map(Token::getStartPos).toList());
    assertEquals(List.of(9, 26), tokens.stream().map(Token::getEndPos).toList());
    List<Token> children = tokens.get(1).getChildren();
    // Child offsets are absolute in the script: the comment starts at 10 and $p at 23.
    assertEquals(List.of(10, 23), children.stream().map(Token::getStartPos).toList());
    assertEquals(List.of("/*c*/", "$p"), children.stream().map(Token::getBody).toList());
    assertEquals(
        "  SELECT $p;", tokens.get(1).removeTokensFromBody(CommentBlockToken.class::isInstance));
  }

  @Test
  void mysqlRoutineBodiesStayWhole() {
    String procedure =
        "CREATE PROCEDURE p()\nBEGIN\n  IF x THEN SELECT ';'; END IF;\n  SELECT 2;\nEND;";
    // The semicolons inside BEGIN...END and inside the quoted ';' must not split the procedure.
    // The one-line procedure q has no BEGIN, so it is an ordinary statement that takes the
    // preceding newline, and the unterminated "SELECT 4" becomes the third token.
    List<Token> tokens = MYSQL_LEXER.scan(procedure + "\nCREATE PROCEDURE q() SELECT 3;\nSELECT 4");

    assertEquals(3, tokens.size());
    assertInstanceOf(CodeBlockToken.class, tokens.get(0));
    assertEquals(procedure, tokens.get(0).getBody());
    assertInstanceOf(StatementToken.class, tokens.get(1));
    assertEquals("\nCREATE PROCEDURE q() SELECT 3;", tokens.get(1).getBody());
  }

  @Test
  void mysqlCommentsAndQuotes() {
    // The executable comment is kept as a statement, while the plain comment with only ';' after
    // it yields none. "--1" has no space after the dashes, so it stays code and the ';' after it
    // ends the statement. The '#' line is a comment whose ';' does not split, and it stays at the
    // front of the next statement. A doubled backtick and a backslash-escaped double quote keep
    // their ';' inside the quotes.
    assertEquals(
        List.of("/*!40101 SET NAMES utf8 */", "SELECT 1--1", "# c;\nSELECT `a``;`, \"b\\\";\""),
        mysqlStatements(
            "/*!40101 SET NAMES utf8 */;\n/* note */;\nSELECT 1--1;\n# c;\nSELECT `a``;`, \"b\\\";\""));

    PlatformTokenizerOptions options = MYSQL_LEXER.getPlatformTokenizerOptions();
    assertTrue(options.hasExecutableComment("SELECT 1 /*!50003 + 1 */"));
    assertFalse(options.hasExecutableComment("SELECT '/*!50003' /* plain */"));
  }
}
