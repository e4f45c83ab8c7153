/*
 * Walks a cleaned statement once with a single keyword regex. Each accepted opener is pushed onto
 * a stack, and each END that qualifies pops it, so an empty stack at the end means balanced.
 * scan() drives the loop and sends each keyword to consumeOpener or consumeEnd. consumeOpener
 * drops BEGIN used as a name and IF used as the IF() function. consumeEnd decides whether a bare
 * END really closes something. The stack and the compound-BEGIN flag live on the instance and are
 * never reset, so a second scan() would continue from what the first left behind.
 */
package com.quabevel.pro.platform.mysql.core.sql.split;

import static com.quabevel.pro.platform.mysql.core.sql.split.MySqlSplitterRegex.*;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/* Scans a cleaned statement for block keywords and reports whether every opened block is closed.
A bare END inside a CASE closes it when no semicolon lies between the CASE and the END. Any other
bare END closes the innermost block only when it follows a semicolon or BEGIN and is followed by an
optional label and then a semicolon or the end of the text. END IF, END CASE, END LOOP, END WHILE
and END REPEAT always close the innermost block. */
public final class MySqlBlockScanner {
    /**
     * Rejects an IF followed by optional NOT and EXISTS without a '(' after it, so DROP TABLE IF
     * EXISTS t opens nothing while IF EXISTS(SELECT ...) THEN still can. The space run is
     * possessive: with a greedy one, "EXISTS (" could backtrack to zero spaces, the inner (?!\()
     * would then pass at the space, and the IF would be wrongly rejected.
     */
    private static final String NO_EXISTS_CLAUSE_AHEAD =
            "(?!"
                    + oneOrMore(SPACE)
                    + optionalNonCapturingGroup("NOT" + oneOrMore(SPACE))
                    + "EXISTS"
                    + possessiveZeroOrMore(SPACE)
                    + "(?!\\())";
    /**
     * Requires a standalone THEN before the next ';', searched lazily so the first one wins. "IF x
     * > 0 THEN" qualifies, but the IF in "SELECT IF(a, 1, 0);" does not.
     */
    private static final String THEN_AHEAD =
            "(?="
                    + lazyZeroOrMore("[^;]")
                    + NON_IDENTIFIER
                    + "THEN"
                    + NON_IDENTIFIER_AFTER
                    + ")";
    /**
     * A REPEAT directly followed by '(' is the REPEAT() string function, not a loop opener.
     */
    private static final String NO_CALL_PARENTHESIS_AHEAD =
            "(?!" + zeroOrMore(SPACE) + "\\()";
    /**
     * The two-word END forms come before the bare END alternative, so "END IF" is taken whole;
     * otherwise END would match alone and IF would then be read as a new opener. Group 1 holds the
     * keyword, and its start is the keyword position, because NON_IDENTIFIER_BEFORE consumes the
     * character in front of it.
     */
    private static final Pattern BLOCK_KEYWORD_TO_CAPTURE =
            Pattern.compile(
                    NON_IDENTIFIER_BEFORE
                            + requiredCapturingGroup(
                                    "END" + oneOrMore(SPACE) + "IF" + NON_IDENTIFIER_AFTER,
                                    "END" + oneOrMore(SPACE) + "CASE" + NON_IDENTIFIER_AFTER,
                                    "END" + oneOrMore(SPACE) + "LOOP" + NON_IDENTIFIER_AFTER,
                                    "END" + oneOrMore(SPACE) + "WHILE" + NON_IDENTIFIER_AFTER,
                                    "END" + oneOrMore(SPACE) + "REPEAT" + NON_IDENTIFIER_AFTER,
                                    "END" + NON_IDENTIFIER_AFTER,
                                    BEGIN + NON_IDENTIFIER_AFTER,
                                    CASE + NON_IDENTIFIER_AFTER,
                                    "IF" + NON_IDENTIFIER_AFTER + NO_EXISTS_CLAUSE_AHEAD + THEN_AHEAD,
                                    "LOOP" + NON_IDENTIFIER_AFTER,
                                    "WHILE" + NON_IDENTIFIER_AFTER,
                                    "REPEAT" + NON_IDENTIFIER_AFTER + NO_CALL_PARENTHESIS_AHEAD),
                    Pattern.CASE_INSENSITIVE);
    /**
     * Matches right after a bare END: an optional label that is not a flow keyword (an identifier
     * run or an empty backtick pair), then ';' or the end of the text. For example, "END lbl;" and
     * "END" at the very end pass, while "END + 1" does not.
     */
    private static final Pattern BARE_END_TAIL =
            Pattern.compile(
                    optionalNonCapturingGroup(
                                    oneOrMore(SPACE)
                                            + NO_FLOW_KEYWORD_AHEAD
                                            + requiredNonCapturingGroup(
                                                    oneOrMore(IDENTIFIER), CLEANED_QUOTED_LABEL))
                            + zeroOrMore(SPACE)
                            + requiredNonCapturingGroup(";", "\\z"),
                    Pattern.CASE_INSENSITIVE);
    /**
     * A BEGIN followed by punctuation, an operator or a clause word is read as a name, as in
     * "SELECT begin FROM t" or "begin = 1". Because ';' is in the set, "BEGIN;" also opens no
     * block.
     */
    private static final Pattern COLUMN_REFERENCE_TAIL =
            Pattern.compile(
                    zeroOrMore(SPACE)
                            + requiredNonCapturingGroup(
                                    "[,);=<>!+*/%|&^.-]",
                                    requiredNonCapturingGroup(
                                                    "FROM",
                                                    "AS",
                                                    "WHERE",
                                                    "ORDER",
                                                    "GROUP",
                                                    "HAVING",
                                                    "LIMIT",
                                                    "INTO",
                                                    "ON",
                                                    "AND",
                                                    "OR",
                                                    "IS",
                                                    "IN",
                                                    "LIKE",
                                                    "BETWEEN",
                                                    "WHEN",
                                                    "THEN",
                                                    "ELSE",
                                                    "DESC",
                                                    "ASC",
                                                    "USING",
                                                    "JOIN",
                                                    "UNION")
                                            + NON_IDENTIFIER_AFTER),
                    Pattern.CASE_INSENSITIVE);
    private final String statement;
    /**
     * Innermost open block sits at the head, where push, peek and pop all work.
     */
    private final Deque<OpenBlock> openBlocks = new ArrayDeque<>();
    /**
     * Set on the first BEGIN that passes the column check and never cleared.
     */
    private boolean hasCompoundBegin;

