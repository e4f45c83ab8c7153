/*
 * Keeps text positions intact, so what the runtime reports lines up with the editor.
 */
package com.quabevel.pro.dbbrowser.core.service.preprocess;

import com.quabevel.lexer.api.CodeLexer;

import javax.annotation.Nullable;

/**
 * Prepares script text for the CSL runtime. The runtime keeps the positions of what it reports, so the text keeps
 * its lines and columns: only line breaks are unified, which the platform lexer would otherwise split on
 * differently from the runtime's grammar.
 */
public class ScriptPreprocessor {

    /** Never fails: a null script is an empty one. */
    public ScriptPreprocessResult preprocessSilently(@Nullable String script, CodeLexer codeLexer) {
        // Only CRLF pairs are replaced, e.g. "a\r\nb" becomes "a\nb". A lone CR stays as it is.
        return new ScriptPreprocessResult(script == null ? "" : script.replace("\r\n", "\n"));
    }
}
