package com.quabevel.pro.platform.gsqlwrapper.api;

import com.quabevel.lexer.api.sql.SqlParserProvider;
import com.quabevel.lexer.core.PlatformTokenizerOptions;
import com.quabevel.pro.common.appinfo.api.ApplicationInfo;

import java.util.Optional;

/**
 * SQL processing by the SQL standard, for text that belongs to no platform.
 */
public class GSqlAnsiSqlProcessor extends GSqlPlatformSqlProcessor {
    private static final GSqlKeywordProvider ANSI_KEYWORD_PROVIDER =
            new GSqlKeywordProvider(PlatformDb.ANSI, "com/quabevel/pro/platform/gsqlwrapper/ansi");

    public GSqlAnsiSqlProcessor(ApplicationInfo applicationInfo, SqlParserProvider sqlParserProvider,
                                PlatformTokenizerOptions platformTokenizerOptions) {
        // Standard SQL error messages carry no position the processor could read.
        super(PlatformDb.ANSI, ANSI_KEYWORD_PROVIDER, applicationInfo, (message, query, shift) -> Optional.empty(),
                sqlParserProvider, platformTokenizerOptions);
    }
}
