/*
 * Recursive-descent parser over a char window from pos up to limit. Every read checks limit, and
 * pos moves forward as tokens are taken, except where a lookahead saves and restores it. injection
 * and expression are the entry points: expression climbs binary precedence, then unary operators,
 * then primaries such as strings, numbers, keywords, lists, maps, parentheses, references and
 * calls. Nodes are built bottom-up from a Parts list. Recovery wraps skipped text in ERROR leaves
 * or inserts zero-width MISSING nodes, so that each loop keeps moving. CslSourceParser extends it
 * and narrows limit or sets singleLine around the parts it reads.
 */
package com.cynerix.treesitter.csl.parser;

import com.cynerix.treesitter.csl.CslNode;
import com.cynerix.treesitter.csl.SourceLines;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Hand-written parser of CSL expressions and {{ }} injections, building the csl_* nodes of the tree contract.
 * Syntax errors become ERROR nodes around unexpected text and zero-width MISSING nodes where a token is absent.
 */
public class CslExpressionParser
{
    /**
     * Higher numbers bind tighter: in a || b && c == d, == groups first, then &&, then ||.
     */
    private static final Map<String, Integer> BINARY_PRECEDENCE = Map.ofEntries(
            Map.entry("||", 1), Map.entry("&&", 2),
            Map.entry("==", 3), Map.entry("!=", 3), Map.entry("<", 3), Map.entry("<=", 3), Map.entry(">", 3), Map.entry(">=", 3),
            Map.entry("+", 4), Map.entry("-", 4), Map.entry("*", 5), Map.entry("/", 5));

    protected final String src;
    protected final SourceLines lines;
    /**
     * Char offset of the next unread char; limit is the exclusive end that no read may pass.
     */
    protected int pos;
    protected int limit;
    // Headers and imports end at the line end; expressions elsewhere may span lines.
    protected boolean singleLine;

    protected CslExpressionParser(String src, SourceLines lines, int pos, int limit)
    {
        this.src = src;
        this.lines = lines;
        this.pos = pos;
        this.limit = limit;
    }

    /**
     * Parses the injection that opens with "{{" at startChar, reading no further than limitChar nor into a
     * directive line. Gives csl_inject_SimpleExpr, csl_inject_EmptyExpr, or an ERROR up to the line end when
     * the injection is not closed.
     */
    public static CslNode parseInjection(String src, int startChar, int limitChar, SourceLines lines)
    {
        CslExpressionParser parser = new CslExpressionParser(src, lines, startChar, limitChar);
        parser.limit = Math.min(limitChar, parser.nextDirectiveLine(startChar));
        return parser.injection();
    }

    protected CslNode injection()
    {
        int start = pos;
        Parts parts = new Parts().add(token("{{"));
        skipSpace();
        if(lookingAt("}}")) {
            return build("csl_inject_EmptyExpr", parts.add(token("}}")));
        }
        CslNode expr = expression();
        if(expr != null) {
            parts.add(build("csl_Expr", new Parts().add("expr", expr)));
        }
        skipSpace();
        if(!lookingAt("}}")) {
            // Text between the expression and the first }} before limit is wrapped in an ERROR,
            // such as the b in {{ a b }}.
            int close = findAtDepthZero("}}");
            if(close < 0) {
                // With no }} at all the ERROR runs to the line end, and max keeps it from ending
                // before pos.
                int end = Math.max(lineEnd(pos), pos);
                pos = end;
                return build("ERROR", start, end, parts);
            }
            parts.add(error(close));
        }
        // Arguments are evaluated left to right, so pos + 2 is taken before token moves pos past
        // the }}.
        return build("csl_inject_SimpleExpr", start, pos + 2, parts.add(token("}}")));
    }

    /**
     * An expression, or null (nothing consumed) when none starts here.
     */
    protected CslNode expression()
    {
        return binary(1);
    }

    private CslNode binary(int minPrecedence)
    {
        CslNode left = unary();
        while(left != null) {
            // Saved so that, when no operator follows, the space before the next text is left
            // unread.
            int save = pos;
            skipSpace();
            String op = binaryOperator();
            if(op == null || BINARY_PRECEDENCE.get(op) < minPrecedence) {
                pos = save;
                break;
            }
            CslNode operator = token(op);
            // Parsing the right side one level higher makes equal operators left-associative: a -
            // b - c becomes (a - b) - c, because the inner call stops at the second -.
            CslNode right = binary(BINARY_PRECEDENCE.get(op) + 1);
            // A missing right operand becomes a zero-width MISSING identifier at pos.
            left = build("csl_BinaryExpr", new Parts().add("left", left).add("operator", operator)
                    .add("right", right != null ? right : missing("csl_Identifier")));
        }
        return left;
    }

