/*
 * Tokenizes a script in one left-to-right pass. Each scan gets a fresh Scan, whose run calls
 * scanAt until the end, and scanAt consumes one comment, quoted run, parameter or single
 * character. Comments and parameters gather in children. At each semicolon, endStatementAt asks
 * the splitter, and addStatement closes the span since statementStart as a StatementToken or a
 * CodeBlockToken. Quoted text makes no token.
 */
package com.quabevel.lexer.core;

import com.quabevel.lexer.api.CodeLexer;
import com.quabevel.lexer.api.StatementSplitter;
import com.quabevel.lexer.api.Token;
import com.quabevel.lexer.api.TokenizerOptions;
import com.quabevel.lexer.api.exceptions.CodeLexerException;
import com.quabevel.lexer.core.model.CodeBlockToken;
import com.quabevel.lexer.core.model.CommentBlockToken;
import com.quabevel.lexer.core.model.ParameterToken;
import com.quabevel.lexer.core.model.StatementToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Scans quotes, comments and parameters, and splits statements at semicolons outside them as the
 * {@link StatementSplitter} decides. Leading whitespace belongs to the statement that follows it;
 * whitespace after the last statement makes no token.
 */
public class CodeLexerImpl implements CodeLexer {
  public static final CodeLexer DEFAULT_CODE_LEXER =
      new CodeLexerImpl(
          new SimpleStatementSplitter(),
          PlatformTokenizerOptions.backlashEscaping(
              PlatformTokenizerOptions.GENERIC_IDENTIFIER_QUOTES,
              PlatformTokenizerOptions.GENERIC_LITERAL_QUOTES));

  private static final String BLOCK_COMMENT_START = "/*";
  private static final String BLOCK_COMMENT_END = "*/";

  private final StatementSplitter splitter;
  private final PlatformTokenizerOptions options;

  public CodeLexerImpl(StatementSplitter splitter, PlatformTokenizerOptions options) {
    this.splitter = splitter;
    this.options = options;
  }

  @Override
  public List<Token> scan(String text, TokenizerOptions tokenizerOptions) {
    return new Scan(text, tokenizerOptions).run();
  }

  @Override
  public PlatformTokenizerOptions getPlatformTokenizerOptions() {
    return options;
  }

  private final class Scan {
    private final String text;
    private final TokenizerOptions tokenizerOptions;
    private final List<Token> tokens = new ArrayList<>();
    /**
     * This list is replaced by a new one, never cleared, once a statement token takes it over.
     */
    private List<Token> children = new ArrayList<>();
    private int statementStart;
    /**
     * Set after an incomplete start; later semicolons then ask isComplete instead.
     */
    private boolean inCodeBlock;

    Scan(String text, TokenizerOptions tokenizerOptions) {
      this.text = text;
      this.tokenizerOptions = tokenizerOptions;
    }

    List<Token> run() {
      int pos = 0;
      while (pos < text.length()) {
        pos = scanAt(pos);
      }
      // The tail after the last semicolon becomes a token if it is non-blank or would be the only
      // token. 'SELECT 1;  ' gives one token, '  ' gives one whitespace token, and empty text
      // gives none.
      if (statementStart < text.length()
          && (tokens.isEmpty() || !text.substring(statementStart).isBlank())) {
        addStatement(text.length());
      }
      return tokens;
    }

    /** Returns the position after what starts at pos. */
    private int scanAt(int pos) {
      // Each earlier branch consumes its whole region, so a quote inside a comment, or a semicolon
      // inside quotes, never reaches the later checks.
      if (startingMarker(pos, options.singleLineCommentMarkers()) != null) {
        int end = pos;
        while (end < text.length() && text.charAt(end) != '\n' && text.charAt(end) != '\r') {
          end++;
        }
        children.add(new CommentBlockToken(text, pos, end, false));
        return end;
      }
      if (text.startsWith(BLOCK_COMMENT_START, pos)) {
        int close = text.indexOf(BLOCK_COMMENT_END, pos + BLOCK_COMMENT_START.length());
        if (close < 0) {
          throw new CodeLexerException("Comment at position %d is not closed".formatted(pos));
        }
        boolean executable = startingMarker(pos, options.executableCommentPrefixes()) != null;
        int end = close + BLOCK_COMMENT_END.length();
        children.add(new CommentBlockToken(text, pos, end, executable));
        return end;
      }
      String identifierQuote = startingMarker(pos, options.identifierQuotes());
      if (identifierQuote != null) {
        return skipQuoted(pos, identifierQuote, false);
      }
      String literalQuote = startingMarker(pos, options.literalQuotes());
      if (literalQuote != null) {
        return skipQuoted(pos, literalQuote, true);
      }
      ParameterToken parameter = parameterAt(pos);
      if (parameter != null) {
        children.add(parameter);
        return parameter.getEndPos();
      }
      if (text.charAt(pos) == ';' && tokenizerOptions.splitToStatements()) {
        endStatementAt(pos + 1);
      }
      return pos + 1;
    }

