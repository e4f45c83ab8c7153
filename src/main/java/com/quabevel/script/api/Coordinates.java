/*
 * Value type for a source span, with helpers that build spans and test containment by comparing
 * line first, then column.
 */
package com.quabevel.script.api;

/** A span in a source, 1-based and inclusive at both ends, as JavaCC tokens report them. */
public record Coordinates(int beginLine, int beginColumn, int endLine, int endColumn) {

    public Position begin() {
        return new Position(beginLine, beginColumn);
    }

    public Position end() {
        return new Position(endLine, endColumn);
    }

    /** From this span's begin to the other span's end. */
    public Coordinates mergeToEnd(Coordinates other) {
        // E.g. (1,5,1,9) merged with (3,1,3,4) gives (1,5,3,4).
        return new Coordinates(beginLine, beginColumn, other.endLine, other.endColumn);
    }

    /** An empty span at this span's end. */
    public Coordinates endAsBegin() {
        return new Coordinates(endLine, endColumn, endLine, endColumn);
    }

    public boolean containsPosition(Position position) {
        // Inclusive at both ends: for (2,3,4,1), the positions (2,3) and (4,1) are inside while
        // (2,2) is not.
        return compare(begin(), position) <= 0 && compare(position, end()) <= 0;
    }

    public boolean containsCoordinates(Coordinates other) {
        return containsPosition(other.begin()) && containsPosition(other.end());
    }

    private static int compare(Position a, Position b) {
        // Orders by line, and by column only on the same line, so (2,80) comes before (3,1).
        return a.line() != b.line() ? Integer.compare(a.line(), b.line()) : Integer.compare(a.column(), b.column());
    }
}
