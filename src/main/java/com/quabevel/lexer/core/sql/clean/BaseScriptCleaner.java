/*
 * Walks the script one position at a time, copying ordinary characters into a shared buffer and
 * masking single-line comments and configured blocks. Each pass in doClean tries a comment marker
 * first, then a block start, and otherwise copies one character. Compacting mode turns each masked
 * comment or replace-with-space block into a single space and trims the result, while
 * offset-preserving mode writes one space per masked character, so positions in the output match
 * the input. The position and buffer are reset on every run, and the mode must be set before
 * doClean runs.
 */
package com.quabevel.lexer.core.sql.clean;

import java.util.List;

public class BaseScriptCleaner {

    private static final List<String> ENDS_OF_LINE = List.of("\r\n", "\n");

    private final String script;
    private int pos;
    /**
     * Exposed to subclasses, which can read or extend the output written by doClean.
     */
    protected final StringBuilder sb = new StringBuilder();
    private final List<String> singleLineCommentMarkers;
    private final List<ScriptCleanerBlock> blocksToExclude;

    /**
     * Left null until clean or cleanWithPreservingOffsets runs; a null mode behaves like
     * compacting, because only OFFSET_PRESERVING is tested.
     */
    private ScriptCleanerMode mode;

    public BaseScriptCleaner(
            String script,
            List<String> singleLineCommentMarkers,
            List<ScriptCleanerBlock> blocksToExclude) {
        this.script = script;
        this.singleLineCommentMarkers = List.copyOf(singleLineCommentMarkers);
        this.blocksToExclude = blocksToExclude;
    }

    public String clean() {
        mode = ScriptCleanerMode.COMPACTING;
        doClean();
        return sb.toString().trim();
    }

    public String cleanWithPreservingOffsets() {
        mode = ScriptCleanerMode.OFFSET_PRESERVING;
        doClean();
        return sb.toString();
    }

    protected boolean isPreservingOffsets() {
        return mode == ScriptCleanerMode.OFFSET_PRESERVING;
    }

    protected void doClean() {
        reset();

        while (isInsideScript()) {
            if (!processSingleLineComment()) {
                if (!processBlock()) {
                    consume();
                }
            }
        }
    }

    /**
     * Markers are tried in list order and the first match wins. Example with marker "--" on "a --
     * x\nb": compacting gives "a  \nb", and preserving offsets gives "a" plus five spaces plus
     * "\nb".
     */
    private boolean processSingleLineComment() {
        String singleLineCommentMarker = null;
        for (int i = 0; i < singleLineCommentMarkers.size(); i++) {
            if (is(singleLineCommentMarkers.get(i))) {
                singleLineCommentMarker = singleLineCommentMarkers.get(i);
                break;
            }
        }
        if (singleLineCommentMarker != null) {
            emitMaskingStartDelimiter(singleLineCommentMarker.length());
            skipToEndOfLine();
            return true;
        }
        return false;
    }

    private boolean processBlock() {
        ScriptCleanerBlock block = null;
        for (int i = 0; i < blocksToExclude.size(); i++) {
            if (is(blocksToExclude.get(i).start())) {
                block = blocksToExclude.get(i);
                break;
            }
        }
        if (block != null) {
            if (block.replaceWithSpace()) {
                emitMaskingStartDelimiter(block.start().length());
                skipToAndIgnore(block);
            } else {
                // Without replaceWithSpace, the start and finish markers are copied unchanged and
                // only the body is kept or dropped.
                consume(block.start().length());
                processBodyWithPredicate(block);
            }
            return true;
        }
        return false;
    }

    private void processBodyWithPredicate(ScriptCleanerBlock block) {
        StringBuilder body = new StringBuilder();
        while (isInsideScript()) {
            // Ignore sequences are copied whole before the finish check, so an escape that
            // contains the finish marker cannot end the block early.
            String ignore = matchedIgnore(block);
            if (ignore != null) {
                // append ignored without checking finish condition
                for (int i = 0; i < ignore.length(); i++) {
                    body.append(script.charAt(pos + i));
                }
                shift(ignore.length());
                continue;
            }
            if (is(block.finish())) {
                break;
            }
            body.append(ch());
            shift(1);
        }
        // A body that is not kept vanishes in compacting mode but becomes spaces when offsets are
        // preserved.
        if (block.bodyPreservePredicate().test(body.toString())) {
            sb.append(body);
        } else if (mode == ScriptCleanerMode.OFFSET_PRESERVING) {
            appendSpaces(body.length());
        }
        // An unterminated block runs to the end of the script, and no finish marker is consumed.
        if (isInsideScript()) {
            consume(block.finish().length());
        }
    }

    private void skipToEndOfLine() {
        while (isInsideScript()) {
            // "\r\n" is tested before "\n" so both characters are kept together; the line break
            // itself is copied, so line counts survive both modes. A lone "\r" does not end the
            // comment.
            for (String to: ENDS_OF_LINE) {
                if (is(to)) {
                    consume(to.length());
                    return;
                }
            }
            maskBodyChar();
        }
    }

    private void skipToAndIgnore(ScriptCleanerBlock block) {
        while (isInsideScript()) {
            String ignore = matchedIgnore(block);
            if (ignore != null) {
                maskBodyRegion(ignore.length());
                continue;
            }
            if (is(block.finish())) {
                if (block.replaceWithSpace()) {
                    emitMaskingFinishDelimiter(block.finish().length());
                } else {
                    consume(block.finish().length());
                }
                return;
            }
            maskBodyChar();
        }
    }

    private void emitMaskingStartDelimiter(int length) {
        if (mode == ScriptCleanerMode.OFFSET_PRESERVING) {
            appendSpaces(length);
        } else {
            // Compacting writes one space for the whole masked region, so tokens on either side
            // stay separated.
            sb.append(" ");
        }
        shift(length);
    }

    private void emitMaskingFinishDelimiter(int length) {
        if (mode == ScriptCleanerMode.OFFSET_PRESERVING) {
            appendSpaces(length);
        }
        shift(length);
    }

    private void maskBodyRegion(int length) {
        if (mode == ScriptCleanerMode.OFFSET_PRESERVING) {
            appendSpaces(length);
        }
        shift(length);
    }

    private void maskBodyChar() {
        maskBodyRegion(1);
    }

    private String matchedIgnore(ScriptCleanerBlock block) {
        for (int i = 0; i < block.ignores().size(); i++) {
            if (is(block.ignores().get(i))) {
                return block.ignores().get(i);
            }
        }
        return null;
    }

    private void appendSpaces(int count) {
        for (int i = 0; i < count; i++) {
            sb.append(' ');
        }
    }

    private void shift(int shift) {
        pos += shift;
    }

    private void consume() {
        consume(1);
    }

    private void consume(int count) {
        for (int i = 0; i < count; i++) {
            sb.append(ch());
            shift(1);
        }
    }

    private char ch() {
        return script.charAt(pos);
    }

    /**
     * A null marker never matches, so a block with a null finish masks everything up to the end of
     * the script.
     */
    private boolean is(String str) {
        if (str == null) {
            return false;
        }

        // Stops a marker that would run past the end of the script from matching and keeps charAt
        // in range.
        if (pos + str.length() > script.length()) {
            return false;
        }

        for (int i = 0; i < str.length(); i++) {
            if (script.charAt(pos + i) != str.charAt(i)) {
                return false;
            }
        }

        return true;
    }

    private boolean isInsideScript() {
        return pos < script.length();
    }

    private void reset() {
        pos = 0;
        sb.setLength(0);
    }
}
