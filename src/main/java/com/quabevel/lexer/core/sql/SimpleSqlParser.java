package com.quabevel.lexer.core.sql;

import com.quabevel.lexer.api.CodeLexer;
import com.quabevel.lexer.api.Token;
import com.quabevel.lexer.api.TokenizerOptions;
import com.quabevel.lexer.api.exceptions.CodeLexerException;
import com.quabevel.lexer.api.sql.SqlParameter;
import com.quabevel.lexer.api.sql.SqlParser;
import com.quabevel.lexer.api.sql.SqlParserOptions;
import com.quabevel.lexer.api.sql.SqlProcessingException;
import com.quabevel.lexer.api.sql.SqlScript;
import com.quabevel.lexer.api.sql.SqlStatement;
import com.quabevel.lexer.api.sql.SqlStatementParameter;
import com.quabevel.lexer.core.model.CodeBlockToken;
import com.quabevel.lexer.core.model.CommentBlockToken;
import com.quabevel.lexer.core.model.ParameterToken;
import com.quabevel.lexer.core.model.StatementToken;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** SqlParser that is using CodeLexer for tokenization and processing. */
public final class SimpleSqlParser implements SqlParser {
  private static final Logger log = LoggerFactory.getLogger(SimpleSqlParser.class);
  private static final String ERROR_POS_OUTSIDE_SCRIPT =
      "Requested position (%d) is beyond the script length (%d)";

  private final String input;
  private final CodeLexer codeLexer;
  private final int queryAtPos;
  private final boolean splitToQueries;
  private final SqlParserOptions options;

  /**
   * @param script input script
   * @param codeLexer the tokenizer
   * @param queryAtPos position in input. Only the statement intersecting that position will be
   *     returned; {@code -1} returns all statements
   * @param splitToQueries {@code true} - each statement will have a separate token; {@code false} -
   *     whole body will be in a single token
   * @param options for parser / processing
   */
  SimpleSqlParser(
      String script,
      CodeLexer codeLexer,
      int queryAtPos,
      boolean splitToQueries,
      SqlParserOptions options) {
    this.queryAtPos = queryAtPos;
    this.input = script;
    this.splitToQueries = splitToQueries;
    this.options = options;
    this.codeLexer = codeLexer;

    // A position equal to the script length is accepted so a cursor placed after the last
    // character still selects a statement; -1 means every statement.
    if (this.queryAtPos > script.length()) {
      throw new IllegalArgumentException(
          String.format(ERROR_POS_OUTSIDE_SCRIPT, queryAtPos, script.length()));
    }
  }

  /**
   * Names are compared case-insensitively with a fixed locale, so matching does not depend on the
   * JVM default locale.
   */
  private static String normalizeParameterName(String name) {
    return name.toLowerCase(Locale.ENGLISH);
  }

  public String getInput() {
    return this.input;
  }

  /**
   * Parses input into {@link SqlScript} object.
   *
   * @return parsed script.
   * @throws SqlProcessingException if parsing fails.
   */
  @Override
  public SqlScript parse() {
    // Shared by every statement so a name used in several statements becomes one script parameter;
    // insertion order keeps the first-seen order.
    Map<String, SqlParameter> scriptParameters = new LinkedHashMap<>();
    Collection<SqlStatement> sqlStatements;
    try {
      Collection<Token> tokens =
          filterTokens(
              codeLexer.scan(
                  this.input,
                  new TokenizerOptions(this.splitToQueries, this.options.parameterParsing())));

      // mapStatement returns null for comment-only or semicolon-only bodies, and those are dropped
      // here.
      sqlStatements =
          tokens.stream()
              .filter(token -> token instanceof StatementToken || token instanceof CodeBlockToken)
              .map(st -> mapStatement(st, scriptParameters))
              .filter(Objects::nonNull)
              .toList();

    } catch (CodeLexerException e) {
      log.error("Can't process input: %s".formatted(this.input), e);
      throw new SqlProcessingException("Can't process input: %s".formatted(this.input), e);
    }

    // Empty when nothing executable remains or when no statement matched queryAtPos.
    if (sqlStatements == null || sqlStatements.isEmpty()) {
      throw new SqlProcessingException("Script is empty");
    }

    return new SqlScript(scriptParameters.values(), sqlStatements);
  }

  /**
   * Method applies values for provided parameters to the input template. All occurrences of a
   * parameter with the same (case-insensitive) name receive the same value.
   *
   * @return input with substituted values of parameters. Parameters that are not provided will not
   *     be touched; provided parameters without a value are replaced by an empty string. Parameters
   *     that have a value will be replaced by the value in their original syntax, e.g. value 42 and
   *     parameter ${param1}, ${param1} will be replaced by 42. value of now() function and
   *     parameter {{param2}} will replace {{param2}} by now()
   * @param parameters parameters to substitute
   * @throws IllegalArgumentException if the input is empty or cannot be parsed
   */
  @Override
  public String substituteParameters(Collection<SqlParameter> parameters) {
    // Scanning without splitting yields the whole input as one token, so replacing inside the
    // first token covers the entire script.
    Token token =
        codeLexer
            .scan(this.input, new TokenizerOptions(false, this.options.parameterParsing()))
            .stream()
            .findFirst()
            .orElseThrow(
                () ->
                    new IllegalArgumentException(
                        "Can't parse tokens for input: '%s'".formatted(this.input)));

    Map<Token, String> paramsToReplace = mapParametersToSubstitute(token, parameters);
    return token.replaceTokensInBody(paramsToReplace);
  }

