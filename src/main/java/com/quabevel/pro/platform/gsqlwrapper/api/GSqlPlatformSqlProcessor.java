/*
 * Adapts the shared SQL processing base class to one gsqlparser vendor chosen through PlatformDb:
 * that vendor feeds the GSqlParserFormatter, the default GSqlQueryTransformer and the GSqlLexer
 * that lexer builds. The constructors fill in defaults and chain toward the one taking a language
 * dialect, which alone decides whether tree-sitter services are created. One other constructor
 * instead takes a ready CodeLexer and transformer factory and calls the base class itself. The
 * platformDb field is set once after super and read on every lexer call.
 */
package com.quabevel.pro.platform.gsqlwrapper.api;

import com.quabevel.amp.platformplugin.parsing.TsCompletePrompter;
import com.quabevel.lexer.api.CodeLexer;
import com.quabevel.lexer.api.StatementSplitter;
import com.quabevel.lexer.api.sql.SqlParserProvider;
import com.quabevel.lexer.core.CodeLexerImpl;
import com.quabevel.lexer.core.PlatformTokenizerOptions;
import com.quabevel.lexer.core.SimpleStatementSplitter;
import com.quabevel.pro.common.appinfo.api.ApplicationInfo;
import com.quabevel.pro.platform.commonapi.query.error.SQLErrorAnalyzer;
import com.quabevel.pro.platform.commonapi.sql.parsing.AbstractSqlProcessor;
import com.quabevel.pro.platform.commonapi.sql.parsing.Lexer;
import com.quabevel.pro.platform.commonapi.sql.parsing.SqlKeywordProvider;
import com.quabevel.pro.platform.commonapi.sql.parsing.SqlQueryTransformer;
import com.quabevel.pro.platform.gsqlwrapper.core.GSqlLexer;
import com.quabevel.pro.platform.gsqlwrapper.core.GSqlParserFormatter;
import com.quabevel.pro.platform.gsqlwrapper.core.GSqlQueryTransformer;
import com.cynerix.treesitter.csl.SqlDialect;
import com.cynerix.treesitter.lab.linter.TsLinterService;
import com.cynerix.treesitter.lab.navigation.TsDefinitionService;

import java.util.function.Function;

import javax.annotation.Nullable;

public class GSqlPlatformSqlProcessor extends AbstractSqlProcessor {

    /**
     * Kept for lexer, since the base class is handed only objects already built from this
     * platform's vendor.
     */
    private final PlatformDb platformDb;

    /**
     * Defaults to a SimpleStatementSplitter and passes no transformer, so the chain ends with a
     * GSqlQueryTransformer built for the vendor and no tree-sitter services.
     */
    protected GSqlPlatformSqlProcessor(PlatformDb platformDb,
                                       SqlKeywordProvider sqlKeywordProvider,
                                       ApplicationInfo applicationInfo,
                                       SQLErrorAnalyzer sqlErrorAnalyzer,
                                       SqlParserProvider sqlParserProvider,
                                       PlatformTokenizerOptions platformTokenizerOptions) {
        this(platformDb, sqlKeywordProvider,
            new SimpleStatementSplitter(),
            applicationInfo,
            sqlErrorAnalyzer,
            sqlParserProvider, platformTokenizerOptions);
    }

    /**
     * Same defaults, but the given transformer replaces the GSqlQueryTransformer; passing null
     * here still yields the default, because the dialect constructor builds one only when the
     * transformer is null.
     */
    protected GSqlPlatformSqlProcessor(PlatformDb platformDb,
                                       SqlKeywordProvider sqlKeywordProvider,
                                       ApplicationInfo applicationInfo,
                                       SQLErrorAnalyzer sqlErrorAnalyzer,
                                       SqlParserProvider sqlParserProvider,
                                       PlatformTokenizerOptions platformTokenizerOptions,
                                       SqlQueryTransformer sqlQueryTransformer) {
        this(platformDb, sqlKeywordProvider,
            new SimpleStatementSplitter(),
            applicationInfo,
            sqlErrorAnalyzer,
            sqlParserProvider,
            platformTokenizerOptions,
            sqlQueryTransformer);
    }

