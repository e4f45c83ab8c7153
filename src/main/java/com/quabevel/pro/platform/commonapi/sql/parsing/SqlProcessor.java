/*
 * Contract for a platform's SQL text handling, partly implemented by AbstractSqlProcessor. It
 * covers parsing and splitting scripts, lexing, rewriting queries for execution, masking secrets
 * in logged SQL, stripping leading comments, explain transformations and the language tools. The
 * sensitive patterns drive processQueryForLogging, and each explain transformation turns a query
 * into the query that returns its plan.
 */
package com.quabevel.pro.platform.commonapi.sql.parsing;

import com.cynerix.treesitter.lab.navigation.TsDefinitionService;
import com.quabevel.amp.platformplugin.parsing.TsCompletePrompter;
import com.quabevel.lexer.api.CodeLexer;
import com.quabevel.lexer.api.sql.SqlParserOptions;
import com.quabevel.lexer.api.sql.SqlScript;
import com.quabevel.pro.platform.commonapi.query.error.SQLErrorAnalyzer;

import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

/**
 * A platform's SQL text handling: splitting scripts, lexing, preparing statements to run and to log.
 */
public interface SqlProcessor {

    /**
     * @param split {@code false} keeps the whole text as one statement
     * @throws com.quabevel.lexer.api.sql.SqlProcessingException when the text can't be read
     */
    SqlScript parseWithSplit(String sql, boolean split, SqlParserOptions options);

    CodeLexer getCodeLexer();

    /**
     * Unlike getCodeLexer, this builds a Lexer for one given text, which answers lookups of the
     * identifier at an offset.
     */
    Lexer lexer(CharSequence sql);

    List<SqlProcessorPattern> getSensitivePatterns();

    /**
     * The query with the secrets the sensitive patterns find masked.
     */
    String processQueryForLogging(String query);

    /**
     * The statement as it is sent to the driver.
     */
    String processQueryForExecuting(String query);

    /**
     * The query without the white space and comments in front of it.
     */
    String stripLeading(String query);

    /**
     * Ways to turn a query into the query that returns its plan; empty when the platform has none.
     */
    List<ExplainTransformation> getExplainPlanTransformations();

    SQLErrorAnalyzer getSqlErrorAnalyzer();

    interface ExplainTransformation {

        String apply(String query);

        static ExplainTransformation forPrefix(String prefix) {
            // The prefix is joined directly to the query, so it must carry its own trailing space;
            // for example, the prefix "EXPLAIN " turns "SELECT 1" into "EXPLAIN SELECT 1".
            return query -> prefix + query;
        }
    }

    /** The completion prompter of a platform with language tools. */
    Optional<TsCompletePrompter> getCompletePrompter();

    /** The definition service of a platform with language tools, else null. */
    @Nullable
    TsDefinitionService getDefinitionService();
}
