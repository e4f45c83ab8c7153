/*
 * Unchecked; keeps the parser's error as its cause and that error's message as its own text.
 */
package com.quabevel.core.assistantai.agentv2.core.code;

/** The script does not parse as Lua. */
public class LuaSyntaxException extends RuntimeException {
    public LuaSyntaxException(String message, Throwable cause) {
        super(message, cause);
    }
}