    /**
     * Lets the caller pick the statement splitter; the null transformer it forwards makes the
     * default GSqlQueryTransformer apply.
     */
    protected GSqlPlatformSqlProcessor(PlatformDb platformDb,
                                       SqlKeywordProvider sqlKeywordProvider,
                                       StatementSplitter statementSplitter,
                                       ApplicationInfo applicationInfo,
                                       SQLErrorAnalyzer sqlErrorAnalyzer,
                                       SqlParserProvider sqlParserProvider,
                                       PlatformTokenizerOptions platformTokenizerOptions) {
        this(platformDb, sqlKeywordProvider, statementSplitter, applicationInfo, sqlErrorAnalyzer, sqlParserProvider,
            platformTokenizerOptions, null);
    }

    /**
     * Skips the chain: the caller provides the CodeLexer and the transformer factory. The three
     * trailing base-class arguments, which the dialect constructor fills with the completion
     * prompter, definition service and linter, are null here, and no splitter, tokenizer options
     * or dialect are involved.
     */
    protected GSqlPlatformSqlProcessor(PlatformDb platformDb,
                                       CodeLexer codeLexer,
                                       Function<CodeLexer, SqlQueryTransformer> sqlQueryTransformerProvider,
                                       SqlKeywordProvider sqlKeywordProvider,
                                       ApplicationInfo applicationInfo,
                                       SQLErrorAnalyzer sqlErrorAnalyzer,
                                       SqlParserProvider sqlParserProvider) {
        super(new GSqlParserFormatter(platformDb.getDb()), codeLexer, sqlQueryTransformerProvider, sqlParserProvider, applicationInfo, sqlErrorAnalyzer, sqlKeywordProvider, null, null, null);
        this.platformDb = platformDb;
    }

    /**
     * Forwards a null dialect, so no completion prompter, definition service or linter is created.
     */
    protected GSqlPlatformSqlProcessor(PlatformDb platformDb,
                                       SqlKeywordProvider sqlKeywordProvider,
                                       StatementSplitter statementSplitter,
                                       ApplicationInfo applicationInfo,
                                       SQLErrorAnalyzer sqlErrorAnalyzer,
                                       SqlParserProvider sqlParserProvider,
                                       PlatformTokenizerOptions platformTokenizerOptions,
                                       SqlQueryTransformer sqlQueryTransformer) {
        this(platformDb, sqlKeywordProvider, statementSplitter, applicationInfo, sqlErrorAnalyzer, sqlParserProvider,
            platformTokenizerOptions, sqlQueryTransformer, null);
    }

    /**
     * With a language dialect, the processor also hands out the tree-sitter completion prompter, definition
     * service and linter for that dialect; without one it has none.
     */
    protected GSqlPlatformSqlProcessor(PlatformDb platformDb,
                                       SqlKeywordProvider sqlKeywordProvider,
                                       StatementSplitter statementSplitter,
                                       ApplicationInfo applicationInfo,
                                       SQLErrorAnalyzer sqlErrorAnalyzer,
                                       SqlParserProvider sqlParserProvider,
                                       PlatformTokenizerOptions platformTokenizerOptions,
                                       SqlQueryTransformer sqlQueryTransformer,
                                       @Nullable SqlDialect languageDialect) {
        // The lexer is built here from the splitter and tokenizer options, and the transformer is
        // supplied as a factory over a CodeLexer. With a transformer given, the factory ignores
        // its argument and returns that transformer; with none, it builds a GSqlQueryTransformer
        // for the vendor from the CodeLexer it receives.
        super(new GSqlParserFormatter(platformDb.getDb()),
            new CodeLexerImpl(statementSplitter, platformTokenizerOptions),
            codeLexer -> sqlQueryTransformer == null
                ? new GSqlQueryTransformer(platformDb.getDb(), codeLexer)
                : sqlQueryTransformer,
            sqlParserProvider,
            applicationInfo,
            sqlErrorAnalyzer,
            sqlKeywordProvider,
            languageDialect == null ? null : new TsCompletePrompter(languageDialect),
            languageDialect == null ? null : new TsDefinitionService(languageDialect),
            languageDialect == null ? null : new TsLinterService(languageDialect));
        this.platformDb = platformDb;
    }

    /**
     * Creates a new GSqlLexer on every call, for this platform's vendor, over the String form of
     * the given SQL; a null sql fails with NullPointerException at toString.
     */
    @Override
    public Lexer lexer(CharSequence sql) {
        return new GSqlLexer(platformDb.getDb(), sql.toString());
    }

}
