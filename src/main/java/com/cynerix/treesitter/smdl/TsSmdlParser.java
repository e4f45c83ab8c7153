/*
 * Turns SMDL text into a CslNode tree in two stages. First, lex scans a char range once into
 * tokens that end with an EOF token. Then a recursive-descent parser walks those tokens with peek
 * and next, building nodes whose offsets index the whole source. Body items come from bodyItems
 * and item, and expressions from the chain expression, binary, unary, postfix and primary. Each
 * interpolation is parsed by a second parser over its own range of the same text. The unterminated
 * counter is state shared by stringNode, heredocNode and item, and it turns a block into an ERROR
 * when an open string or heredoc appears inside it.
 */
package com.cynerix.treesitter.smdl;

import com.cynerix.treesitter.csl.CslNode;
import com.cynerix.treesitter.csl.SourceLines;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Parses SMDL, which is HCL, into a tree named as the public tree-sitter HCL grammar names its nodes: config_file,
 * body, attribute, block, expression, literal_value, template_expr, collection_value and the rest; anonymous
 * tokens are children typed by their text. Parents are set. Comments are skipped.
 *
 * <p>A syntax error gives an ERROR node over the tokens up to the end of its line, or a zero-width MISSING token
 * where a single one is lacking. A string or heredoc left open while typing turns its innermost block into an ERROR
 * that keeps the header tokens, the block_start and the parsed items as direct children, which is where completion
 * looks for an unfinished header.</p>
 */
public final class TsSmdlParser {
    /**
     * Lookups try lengths 3, 2 and 1, so the three-char "..." and the two-char operators win over
     * their one-char prefixes.
     */
    private static final Set<String> PUNCTUATION = Set.of("...", "==", "!=", "<=", ">=", "&&", "||", "=>",
        "=", "{", "}", "[", "]", "(", ")", ",", ".", "?", ":", "+", "-", "*", "/", "%", "<", ">", "!");
    /**
     * A higher number binds tighter. binary starts at 1 and reads each right side one level above
     * its operator, so equal levels group to the left.
     */
    private static final Map<String, Integer> BINARY_PRECEDENCE = Map.ofEntries(
        Map.entry("||", 1), Map.entry("&&", 2), Map.entry("==", 3), Map.entry("!=", 3),
        Map.entry("<", 4), Map.entry(">", 4), Map.entry("<=", 4), Map.entry(">=", 4),
        Map.entry("+", 5), Map.entry("-", 5), Map.entry("*", 6), Map.entry("/", 6), Map.entry("%", 6));

    private enum Kind { IDENTIFIER, NUMBER, STRING, HEREDOC, PUNCTUATION, EOF }

    /** An interpolation ${...}: from its "${" to just after its "}". */
    private record Part(int start, int end) {
    }

    /**
     * The kind and offsets of one lexed token; the heredoc fields are only read for HEREDOC
     * tokens.
     */
    private static final class Token {
        Kind kind;
        int start;
        int end;
        boolean newlineBefore;
        /**
         * This stays true for every kind except strings and heredocs. lex sets it to false for
         * those before scanning and back to true only when it finds their closer.
         */
        boolean closed = true;
        /**
         * Holds only closed interpolations; an interpolation left open adds no Part.
         */
        List<Part> parts = List.of();
        // heredoc: end of "<<" or "<<-", the identifier, the start of the content and of the closing line
        int markerEnd;
        int idEnd;
        int contentStart;
        int closeStart;

        String text(String src) {
            return src.substring(start, end);
        }

        /**
         * Matches only PUNCTUATION tokens of exactly that text, so is("!") is false on "!=" and a
         * string holding "}" never counts as a bracket.
         */
        boolean is(String src, String text) {
            return kind == Kind.PUNCTUATION && end - start == text.length() && src.startsWith(text, start);
        }
    }

    private final String src;
    private final SourceLines lines;
    private final List<Token> tokens;
    /**
     * An index into tokens. next never moves it past the final EOF token, so peek stays in bounds
     * however often the parser reads at the end.
     */
    private int pos;
    // Open strings and heredocs met so far that no ERROR block has taken in yet.
    private int unterminated;

