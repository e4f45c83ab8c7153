/*
 * An immutable row and column pair, used for edit positions, range ends and node start and end
 * points.
 */
package com.cynerix.treesitter.jni;

/**
 * A row and a column; the column counts UTF-16 bytes (2 per Java char).
 */
public class TSPoint
{
    public final int row;
    public final int column;

    public TSPoint(int row, int column)
    {
        this.row = row;
        this.column = column;
    }
}