    private String binaryOperator()
    {
        // Two-char operators are tried before their one-char prefixes, so <= is not read as <; a -
        // that starts a -- comment is no operator.
        for(String op : List.of("||", "&&", "==", "!=", "<=", ">=", "<", ">", "+", "-", "*", "/")) {
            if(lookingAt(op) && !lookingAt("--")) {
                return op;
            }
        }
        return null;
    }

    private CslNode unary()
    {
        skipSpace();
        // A -, + or ! is a prefix unless it starts a -- comment or !=; the recursion allows
        // stacked prefixes such as ! ! a or - +1.
        if(pos < limit && "-+!".indexOf(src.charAt(pos)) >= 0 && !lookingAt("--") && !lookingAt("!=")) {
            CslNode operator = token(String.valueOf(src.charAt(pos)));
            CslNode argument = unary();
            return build("csl_UnaryExpr", new Parts().add("operator", operator)
                    .add("argument", argument != null ? argument : missing("csl_NumberLiteral")));
        }
        return primary();
    }

    private CslNode primary()
    {
        if(pos >= limit) {
            return null;
        }
        char c = src.charAt(pos);
        if(c == '"' || c == '\'') {
            return string(c);
        }
        // A colon followed by an identifier starts a keyword literal, whose later chars may also
        // be - and ., as in :a-b.c.
        if(c == ':' && pos + 1 < limit && isIdentifierStart(src.charAt(pos + 1))) {
            int start = pos++;
            while(pos < limit && (isIdentifierPart(src.charAt(pos)) || src.charAt(pos) == '-' || src.charAt(pos) == '.')) {
                pos++;
            }
            return leaf("csl_KeywordLiteral", start);
        }
        if(Character.isDigit(c)) {
            return number();
        }
        if(c == '[') {
            return list();
        }
        // {{ opens a nested injection, not a map.
        if(c == '{' && !lookingAt("{{")) {
            return map();
        }
        if(c == '(') {
            Parts parts = new Parts().add(token("("));
            CslNode inner = expression();
            parts.add("expr", inner != null ? inner : missing("csl_Identifier"));
            return build("csl_ParenExpr", parts.add(close(")")));
        }
        if(isIdentifierStart(c)) {
            return reference();
        }
        return null;
    }

    private CslNode string(char quote)
    {
        int start = pos++;
        // Double-quoted strings skip the char after a backslash, while single-quoted ones have no
        // escapes; neither crosses a line end.
        while(pos < limit && src.charAt(pos) != quote && src.charAt(pos) != '\n') {
            pos += quote == '"' && src.charAt(pos) == '\\' && pos + 1 < limit ? 2 : 1;
        }
        if(pos >= limit || src.charAt(pos) != quote) {
            // An unclosed string is an ERROR leaf from its quote to the line end or limit.
            return leaf("ERROR", start);
        }
        pos++;
        return leaf(quote == '"' ? "csl_StringLiteral" : "csl_RawStringLiteral", start);
    }

    private CslNode number()
    {
        int start = pos;
        skipDigits();
        // A dot counts only when a digit follows, so 1. yields 1 and leaves the dot.
        if(pos + 1 < limit && src.charAt(pos) == '.' && Character.isDigit(src.charAt(pos + 1))) {
            pos++;
            skipDigits();
        }
        if(pos < limit && (src.charAt(pos) == 'e' || src.charAt(pos) == 'E')) {
            int save = pos++;
            if(pos < limit && (src.charAt(pos) == '+' || src.charAt(pos) == '-')) {
                pos++;
            }
            if(pos < limit && Character.isDigit(src.charAt(pos))) {
                skipDigits();
            } else {
                // With no exponent digits the e is given back, so 2e yields the literal 2, while
                // 1.5e-3 is read whole.
                pos = save;
            }
        }
        return leaf("csl_NumberLiteral", start);
    }

    private void skipDigits()
    {
        while(pos < limit && Character.isDigit(src.charAt(pos))) {
            pos++;
        }
    }

    private CslNode list()
    {
        Parts parts = new Parts().add(token("["));
        while(true) {
            skipSpace();
            // Also stops at }}, so a list left open inside an injection does not swallow the
            // closing braces.
            if(pos >= limit || lookingAt("]") || lookingAt("}}") || singleLine && src.charAt(pos) == '\n') {
                break;
            }
            if(lookingAt(",")) {
                parts.add(token(","));
                continue;
            }
            CslNode item = expression();
            // Text that starts no expression becomes an unnamed ERROR child reaching up to
            // findStop.
            parts.add(item != null ? "item" : null, item != null ? item : error(findStop()));
        }
        return build("csl_ListLiteral", parts.add(close("]")));
    }