    /**
     * Lexes only [from, to) of src but keeps absolute offsets and shares SourceLines, so an
     * interpolation's inner parser makes nodes that fit the outer tree.
     */
    private TsSmdlParser(String src, SourceLines lines, int from, int to) {
        this.src = src;
        this.lines = lines;
        this.tokens = lex(src, from, to);
    }

    /**
     * The root spans the whole text even when that text is empty or only comments; in that case no
     * body child is added.
     */
    public static CslNode parseSmdl(String src) {
        var parser = new TsSmdlParser(src, new SourceLines(src), 0, src.length());
        var root = new CslNode("config_file", 0, src.length(), parser.lines);
        var items = parser.bodyItems(false);
        if (!items.isEmpty()) {
            root.addChild(parent("body", items, parser.lines));
        }
        return root;
    }

    // ---- body ----

    private List<CslNode> bodyItems(boolean inBlock) {
        // Stops at EOF or, inside a block, at a "}" left for item to take as block_end. Every pass
        // consumes at least one token, because item reads an identifier and errorToLineEnd always
        // reads one.
        var items = new ArrayList<CslNode>();
        while (peek().kind != Kind.EOF && !(inBlock && peek().is(src, "}"))) {
            // item returns null only for a header that lacks its "{". Such a header holds only
            // identifiers and closed plain strings and leaves unterminated untouched, so resetting
            // pos is enough to reread it as an ERROR line.
            int mark = pos;
            var item = peek().kind == Kind.IDENTIFIER ? item() : null;
            if (item == null) {
                pos = mark;
                item = errorToLineEnd(inBlock);
            }
            items.add(item);
        }
        return items;
    }

    /**
     * An identifier followed by "=" is an attribute. Otherwise labels are read up to a "{":
     * resource "x" y {} gives a block with identifier, string_lit, identifier, block_start and
     * block_end, and no body.
     */
    private CslNode item() {
        var type = leaf("identifier", next());
        if (peek().is(src, "=")) {
            var eq = anonymous(next());
            return parent("attribute", List.of(type, eq, expressionOrMissing()), lines);
        }
        var header = new ArrayList<CslNode>();
        header.add(type);
        // A label string must be closed and free of interpolations, so a header like a "${b}" {
        // fails the "{" check and returns null.
        while (peek().kind == Kind.IDENTIFIER || peek().kind == Kind.STRING && peek().closed && peek().parts.isEmpty()) {
            var label = next();
            header.add(label.kind == Kind.IDENTIFIER ? leaf("identifier", label) : stringNode(label));
        }
        if (!peek().is(src, "{")) {
            return null;
        }
        header.add(leaf("block_start", next()));
        // Comparing against openBefore separates open strings met inside this block from earlier
        // ones. Resetting the counter after the check keeps enclosing blocks from turning into
        // ERROR too. For a { b { x = "oops, only b becomes an ERROR, and a stays a block with a
        // MISSING block_end.
        int openBefore = unterminated;
        var items = bodyItems(true);
        var end = peek().is(src, "}") ? leaf("block_end", next()) : missing("block_end");
        if (unterminated > openBefore) {
            unterminated = openBefore;
            var children = new ArrayList<>(header);
            // tree-sitter nests no ERROR in an ERROR: the tokens of one in the body stand in this one
            items.forEach(item -> children.addAll(item.isType("ERROR") ? item.getAllChildren() : List.of(item)));
            // A block cut off at EOF has no zero-width end in its ERROR, so the ERROR ends at its
            // last parsed item.
            if (!end.isMissing()) {
                children.add(end);
            }
            return parent("ERROR", children, lines);
        }
        var children = new ArrayList<>(header);
        if (!items.isEmpty()) {
            children.add(parent("body", items, lines));
        }
        children.add(end);
        return parent("block", children, lines);
    }

    /** The tokens from here to the end of the line, or past it while brackets opened here stay open. */
    private CslNode errorToLineEnd(boolean inBlock) {
        // Reads at least one token. depth counts brackets opened within this ERROR, and closers
        // lower it only while it is positive, so a stray "}" at top level is simply added and the
        // line goes on. For foo [1,\n 2], the newline does not end the ERROR, because the "[" is
        // still open until "]".
        var children = new ArrayList<CslNode>();
        int depth = 0;
        do {
            var token = next();
            if (token.is(src, "{") || token.is(src, "[") || token.is(src, "(")) {
                depth++;
            } else if (depth > 0 && (token.is(src, "}") || token.is(src, "]") || token.is(src, ")"))) {
                depth--;
            }
            children.add(tokenNode(token));
        } while (peek().kind != Kind.EOF && (depth > 0 || !peek().newlineBefore && !(inBlock && peek().is(src, "}"))));
        return parent("ERROR", children, lines);
    }

