/*
 * Sets up the shared GSql-based SQL processor for MySQL. The constructor supplies the statement
 * splitter, the error analyzer, the keyword provider and the tokenizer options. The overrides add
 * masking of credentials for logging and the EXPLAIN prefixes. Logging uses the code lexer that
 * the base class builds from these tokenizer options.
 */
package com.quabevel.pro.platform.mysql.core.sql;

import com.quabevel.amp.platformplugin.parsing.NoopSqlQueryTransformer;
import com.quabevel.lexer.api.sql.SqlParserProvider;
import com.quabevel.lexer.core.PlatformTokenizerOptions;
import com.quabevel.pro.common.appinfo.api.ApplicationInfoService;
import com.quabevel.pro.platform.commonapi.query.execution.logging.CommonSqlPatterns;
import com.quabevel.pro.platform.commonapi.query.execution.logging.SqlCommentMasker;
import com.quabevel.pro.platform.commonapi.sql.parsing.SqlProcessor;
import com.quabevel.pro.platform.commonapi.sql.parsing.SqlProcessorPattern;
import com.quabevel.pro.platform.gsqlwrapper.api.GSqlPlatformSqlProcessor;
import com.quabevel.pro.platform.gsqlwrapper.api.PlatformDb;
import com.quabevel.pro.platform.mysql.core.identifier.MySqlSqlQuoter;
import com.quabevel.pro.platform.mysql.core.query.error.MySqlSQLErrorAnalyzer;
import com.quabevel.pro.platform.mysql.core.sql.clean.MySqlScriptCleaner;
import com.quabevel.pro.platform.mysql.core.sql.split.MySqlStatementSplitter;
import com.google.inject.Inject;

import java.util.List;

public class MySqlSqlProcessor extends GSqlPlatformSqlProcessor {
  /** Prefix of MySQL executable (version) comments. */
  private static final String MYSQL_VERSION_COMMENT_PREFIX = "/*!";

  /** Prefixes used to turn a query into an explain plan query. */
  private static final List<SqlProcessor.ExplainTransformation> MYSQL_EXPLAIN_TRANSFORMATIONS =
      List.of(
          SqlProcessor.ExplainTransformation.forPrefix("EXPLAIN\n"),
          SqlProcessor.ExplainTransformation.forPrefix("EXPLAIN FORMAT=TREE\n"));

  @Inject
  public MySqlSqlProcessor(
      final ApplicationInfoService appInfoService,
      final SqlParserProvider sqlParserProvider) {
    super(
        PlatformDb.MYSQL,
        MySqlSqlQuoter.SQL_KEYWORD_PROVIDER,
        new MySqlStatementSplitter(),
        appInfoService.getInfo(),
        new MySqlSQLErrorAnalyzer(),
        sqlParserProvider,
        PlatformTokenizerOptions.bothEscaping(List.of("`"), List.of("'", "\""))
            .withExecutableCommentPrefixes(List.of(MYSQL_VERSION_COMMENT_PREFIX))
            .withSingleLineCommentMarkers(MySqlScriptCleaner.MYSQL_SINGLE_LINE_COMMENT_MARKERS),
        NoopSqlQueryTransformer.NO_OPERATION_SQL_QUERY_TRANSFORMER);
  }

  @Override
  public List<SqlProcessorPattern> getSensitivePatterns() {
    return MySqlSqlPatterns.MYSQL_SENSITIVE_PATTERNS;
  }

  /**
   * Passes both the raw query and a copy with comments blanked by the code lexer, together with
   * the MySQL patterns, so that captured secrets such as IDENTIFIED BY values can be masked.
   */
  @Override
  public String processQueryForLogging(String query) {
    return CommonSqlPatterns.replaceCapturedGroups(
        query,
        SqlCommentMasker.blankComments(getCodeLexer(), query),
        getSensitivePatterns());
  }

  /**
   * Each prefix ends with a newline, so the user's query starts on its own line after EXPLAIN or
   * EXPLAIN FORMAT=TREE.
   */
  @Override
  public List<SqlProcessor.ExplainTransformation> getExplainPlanTransformations() {
    return MYSQL_EXPLAIN_TRANSFORMATIONS;
  }
}
