/*
 * Tokenizes text in a single forward scan over [start, end). run looks at the character under the
 * cursor i and picks a branch, and that branch or its helper moves i past the token. add then
 * records the span from the token's start to the new i. Every branch advances i by at least one
 * character, so the loop always ends. The dialect decides which characters open comments, strings,
 * quoted names and parameters. Every {{ found is handed to the CSL injection parser.
 */
package com.cynerix.treesitter.sql;

import com.cynerix.treesitter.csl.CslNode;
import com.cynerix.treesitter.csl.SourceLines;
import com.cynerix.treesitter.csl.SqlDialect;
import com.cynerix.treesitter.csl.parser.CslExpressionParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits one range of SQL text into tokens. Blanks, comments and CSL directive lines ({@code #+for}, {@code #+end} …)
 * are skipped; a {@code {{ … }}} injection becomes one token carrying the CSL node, also inside string literals.
 */
final class SqlLexer
{
    enum Kind { WORD, QUOTED, STRING, NUMBER, PARAM, OP, INJECT, EOF }

    /**
     * nodes: the injection node of an INJECT token, or the injections inside a string literal.
     */
    record Token(Kind kind, int start, int end, String text, List<CslNode> nodes)
    {
        boolean isWord(String word)
        {
            // Keyword matching ignores case, so isWord("select") also accepts SELECT.
            return kind == Kind.WORD && text.equalsIgnoreCase(word);
        }

        boolean isOp(String op)
        {
            return kind == Kind.OP && text.equals(op);
        }
    }

    // Longest first, so "->>" wins over "->".
    private static final String[] OPERATORS = {
        "->>", "#>>", "!~*", "::", "||", "<=", ">=", "<>", "!=", "==", "=>", "->", "#>", "@>", "<@", "~*", "!~", "<<",
        ">>", "&&", "?|", "?&"
    };

    private final String src;
    /**
     * Exclusive end of the range; no token or skip is allowed to reach past it.
     */
    private final int end;
    private final SqlDialect dialect;
    private final SourceLines lines;
    private final List<Token> tokens = new ArrayList<>();
    /**
     * The scan cursor; helpers advance it, and add closes the current token at it.
     */
    private int i;

    private SqlLexer(String src, int start, int end, SqlDialect dialect, SourceLines lines)
    {
        this.src = src;
        this.i = start;
        this.end = end;
        this.dialect = dialect;
        this.lines = lines;
    }

    /**
     * The list always ends with one EOF token at the end of the range.
     */
    static List<Token> tokenize(String src, int start, int end, SqlDialect dialect, SourceLines lines)
    {
        SqlLexer lexer = new SqlLexer(src, start, end, dialect, lines);
        lexer.run();
        lexer.tokens.add(new Token(Kind.EOF, end, end, "", List.of()));
        return lexer.tokens;
    }

    private void run()
    {
        while(i < end) {
            char c = src.charAt(i);
            int start = i;
            if(Character.isWhitespace(c)) {
                ++i;
            } else if(startsWith("#+") && atLineStart(start)) {
                skipLine();
            } else if(startsWith("--") || c == '#' && dialect == SqlDialect.BIGQUERY
                || startsWith("//") && dialect == SqlDialect.SNOWFLAKE) {
                skipLine();
            } else if(startsWith("/*")) {
                // An unterminated comment, or one that closes past end, swallows the rest of the
                // range.
                int close = src.indexOf("*/", i + 2);
                i = close < 0 || close + 2 > end ? end : close + 2;
            } else if(startsWith("{{")) {
                CslNode injection = CslExpressionParser.parseInjection(src, i, end, lines);
                // Moving at least past the {{ keeps the scan advancing even when the parsed node
                // ends earlier.
                i = Math.max(injection.getEndChar(), i + 2);
                add(Kind.INJECT, start, List.of(injection));
            } else if(isWordStart(c)) {
                while(i < end && isWordPart(src.charAt(i))) {
                    ++i;
                }
                // A word directly followed by a quote is a literal prefix, so E'a' outside
                // BigQuery, or r'a' in BigQuery, is one STRING token that starts at the prefix.
                if(i < end && isStringPrefix(src.substring(start, i)) && isStringQuote(src.charAt(i))) {
                    // Backslash escapes apply to every prefixed literal except BigQuery ones whose
                    // prefix contains r.
                    add(Kind.STRING, start, string(src.charAt(i), !isRawPrefix(src.substring(start, i))));
                } else {
                    add(Kind.WORD, start, List.of());
                }
            } else if(Character.isDigit(c) || c == '.' && i + 1 < end && Character.isDigit(src.charAt(i + 1))) {
                number();
                add(Kind.NUMBER, start, List.of());
            } else if(c == '\'' || c == '"' && dialect == SqlDialect.BIGQUERY) {
                // Unprefixed single-quoted literals honour backslashes in every dialect but
                // Postgres; in BigQuery double quotes open a string too.
                add(Kind.STRING, start, string(c, dialect != SqlDialect.POSTGRES));
            } else if(c == '"' || c == '`') {
                quoted(c);
                add(Kind.QUOTED, start, List.of());
            } else if(c == '$' && dialect != SqlDialect.BIGQUERY && dollarString()) {
                add(Kind.STRING, start, List.of());
            } else if(c == '$' && i + 1 < end && isWordPart(src.charAt(i + 1))
                || c == '@' && i + 1 < end && (src.charAt(i + 1) == '@' || isWordStart(src.charAt(i + 1)))) {
                ++i;
                while(i < end && (isWordPart(src.charAt(i)) || src.charAt(i) == '@')) {
                    ++i;
                }
                add(Kind.PARAM, start, List.of());
            } else {
                operator();
                // A single ? becomes a positional parameter, while ?| and ?& stay operators.
                add(src.charAt(start) == '?' && i == start + 1 ? Kind.PARAM : Kind.OP, start, List.of());
            }
        }
    }

    private void add(Kind kind, int start, List<CslNode> nodes)
    {
        tokens.add(new Token(kind, start, i, src.substring(start, i), nodes));
    }

    private boolean startsWith(String text)
    {
        // The second test stops a match that would run past end, so tokens never straddle the end
        // of the range.
        return src.startsWith(text, i) && i + text.length() <= end;
    }

    private boolean atLineStart(int pos)
    {
        // Scans back to the previous newline, or to the start of src; any non-blank met on the way
        // means the position is not at a line start.
        for(int p = pos - 1; p >= 0 && src.charAt(p) != '\n'; --p) {
            if(!Character.isWhitespace(src.charAt(p))) {
                return false;
            }
        }
        return true;
    }

    private void skipLine()
    {
        while(i < end && src.charAt(i) != '\n') {
            ++i;
        }
    }

    private static boolean isWordStart(char c)
    {
        return Character.isLetter(c) || c == '_';
    }

    private boolean isWordPart(char c)
    {
        // Outside BigQuery $ continues a word, so a$b is one WORD token.
        return Character.isLetterOrDigit(c) || c == '_' || c == '$' && dialect != SqlDialect.BIGQUERY;
    }

    private boolean isStringPrefix(String word)
    {
        String w = word.toLowerCase();
        return dialect == SqlDialect.BIGQUERY
            ? w.equals("r") || w.equals("b") || w.equals("rb") || w.equals("br")
            : w.equals("e") || w.equals("b") || w.equals("x") || w.equals("n");
    }

    private boolean isRawPrefix(String word)
    {
        return dialect == SqlDialect.BIGQUERY && word.toLowerCase().contains("r");
    }

    private boolean isStringQuote(char c)
    {
        return c == '\'' || c == '"' && dialect == SqlDialect.BIGQUERY;
    }

    /**
     * Reads a string literal from its opening quote; returns the injections found inside it.
     */
    private List<CslNode> string(char quote, boolean escapes)
    {
        String q = String.valueOf(quote);
        // A BigQuery literal opened with three quotes closes only on three, so '''a'b''' keeps its
        // inner quote.
        String closing = dialect == SqlDialect.BIGQUERY && startsWith(q.repeat(3)) ? q.repeat(3) : q;
        i += closing.length();
        List<CslNode> injections = new ArrayList<>();
        while(i < end) {
            // Injections are checked before escapes and quotes, so a {{ inside a literal is parsed
            // as CSL and collected for the token.
            if(startsWith("{{")) {
                CslNode injection = CslExpressionParser.parseInjection(src, i, end, lines);
                injections.add(injection);
                i = Math.max(injection.getEndChar(), i + 2);
            } else if(escapes && src.charAt(i) == '\\') {
                // Skips the backslash and the character after it, so an escaped quote does not
                // close the literal.
                i += 2;
            } else if(startsWith(closing)) {
                i += closing.length();
                // A doubled one-character quote, as in 'it''s', belongs to the literal and
                // scanning goes on.
                if(closing.length() == 1 && startsWith(q)) {
                    ++i;
                    continue;
                }
                return injections;
            } else {
                ++i;
            }
        }
        // An unterminated literal runs to end; the clamp covers a trailing escape that stepped
        // beyond it.
        i = Math.min(i, end);
        return injections;
    }

    private void quoted(char quote)
    {
        ++i;
        while(i < end) {
            // A doubled quote inside the name stands for one quote and does not end it; an
            // unterminated name runs to end.
            if(src.charAt(i) == quote) {
                ++i;
                if(i < end && src.charAt(i) == quote) {
                    ++i;
                    continue;
                }
                return;
            }
            ++i;
        }
    }

    /**
     * $$…$$ or $tag$…$tag$; false (nothing read) when this $ starts no such string.
     */
    private boolean dollarString()
    {
        int p = i + 1;
        while(p < end && (Character.isLetterOrDigit(src.charAt(p)) || src.charAt(p) == '_')) {
            ++p;
        }
        // Rejects a $ with no closing $ and a tag starting with a digit: $1 and $1$ are not
        // strings, while $$ and $a1$ are.
        if(p >= end || src.charAt(p) != '$' || p > i + 1 && Character.isDigit(src.charAt(i + 1))) {
            return false;
        }
        String tag = src.substring(i, p + 1);
        // The closing tag must match exactly; if none lies inside the range, the string runs to
        // end.
        int close = src.indexOf(tag, p + 1);
        i = close < 0 || close + tag.length() > end ? end : close + tag.length();
        return true;
    }

    private void number()
    {
        // Hex literals take 0x and any hex digits, with no fraction or exponent.
        if(startsWith("0x") || startsWith("0X")) {
            i += 2;
            while(i < end && Character.digit(src.charAt(i), 16) >= 0) {
                ++i;
            }
            return;
        }
        // Digits and dots are taken together, so 1.5 and 1. each form one number.
        while(i < end && (Character.isDigit(src.charAt(i)) || src.charAt(i) == '.')) {
            ++i;
        }
        // An exponent is taken only if a digit follows the e and its optional sign. In 1e+5
        // everything is one number, while in 1e+x only 1 is, and e starts a word.
        if(i < end && (src.charAt(i) == 'e' || src.charAt(i) == 'E')) {
            int p = i + 1;
            if(p < end && (src.charAt(p) == '+' || src.charAt(p) == '-')) {
                ++p;
            }
            if(p < end && Character.isDigit(src.charAt(p))) {
                i = p;
                while(i < end && Character.isDigit(src.charAt(i))) {
                    ++i;
                }
            }
        }
    }

    private void operator()
    {
        // The first match in array order wins; a character matching no listed operator becomes a
        // one-character token, such as ( or ;.
        for(String op : OPERATORS) {
            if(startsWith(op)) {
                i += op.length();
                return;
            }
        }
        ++i;
    }
}