    private CslNode tokenNode(Token token) {
        // Gives an ERROR's tokens the same node types used elsewhere. Strings and heredocs go
        // through stringNode and heredocNode, so an open one inside an ERROR line still raises
        // unterminated.
        return switch (token.kind) {
            case IDENTIFIER -> leaf("identifier", token);
            case NUMBER -> leaf("numeric_lit", token);
            case STRING -> stringNode(token);
            case HEREDOC -> heredocNode(token);
            default -> token.is(src, "{") ? leaf("block_start", token)
                : token.is(src, "}") ? leaf("block_end", token) : anonymous(token);
        };
    }

    // ---- expressions ----

    private CslNode expressionOrMissing() {
        // Fills a required expression with expression, then variable_expr, then a zero-width
        // MISSING identifier at the next token. This keeps the shape of an attribute, index or
        // branch when nothing follows, as in x = at the end of the text.
        var expression = expression();
        if (expression != null) {
            return expression;
        }
        var identifier = missing("identifier");
        return parent("expression", List.of(parent("variable_expr", List.of(identifier), lines)), lines);
    }

    /** Null, consuming nothing, when no expression starts here. */
    private CslNode expression() {
        // Conditionals sit above every binary level: the condition is a full binary(1) chain and
        // each branch is another expression. So a ? b : c ? d : e nests the second conditional in
        // the false branch.
        var condition = binary(1);
        if (condition == null) {
            return null;
        }
        if (!peek().is(src, "?")) {
            return parent("expression", condition, lines);
        }
        var children = new ArrayList<CslNode>();
        children.add(parent("expression", condition, lines));
        children.add(anonymous(next()));
        children.add(expressionOrMissing());
        // A missing ":" is recorded zero-width and the false branch is still read, so the
        // conditional always has five children.
        children.add(peek().is(src, ":") ? anonymous(next()) : missing(":"));
        children.add(expressionOrMissing());
        return parent("expression", List.of(parent("conditional", children, lines)), lines);
    }

    /** An expression term as the children it gives its parent, or null. */
    private List<CslNode> binary(int minPrecedence) {
        // Precedence climbing. 1 - 2 - 3 becomes (1 - 2) - 3, because the second "-" is below
        // level 6 and falls back to this loop. In 1 + 2 * 3, the right call at level 6 takes 2 * 3
        // first. A missing right side becomes a MISSING identifier term.
        var left = unary();
        if (left == null) {
            return null;
        }
        while (peek().kind == Kind.PUNCTUATION) {
            // Any punctuation outside the table, such as ")" or ",", ends the chain, as does an
            // operator weaker than minPrecedence, which is left for the caller's loop.
            Integer precedence = BINARY_PRECEDENCE.get(peek().text(src));
            if (precedence == null || precedence < minPrecedence) {
                break;
            }
            var operator = anonymous(next());
            var right = binary(precedence + 1);
            var children = new ArrayList<>(left);
            children.add(operator);
            children.addAll(right == null ? missingTerm() : right);
            left = List.of(parent("operation", List.of(parent("binary_operation", children, lines)), lines));
        }
        return left;
    }

    /**
     * Prefix operators bind tighter than every binary one and can nest: - - x gives a
     * unary_operation inside a unary_operation. A binary "-" is only looked for after a term, so
     * the same token serves both roles.
     */
    private List<CslNode> unary() {
        if (peek().is(src, "-") || peek().is(src, "!")) {
            var children = new ArrayList<CslNode>();
            children.add(anonymous(next()));
            var operand = unary();
            children.addAll(operand == null ? missingTerm() : operand);
            return List.of(parent("operation", List.of(parent("unary_operation", children, lines)), lines));
        }
        var term = primary();
        return term == null ? null : postfix(term);
    }