  /**
   * Stray semicolons count as empty, e.g. " ;; " has no statement.
   */
  private static boolean isNoStatementBody(String body) {
    return body.replace(";", "").isBlank();
  }

  private SqlStatement mapStatement(Token token, Map<String, SqlParameter> scriptParameters) {
    String bodyWithoutComments =
        token.removeTokensFromBody(CommentBlockToken.class::isInstance).strip();
    // The executable-comment check uses the original body because comments were already stripped
    // from bodyWithoutComments.
    if (isNoStatementBody(bodyWithoutComments)
        && !codeLexer.getPlatformTokenizerOptions().hasExecutableComment(token.getBody())) {
      return null;
    }

    // The chosen body is scanned again so parameter positions are relative to the text stored in
    // the SqlStatement. Dropping one trailing ';' later does not move them.
    String body = this.options.omitComments() ? bodyWithoutComments : token.getBody().strip();
    List<Token> cleanedTokens =
        codeLexer.scan(body, new TokenizerOptions(false, this.options.parameterParsing()));

    Optional<Token> cleanedToken = cleanedTokens.stream().findFirst();

    Collection<SqlStatementParameter> sqlStatementParameters =
        cleanedToken
            .map(t -> getSqlStatementParameters(t, scriptParameters))
            .orElseGet(List::of);

    return new SqlStatement(removeEndOfStatement(body), sqlStatementParameters);
  }

  private Collection<SqlStatementParameter> getSqlStatementParameters(
      Token token, Map<String, SqlParameter> scriptParameters) {
    if (!this.options.parameterParsing().isParameterParsingEnabled()) {
      return List.of();
    }

    return mapToSqlStatementParameters(
        token.getChildrenRecursively(ParameterToken.class), scriptParameters);
  }

  private static Collection<SqlStatementParameter> mapToSqlStatementParameters(
      Collection<ParameterToken> parameters, Map<String, SqlParameter> scriptParameters) {
    Map<String, SqlStatementParameter> statementParameters = new LinkedHashMap<>();

    for (ParameterToken token : parameters) {
      String normalizedName = normalizeParameterName(token.getName());
      // The first occurrence's spelling names the script parameter, and later case variants reuse
      // it. Default values from every occurrence are added.
      SqlParameter scriptParameter =
          scriptParameters.computeIfAbsent(normalizedName, (s) -> new SqlParameter(token.getName()));
      token.getDefaultValue().ifPresent(scriptParameter::addDefaultValue);
      // One statement parameter per normalized name per statement, holding the start position of
      // every occurrence.
      SqlStatementParameter statementParameter =
          statementParameters.computeIfAbsent(
              normalizedName, s -> new SqlStatementParameter(scriptParameter));
      statementParameter.addPosition(token.getStartPos());
    }

    return new ArrayList<>(statementParameters.values());
  }

  private static Map<Token, String> mapParametersToSubstitute(
      Token token, Collection<SqlParameter> parametersToSubstitute) {
    // toMap fails on duplicate keys, so two provided parameters whose names differ only in case
    // raise IllegalStateException. A null value becomes "" so it clears the parameter text.
    Map<String, Object> paramNameToValue =
        parametersToSubstitute.stream()
            .collect(
                Collectors.toMap(
                    param -> normalizeParameterName(param.getName()),
                    param -> param.getValue() == null ? "" : param.getValue()));

    // Keys are individual token occurrences, so every occurrence of a provided name is replaced.
    // Names that were not provided are left out and stay untouched.
    return token.getChildrenRecursively(ParameterToken.class).stream()
        .filter(parameter -> paramNameToValue.containsKey(normalizeParameterName(parameter.getName())))
        .collect(
            Collectors.toMap(
                parameter -> parameter,
                parameter ->
                    paramNameToValue.get(normalizeParameterName(parameter.getName())).toString()));
  }

  private static String removeEndOfStatement(String sql) {
    // Only one trailing semicolon is removed, e.g. "a;;" becomes "a;".
    if (sql.endsWith(";")) {
      return sql.substring(0, sql.length() - 1);
    }

    return sql;
  }

  private Collection<Token> filterTokens(List<Token> tokens) {
    if (this.queryAtPos == -1) {
      return tokens;
    }

    // When no token contains the position, the last token is used only if it lies at or before it,
    // which covers a cursor after the final statement.
    return tokens.stream()
        // find token which contains position
        .filter(token -> token.containsPosition(this.queryAtPos))
        .findFirst()
        // or, if position is after end of script, get last token and check it
        .or(
            () ->
                tokens.stream()
                    .reduce((previous, last) -> last)
                    .filter(t -> t.isBeforeOrEq(this.queryAtPos)))
        .map(List::of)
        .orElseGet(List::of);
  }
}