    private CslNode map()
    {
        Parts parts = new Parts().add(token("{"));
        while(true) {
            skipSpace();
            if(pos >= limit || lookingAt("}") || singleLine && src.charAt(pos) == '\n') {
                break;
            }
            if(lookingAt(",")) {
                parts.add(token(","));
                continue;
            }
            // Keys are single terms, so a negative value such as {:a -1} is not read as a subtraction.
            CslNode key = unary();
            if(key == null) {
                parts.add(error(findStop()));
                continue;
            }
            CslNode value = expression();
            // For example {:a} gives key :a with a MISSING value.
            parts.add(build("csl_MapLiteralKeyValue", new Parts().add("key", key)
                    .add("value", value != null ? value : missing("csl_NullLiteral"))));
        }
        return build("csl_MapLiteral", parts.add(close("}")));
    }

    /**
     * Identifier, literal word, pkg.Name qualified name, or a call of either.
     */
    private CslNode reference()
    {
        CslNode name = identifier();
        String word = name.getText(src);
        if(word.equals("true") || word.equals("false")) {
            // Relabelled as a fresh node over the same range; true, false and null are never
            // qualified or called.
            return relabel(name, "csl_BooleanLiteral");
        }
        if(word.equals("null")) {
            return relabel(name, "csl_NullLiteral");
        }
        if(lookingAt(".") && pos + 1 < limit && isIdentifierStart(src.charAt(pos + 1))) {
            Parts parts = new Parts().add("left", name).add(token("."));
            name = build("csl_Qualident", parts.add("right", identifier()));
        }
        int save = pos;
        // Space is allowed before (, as in f (x); without a call, pos goes back to the end of the
        // name.
        skipSpace();
        if(!lookingAt("(")) {
            pos = save;
            return name;
        }
        return build("csl_CallExpr", new Parts().add("name", name).add("arguments", arguments()));
    }

    private CslNode arguments()
    {
        Parts parts = new Parts().add(token("("));
        while(true) {
            skipSpace();
            if(pos >= limit || lookingAt(")") || lookingAt("}}") || singleLine && src.charAt(pos) == '\n') {
                break;
            }
            if(lookingAt(",")) {
                parts.add(token(","));
                continue;
            }
            CslNode argument = argument();
            parts.add(argument != null ? argument : error(findStop()));
        }
        return build("csl_ArgumentList", parts.add(close(")")));
    }

    private CslNode argument()
    {
        int save = pos;
        // Reached only with pos < limit, because arguments() checks that first.
        if(isIdentifierStart(src.charAt(pos))) {
            CslNode name = identifier();
            skipSpace();
            // name = value is a named argument. == is excluded so that, after pos goes back to the
            // name, a == b stays a positional expression.
            if(lookingAt("=") && !lookingAt("==")) {
                Parts parts = new Parts().add("name", name).add(token("="));
                CslNode value = expression();
                return build("csl_Argument", parts.add("value", value != null ? value : missing("csl_Identifier")));
            }
            pos = save;
        }
        CslNode value = expression();
        return value == null ? null : build("csl_Argument", new Parts().add("value", value));
    }

    protected CslNode identifier()
    {
        // Zero-width when pos is not at an identifier char; callers check isIdentifierStart first
        // where that matters.
        int start = pos;
        while(pos < limit && isIdentifierPart(src.charAt(pos))) {
            pos++;
        }
        return leaf("csl_Identifier", start);
    }

    /**
     * The closing token, or a MISSING one where it should be.
     */
    private CslNode close(String text)
    {
        skipSpace();
        // The MISSING node takes the expected text as its type, such as a MISSING ) at pos.
        return lookingAt(text) ? token(text) : missing(text);
    }

    /**
     * Where error recovery stops: a separator or closing bracket at nesting depth zero, "}}", or the limit.
     */
    private int findStop()
    {
        int depth = 0;
        int p = pos;
        while(p < limit) {
            char c = src.charAt(p);
            // Nesting is counted so separators inside brackets do not stop recovery: for x(1, 2),
            // y the stop is the comma after the ).
            if(depth == 0 && (c == ',' || c == ')' || c == ']' || c == '}' || c == '\n' && singleLine)) {
                break;
            }
            if(c == '(' || c == '[' || c == '{') {
                depth++;
            } else if(c == ')' || c == ']' || c == '}') {
                depth--;
            }
            p++;
        }
        // Always consume something, so every loop moves on.
        return Math.max(p, Math.min(pos + 1, limit));
    }