    /**
     * Attribute and index accesses are appended as siblings after the term instead of wrapping it:
     * a.b[0] gives variable_expr, get_attr and index. A "." followed by neither an identifier nor
     * a number is left in place.
     */
    private List<CslNode> postfix(List<CslNode> term) {
        var result = new ArrayList<>(term);
        while (true) {
            if (peek().is(src, ".") && peekAt(1).kind == Kind.IDENTIFIER) {
                var dot = anonymous(next());
                result.add(parent("get_attr", List.of(dot, leaf("identifier", next())), lines));
            } else if (peek().is(src, ".") && peekAt(1).kind == Kind.NUMBER) {
                var dot = anonymous(next());
                var index = parent("legacy_index", List.of(dot, leaf("numeric_lit", next())), lines);
                result.add(parent("index", List.of(index), lines));
            } else if (peek().is(src, "[")) {
                var open = anonymous(next());
                var inner = expressionOrMissing();
                var close = peek().is(src, "]") ? anonymous(next()) : missing("]");
                result.add(parent("index", List.of(parent("new_index", List.of(open, inner, close), lines)), lines));
            } else {
                return result;
            }
        }
    }

    /**
     * Returns null without consuming anything when no term starts here; callers then choose
     * between a MISSING placeholder and an ERROR token. Parentheses give three sibling nodes
     * rather than a wrapper, which is why terms are passed around as lists.
     */
    private List<CslNode> primary() {
        var token = peek();
        switch (token.kind) {
            case NUMBER -> {
                return List.of(parent("literal_value", List.of(leaf("numeric_lit", next())), lines));
            }
            case STRING -> {
                var string = stringNode(next());
                // Only a string with interpolations is a template_expr; a string without them,
                // closed or open, is a literal_value.
                return List.of(string.isType("string_lit")
                    ? parent("literal_value", List.of(string), lines)
                    : parent("template_expr", List.of(string), lines));
            }
            case HEREDOC -> {
                return List.of(parent("template_expr", List.of(heredocNode(next())), lines));
            }
            case IDENTIFIER -> {
                return identifierTerm();
            }
            case PUNCTUATION -> {
                if (token.is(src, "[")) {
                    return List.of(parent("collection_value", List.of(tuple()), lines));
                }
                if (token.is(src, "{")) {
                    return List.of(parent("collection_value", List.of(object()), lines));
                }
                if (token.is(src, "(")) {
                    var open = anonymous(next());
                    var inner = expressionOrMissing();
                    return List.of(open, inner, peek().is(src, ")") ? anonymous(next()) : missing(")"));
                }
                return null;
            }
            default -> {
                return null;
            }
        }
    }

    /**
     * true, false and null are literals only by exact text. Any other identifier is a variable
     * unless "(" follows, in which case it is a function_call.
     */
    private List<CslNode> identifierTerm() {
        var token = next();
        var text = token.text(src);
        if (text.equals("true") || text.equals("false")) {
            return List.of(parent("literal_value", List.of(leaf("bool_lit", token)), lines));
        }
        if (text.equals("null")) {
            return List.of(parent("literal_value", List.of(leaf("null_lit", token)), lines));
        }
        if (!peek().is(src, "(")) {
            return List.of(parent("variable_expr", List.of(leaf("identifier", token)), lines));
        }
        var children = new ArrayList<CslNode>();
        children.add(leaf("identifier", token));
        children.add(anonymous(next()));
        var arguments = new ArrayList<CslNode>();
        // Ends at its own ")", at any other closer (which then belongs to an outer construct), or
        // at EOF. No comma is required between arguments. A token that starts no expression is
        // wrapped alone in ERROR, so each pass consumes a token and the loop ends.
        while (!peek().is(src, ")") && !isCloser(peek()) && peek().kind != Kind.EOF) {
            var argument = expression();
            arguments.add(argument == null ? errorToken() : argument);
            // The "..." token is kept as an anonymous child, the same way a comma is.
            if (peek().is(src, ",") || peek().is(src, "...")) {
                arguments.add(anonymous(next()));
            }
        }
        // For f() this is skipped, because parent needs at least one child.
        if (!arguments.isEmpty()) {
            children.add(parent("function_arguments", arguments, lines));
        }
        children.add(peek().is(src, ")") ? anonymous(next()) : missing(")"));
        return List.of(parent("function_call", children, lines));
    }

