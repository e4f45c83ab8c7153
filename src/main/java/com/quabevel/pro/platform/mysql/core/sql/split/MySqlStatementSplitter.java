/*
 * Decides whether a collected statement body is complete, or is a routine definition still waiting
 * for more text. Both checks run the raw body through MySqlScriptCleaner and then work on the
 * cleaned text. isIncompleteStart applies only to CREATE PROCEDURE, FUNCTION, TRIGGER or EVENT
 * headers and defers to isComplete. isComplete asks MySqlBlockScanner whether the blocks balance;
 * once a compound BEGIN has been seen, it also requires the text to end in END.
 */
package com.quabevel.pro.platform.mysql.core.sql.split;

import static com.quabevel.pro.platform.mysql.core.sql.split.MySqlSplitterRegex.*;

import com.quabevel.lexer.api.StatementSplitter;
import com.quabevel.pro.common.utils.CommonStringUtils;
import com.quabevel.pro.platform.mysql.core.sql.clean.MySqlScriptCleaner;

import java.util.regex.Pattern;

public class MySqlStatementSplitter implements StatementSplitter {
    /**
     * Matched with lookingAt from the start of the text. The DEFINER value is consumed lazily
     * until a whitespace character and the routine kind follow, as in "CREATE DEFINER=admin
     * PROCEDURE p()".
     */
    private static final Pattern ROUTINE_HEADER_PATTERN =
            Pattern.compile(
                    zeroOrMore(SPACE)
                            + "CREATE"
                            + oneOrMore(SPACE)
                            + optionalNonCapturingGroup(
                                    "DEFINER"
                                            + zeroOrMore(SPACE)
                                            + "="
                                            + lazyZeroOrMore("[\\s\\S]")
                                            + SPACE)
                            + optionalNonCapturingGroup("AGGREGATE" + oneOrMore(SPACE))
                            + requiredNonCapturingGroup("PROCEDURE", "FUNCTION", "TRIGGER", "EVENT")
                            + NON_IDENTIFIER_AFTER,
                    Pattern.CASE_INSENSITIVE);
    /**
     * END with an optional label that is not a flow keyword, an optional ';' and trailing
     * whitespace, followed by the end of the text. So "... END p;" counts, while a body ending in
     * "END IF;" does not.
     */
    private static final Pattern TRAILING_END =
            Pattern.compile(
                    NON_IDENTIFIER_BEFORE
                            + END
                            + optionalNonCapturingGroup(
                                    oneOrMore(SPACE)
                                            + NO_FLOW_KEYWORD_AHEAD
                                            + requiredNonCapturingGroup(
                                                    oneOrMore(IDENTIFIER), CLEANED_QUOTED_LABEL))
                            + zeroOrMore(SPACE)
                            + optionalNonCapturingGroup(";")
                            + zeroOrMore(SPACE)
                            + "\\z",
                    Pattern.CASE_INSENSITIVE);

    @Override
    public boolean isIncompleteStart(String statementBody, Object statementContext) {
        var cleanedStatement = new MySqlScriptCleaner(statementBody).clean();
        if (!ROUTINE_HEADER_PATTERN.matcher(cleanedStatement).lookingAt()) {
            return false;
        }
        // isComplete is given the raw body and cleans it again.
        return !isComplete(statementBody, statementContext);
    }

    @Override
    public boolean isComplete(String statementBody, Object statementContext) {
        var cleanedStatement = new MySqlScriptCleaner(statementBody).clean();
        if (CommonStringUtils.isBlank(cleanedStatement)) {
            // Blank cleaned text, for example a body of only comments, is never complete.
            return false;
        }
        var blocks = new MySqlBlockScanner(cleanedStatement).scan();

        // "BEGIN SELECT 1; END;" is complete: BEGIN is pushed, the END after ';' with ';' behind
        // it pops it, and the text ends in END. A body with no BEGIN needs only balance.
        return blocks.balanced()
                && (!blocks.hasCompoundBegin() || isTrailingEnd(cleanedStatement));
    }

    private static boolean isTrailingEnd(String cleanedStatement) {
        // find can succeed anywhere, but the \z anchor limits it to a match at the very end.
        return TRAILING_END.matcher(cleanedStatement).find();
    }
}