    public MySqlBlockScanner(String statement) {
        this.statement = statement;
    }

    public BlockScan scan() {
        Matcher matcher = BLOCK_KEYWORD_TO_CAPTURE.matcher(statement);
        while (matcher.find()) {
            var keyword = matcher.group(1);
            // startsWithKeyword also accepts "END IF" and the other two-word forms, since a space
            // follows the three letters, so every END variant goes to consumeEnd.
            if (startsWithKeyword(keyword, END)) {
                consumeEnd(keyword, matcher.start(1), matcher.end());
            } else {
                consumeOpener(keyword, matcher.start(1), matcher.end());
            }
        }
        // Surplus ENDs cannot make the result unbalanced, because popping an empty stack is
        // ignored; "END;" on its own scans as balanced.
        return new BlockScan(openBlocks.isEmpty(), hasCompoundBegin);
    }

    private void consumeOpener(String keyword, int keywordStart, int keywordEnd) {
        if (startsWithKeyword(keyword, BEGIN)) {
            // BEGIN used as a name is skipped before it can set hasCompoundBegin.
            if (isColumnReference(keywordEnd)) {
                return;
            }
            hasCompoundBegin = true;
            openBlocks.push(new OpenBlock(BlockKind.BEGIN, keywordStart));
            return;
        }
        if (startsWithKeyword(keyword, CASE)) {
            openBlocks.push(new OpenBlock(BlockKind.CASE, keywordStart));
            return;
        }
        // The regex has already required THEN ahead; this check also drops an IF() function call
        // that sits in front of a THEN.
        if (startsWithKeyword(keyword, "IF") && !isIfStatement(keywordEnd)) {
            return;
        }
        // LOOP, WHILE, REPEAT and IF statements all share one kind, since only BEGIN and CASE need
        // special closing rules.
        openBlocks.push(new OpenBlock(BlockKind.OTHER, keywordStart));
    }

    private void consumeEnd(String keyword, int keywordStart, int keywordEnd) {
        // END IF, END CASE and the other two-word forms pop whatever is innermost, without
        // checking that its kind matches.
        if (!isBareEnd(keyword)) {
            popOpenBlock();
            return;
        }

        if (closesOpenBlock(keywordStart, keywordEnd)) {
            popOpenBlock();
        }
    }

    private boolean closesOpenBlock(int keywordStart, int keywordEnd) {
        var innermost = openBlocks.peek();
        if (innermost == null) {
            return false;
        }
        // An expression CASE such as "CASE x WHEN 1 THEN 'a' END" has no ';' before its END and is
        // closed. In "CASE x WHEN 1 THEN SET y = 1; END", the ';' keeps the bare END from closing
        // the CASE.
        if (innermost.kind() == BlockKind.CASE) {
            return !containsStatementSeparator(innermost.position(), keywordStart);
        }
        return isBlockEndTail(keywordEnd) && isBlockEndLeadIn(keywordStart);
    }

    private boolean isBlockEndLeadIn(int keywordStart) {
        // Starts one character before END. -1 means only whitespace precedes it, so an END at the
        // very start closes nothing.
        var position = skipSpacesBackwards(keywordStart - 1);
        if (position < 0) {
            return false;
        }
        if (statement.charAt(position) == ';') {
            return true;
        }

        // Collects the identifier run that ends at position. If that character is not an
        // identifier character, such as ')', the run is empty and its length 0 fails the BEGIN
        // test; "BEGIN END" passes.
        var wordEnd = position + 1;
        while (position >= 0 && isIdentifierCharacter(statement.charAt(position))) {
            position--;
        }
        var wordStart = position + 1;
        return wordEnd - wordStart == BEGIN.length()
                && statement.regionMatches(true, wordStart, BEGIN, 0, BEGIN.length());
    }