    /**
     * Same loop shape as the argument list. A mismatched closer ends the tuple with a MISSING
     * tuple_end: [1, 2} stops before the "}" and leaves it to the enclosing block.
     */
    private CslNode tuple() {
        var children = new ArrayList<CslNode>();
        children.add(leaf("tuple_start", next()));
        while (!peek().is(src, "]") && !isCloser(peek()) && peek().kind != Kind.EOF) {
            var element = expression();
            children.add(element == null ? errorToken() : element);
            if (peek().is(src, ",")) {
                children.add(anonymous(next()));
            }
        }
        children.add(peek().is(src, "]") ? leaf("tuple_end", next()) : missing("tuple_end"));
        return parent("tuple", children, lines);
    }

    /**
     * Keys are full expressions, so a = 1 and "a": 1 both yield an object_elem. After an invalid
     * key, only that one token becomes ERROR and the loop tries again.
     */
    private CslNode object() {
        var children = new ArrayList<CslNode>();
        children.add(leaf("object_start", next()));
        while (!peek().is(src, "}") && !isCloser(peek()) && peek().kind != Kind.EOF) {
            var key = expression();
            if (key == null) {
                children.add(errorToken());
                continue;
            }
            var separator = peek().is(src, "=") || peek().is(src, ":") ? anonymous(next()) : missing("=");
            var value = expressionOrMissing();
            // Built by hand so the key and val field names can be set. Its span ends with the
            // value, which is zero-width at the next token when missing: in { a } the element ends
            // where "}" starts.
            var element = new CslNode("object_elem", key.getStartChar(), value.getEndChar(), lines);
            element.addChild("key", key);
            element.addChild(separator);
            element.addChild("val", value);
            children.add(element);
            if (peek().is(src, ",")) {
                children.add(anonymous(next()));
            }
        }
        children.add(peek().is(src, "}") ? leaf("object_end", next()) : missing("object_end"));
        return parent("object", children, lines);
    }

    /** A bracket that closes something outside the collection being read, which then lacks its own closer. */
    private boolean isCloser(Token token) {
        return token.is(src, "}") || token.is(src, "]") || token.is(src, ")");
    }

    /**
     * Callers reach this only with a non-EOF token ahead, so it always advances pos.
     */
    private CslNode errorToken() {
        return parent("ERROR", List.of(tokenNode(next())), lines);
    }

    /**
     * Stands in for an operand missing after an operator: 1 + at the end of the text gives a
     * binary_operation whose right side is a MISSING identifier.
     */
    private List<CslNode> missingTerm() {
        return List.of(parent("variable_expr", List.of(missing("identifier")), lines));
    }

    // ---- strings and heredocs ----

    /** string_lit without interpolations, else quoted_template; an open string lacks its closing quote. */
    private CslNode stringNode(Token token) {
        // The opening quote is one char, and the content runs to just before the closing quote, or
        // to the token end for an open string.
        var children = new ArrayList<CslNode>();
        children.add(new CslNode("quoted_template_start", token.start, token.start + 1, lines));
        int contentEnd = token.closed ? token.end - 1 : token.end;
        children.addAll(templateContent(token.start + 1, contentEnd, token.parts));
        if (token.closed) {
            children.add(new CslNode("quoted_template_end", contentEnd, token.end, lines));
        } else {
            unterminated++;
            var end = new CslNode("quoted_template_end", token.end, token.end, lines);
            end.setMissing(true);
            children.add(end);
        }
        return parent(token.parts.isEmpty() ? "string_lit" : "quoted_template", children, lines);
    }

    /**
     * For a closed heredoc, the content stops at the start of the closing line. The closing
     * heredoc_identifier skips that line's leading blanks. An open heredoc ends in a zero-width
     * MISSING heredoc_identifier at the range end and counts in unterminated.
     */
    private CslNode heredocNode(Token token) {
        var children = new ArrayList<CslNode>();
        children.add(new CslNode("heredoc_start", token.start, token.markerEnd, lines));
        children.add(new CslNode("heredoc_identifier", token.markerEnd, token.idEnd, lines));
        int contentEnd = token.closed ? token.closeStart : token.end;
        children.addAll(templateContent(token.contentStart, contentEnd, token.parts));
        if (token.closed) {
            int idStart = token.closeStart;
            // This cannot run off the line: the closing line, stripped, equals the non-empty
            // identifier, so a non-blank char always comes before token.end.
            while (Character.isWhitespace(src.charAt(idStart))) {
                idStart++;
            }
            children.add(new CslNode("heredoc_identifier", idStart, token.end, lines));
        } else {
            unterminated++;
            var end = new CslNode("heredoc_identifier", token.end, token.end, lines);
            end.setMissing(true);
            children.add(end);
        }
        return parent("heredoc_template", children, lines);
    }

