/*
 * Wraps an optional import visitor: bind passes the language to it, and transform runs it over a
 * script. Without a visitor both calls do nothing and the script comes back untouched.
 */
package com.quabevel.script.core.lang.transform;

import com.quabevel.script.api.LanguageEnvironment;
import com.quabevel.script.core.lang.QuabevelScriptLanguage;
import com.quabevel.script.core.lang.ast.ImportNodeVisitor;
import com.quabevel.script.core.lang.ast.Script;

import java.util.Optional;

import javax.annotation.Nullable;

/** The steps run on each parsed script: with an import visitor, user imports get their packages parsed. */
public final class Transformer {
    @Nullable
    private final ImportNodeVisitor importNodeVisitor;

    private Transformer(@Nullable ImportNodeVisitor importNodeVisitor) {
        this.importNodeVisitor = importNodeVisitor;
    }

    /** Leaves imports unresolved: enough to read the declarations of one package. */
    public static Transformer create(LanguageEnvironment environment) {
        return new Transformer(null);
    }

    /** The visitor resolves imports through the package system of its own environment. */
    public static Transformer create(LanguageEnvironment environment, ImportNodeVisitor importNodeVisitor) {
        return new Transformer(importNodeVisitor);
    }

    /**
     * Empty when the one-argument factory built this instance.
     */
    public Optional<ImportNodeVisitor> getImportNodeVisitor() {
        return Optional.ofNullable(importNodeVisitor);
    }

    public void bind(QuabevelScriptLanguage language) {
        if (importNodeVisitor != null) {
            importNodeVisitor.bind(language);
        }
    }

    public Script transform(Script script) {
        if (importNodeVisitor != null) {
            // The visitor walks the given script itself, and the same instance is returned, so
            // callers can keep their reference.
            script.visit(importNodeVisitor);
        }
        return script;
    }
}