    private int findAtDepthZero(String text)
    {
        return find(text, pos, limit);
    }

    /**
     * Wraps [pos, end) in an ERROR node.
     */
    protected CslNode error(int end)
    {
        int start = pos;
        pos = end;
        return leaf("ERROR", start);
    }

    protected CslNode missing(String type)
    {
        // Zero-width at pos, so it takes no text and never moves pos.
        CslNode node = new CslNode(type, pos, pos, lines);
        node.setMissing(true);
        return node;
    }

    protected CslNode token(String text)
    {
        int start = pos;
        pos += text.length();
        // The leaf's type is the token text itself; a ( node has type (.
        return leaf(text, start);
    }

    protected CslNode leaf(String type, int start)
    {
        return new CslNode(type, start, pos, lines);
    }

    private CslNode relabel(CslNode node, String type)
    {
        // Builds a new node and drops the old one, which loses nothing because identifier leaves
        // have no children.
        return new CslNode(type, node.getStartChar(), node.getEndChar(), lines);
    }

    protected CslNode build(String type, Parts parts)
    {
        // The range runs from the first part to the last, so parts must hold at least one node.
        return build(type, parts.nodes.getFirst().getStartChar(), parts.nodes.getLast().getEndChar(), parts);
    }

    /**
     * Used where a node must cover more than its parts, such as an ERROR over an unclosed
     * injection.
     */
    protected CslNode build(String type, int start, int end, Parts parts)
    {
        CslNode node = new CslNode(type, start, end, lines);
        for(int i = 0; i < parts.nodes.size(); ++i) {
            node.addChild(parts.fields.get(i), parts.nodes.get(i));
        }
        return node;
    }

    protected boolean lookingAt(String text)
    {
        // Bounded by limit, so no token match reaches past the window.
        return pos + text.length() <= limit && src.startsWith(text, pos);
    }

    protected boolean lookingAtWord(String word)
    {
        // Matches a whole word only: as matches in as x but not in ask.
        return lookingAt(word) && (pos + word.length() >= limit || !isIdentifierPart(src.charAt(pos + word.length())));
    }

    /**
     * Skips blanks and "--" comments; in single-line mode it stops at the line end.
     */
    protected void skipSpace()
    {
        while(pos < limit) {
            char c = src.charAt(pos);
            if(c == '\n' && singleLine) {
                return;
            }
            if(Character.isWhitespace(c)) {
                pos++;
            } else if(lookingAt("--")) {
                // A -- comment runs to the line end, clamped to limit; in single-line mode the
                // loop then stops at that newline.
                pos = Math.min(lineEnd(pos), limit);
            } else {
                return;
            }
        }
    }

    protected int lineEnd(int from)
    {
        int end = src.indexOf('\n', from);
        // A newline past limit counts as limit, so results stay within the window.
        return end < 0 || end > limit ? limit : end;
    }

    /**
     * Start of the first line after from whose first non-blank text is "#+", or the limit.
     */
    protected int nextDirectiveLine(int from)
    {
        return Math.min(limit, lines.nextDirectiveLine(from));
    }

    /**
     * Index of text in [from, end), or -1.
     */
    protected int find(String text, int from, int end)
    {
        for(int p = from; p + text.length() <= end; ++p) {
            if(src.startsWith(text, p)) {
                return p;
            }
        }
        return -1;
    }

    protected static boolean isIdentifierStart(char c)
    {
        // ASCII letters and underscore only; any other letter ends an identifier.
        return c == '_' || c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z';
    }

    protected static boolean isIdentifierPart(char c)
    {
        return isIdentifierStart(c) || c >= '0' && c <= '9';
    }

    /**
     * Children of a node being built, with their field names.
     */
    protected static final class Parts
    {
        /**
         * Kept parallel: entry i of fields names entry i of nodes.
         */
        private final List<String> fields = new ArrayList<>();
        private final List<CslNode> nodes = new ArrayList<>();

        Parts add(CslNode node)
        {
            return add(null, node);
        }

        Parts add(String field, CslNode node)
        {
            // Null nodes are dropped, so optional parts can be passed straight in.
            if(node != null) {
                fields.add(field);
                nodes.add(node);
            }
            return this;
        }

        int startChar()
        {
            // Lets block start a declaration at its first meta line.
            return nodes.getFirst().getStartChar();
        }
    }
}
