/*
 * Computes the span to delete when an import is removed. The span runs from the start of its line
 * through its line break, stops just before a trailing `--` comment so the comment stays, or runs
 * to the end of the source when the import is on an unterminated last line. Positions are worked
 * out as char indices and doubled back into byte offsets and byte columns for the returned
 * TSRange.
 */
package com.cynerix.treesitter.lab.linter;

import com.cynerix.treesitter.csl.CslNode;
import com.cynerix.treesitter.jni.TSPoint;
import com.cynerix.treesitter.jni.TSRange;

final class CslLinterImportUtils {

    private CslLinterImportUtils() {
    }

    static TSRange removalRange(CslNode importNode, String src) {
        // Node offsets and columns are UTF-16 byte positions: two bytes per char
        var importStart = importNode.getStartByte() / 2;
        // With no earlier newline, -1 + 1 gives 0, the start of the source; the start point's
        // column 0 also takes any indentation before the import.
        var lineStart = src.lastIndexOf('\n', Math.max(0, importStart - 1)) + 1;
        var importEnd = importNode.getEndByte() / 2;
        var lineEnd = src.indexOf('\n', importEnd);
        var contentEnd = lineEnd < 0 ? src.length() : lineEnd;
        var commentStart = trailingCommentStart(src, importEnd, contentEnd);
        var startPoint = new TSPoint(importNode.getStartPoint().row, 0);
        if (commentStart >= 0) {
            var endPoint = new TSPoint(importNode.getEndPoint().row, (commentStart - lineStart) * 2);
            return new TSRange(startPoint, endPoint, lineStart * 2, commentStart * 2);
        }
        if (lineEnd >= 0) {
            var endPoint = new TSPoint(importNode.getEndPoint().row + 1, 0);
            // E.g. for "import a\nx", the import ends at char 8 and lineEnd is 8, so the range
            // covers bytes 0..18 and ends at column 0 of the next row.
            return new TSRange(startPoint, endPoint, lineStart * 2, (lineEnd + 1) * 2);
        }

        var lastLineStart = src.lastIndexOf('\n') + 1;
        var endPoint = new TSPoint(importNode.getEndPoint().row, (src.length() - lastLineStart) * 2);
        return new TSRange(startPoint, endPoint, lineStart * 2, src.length() * 2);
    }

    private static int trailingCommentStart(String src, int importEnd, int lineEnd) {
        var current = importEnd;
        while (current < lineEnd && Character.isWhitespace(src.charAt(current))) {
            current++;
        }
        return current < lineEnd && src.startsWith("--", current) ? current : -1;
    }
}
