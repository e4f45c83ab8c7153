/*
 * Base SqlProcessor for platforms. Subclasses pass in the lexer, parser provider, transformer
 * factory, formatter, error analyzer, keyword provider and optional language tools through the
 * constructor. Parsing asks the parser provider for a parser on each call. Execution text goes
 * through a transformer built from the same lexer. Logging text is masked with the patterns from
 * getSensitivePatterns, and stripLeading uses the lexer to drop leading white space and
 * non-executable comments. Subclasses must still implement lexer(CharSequence), and they may
 * override the sensitive-pattern and explain-transformation hooks, which return empty lists here.
 */
package com.quabevel.pro.platform.commonapi.sql.parsing;

import com.cynerix.treesitter.lab.linter.TsLinterService;
import com.cynerix.treesitter.lab.navigation.TsDefinitionService;
import com.quabevel.amp.platformplugin.parsing.TsCompletePrompter;
import com.quabevel.lexer.api.CodeLexer;
import com.quabevel.lexer.api.Token;
import com.quabevel.lexer.api.TokenizerOptions;
import com.quabevel.lexer.api.enums.ParameterParsing;
import com.quabevel.lexer.api.sql.SqlParserOptions;
import com.quabevel.lexer.api.sql.SqlParserProvider;
import com.quabevel.lexer.api.sql.SqlScript;
import com.quabevel.lexer.api.exceptions.CodeLexerException;
import com.quabevel.lexer.core.model.CommentBlockToken;
import com.quabevel.pro.common.appinfo.api.ApplicationInfo;
import com.quabevel.pro.platform.commonapi.query.error.SQLErrorAnalyzer;
import com.quabevel.pro.platform.commonapi.query.execution.logging.CommonSqlPatterns;
import com.quabevel.pro.platform.commonapi.query.execution.logging.SqlCommentMasker;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.UnaryOperator;

import javax.annotation.Nullable;

/**
 * SQL processing on the application's own lexer and parser.
 */
public abstract class AbstractSqlProcessor implements SqlProcessor {
    private final UnaryOperator<String> formatter;
    private final CodeLexer codeLexer;
    private final SqlQueryTransformer sqlQueryTransformer;
    private final SqlParserProvider sqlParserProvider;
    protected final ApplicationInfo applicationInfo;
    private final SQLErrorAnalyzer sqlErrorAnalyzer;
    protected final SqlKeywordProvider sqlKeywordProvider;
    // The language tools (completion prompter, definition service, linter) of platforms that have them.
    @Nullable
    protected final TsCompletePrompter completePrompter;
    @Nullable
    protected final TsDefinitionService definitionService;
    @Nullable
    protected final TsLinterService linterService;

    @SuppressWarnings("java:S107")
    protected AbstractSqlProcessor(UnaryOperator<String> formatter,
                                   CodeLexer codeLexer,
                                   Function<CodeLexer, SqlQueryTransformer> sqlQueryTransformerProvider,
                                   SqlParserProvider sqlParserProvider,
                                   ApplicationInfo applicationInfo,
                                   SQLErrorAnalyzer sqlErrorAnalyzer,
                                   SqlKeywordProvider sqlKeywordProvider,
                                   @Nullable TsCompletePrompter completePrompter,
                                   @Nullable TsDefinitionService definitionService,
                                   @Nullable TsLinterService linterService) {
        this.formatter = formatter;
        this.codeLexer = codeLexer;
        // The transformer factory receives this same lexer, so query rewriting and lexing work
        // from one lexer instance.
        this.sqlQueryTransformer = sqlQueryTransformerProvider.apply(codeLexer);
        this.sqlParserProvider = sqlParserProvider;
        this.applicationInfo = applicationInfo;
        this.sqlErrorAnalyzer = sqlErrorAnalyzer;
        this.sqlKeywordProvider = sqlKeywordProvider;
        this.completePrompter = completePrompter;
        this.definitionService = definitionService;
        this.linterService = linterService;
    }

