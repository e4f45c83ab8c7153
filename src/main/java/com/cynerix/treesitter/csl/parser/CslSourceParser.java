/*
 * Parses a whole CSL document top-down from a loop in sourceFile that dispatches on the directive
 * word at the start of each line. A directive counts only when nothing but blanks precedes #+ on
 * its line; other text becomes a notCslSentence that ends at ; or before a directive line,
 * skipping over comments, quotes and injections. Blocks and #+for/#+if statements read their
 * contents through body, which returns the directive that stopped it so the caller can add the
 * #+end or open the next branch. The inherited pos, limit and singleLine are shared state, and
 * methods that change limit or singleLine restore them in finally blocks.
 */
package com.cynerix.treesitter.csl.parser;

import com.cynerix.treesitter.csl.CslNode;
import com.cynerix.treesitter.csl.SourceLines;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Hand-written parser of a CSL document into the source_file tree of the tree contract: directives (#+import,
 * #+meta, #+const, #+src/#+test/#+macro headers, #+begin..#+end bodies with #+for/#+if), injections, and the
 * plain SQL text between them as notCslSentence leaves (one per statement) that CslParser hands to the SQL parser.
 */
public class CslSourceParser
    extends CslExpressionParser
{
    /**
     * Directive words that open a declaration block; a bare #+begin makes a csl_SrcBlock without a
     * header.
     */
    private static final Set<String> BLOCK_STARTS = Set.of("src", "test", "macro", "begin");
    // Directives that only stand at the top level; meeting one inside a body means the body was not closed.
    private static final Set<String> TOP_LEVEL = Set.of("import", "meta", "const", "src", "test", "macro", "begin");

    private CslSourceParser(String src, SourceLines lines, int start, int end)
    {
        super(src, lines, start, end);
    }

    public static CslNode parse(String src, int startChar, int endChar)
    {
        // SourceLines.of reuses the lines already built for this same String on this thread.
        return new CslSourceParser(src, SourceLines.of(src), startChar, endChar).sourceFile();
    }

    private CslNode sourceFile()
    {
        int start = pos;
        Parts parts = new Parts();
        while(true) {
            // Every branch consumes at least one char: skipSpace leaves pos on non-blank text, a
            // sentence takes at least that char, and stray directives run to their line end.
            skipSpace();
            if(pos >= limit) {
                break;
            }
            String directive = directive();
            if(directive == null) {
                parts.add(standaloneInjectionOrSentence());
            } else if(directive.equals("import")) {
                parts.add(importDecl());
            } else if(directive.equals("meta")) {
                metasOrBlock(parts);
            } else if(directive.equals("const")) {
                parts.add(constBlock("csl_ConstBlock"));
            } else if(BLOCK_STARTS.contains(directive)) {
                parts.add(block(new ArrayList<>()));
            } else {
                parts.add(strayDirective(directive));
            }
        }
        // The file node spans start to limit, trailing blanks included, not just its children.
        return build("source_file", start, limit, parts);
    }

    /**
     * The word after "#+" when pos is at a directive that opens its line, else null.
     */
    private String directive()
    {
        if(!lookingAt("#+")) {
            return null;
        }
        // Scans back to the previous newline; any non-blank char there makes #+ part of ordinary
        // text.
        for(int p = pos - 1; p >= 0 && src.charAt(p) != '\n'; --p) {
            if(src.charAt(p) != ' ' && src.charAt(p) != '\t') {
                return null;
            }
        }
        int end = pos + 2;
        // Only letters form the word, so #+ followed by a digit or space gives an empty word,
        // which sourceFile treats as a stray directive.
        while(end < limit && Character.isLetter(src.charAt(end))) {
            end++;
        }
        return src.substring(pos + 2, end);
    }

    private CslNode directiveToken(String type, String word)
    {
        int start = pos;
        // Takes #+ plus the word, so the leaf's range is the whole marker, such as #+end.
        pos += 2 + word.length();
        return leaf(type, start);
    }

    private CslNode importDecl()
    {
        int start = pos;
        Parts parts = new Parts().add(directiveToken("#+import", "import"));
        // singleLine keeps the path and alias on the import line, and finally resets it on every
        // return.
        singleLine = true;
        try {
            skipSpace();
            CslNode path = lookingAt("\"") ? importPath() : null;
            if(path == null) {
                // Without a quoted path the whole line, #+import included, becomes one ERROR.
                return errorLine(start, parts);
            }
            parts.add("path", path);
            int save = pos;
            skipSpace();
            if(lookingAtWord("as")) {
                Parts alias = new Parts().add(token("as"));
                skipSpace();
                alias.add(pos < limit && isIdentifierStart(src.charAt(pos)) ? identifier() : missing("csl_Identifier"));
                parts.add(build("csl_ImportAlias", alias));
            } else {
                // Other text after the import is left to the caller; the syntax rule reports it from the line.
                pos = save;
            }
            return build("csl_Import", parts);
        } finally {
            singleLine = false;
        }
    }

    /**
     * "a/b/c" with one csl_ImportPathComponent per non-empty segment; null when the string is not closed on
     * its line.
     */
    private CslNode importPath()
    {
        int start = pos++;
        Parts parts = new Parts();
        int segmentStart = pos;
        while(pos < limit && src.charAt(pos) != '"' && src.charAt(pos) != '\n') {
            // A backslash skips the next char, so an escaped quote or slash neither ends the path
            // nor splits it.
            if(src.charAt(pos) == '\\' && pos + 1 < limit) {
                pos += 2;
                continue;
            }
            if(src.charAt(pos) == '/') {
                // Components end at each /, and empty ones get no node, so a//b yields a and b.
                addSegment(parts, segmentStart);
                segmentStart = pos + 1;
            }
            pos++;
        }
        if(pos >= limit || src.charAt(pos) != '"') {
            return null;
        }
        addSegment(parts, segmentStart);
        pos++;
        return build("csl_ImportPathString", start, pos, parts);
    }

    private void addSegment(Parts parts, int segmentStart)
    {
        if(pos > segmentStart) {
            parts.add(new CslNode("csl_ImportPathComponent", segmentStart, pos, lines));
        }
    }

    /**
     * Consecutive #+meta lines are a block's meta when a block header follows them, else script meta.
     */
    private void metasOrBlock(Parts parts)
    {
        List<Parts> metas = new ArrayList<>();
        int afterMetas;
        while(true) {
            metas.add(meta());
            // Noted before skipSpace so that, when the metas stay script meta, the blank text
            // after the last one is left unread.
            afterMetas = pos;
            skipSpace();
            if(!"meta".equals(directive())) {
                break;
            }
        }
        // pos is now at the next non-blank text, and a block header there claims all the collected
        // metas.
        String next = directive();
        if(next != null && BLOCK_STARTS.contains(next)) {
            parts.add(block(metas));
            return;
        }
        pos = afterMetas;
        for(Parts meta : metas) {
            parts.add(build("csl_ScriptMeta", meta));
        }
    }

    private Parts meta()
    {
        Parts parts = new Parts().add(directiveToken("#+meta", "meta"));
        CslNode value = lineExpression();
        // A #+meta with nothing on its line gets a MISSING csl_MapLiteral.
        return parts.add(value != null ? value : missing("csl_MapLiteral"));
    }

    /**
     * An expression that starts on the current line and may go on over later lines up to the next directive.
     */
    private CslNode lineExpression()
    {
        // Blanks are skipped only on the marker's line, so a value must start there.
        singleLine = true;
        skipSpace();
        singleLine = false;
        if(pos >= limit || src.charAt(pos) == '\n') {
            return null;
        }
        int saveLimit = limit;
        limit = nextDirectiveLine(pos);
        try {
            return expression();
        } finally {
            limit = saveLimit;
        }
    }

    /**
     * #+const followed by "name = value;" statements, up to the first text that is not an assignment.
     */
    private CslNode constBlock(String type)
    {
        Parts parts = new Parts().add(directiveToken("#+const", "const"));
        while(true) {
            int save = pos;
            skipSpace();
            // Ends at the first text that is not name =, leaving pos before the blanks that
            // precede it.
            if(!atAssignment()) {
                pos = save;
                break;
            }
            Parts statement = new Parts().add("name", identifier());
            skipSpace();
            statement.add(token("="));
            CslNode value = lineExpressionOrMissing();
            statement.add("value", value);
            int afterValue = pos;
            skipSpace();
            if(lookingAt(";")) {
                statement.add(token(";"));
            } else {
                // A MISSING ; sits right after the value, not after the blanks that follow it.
                pos = afterValue;
                statement.add(missing(";"));
            }
            parts.add(build("csl_AssignStmt", statement));
        }
        return build(type, parts);
    }

    private CslNode lineExpressionOrMissing()
    {
        int saveLimit = limit;
        // Unlike lineExpression, the value may start on a later line, since the skip inside
        // expression crosses newlines; it still stops at the next directive line.
        limit = nextDirectiveLine(pos);
        try {
            CslNode value = expression();
            return value != null ? value : missing("csl_Identifier");
        } finally {
            limit = saveLimit;
        }
    }

    private boolean atAssignment()
    {
        if(pos >= limit || !isIdentifierStart(src.charAt(pos))) {
            return false;
        }
        int p = pos;
        while(p < limit && isIdentifierPart(src.charAt(p))) {
            p++;
        }
        while(p < limit && (src.charAt(p) == ' ' || src.charAt(p) == '\t')) {
            p++;
        }
        // Only spaces and tabs may sit between name and =, and == is a comparison, not an
        // assignment.
        return p < limit && src.charAt(p) == '=' && !src.startsWith("==", p);
    }

    /**
     * A declaration: metas, header, more meta or const sections, #+begin, body, #+end; a marker that is not
     * there is MISSING.
     */
    private CslNode block(List<Parts> metas)
    {
        // The block begins at its first meta line when metas came before the header.
        int start = metas.isEmpty() ? pos : metas.getFirst().startChar();
        Parts parts = new Parts();
        metas.forEach(meta -> parts.add(build("csl_Decl_meta", meta)));
        String word = directive();
        // word is a BLOCK_STARTS entry here, and both begin and src make a csl_SrcBlock.
        String type = switch(word) {
            case "test" -> "csl_TestBlock";
            case "macro" -> "csl_MacroBlock";
            default -> "csl_SrcBlock";
        };
        if(!word.equals("begin")) {
            parts.add(header(type + "_header", word));
        }
        // Meta and const sections may repeat in any order between the header and #+begin.
        while(true) {
            int save = pos;
            skipSpace();
            String next = directive();
            if("meta".equals(next)) {
                parts.add(build("csl_Decl_meta", meta()));
            } else if("const".equals(next)) {
                parts.add(constBlock("csl_Decl_const"));
            } else if("begin".equals(next)) {
                break;
            } else {
                // No body: the marker is MISSING after the header, and a following #+end still closes the block.
                pos = save;
                parts.add(missing("cslBeginMarker"));
                if("end".equals(next)) {
                    skipSpace();
                    addEndMarker(parts);
                }
                return build(type, start, pos, parts);
            }
        }
        parts.add(directiveToken("cslBeginMarker", "begin"));
        // The syntax rule reports a MISSING node at its previous sibling; placed before the body, that is the
        // #+begin left open.
        CslNode missingEnd = missing("cslEndMarker");
        // atLineStart is false, so the rest of the #+begin line is scanned only for injections
        // before the body's own lines begin.
        Body body = body(pos, false, false);
        if(!"end".equals(body.stop())) {
            parts.add(missingEnd).add("body", body.node());
            // The block then ends where its body stopped, before the top-level directive or at
            // limit.
            pos = body.node().getEndChar();
            return build(type, start, pos, parts);
        }
        parts.add("body", body.node());
        return build(type, start, closeStatement(parts, body), parts);
    }

    /**
     * The #+end marker, and an ERROR for other text after it on its line.
     */
    private void addEndMarker(Parts parts)
    {
        parts.add(directiveToken("cslEndMarker", "end")).add(restOfLine());
    }

    /**
     * The header line: "#+src [srcType] [Name][(p, ...)][: returnType]", "#+test Name(...)", "#+macro Name(...)".
     */
    private CslNode header(String type, String word)
    {
        Parts parts = new Parts().add(directiveToken("#+" + word, word));
        singleLine = true;
        try {
            skipSpace();
            // The first word's role depends on what follows: #+src sql Foo gives srcType sql and
            // name Foo; #+src sql alone gives srcType; #+src Foo( or Foo: gives name. For #+test
            // and #+macro it is always the name.
            CslNode first = pos < limit && isIdentifierStart(src.charAt(pos)) ? identifier() : null;
            if(first != null) {
                int save = pos;
                skipSpace();
                boolean nameFollows = pos < limit && isIdentifierStart(src.charAt(pos));
                if(word.equals("src") && nameFollows) {
                    parts.add("srcType", first).add("name", identifier());
                } else if(word.equals("src") && !lookingAt("(") && !lookingAt(":")) {
                    pos = save;
                    parts.add("srcType", first);
                } else {
                    pos = save;
                    parts.add("name", first);
                }
            }
            skipSpace();
            if(lookingAt("(")) {
                parts.add(token("("));
                // separated demands a comma between parameters: in (a b) the b becomes an ERROR up
                // to the next , or ).
                boolean separated = true;
                while(true) {
                    skipSpace();
                    if(pos >= limit || src.charAt(pos) == '\n' || lookingAt(")")) {
                        break;
                    }
                    if(lookingAt(",")) {
                        parts.add(token(","));
                        separated = true;
                    } else if(separated && isIdentifierStart(src.charAt(pos))) {
                        parts.add("parameter", identifier());
                        separated = false;
                    } else {
                        parts.add(errorUntilAny(",)"));
                    }
                }
                // An unclosed list gets a zero-width MISSING ) where the loop stopped.
                parts.add(lookingAt(")") ? token(")") : missing(")"));
            }
            skipSpace();
            if(lookingAt(":")) {
                parts.add(token(":"));
                skipSpace();
                parts.add("returnType", pos < limit && isIdentifierStart(src.charAt(pos)) ? identifier() : missing("csl_Identifier"));
            }
            parts.add(restOfLine());
            return build(type, parts);
        } finally {
            singleLine = false;
        }
    }

    private CslNode errorUntilAny(String stops)
    {
        int end = pos;
        // Called only where the char at pos is neither a stop nor a newline, so it always takes at
        // least one char.
        while(end < limit && src.charAt(end) != '\n' && stops.indexOf(src.charAt(end)) < 0) {
            end++;
        }
        return error(end);
    }

    /**
     * An ERROR for text after a construct on its line ("--" comments aside), or null.
     */
    private CslNode restOfLine()
    {
        boolean saved = singleLine;
        // singleLine is set for this call only, so comments after the construct are skipped
        // without moving onto the next line; the caller's mode is restored.
        singleLine = true;
        skipSpace();
        singleLine = saved;
        int end = lineEnd(pos);
        return pos < end ? error(end) : null;
    }

    private CslNode errorLine(int start, Parts parts)
    {
        // The ERROR covers from start to the end of the current line and takes in the given parts.
        pos = Math.max(pos, lineEnd(pos));
        return build("ERROR", start, pos, parts);
    }

    private record Body(CslNode node, String stop)
    {
    }

    /**
     * Parses body lines from start up to a line with #+end, or with #+elif/#+else when allowed, or a top-level
     * directive. Leaves pos at that directive; stop names it (null at the end of the text).
     */
    private Body body(int start, boolean atLineStart, boolean allowElse)
    {
        pos = start;
        Parts parts = new Parts();
        // Counts #+for/#+if lines that became ERRORs and so opened no body; that many later #+end
        // lines become errors instead of closing this body.
        int failedOpeners = 0;
        while(pos < limit) {
            // Taken before the indentation is skipped, so a body ends at the start of its stop
            // line, blanks included.
            int lineStart = pos;
            int q = pos;
            while(q < limit && (src.charAt(q) == ' ' || src.charAt(q) == '\t')) {
                q++;
            }
            // atLineStart is false only on the first pass after #+begin, where pos sits mid-line
            // and a #+ there is not a directive.
            if(atLineStart && src.startsWith("#+", q) && q < limit) {
                pos = q;
                String word = directive();
                if(word.equals("end") && failedOpeners > 0) {
                    // Closes a #+for or #+if whose own line failed, so it is an error beside that one.
                    failedOpeners--;
                    parts.add(errorLine(pos, new Parts().add(directiveToken("cslEndMarker", word))));
                } else if(word.equals("end") || allowElse && (word.equals("elif") || word.equals("else"))
                        || TOP_LEVEL.contains(word)) {
                    return new Body(build("csl_CodeBlockBody", start, lineStart, parts), word);
                } else if(word.equals("for") || word.equals("if")) {
                    // Nested statements read their own bodies by calling body again with
                    // atLineStart true.
                    CslNode statement = word.equals("for") ? forStatement() : ifStatement();
                    failedOpeners += statement.isType("ERROR") ? 1 : 0;
                    parts.add(statement);
                } else {
                    parts.add(strayDirective(word));
                }
                // A statement that stopped at a directive line leaves pos at that line's start.
                if(pos > 0 && src.charAt(pos - 1) != '\n') {
                    pos = nextLineStart(pos);
                }
                continue;
            }
            // Plain lines add no nodes; only their {{ injections become children.
            int eol = lineEnd(pos);
            int open = find("{{", pos, eol);
            while(open >= 0) {
                pos = open;
                parts.add(boundedInjection());
                // An injection may span lines, so the line end is found again from where it
                // stopped before the search for the next {{.
                eol = Math.max(eol, lineEnd(pos));
                open = find("{{", pos, eol);
            }
            pos = nextLineStart(eol);
            atLineStart = true;
        }
        return new Body(build("csl_CodeBlockBody", start, limit, parts), null);
    }

    private int nextLineStart(int p)
    {
        int eol = lineEnd(p);
        // On the last line this returns limit rather than one past it.
        return eol < limit ? eol + 1 : limit;
    }

    /**
     * #+for [index,] value in collection, body, #+end. A for line that does not parse is an ERROR line.
     */
    private CslNode forStatement()
    {
        int start = pos;
        Parts parts = new Parts().add(directiveToken("cslForMarker", "for"));
        singleLine = true;
        CslNode collection = null;
        boolean junk;
        try {
            skipSpace();
            CslNode value = pos < limit && isIdentifierStart(src.charAt(pos)) ? identifier() : null;
            skipSpace();
            // A comma after the first name makes it the index: #+for i, v in xs gives index i and
            // value v.
            if(value != null && lookingAt(",")) {
                parts.add("index", value).add(token(","));
                skipSpace();
                value = pos < limit && isIdentifierStart(src.charAt(pos)) ? identifier() : null;
                skipSpace();
            }
            parts.add("value", value);
            if(value != null && lookingAtWord("in")) {
                parts.add(token("in"));
                collection = expression();
                parts.add("collection", collection);
            }
            int save = pos;
            // Trailing text is only detected here: pos goes back so nothing is added, and a line
            // with such text becomes one ERROR below.
            junk = restOfLine() != null;
            pos = save;
        } finally {
            singleLine = false;
        }
        // With no collection, or with trailing text, the whole #+for line is an ERROR without a
        // body; body() counts it so that its #+end is reported too.
        if(collection == null || junk) {
            return errorLine(start, parts);
        }
        Body body = body(nextLineStart(pos), true, false);
        parts.add("body", body.node());
        return build("csl_BlockForLoop_Statement", start, closeStatement(parts, body), parts);
    }

    /**
     * #+if condition, body, then any #+elif condition / #+else with their bodies, #+end.
     */
    private CslNode ifStatement()
    {
        int start = pos;
        Parts parts = new Parts().add(directiveToken("cslIfMarker", "if"));
        CslNode condition = conditionLine();
        if(condition == null) {
            return errorLine(start, parts);
        }
        // Text after the condition on its line becomes an ERROR child.
        parts.add("condition", condition).add(restOfLine());
        while(true) {
            Body body = body(nextLineStart(pos), true, true);
            // Every branch body and condition shares the field names body and condition, and
            // getAllFields returns them in source order.
            parts.add("body", body.node());
            if("elif".equals(body.stop())) {
                parts.add(directiveToken("cslElifMarker", "elif"));
                CslNode elif = conditionLine();
                // An #+elif with no condition gets a MISSING identifier.
                parts.add("condition", elif != null ? elif : missing("csl_Identifier")).add(restOfLine());
            } else if("else".equals(body.stop())) {
                parts.add(directiveToken("cslElseMarker", "else")).add(restOfLine());
            } else {
                return build("csl_BlockIf_Statement", start, closeStatement(parts, body), parts);
            }
        }
    }

    /**
     * The condition after an #+if or #+elif marker, or null when the line has none; text after it is left.
     */
    private CslNode conditionLine()
    {
        singleLine = true;
        try {
            return expression();
        } finally {
            singleLine = false;
        }
    }

    /**
     * Adds the #+end of a statement, or a MISSING one where its body stopped; returns the statement end.
     */
    private int closeStatement(Parts parts, Body body)
    {
        if("end".equals(body.stop())) {
            addEndMarker(parts);
            return pos;
        }
        // With no #+end, the statement ends at its body's end, and the MISSING marker sits there.
        pos = body.node().getEndChar();
        parts.add(missing("cslEndMarker"));
        return pos;
    }

    private CslNode strayDirective(String word)
    {
        int start = pos;
        Parts parts = new Parts();
        // Known markers keep their token inside the ERROR; any other word adds nothing, and the
        // ERROR is built from the explicit range.
        switch(word) {
            case "end" -> parts.add(directiveToken("cslEndMarker", word));
            case "for" -> parts.add(directiveToken("cslForMarker", word));
            case "if" -> parts.add(directiveToken("cslIfMarker", word));
            default -> {
            }
        }
        return errorLine(start, parts);
    }

    private CslNode boundedInjection()
    {
        int saveLimit = limit;
        // Stops an unclosed injection at the next directive line, so it cannot swallow later
        // directives.
        limit = nextDirectiveLine(pos);
        try {
            return injection();
        } finally {
            limit = saveLimit;
        }
    }

    /**
     * A line holding only a {{ }} injection is a CSL statement; other text up to ";" or the next directive
     * line is a notCslSentence.
     */
    private CslNode standaloneInjectionOrSentence()
    {
        int start = pos;
        if(lookingAt("{{") && directiveOrLineStart()) {
            CslNode injection = boundedInjection();
            // Text after the injection on its line turns the whole line into a sentence, which is
            // read again from start.
            if(restOfLine() == null) {
                return injection;
            }
            pos = start;
        }
        return sentence();
    }

    private boolean directiveOrLineStart()
    {
        for(int p = pos - 1; p >= 0 && src.charAt(p) != '\n'; --p) {
            if(src.charAt(p) != ' ' && src.charAt(p) != '\t') {
                return false;
            }
        }
        return true;
    }

    private CslNode sentence()
    {
        int start = pos;
        int p = pos;
        while(p < limit) {
            char c = src.charAt(p);
            if(c == '\n') {
                // A newline ends the sentence only when the next line is a directive line;
                // otherwise a statement may span lines.
                if(lines.nextDirectiveLine(p) == p + 1) {
                    break;
                }
                p++;
            } else if(c == ';') {
                p++;
                break;
            } else if(src.startsWith("--", p)) {
                p = lineEnd(p);
            } else if(src.startsWith("/*", p)) {
                int close = src.indexOf("*/", p + 2);
                p = close < 0 ? limit : Math.min(close + 2, limit);
            } else if(c == '\'' || c == '"' || c == '`') {
                p = quotedEnd(p, c);
            } else if(src.startsWith("{{", p)) {
                int close = src.indexOf("}}", p + 2);
                // A {{ that is not closed, or that closes past limit, skips only its two braces.
                p = close < 0 || close + 2 > limit ? p + 2 : close + 2;
            } else {
                p++;
            }
        }
        // Trailing blanks are trimmed, so the node ends at its last non-blank char.
        while(p > start && Character.isWhitespace(src.charAt(p - 1))) {
            p--;
        }
        pos = p;
        return new CslNode("notCslSentence", start, p, lines);
    }

    /**
     * End of a quoted SQL string or identifier; an unclosed one ends before the next directive line.
     */
    private int quotedEnd(int open, char quote)
    {
        for(int p = open + 1; p < limit; ++p) {
            if(src.charAt(p) == quote) {
                return p + 1;
            }
            // An unclosed quote stops before a directive line, so that directive is still parsed.
            if(src.charAt(p) == '\n' && lines.nextDirectiveLine(p) == p + 1) {
                return p;
            }
        }
        return limit;
    }
}
