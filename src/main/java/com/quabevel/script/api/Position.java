package com.quabevel.script.api;

/** A place in a source, 1-based line and column. */
public record Position(int line, int column) {
}
