package com.quabevel.pro.dbbrowser.api.representations;

/** A selection in the editor text, from start (inclusive) to end (exclusive), as character offsets. */
public record RangeRepresentation(int start, int end) {
}
