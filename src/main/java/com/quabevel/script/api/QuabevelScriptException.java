/*
 * Defines the unchecked exception for script errors, with an optional ErrorPosition. Its
 * constructors all chain to the four-argument one, collectErrorPositions walks the cause chain to
 * gather positions, and static factories build the standard messages. Factories for errors at a
 * place go through at(), which also writes the position into the message. Dependency factories
 * carry no position, and the path ones keep the underlying cause.
 */
package com.quabevel.script.api;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/** An error in a script; carries the position it was found at when one is known. */
public class QuabevelScriptException extends RuntimeException {

    /**
     * Null when the place is unknown; collectErrorPositions then contributes nothing for this
     * exception but still walks on to its causes.
     */
    @Nullable
    private final ErrorPosition position;

    public QuabevelScriptException(String message) {
        this(message, null, null);
    }

    public QuabevelScriptException(String message, @Nullable Throwable cause) {
        this(message, cause, null);
    }

    public QuabevelScriptException(String message, @Nullable ErrorPosition position) {
        this(message, null, position);
    }

    /**
     * Every other constructor ends here, so position is assigned in exactly one place.
     */
    public QuabevelScriptException(String message, @Nullable Throwable cause, @Nullable ErrorPosition position) {
        super(message, cause);
        this.position = position;
    }

    @Nullable
    public ErrorPosition getPosition() {
        return position;
    }

    /** The positions of this exception and of the script exceptions among its causes, outermost first. */
    public List<ErrorPosition> collectErrorPositions() {
        // Example: an exception at P1 wrapping one at P2, which wraps a plain IOException, yields
        // [P1, P2]; the IOException adds nothing but does not stop the walk.
        List<ErrorPosition> positions = new ArrayList<>();
        for (Throwable t = this; t != null; t = t.getCause()) {
            // A position equal to one already collected is skipped, so an error rethrown with the
            // same place is listed once.
            if (t instanceof QuabevelScriptException e && e.position != null && !positions.contains(e.position)) {
                positions.add(e.position);
            }
            // A throwable whose cause is itself would keep the loop on the same object forever;
            // this ends the walk there.
            if (t.getCause() == t) {
                break;
            }
        }
        return positions;
    }

    public static QuabevelScriptException multipleScriptMetaDeclarations(ErrorPosition position) {
        return at("Only one script meta declaration is allowed", position);
    }

    public static QuabevelScriptException unexpectedScriptMetaDeclaration(ErrorPosition position) {
        return at("The script meta declaration must come before imports and code", position);
    }

    public static QuabevelScriptException unexpectedImportDeclaration(ErrorPosition position) {
        return at("Imports must come before code declarations", position);
    }

    public static QuabevelScriptException invalidReturnType(ErrorPosition position) {
        return at("Invalid return type", position);
    }

    public static QuabevelScriptException callMixedArgs(ErrorPosition position) {
        return at("Arguments of a call must be all named or all positional", position);
    }

    public static QuabevelScriptException unknownOperation(ErrorPosition position) {
        return at("Unknown operation", position);
    }

    public static QuabevelScriptException recursionIsNotAllowed(String cycle, ErrorPosition position) {
        return at("Recursion is not allowed: " + cycle, position);
    }

    public static QuabevelScriptException undefinedReference(String name, ErrorPosition position) {
        return at("Undefined reference '%s'".formatted(name), position);
    }

    /**
     * Path dependency errors have no position but keep the cause, so the lower-level failure stays
     * in the stack trace.
     */
    public static QuabevelScriptException pathDependencyNotFound(String name, String path, Throwable cause) {
        return new QuabevelScriptException("Dependency '%s': path '%s' does not exist".formatted(name, path), cause);
    }

    public static QuabevelScriptException pathDependencyNotProject(String name, String path, Throwable cause) {
        return new QuabevelScriptException("Dependency '%s': '%s' is not a project".formatted(name, path), cause);
    }

    public static QuabevelScriptException pathDependencyAmbiguous(String name, String path, Throwable cause) {
        return new QuabevelScriptException("Dependency '%s': path '%s' is ambiguous".formatted(name, path), cause);
    }

    /**
     * Hub dependency errors have neither a cause nor a position, so collectErrorPositions returns
     * an empty list for them.
     */
    public static QuabevelScriptException hubDependencyVersionNotFound(String name, String version) {
        return new QuabevelScriptException("Dependency '%s': version '%s' is not published".formatted(name, version));
    }

    public static QuabevelScriptException hubDependencyNotFound(String name) {
        return new QuabevelScriptException("Dependency '%s' is not published on the Project Hub".formatted(name));
    }

    /** The message names the place too, for callers that show only the message. */
    private static QuabevelScriptException at(String message, ErrorPosition position) {
        // The position is rendered through its toString, giving "Unknown operation at " followed
        // by that text, and is also stored for collectErrorPositions.
        return new QuabevelScriptException("%s at %s".formatted(message, position), position);
    }
}