    /**
     * Alternates template_literal gaps and interpolations, skipping empty gaps. For "x${a}y" at
     * offset 0 it gives literal 1-2, interpolation 2-6 and literal 6-7, while "${a}" gives the
     * interpolation alone.
     */
    private List<CslNode> templateContent(int from, int to, List<Part> parts) {
        var children = new ArrayList<CslNode>();
        int at = from;
        for (var part : parts) {
            if (part.start() > at) {
                children.add(new CslNode("template_literal", at, part.start(), lines));
            }
            children.add(interpolation(part));
            at = part.end();
        }
        if (to > at) {
            children.add(new CslNode("template_literal", at, to, lines));
        }
        return children;
    }

    /**
     * Trims "${" and the final "}", then takes one "~" at each end as a strip marker; checking
     * from < to means "${~}" keeps only the leading marker. The rest is parsed by a new parser
     * over that range. An empty range yields just the start and end nodes, and tokens after the
     * first expression are gathered into one ERROR.
     */
    private CslNode interpolation(Part part) {
        var children = new ArrayList<CslNode>();
        children.add(new CslNode("template_interpolation_start", part.start(), part.start() + 2, lines));
        int from = part.start() + 2;
        int to = part.end() - 1;
        if (from < to && src.charAt(from) == '~') {
            children.add(new CslNode("strip_marker", from, from + 1, lines));
            from++;
        }
        CslNode stripEnd = null;
        if (from < to && src.charAt(to - 1) == '~') {
            stripEnd = new CslNode("strip_marker", to - 1, to, lines);
            to--;
        }
        // This parser has its own unterminated counter, which is discarded with it.
        var inner = new TsSmdlParser(src, lines, from, to);
        if (inner.peek().kind != Kind.EOF) {
            var expression = inner.expressionOrMissing();
            children.add(expression);
            if (inner.peek().kind != Kind.EOF) {
                var rest = new ArrayList<CslNode>();
                while (inner.peek().kind != Kind.EOF) {
                    rest.add(inner.tokenNode(inner.next()));
                }
                children.add(parent("ERROR", rest, lines));
            }
        }
        if (stripEnd != null) {
            children.add(stripEnd);
        }
        children.add(new CslNode("template_interpolation_end", part.end() - 1, part.end(), lines));
        return parent("template_interpolation", children, lines);
    }

    // ---- nodes ----

    private CslNode leaf(String type, Token token) {
        return new CslNode(type, token.start, token.end, lines);
    }

    /**
     * The node type is the token's own text, e.g. "=" or "?".
     */
    private CslNode anonymous(Token token) {
        return leaf(token.text(src), token);
    }

    /** Zero-width, where the next token starts, as tree-sitter places an inserted token. */
    private CslNode missing(String type) {
        // At EOF, the next token sits at the range end, so a MISSING node lands at the end of the
        // text or interpolation.
        var node = new CslNode(type, peek().start, peek().start, lines);
        node.setMissing(true);
        return node;
    }

    /**
     * Spans from the first child to the last, so children must be in source order and non-empty;
     * List.getFirst throws on an empty list, which is why callers skip empty bodies and argument
     * lists.
     */
    private static CslNode parent(String type, List<CslNode> children, SourceLines lines) {
        var node = new CslNode(type, children.getFirst().getStartChar(), children.getLast().getEndChar(), lines);
        children.forEach(node::addChild);
        return node;
    }

    private Token peek() {
        return tokens.get(pos);
    }

    /**
     * Clamped to the last token, so looking past the end reads EOF.
     */
    private Token peekAt(int ahead) {
        return tokens.get(Math.min(pos + ahead, tokens.size() - 1));
    }

    /**
     * At the end this returns EOF again without advancing, so every loop tests for EOF itself.
     */
    private Token next() {
        var token = tokens.get(pos);
        if (token.kind != Kind.EOF) {
            pos++;
        }
        return token;
    }

    // ---- lexer ----

