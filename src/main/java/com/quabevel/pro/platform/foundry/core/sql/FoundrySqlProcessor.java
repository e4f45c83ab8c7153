/*
 * Sets up SQL processing for this platform by handing the shared base processor its platform
 * constant, keyword provider, application info, this platform's error analyzer, the parser
 * provider, tokenizer quoting options and a query transformer. Guice builds it through the
 * injected constructor.
 */
package com.quabevel.pro.platform.foundry.core.sql;

import com.quabevel.amp.platformplugin.parsing.NoopSqlQueryTransformer;
import com.quabevel.lexer.api.sql.SqlParserProvider;
import com.quabevel.lexer.core.PlatformTokenizerOptions;
import com.quabevel.pro.common.appinfo.api.ApplicationInfoService;
import com.quabevel.pro.platform.commonapi.sql.parsing.SqlProcessorPattern;
import com.quabevel.pro.platform.foundry.core.identifier.FoundrySqlQuoter;
import com.quabevel.pro.platform.foundry.core.query.error.FoundrySQLErrorAnalyzer;
import com.quabevel.pro.platform.gsqlwrapper.api.GSqlPlatformSqlProcessor;
import com.quabevel.pro.platform.gsqlwrapper.api.PlatformDb;
import com.google.inject.Inject;

import java.util.List;

public class FoundrySqlProcessor extends GSqlPlatformSqlProcessor {
    @Inject
    public FoundrySqlProcessor(ApplicationInfoService appInfoService, SqlParserProvider sqlParserProvider) {
        super(
            PlatformDb.FOUNDRY,
            FoundrySqlQuoter.SQL_KEYWORD_PROVIDER,
            appInfoService.getInfo(),
            new FoundrySQLErrorAnalyzer(),
            sqlParserProvider,
            PlatformTokenizerOptions.bothEscaping(
                List.of("`"), List.of("'", "\"")
            ),
            NoopSqlQueryTransformer.NO_OPERATION_SQL_QUERY_TRANSFORMER
        );
    }

    /**
     * An empty list means no SQL patterns are flagged as sensitive on this platform.
     */
    @Override
    public List<SqlProcessorPattern> getSensitivePatterns() {
        return List.of();
    }
}
