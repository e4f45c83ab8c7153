/*
 * An immutable span of text given both as points and as UTF-16 bytes. TSParser reads only the byte
 * offsets and halves them to chars.
 */
package com.cynerix.treesitter.jni;

import com.cynerix.treesitter.csl.CslNode;

public class TSRange
{
    public final TSPoint start_point;
    public final TSPoint end_point;
    public final int start_byte;
    public final int end_byte;

    public TSRange(TSPoint startPoint, TSPoint endPoint, int startByte, int endByte)
    {
        this.start_point = startPoint;
        this.end_point = endPoint;
        this.start_byte = startByte;
        this.end_byte = endByte;
    }

    /**
     * Copies a node's start and end, so the result can go to TSParser.setIncludedRange to parse
     * just that node's text.
     */
    public static TSRange startEnd(CslNode node)
    {
        return new TSRange(node.getStartPoint(), node.getEndPoint(), node.getStartByte(), node.getEndByte());
    }
}
