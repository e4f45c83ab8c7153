/*
 * Describes how one SQL platform quotes text and marks comments, as an immutable record. The two
 * factories differ only in whether quote doubling is on. Both start with "--" as the only
 * single-line marker and no executable comment prefixes. The with-methods return a new record with
 * one list replaced and the rest kept. hasExecutableComment tokenizes text with these same options
 * through CodeLexerImpl and SimpleStatementSplitter, then searches every token tree for a comment
 * block flagged executable.
 */
package com.quabevel.lexer.core;

import com.quabevel.lexer.api.TokenizerOptions;
import com.quabevel.lexer.api.enums.ParameterParsing;
import com.quabevel.lexer.core.model.CommentBlockToken;

import java.util.List;

/**
 * How a platform quotes and comments. Inside literal quotes a backslash escapes the next
 * character; identifier quotes are escaped only by doubling.
 *
 * @param quoteDoubling a doubled quote stays inside the quoted text; without it the text ends and
 *     a new one starts, which gives the same statement boundaries
 * @param executableCommentPrefixes block comments starting with one of these are run by the
 *     database
 */
public record PlatformTokenizerOptions(
    List<String> identifierQuotes,
    List<String> literalQuotes,
    boolean quoteDoubling,
    List<String> singleLineCommentMarkers,
    List<String> executableCommentPrefixes) {

  public static final List<String> GENERIC_IDENTIFIER_QUOTES = List.of("\"");
  public static final List<String> GENERIC_LITERAL_QUOTES = List.of("'");
  private static final List<String> DEFAULT_SINGLE_LINE_COMMENT_MARKERS = List.of("--");

  public PlatformTokenizerOptions {
    // List.copyOf makes each component unmodifiable and independent of the caller's list, and it
    // throws NullPointerException for a null list or a null element.
    identifierQuotes = List.copyOf(identifierQuotes);
    literalQuotes = List.copyOf(literalQuotes);
    singleLineCommentMarkers = List.copyOf(singleLineCommentMarkers);
    executableCommentPrefixes = List.copyOf(executableCommentPrefixes);
  }

  /** Quotes escaped by doubling and, in literals, by backslash. */
  public static PlatformTokenizerOptions bothEscaping(
      List<String> identifierQuotes, List<String> literalQuotes) {
    // Doubling is on, so a doubled quote stays inside the quoted text instead of closing and
    // reopening it.
    return new PlatformTokenizerOptions(
        identifierQuotes, literalQuotes, true, DEFAULT_SINGLE_LINE_COMMENT_MARKERS, List.of());
  }

  /** Quotes in literals escaped by backslash only. */
  public static PlatformTokenizerOptions backlashEscaping(
      List<String> identifierQuotes, List<String> literalQuotes) {
    // Doubling is off; as the record's parameter doc says, statement boundaries come out the same
    // either way.
    return new PlatformTokenizerOptions(
        identifierQuotes, literalQuotes, false, DEFAULT_SINGLE_LINE_COMMENT_MARKERS, List.of());
  }

  public PlatformTokenizerOptions withExecutableCommentPrefixes(List<String> prefixes) {
    return new PlatformTokenizerOptions(
        identifierQuotes, literalQuotes, quoteDoubling, singleLineCommentMarkers, prefixes);
  }

  public PlatformTokenizerOptions withSingleLineCommentMarkers(List<String> markers) {
    return new PlatformTokenizerOptions(
        identifierQuotes, literalQuotes, quoteDoubling, markers, executableCommentPrefixes);
  }

  /**
   * Whether the text holds an executable comment outside quoted text.
   *
   * @throws com.quabevel.lexer.api.exceptions.CodeLexerException when the text can't be tokenized
   */
  public boolean hasExecutableComment(String text) {
    // Nothing is tokenized when there are no prefixes, so this returns false even for text that
    // could not be tokenized.
    if (executableCommentPrefixes.isEmpty()) {
      return false;
    }
    // The scan builds a fresh lexer from this record, so the quote and comment rules used are
    // exactly these options. getChildrenRecursively reaches comments nested inside statements, and
    // one executable comment anywhere makes the result true.
    return new CodeLexerImpl(new SimpleStatementSplitter(), this)
        .scan(text, new TokenizerOptions(false, ParameterParsing.SKIP_REGULAR)).stream()
        .flatMap(token -> token.getChildrenRecursively(CommentBlockToken.class).stream())
        .anyMatch(CommentBlockToken::isExecutable);
  }
}
