package com.quabevel.script.api;

/** Where an error was found: the source (as in DeclPosition) and the place in it. */
public record ErrorPosition(String resourceScheme, String resourceId, String resourcePath, Position position) {

    @Override
    public String toString() {
        return "%s:%d:%d".formatted(resourcePath, position.line(), position.column());
    }
}