    private void endStatementAt(int end) {
      String body = text.substring(statementStart, end);
      // An unmodifiable view of the children so far, so the splitter can read them but not change
      // them.
      Object context = Collections.unmodifiableList(children);
      // Suppose the splitter calls the first ';' of a routine body an incomplete start. The text
      // then runs on to the ';' that isComplete accepts, and the whole span becomes one
      // CodeBlockToken.
      if (inCodeBlock
          ? splitter.isComplete(body, context)
          : !splitter.isIncompleteStart(body, context)) {
        addStatement(end);
      } else {
        inCodeBlock = true;
      }
    }

    private void addStatement(int end) {
      tokens.add(
          inCodeBlock
              ? new CodeBlockToken(text, statementStart, end, children)
              : new StatementToken(text, statementStart, end, children));
      statementStart = end;
      children = new ArrayList<>();
      inCodeBlock = false;
    }

    private int skipQuoted(int start, String quote, boolean literal) {
      int pos = start + quote.length();
      while (pos < text.length()) {
        // A backslash skips the next character only in literals. A backslash as the very last
        // character runs past the end and is reported as unclosed.
        if (literal && text.charAt(pos) == '\\') {
          pos += 2;
        } else if (!text.startsWith(quote, pos)) {
          pos++;
        } else if (options.quoteDoubling() && text.startsWith(quote, pos + quote.length())) {
          pos += 2 * quote.length();
        } else {
          return pos + quote.length();
        }
      }
      throw new CodeLexerException("Quoted text at position %d is not closed".formatted(start));
    }

    /** {@code $name}, {@code ${name}} or {@code ${name:default}}, with the mode's prefix. */
    private @Nullable ParameterToken parameterAt(int pos) {
      String prefix = tokenizerOptions.parameterParsing().getPrefix();
      // So 'a$b' holds no parameter. In REGULAR mode neither does '$$x': the first $ has no name
      // after it, and the second follows a $.
      if (!text.startsWith(prefix, pos) || (pos > 0 && isWordChar(text.charAt(pos - 1)))) {
        return null;
      }
      int nameStart = pos + prefix.length();
      boolean braced = nameStart < text.length() && text.charAt(nameStart) == '{';
      if (braced) {
        nameStart++;
      }
      int nameEnd = nameEnd(nameStart);
      if (nameEnd == nameStart) {
        return null;
      }
      String name = text.substring(nameStart, nameEnd);
      if (!braced) {
        return new ParameterToken(text, pos, nameEnd, name, null);
      }
      // The first '}' ends the parameter, so a default cannot contain one. '${a}' has no default
      // and '${a:}' has an empty one.
      int close = text.indexOf('}', nameEnd);
      if (close == nameEnd) {
        return new ParameterToken(text, pos, close + 1, name, null);
      }
      // An unclosed brace, or text like '${a b}', makes no parameter.
      if (close < 0 || text.charAt(nameEnd) != ':') {
        return null;
      }
      return new ParameterToken(text, pos, close + 1, name, text.substring(nameEnd + 1, close));
    }

    private int nameEnd(int start) {
      if (start >= text.length()
          || !(Character.isLetter(text.charAt(start)) || text.charAt(start) == '_')) {
        return start;
      }
      int end = start + 1;
      while (end < text.length()
          && (Character.isLetterOrDigit(text.charAt(end)) || text.charAt(end) == '_')) {
        end++;
      }
      return end;
    }

    /** A parameter prefix right after one of these is part of a name, as in MySQL's a$b. */
    private static boolean isWordChar(char c) {
      return Character.isLetterOrDigit(c) || c == '_' || c == '$';
    }

    /**
     * The first listed marker that matches wins, so a marker must come before any shorter marker
     * it starts with.
     */
    private @Nullable String startingMarker(int pos, List<String> markers) {
      for (String marker : markers) {
        if (text.startsWith(marker, pos)) {
          return marker;
        }
      }
      return null;
    }
  }
}