    private static List<Token> lex(String src, int from, int to) {
        var tokens = new ArrayList<Token>();
        int i = from;
        boolean newline = false;
        while (true) {
            while (i < to) {
                char c = src.charAt(i);
                if (c == '\n') {
                    newline = true;
                    i++;
                } else if (Character.isWhitespace(c)) {
                    i++;
                } else if (c == '#' || src.startsWith("//", i)) {
                    i = lineEnd(src, i, to);
                } else if (src.startsWith("/*", i)) {
                    int close = src.indexOf("*/", i + 2);
                    // An unclosed block comment, or one that closes past to, swallows the rest of
                    // the range.
                    int end = close < 0 || close + 2 > to ? to : close + 2;
                    newline |= src.substring(i, end).indexOf('\n') >= 0;
                    i = end;
                } else {
                    break;
                }
            }
            var token = new Token();
            token.start = i;
            token.newlineBefore = newline;
            newline = false;
            tokens.add(token);
            // Every token list ends with exactly one EOF token at to, which peek and next rely on.
            if (i >= to) {
                token.kind = Kind.EOF;
                token.end = to;
                return tokens;
            }
            char c = src.charAt(i);
            // Identifiers may contain '-' and, between identifier chars, "::". So a-b lexes as one
            // identifier rather than a subtraction, and a::b as one token, while "a::" stops
            // before the colons.
            if (c == '_' || Character.isUnicodeIdentifierStart(c)) {
                token.kind = Kind.IDENTIFIER;
                i++;
                while (i < to) {
                    char d = src.charAt(i);
                    if (d == '-' || Character.isUnicodeIdentifierPart(d) && !Character.isIdentifierIgnorable(d)) {
                        i++;
                    } else if (src.startsWith("::", i) && i + 2 < to && Character.isUnicodeIdentifierPart(src.charAt(i + 2))) {
                        i += 2;
                    } else {
                        break;
                    }
                }
            } else if (c >= '0' && c <= '9') {
                token.kind = Kind.NUMBER;
                i = number(src, i, to);
            } else if (c == '"') {
                token.kind = Kind.STRING;
                i = string(src, i, to, token);
            } else if (src.startsWith("<<", i) && heredoc(src, i, to, token)) {
                token.kind = Kind.HEREDOC;
                i = token.end;
            } else {
                token.kind = Kind.PUNCTUATION;
                int length = 3;
                // Longest match first: "<=" is taken whole, while a "<<" that starts no heredoc
                // falls back to a single "<". An unknown char such as '@' still forms a one-char
                // PUNCTUATION token.
                while (length > 1 && !(i + length <= to && PUNCTUATION.contains(src.substring(i, i + length)))) {
                    length--;
                }
                i += length;
            }
            token.end = i;
        }
    }

    /**
     * Reads digits, then a fraction only if a digit follows the dot, and an exponent only if
     * digits follow e and its sign. So 1.5e-3 is one number, while 1.x stops at 1 and 2e stops at
     * 2.
     */
    private static int number(String src, int i, int to) {
        while (i < to && Character.isDigit(src.charAt(i))) {
            i++;
        }
        if (i + 1 < to && src.charAt(i) == '.' && Character.isDigit(src.charAt(i + 1))) {
            i++;
            while (i < to && Character.isDigit(src.charAt(i))) {
                i++;
            }
        }
        if (i < to && (src.charAt(i) == 'e' || src.charAt(i) == 'E')) {
            int j = i + 1;
            if (j < to && (src.charAt(j) == '+' || src.charAt(j) == '-')) {
                j++;
            }
            if (j < to && Character.isDigit(src.charAt(j))) {
                i = j;
                while (i < to && Character.isDigit(src.charAt(i))) {
                    i++;
                }
            }
        }
        return i;
    }

    /**
     * Reads a quoted string from its opening quote and returns its end. A string stays on its line: without a
     * closing quote there, it ends at the line's end, open.
     */
    private static int string(String src, int i, int to, Token token) {
        // Scanning never crosses a newline. For "ab with no closing quote, the token ends before
        // the newline. An interpolation left open, as in "${a, makes the token end at the line's
        // end. In both cases closed stays false.
        var parts = new ArrayList<Part>();
        int j = i + 1;
        token.closed = false;
        while (j < to && src.charAt(j) != '\n') {
            if (src.charAt(j) == '"') {
                token.closed = true;
                j++;
                break;
            }
            j = templateStep(src, j, to, parts);
            if (j < 0) {
                j = lineEnd(src, i, to);
                break;
            }
        }
        token.parts = parts;
        return j;
    }

