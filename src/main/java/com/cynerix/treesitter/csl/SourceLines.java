/*
 * Indexes one text's line starts and directive line starts once, then answers offset-to-point and
 * next-directive queries by binary search. of() hands out the last instance built on this thread
 * when it is given the very same String object.
 */
package com.cynerix.treesitter.csl;

import com.cynerix.treesitter.jni.TSPoint;

import java.lang.ref.WeakReference;
import java.util.Arrays;

/**
 * Line starts of one text, so parsers can give each node its row and column (column in UTF-16 bytes), and the
 * starts of the directive lines (first non-blank text "#+"), where CSL constructs end.
 */
public class SourceLines
{
    // One document is parsed by several parsers in turn (CSL, then SQL per range), so its lines are kept.
    private static final ThreadLocal<WeakReference<SourceLines>> LAST = new ThreadLocal<>();

    private final String src;
    private final int[] lineStarts;
    private final int[] directiveLines;

    public static SourceLines of(String src)
    {
        // The reference is weak, so the cached lines do not keep a large text alive; a cleared one
        // reads as null and is rebuilt.
        SourceLines last = LAST.get() == null ? null : LAST.get().get();
        // Compared by identity, not equals: an equal but distinct string gets a fresh instance.
        if(last == null || last.src != src) {
            last = new SourceLines(src);
            LAST.set(new WeakReference<>(last));
        }
        return last;
    }

    public SourceLines(String src)
    {
        this.src = src;
        int[] starts = new int[16];
        int count = 1;
        for(int i = 0; i < src.length(); ++i) {
            if(src.charAt(i) == '\n') {
                if(count == starts.length) {
                    starts = Arrays.copyOf(starts, count * 2);
                }
                starts[count++] = i + 1;
            }
        }
        this.lineStarts = Arrays.copyOf(starts, count);
        // Filtered from the ascending lineStarts, so the result stays sorted as binarySearch
        // requires.
        this.directiveLines = Arrays.stream(lineStarts).filter(start -> isDirectiveLine(src, start)).toArray();
    }

    private static boolean isDirectiveLine(String src, int start)
    {
        int p = start;
        while(p < src.length() && (src.charAt(p) == ' ' || src.charAt(p) == '\t')) {
            p++;
        }
        return src.startsWith("#+", p);
    }

    /**
     * Start of the first directive line that starts after from, or Integer.MAX_VALUE.
     */
    public int nextDirectiveLine(int from)
    {
        // Searching for from + 1 skips a directive line that starts exactly at from: with
        // directive lines at 10 and 30, from 10 gives 30.
        int index = Arrays.binarySearch(directiveLines, from + 1);
        if(index < 0) {
            index = -index - 1;
        }
        return index < directiveLines.length ? directiveLines[index] : Integer.MAX_VALUE;
    }

    public TSPoint point(int charOffset)
    {
        int row = Arrays.binarySearch(lineStarts, charOffset);
        if(row < 0) {
            // A miss returns minus the insertion point minus one, and the row is the insertion
            // point minus one. With starts 0, 4, 9 and offset 6 the search gives -3, so the row is
            // 1 and the column (6 - 4) * 2 = 4.
            row = -row - 2;
        }
        return new TSPoint(row, (charOffset - lineStarts[row]) * 2);
    }
}