    @Override
    public SqlScript parseWithSplit(String sql, boolean split, SqlParserOptions options) {
        // A parser is requested from the provider on every call, and the split flag and options
        // are passed through unchanged.
        return sqlParserProvider.getParser(sql, codeLexer, -1, split, options).parse();
    }

    @Override
    public CodeLexer getCodeLexer() {
        return codeLexer;
    }

    @Override
    public Optional<TsCompletePrompter> getCompletePrompter() {
        // The nullable prompter is wrapped in an Optional here, whereas the definition service
        // below is returned as null when absent.
        return Optional.ofNullable(completePrompter);
    }

    @Nullable
    @Override
    public TsDefinitionService getDefinitionService() {
        return definitionService;
    }

    @Override
    public List<SqlProcessorPattern> getSensitivePatterns() {
        // There are no patterns by default, which makes processQueryForLogging return queries
        // unchanged; platforms with secrets in their SQL override this.
        return List.of();
    }

    /**
     * Comments are blanked before matching, so text inside them neither makes nor breaks a match.
     */
    @Override
    public String processQueryForLogging(String query) {
        List<SqlProcessorPattern> patterns = getSensitivePatterns();
        // A null query is returned as null, and when there are no patterns the lexer is never run.
        if (query == null || patterns.isEmpty()) {
            return query;
        }
        // Both the query and its comment-blanked copy are passed, so groups matched in the blanked
        // text can be masked in the text that gets logged.
        return CommonSqlPatterns.replaceCapturedGroups(query, SqlCommentMasker.blankComments(codeLexer, query),
                patterns);
    }

    @Override
    public String processQueryForExecuting(String query) {
        return sqlQueryTransformer.transform(query);
    }

    @Override
    public String stripLeading(String query) {
        // Leading white space is removed first, so a comment at the very start has position 0 and
        // can match start below.
        String text = query.stripLeading();
        try {
            // Only non-executable comment blocks are candidates; they are collected from any depth
            // of the token tree and sorted by position. Executable comments count as statement
            // text, so they end the stripping.
            List<Token> comments = codeLexer.scan(text, new TokenizerOptions(false, ParameterParsing.SKIP_REGULAR))
                    .stream()
                    .flatMap(token -> token.getChildrenRecursively(CommentBlockToken.class).stream())
                    .filter(comment -> !comment.isExecutable())
                    .map(Token.class::cast)
                    .sorted(Comparator.comparingInt(Token::getStartPos))
                    .toList();
            int start = 0;
            for (Token comment : comments) {
                if (comment.getStartPos() != start) {
                    break;
                }
                // White space after each comment is skipped so the next comment's start can equal
                // start.
                start = skipWhiteSpace(text, comment.getEndPos());
            }
            // With no leading comment, start stays 0 and only the leading white space has been
            // removed.
            return text.substring(start);
        } catch (CodeLexerException e) {
            // Text the lexer cannot scan is returned with only its leading white space removed.
            return text;
        }
    }

    private static int skipWhiteSpace(String text, int from) {
        int position = from;
        // The loop stops at the end of the text, so text made only of comments and white space
        // yields an empty string.
        while (position < text.length() && Character.isWhitespace(text.charAt(position))) {
            position++;
        }
        return position;
    }

    @Override
    public List<ExplainTransformation> getExplainPlanTransformations() {
        // There are no explain transformations by default, so the platform cannot produce plans
        // unless a subclass overrides this.
        return List.of();
    }

    @Override
    public SQLErrorAnalyzer getSqlErrorAnalyzer() {
        return sqlErrorAnalyzer;
    }

    /**
     * The SQL laid out by the platform's formatter.
     */
    public String format(String sql) {
        // Delegates to the formatter given to the constructor, without any parsing here.
        return formatter.apply(sql);
    }
}