    private boolean isBlockEndTail(int keywordEnd) {
        // lookingAt anchors the tail pattern right after END, without requiring it to reach the
        // end of the text.
        return BARE_END_TAIL.matcher(statement).region(keywordEnd, statement.length()).lookingAt();
    }

    private boolean isColumnReference(int keywordEnd) {
        return COLUMN_REFERENCE_TAIL
                .matcher(statement)
                .region(keywordEnd, statement.length())
                .lookingAt();
    }

    /**
     * An IF with no parenthesis, or with one that never closes, counts as a statement. So does one
     * whose parenthesis holds no comma of its own, as in IF (x > 0) AND y THEN, since the IF()
     * function takes three arguments. Otherwise THEN must directly follow the matching ')': IF
     * (x > 0) THEN opens a block, but CASE WHEN IF(a, 1, 0) = 1 THEN does not.
     */
    private boolean isIfStatement(int keywordEnd) {
        // position is the first non-space after IF, or the text length if nothing follows.
        var position = skipSpacesForwards(keywordEnd);
        if (position >= statement.length() || statement.charAt(position) != '(') {
            return true;
        }

        // afterCall is the index just past the matching ')', or -1 when the text ends first.
        var afterCall = skipMatchingParentheses(position);
        if (afterCall < 0 || !hasOwnComma(position, afterCall)) {
            return true;
        }
        var thenPosition = skipSpacesForwards(afterCall);
        // THEN must be a whole word: it is followed by the end of the text or by a non-identifier
        // character. In "IF(a, 1, 0) = 1 THEN", '=' follows the ')', so this is false.
        return statement.regionMatches(true, thenPosition, "THEN", 0, "THEN".length())
                && (thenPosition + "THEN".length() >= statement.length()
                        || !isIdentifierCharacter(statement.charAt(thenPosition + "THEN".length())));
    }

    /**
     * Whether a ',' lies directly inside the parenthesis that opens at openPosition, not in one
     * nested in it.
     */
    private boolean hasOwnComma(int openPosition, int closeEnd) {
        // The '(' at openPosition lifts depth to 1, so depth 1 means directly inside. In "(f(a,
        // b))" the comma sits at depth 2 and does not count.
        var depth = 0;
        for (var position = openPosition; position < closeEnd; position++) {
            var ch = statement.charAt(position);
            if (ch == '(') {
                depth++;
            } else if (ch == ')') {
                depth--;
            } else if (ch == ',' && depth == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the index past the ')' that brings depth back to zero, or -1 if the text ends first;
     * "(a(b))" from 0 returns 6.
     */
    private int skipMatchingParentheses(int openPosition) {
        var depth = 0;
        for (var position = openPosition; position < statement.length(); position++) {
            var ch = statement.charAt(position);
            if (ch == '(') {
                depth++;
                continue;
            }
            if (ch != ')') {
                continue;
            }
            depth--;
            if (depth == 0) {
                return position + 1;
            }
        }
        return -1;
    }

    private boolean containsStatementSeparator(int fromPosition, int toPosition) {
        // lastIndexOf finds the last ';' at or before toPosition. The range holds a separator when
        // that index is not below fromPosition; -1 for no ';' always fails.
        return statement.lastIndexOf(';', toPosition) >= fromPosition;
    }

    private void popOpenBlock() {
        // ArrayDeque.pop throws on an empty deque, so this guard turns a stray END into a no-op.
        if (!openBlocks.isEmpty()) {
            openBlocks.pop();
        }
    }

    /**
     * Returns -1 when only whitespace lies before fromPosition.
     */
    private int skipSpacesBackwards(int fromPosition) {
        var position = fromPosition;
        while (position >= 0 && Character.isWhitespace(statement.charAt(position))) {
            position--;
        }
        return position;
    }

    /**
     * Returns the text length when only whitespace follows fromPosition.
     */
    private int skipSpacesForwards(int fromPosition) {
        var position = fromPosition;
        while (position < statement.length() && Character.isWhitespace(statement.charAt(position))) {
            position++;
        }
        return position;
    }

    private static boolean isBareEnd(String keyword) {
        // The bare END alternative captures exactly three letters, while every two-word form is
        // longer.
        return keyword.length() == END.length();
    }

    /**
     * balanced means the stack was empty after the last keyword; hasCompoundBegin means at least
     * one BEGIN was pushed.
     */
    public record BlockScan(boolean balanced, boolean hasCompoundBegin) {}

    private enum BlockKind {
        BEGIN,
        CASE,
        OTHER
    }

    /**
     * position is the keyword's start index; for a CASE it is where the search for a ';' begins.
     */
    private record OpenBlock(BlockKind kind, int position) {}
}
