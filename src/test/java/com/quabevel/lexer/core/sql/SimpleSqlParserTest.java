/*
 * Tests SimpleSqlParser with the default lexer: where a script splits, which statement a cursor
 * position selects, how $ parameters are collected for the script and for each statement, and how
 * they are substituted. parser builds a parser with a chosen parameter mode and both other options
 * off. statements parses with the caller's options and returns each statement's SQL. A position of
 * -1 returns all statements, and any other position returns only the statement at it.
 */
package com.quabevel.lexer.core.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.quabevel.lexer.api.enums.ParameterParsing;
import com.quabevel.lexer.api.sql.SqlParameter;
import com.quabevel.lexer.api.sql.SqlParser;
import com.quabevel.lexer.api.sql.SqlParserOptions;
import com.quabevel.lexer.api.sql.SqlProcessingException;
import com.quabevel.lexer.api.sql.SqlScript;
import com.quabevel.lexer.api.sql.SqlStatement;
import com.quabevel.lexer.api.sql.SqlStatementParameter;
import com.quabevel.lexer.core.CodeLexerImpl;

import java.util.List;

import org.junit.jupiter.api.Test;

class SimpleSqlParserTest {
  private static final SqlParserOptions EMPTY = SqlParserOptions.EMPTY_PARSER_OPTIONS;

  private static SqlParser parser(String script, int pos, ParameterParsing parsing) {
    return new SimpleSqlParserProvider()
        .getParser(
            script,
            CodeLexerImpl.DEFAULT_CODE_LEXER,
            pos,
            true,
            new SqlParserOptions(parsing, false, false));
  }

  private static List<String> statements(String script, int pos, SqlParserOptions options) {
    return new SimpleSqlParserProvider()
        .getParser(script, CodeLexerImpl.DEFAULT_CODE_LEXER, pos, true, options)
        .parse().getStatements().stream()
        .map(SqlStatement::getSql)
        .toList();
  }

  @Test
  void splitsOnlyAtSemicolonsOutsideQuotesAndComments() {
    String script =
        "SELECT 'a;\\';b' AS \"c;\"\"d\"; -- x;y\nSELECT /* ; */ 2;\n-- only a comment\n;";

    // With empty options, the line comment before the second statement is kept at its front. The
    // comment-only statement is dropped, and each statement loses its closing semicolon.
    assertEquals(
        List.of("SELECT 'a;\\';b' AS \"c;\"\"d\"", "-- x;y\nSELECT /* ; */ 2"),
        statements(script, -1, EMPTY));
    // With the first flag set, comments are removed from the statements, and the block comment's
    // two surrounding spaces both remain in "SELECT  2".
    assertEquals(
        List.of("SELECT 'a;\\';b' AS \"c;\"\"d\"", "SELECT  2"),
        statements(script, -1, new SqlParserOptions(ParameterParsing.SKIP_REGULAR, true, false)));
  }

  @Test
  void unterminatedTextOrNothingToRunFails() {
    assertThrows(SqlProcessingException.class, () -> statements("SELECT 'a; SELECT 2", -1, EMPTY));
    assertThrows(SqlProcessingException.class, () -> statements("SELECT 1 /* open", -1, EMPTY));
    // A script holding only separators and a comment has no statement to run, which is an error
    // rather than an empty list.
    assertThrows(SqlProcessingException.class, () -> statements(" ;; -- c\n", -1, EMPTY));
    // blank code with a cursor: no token at all to pick from
    assertThrows(SqlProcessingException.class, () -> statements("", 0, EMPTY));
  }

  @Test
  void positionSelectsTheStatementAroundIt() {
    String script = "SELECT 1;\nSELECT 2;\n\n";

    // Offset 9 is the newline just past the first semicolon; a cursor at a statement's end offset
    // still selects that statement. Offset 10 is the S of the second statement.
    assertEquals(List.of("SELECT 1"), statements(script, 9, EMPTY));
    assertEquals(List.of("SELECT 2"), statements(script, 10, EMPTY));
    // after the last statement, in whitespace that belongs to no token
    assertEquals(List.of("SELECT 2"), statements(script, script.length(), EMPTY));
  }

  @Test
  void collectsParametersPerScriptAndStatement() {
    SqlScript script =
        parser(
                "SELECT $a, ${B:10} FROM t WHERE x = '$q' AND y$z = 1 -- $c\n;"
                    + " SELECT $A, $$b, ${B:20}",
                -1,
                ParameterParsing.REGULAR)
            .parse();

    // Names match without regard to case, so $a and $A are one parameter called "a", keeping the
    // spelling first seen. '$q' in quotes, y$z inside a name, $c in a comment and $$b in REGULAR
    // mode are not parameters.
    assertEquals(List.of("a", "B"), script.getParameters().stream().map(SqlParameter::getName).toList());
    SqlParameter b = script.getParameters().stream().toList().get(1);
    // Both ${B:...} occurrences fold into one parameter that keeps each default value in the order
    // found.
    assertEquals(List.of("10", "20"), b.getDefaultValues());
    List<SqlStatement> statements = List.copyOf(script.getStatements());
    // Positions count from the start of each statement's own SQL. In the first statement $a is at
    // 7 and ${B at 11. In the second statement, after its leading space is gone, $A is at 7 and
    // ${B:20} at 16.
    assertEquals(List.of(List.of(7), List.of(11)), positions(statements.get(0)));
    assertEquals(List.of(List.of(7), List.of(16)), positions(statements.get(1)));
    // A statement's parameter refers to the same parameter object the script lists, not to a
    // separate copy.
    assertEquals(
        script.getParameters().stream().findFirst().orElseThrow(),
        statements.get(1).getParameters().stream().findFirst().orElseThrow().getParameter());
  }

  @Test
  void parameterSyntaxFollowsTheMode() {
    String sql = "SELECT $$a, $b";

    // In "SELECT $$a, $b", $$a starts at 7 and $b at 12. ALTERNATIVE recognizes only the $$ form,
    // REGULAR only the single $ form, and SKIP_REGULAR neither.
    assertEquals(List.of(List.of(7)), positions(only(parser(sql, -1, ParameterParsing.ALTERNATIVE))));
    assertEquals(List.of(List.of(12)), positions(only(parser(sql, -1, ParameterParsing.REGULAR))));
    assertEquals(List.of(), positions(only(parser(sql, -1, ParameterParsing.SKIP_REGULAR))));
  }

  @Test
  void substitutesEveryOccurrenceOfProvidedParameters() {
    SqlParser parser = parser("SELECT $a + ${a:1}, $b, '$a'", -1, ParameterParsing.REGULAR);

    // Both $a and ${a:1} are replaced, because the name "A" matches without regard to case and the
    // default is ignored once a value is given. $b has no value and is left alone, as is '$a'
    // inside quotes.
    assertEquals(
        "SELECT 5 + 5, $b, '$a'", parser.substituteParameters(List.of(new SqlParameter("A", 5))));
  }

  private static SqlStatement only(SqlParser parser) {
    return parser.parse().getStatements().stream().findFirst().orElseThrow();
  }

  private static List<List<Integer>> positions(SqlStatement statement) {
    // Each parameter maps to the list of offsets of its occurrences in the statement.
    return statement.getParameters().stream().map(SqlStatementParameter::getPositions).toList();
  }
}
