/*
 * Holds the six coordinates of one text edit as immutable public fields. It is handed to
 * TreeSitter.treeEdit, which does nothing with it because every parse reads the whole text.
 */
package com.cynerix.treesitter.jni;

/**
 * One text edit, in UTF-16 bytes and points: the old text [startByte, oldEndByte) became [startByte, newEndByte).
 */
public class TSInputEdit
{
    /**
     * Byte offsets count UTF-16 bytes, so char index 5 is byte 10.
     */
    public final int start_byte;
    public final int old_end_byte;
    public final int new_end_byte;
    public final TSPoint start_point;
    public final TSPoint old_end_point;
    public final TSPoint new_end_point;

    public TSInputEdit(int startByte, int oldEndByte, int newEndByte, TSPoint startPoint, TSPoint oldEndPoint,
            TSPoint newEndPoint)
    {
        this.start_byte = startByte;
        this.old_end_byte = oldEndByte;
        this.new_end_byte = newEndByte;
        this.start_point = startPoint;
        this.old_end_point = oldEndPoint;
        this.new_end_point = newEndPoint;
    }
}
