/*
 * Parses the code with the parser from SqlParserProvider, using the default lexer and empty parser
 * options. It returns the SQL text of the first statement the parse yields, wrapped in an
 * ExtractSqlQueryResponse. When no statement comes back, or the parse throws
 * SqlProcessingException, the response holds null.
 */
package com.quabevel.core.assistantai.core.query;

import com.quabevel.core.assistantai.api.query.ExtractSqlQueryResponse;
import com.quabevel.core.assistantai.api.query.QueryExtractorService;
import com.quabevel.lexer.api.sql.SqlParserOptions;
import com.quabevel.lexer.api.sql.SqlParserProvider;
import com.quabevel.lexer.api.sql.SqlProcessingException;
import com.quabevel.lexer.api.sql.SqlStatement;
import com.quabevel.lexer.core.CodeLexerImpl;
import com.google.inject.Inject;

/** Splits the code into statements with the generic SQL lexer and returns the one at the cursor. */
public class QueryExtractorServiceImpl implements QueryExtractorService {

    private final SqlParserProvider sqlParserProvider;

    @Inject
    public QueryExtractorServiceImpl(final SqlParserProvider sqlParserProvider) {
        this.sqlParserProvider = sqlParserProvider;
    }

    @Override
    public ExtractSqlQueryResponse extractQuery(final String code, final int cursorPosition) {
        try {
            // The cursor position and true are passed to getParser, which decides which statements
            // parse returns. This method only takes the first of them, so any further statements
            // are ignored.
            return new ExtractSqlQueryResponse(sqlParserProvider
                    .getParser(code, CodeLexerImpl.DEFAULT_CODE_LEXER, cursorPosition, true,
                            SqlParserOptions.EMPTY_PARSER_OPTIONS)
                    .parse()
                    .getStatements()
                    .stream()
                    .findFirst()
                    .map(SqlStatement::getSql)
                    .orElse(null));
        } catch (final SqlProcessingException e) {
            // Blank code, or a cursor on comments only, holds no statement.
            return new ExtractSqlQueryResponse(null);
        }
    }
}