    /** Steps over one character, escape or interpolation of a template; -1 at an interpolation left open. */
    private static int templateStep(String src, int j, int to, List<Part> parts) {
        // A backslash skips the next char unless that char is a newline or past to, so an escape
        // cannot carry the string onto the next line.
        if (src.charAt(j) == '\\') {
            return j + 1 < to && src.charAt(j + 1) != '\n' ? j + 2 : j + 1;
        }
        // "$${" and "%%{" are stepped over whole, so their "{" is never read as the start of an
        // interpolation.
        if (src.startsWith("$${", j) || src.startsWith("%%{", j)) {
            return Math.min(j + 3, to);
        }
        if (src.startsWith("${", j)) {
            int end = interpolationEnd(src, j + 2, to);
            if (end >= 0) {
                parts.add(new Part(j, end));
            }
            return end;
        }
        return j + 1;
    }

    /** Just after the "}" that closes an interpolation, which stays on its line; -1 when there is none. */
    private static int interpolationEnd(String src, int j, int to) {
        // Counts nested braces and steps over quoted strings with string(). So in ${ {a = "}"} }
        // neither the object's braces nor the "}" in the string end the interpolation. A newline,
        // the range end or a nested open string gives -1.
        int depth = 0;
        while (j < to && src.charAt(j) != '\n') {
            char c = src.charAt(j);
            if (c == '"') {
                var nested = new Token();
                j = string(src, j, to, nested);
                if (!nested.closed) {
                    return -1;
                }
                continue;
            }
            if (c == '{') {
                depth++;
            } else if (c == '}') {
                if (depth == 0) {
                    return j + 1;
                }
                depth--;
            }
            j++;
        }
        return -1;
    }

    /** Reads {@code <<ID} or {@code <<-ID} up to the line holding only ID; false when no heredoc starts here. */
    private static boolean heredoc(String src, int i, int to, Token token) {
        // After << and an optional -, an identifier must follow with only blanks to the line end.
        // Otherwise this returns false and lex reads the "<" as punctuation, as in a << b. Content
        // starts on the next line, and each line is compared, stripped, with the identifier.
        int j = i + 2;
        if (j < to && src.charAt(j) == '-') {
            j++;
        }
        token.markerEnd = j;
        if (j >= to || !(src.charAt(j) == '_' || Character.isUnicodeIdentifierStart(src.charAt(j)))) {
            return false;
        }
        int idEnd = j + 1;
        while (idEnd < to && (src.charAt(idEnd) == '_' || src.charAt(idEnd) == '-'
            || Character.isUnicodeIdentifierPart(src.charAt(idEnd)))) {
            idEnd++;
        }
        int lineEnd = lineEnd(src, idEnd, to);
        if (!src.substring(idEnd, lineEnd).isBlank()) {
            return false;
        }
        token.idEnd = idEnd;
        String id = src.substring(j, idEnd);
        token.contentStart = Math.min(lineEnd + 1, to);
        var parts = new ArrayList<Part>();
        int line = token.contentStart;
        token.closed = false;
        // Until a closing line is found, the token runs to the range end and stays open, so an
        // unfinished heredoc takes the rest of the text.
        token.end = to;
        while (line < to) {
            int end = lineEnd(src, line, to);
            if (src.substring(line, end).strip().equals(id)) {
                token.closed = true;
                token.closeStart = line;
                // indexOf from the line start finds the identifier after the line's leading
                // blanks, so token.end falls right after it and any trailing blanks stay outside.
                token.end = src.indexOf(id, line) + id.length();
                break;
            }
            int k = line;
            // Interpolations are scanned with the line end as the limit, so one cannot span lines,
            // and an open one skips the rest of its line.
            while (k < end) {
                int next = templateStep(src, k, end, parts);
                k = next < 0 ? end : next;
            }
            line = end + 1;
        }
        token.parts = parts;
        return true;
    }

    /**
     * Returns to when there is no newline, and clamps to to, so a sub-lexer for an interpolation
     * never reads past its range.
     */
    private static int lineEnd(String src, int i, int to) {
        int end = src.indexOf('\n', i);
        return end < 0 || end > to ? to : end;
    }
}
