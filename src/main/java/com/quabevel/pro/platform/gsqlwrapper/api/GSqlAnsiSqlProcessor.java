/*
 * A platform SQL processor for plain standard SQL: it reuses the shared processor with the ANSI
 * keyword list, a simple statement splitter, no error-position reader and the language dialect
 * below.
 */
package com.quabevel.pro.platform.gsqlwrapper.api;

import com.quabevel.lexer.api.sql.SqlParserProvider;
import com.quabevel.lexer.core.PlatformTokenizerOptions;
import com.quabevel.lexer.core.SimpleStatementSplitter;
import com.quabevel.pro.common.appinfo.api.ApplicationInfo;
import com.cynerix.treesitter.csl.SqlDialect;

import java.util.Optional;

/**
 * SQL processing by the SQL standard, for text that belongs to no platform.
 */
public class GSqlAnsiSqlProcessor extends GSqlPlatformSqlProcessor {
    /**
     * Read once when the class loads; if the ANSI reserved_words.txt is missing, the keyword
     * provider's exception surfaces as a class initialization error.
     */
    private static final GSqlKeywordProvider ANSI_KEYWORD_PROVIDER =
            new GSqlKeywordProvider(PlatformDb.ANSI, "com/quabevel/pro/platform/gsqlwrapper/ansi");

    /**
     * The language tools read standard SQL as Snowflake SQL: of the dialects they know, it is the one that folds
     * bare names to upper case, names objects database.schema.table and escapes with a backslash in literals,
     * as the tokenizer options of the language server's ANSI processor do.
     */
    public static final SqlDialect LANGUAGE_DIALECT = SqlDialect.SNOWFLAKE;

    /**
     * Every instance shares the static keyword list but gets its own statement splitter.
     */
    public GSqlAnsiSqlProcessor(ApplicationInfo applicationInfo, SqlParserProvider sqlParserProvider,
                                PlatformTokenizerOptions platformTokenizerOptions) {
        // Standard SQL error messages carry no position the processor could read.
        super(PlatformDb.ANSI, ANSI_KEYWORD_PROVIDER, new SimpleStatementSplitter(), applicationInfo,
                (message, query, shift) -> Optional.empty(), sqlParserProvider, platformTokenizerOptions, null,
                LANGUAGE_DIALECT);
    }
}
