/*
 * Configures the shared SQL processor base for Redshift by handing it the platform id, keyword
 * provider, statement splitter, tokenizer options and error analyzer. The nested analyzer lets the
 * base class locate a failing statement's error by pulling a number out of the server's message.
 */
package com.quabevel.pro.platform.redshift.core.sql;

import com.quabevel.amp.platformplugin.parsing.NoopSqlQueryTransformer;
import com.quabevel.lexer.api.sql.SqlParserProvider;
import com.quabevel.lexer.core.PlatformTokenizerOptions;
import com.quabevel.lexer.core.SimpleStatementSplitter;
import com.quabevel.pro.common.appinfo.api.ApplicationInfoService;
import com.quabevel.pro.platform.commonapi.query.error.AbstractPatternBasedSQLErrorAnalyzer;
import com.quabevel.pro.platform.gsqlwrapper.api.GSqlPlatformSqlProcessor;
import com.quabevel.pro.platform.gsqlwrapper.api.PlatformDb;
import com.quabevel.pro.platform.redshift.core.identifier.RedshiftSqlQuoter;
import com.cynerix.treesitter.csl.SqlDialect;
import com.google.inject.Inject;

import java.util.regex.Pattern;

/**
 * Redshift SQL: double-quoted names, single-quoted literals escaped by doubling or backslash; the language tools
 * read it as the REDSHIFT dialect.
 */
public class RedshiftSqlProcessor extends GSqlPlatformSqlProcessor {
    /**
     * Guice supplies the application info and parser provider. The application info is read once
     * here and passed to the base, and every other argument is fixed.
     */
    @Inject
    public RedshiftSqlProcessor(ApplicationInfoService appInfoService, SqlParserProvider sqlParserProvider) {
        super(PlatformDb.REDSHIFT,
                RedshiftSqlQuoter.SQL_KEYWORD_PROVIDER,
                new SimpleStatementSplitter(),
                appInfoService.getInfo(),
                new ErrorAnalyzer(),
                sqlParserProvider,
                PlatformTokenizerOptions.bothEscaping(PlatformTokenizerOptions.GENERIC_IDENTIFIER_QUOTES,
                        PlatformTokenizerOptions.GENERIC_LITERAL_QUOTES),
                NoopSqlQueryTransformer.NO_OPERATION_SQL_QUERY_TRANSFORMER,
                SqlDialect.REDSHIFT);
    }

    /**
     * The server reports the error's character position, counted from 1, as "Position: N".
     */
    private static final class ErrorAnalyzer extends AbstractPatternBasedSQLErrorAnalyzer {
        /**
         * Matches text such as 'Position: 42', with the digits in capture group 1.
         */
        private static final Pattern ERROR_POSITION = Pattern.compile("Position: (\\d+)");

        private ErrorAnalyzer() {
            super(0);
        }

        @Override
        protected Pattern getErrorPositionPattern() {
            return ERROR_POSITION;
        }

        @Override
        protected int getPositionGroupNumber() {
            // Must stay aligned with ERROR_POSITION, whose only capture group holds the digits.
            return 1;
        }

        @Override
        protected int correlationOffset() {
            // Tied to the 1-based numbering the server uses, as the class comment describes, so
            // the two must change together.
            return 1;
        }
    }
}
