package com.quabevel.pro.platform.commonapi.metadatareader;

import com.quabevel.pro.platform.api.model.fqn.DbObjectFqn;

import java.util.function.Consumer;
import java.util.function.UnaryOperator;

/**
 * Accumulates a metadata query line by line; values go in as escaped string literals.
 */
public class ScriptBuilder {
    private final StringBuilder script = new StringBuilder();
    private final UnaryOperator<String> escapeValue;
    private final String literalQuote;

    public ScriptBuilder(UnaryOperator<String> escapeValue, String literalQuote) {
        this.escapeValue = escapeValue;
        this.literalQuote = literalQuote;
    }

    public ScriptBuilder append(String text) {
        script.append(text);
        return this;
    }

    public ScriptBuilder nwLine(String text) {
        script.append('\n').append(text);
        return this;
    }

    /**
     * Starts a new line and lets {@code part} write it; a null part adds nothing.
     */
    public ScriptBuilder nwLine(Consumer<ScriptBuilder> part) {
        if (part != null) {
            script.append('\n');
            part.accept(this);
        }
        return this;
    }

    public ScriptBuilder literal(String value) {
        script.append(literalQuote).append(escapeValue.apply(value)).append(literalQuote);
        return this;
    }

    /**
     * The unquoted name of the object the FQN names, as a literal.
     */
    public ScriptBuilder literal(DbObjectFqn fqn) {
        return literal(fqn.getUnquotedNameOrThrow());
    }

    public ScriptBuilder as(String alias) {
        script.append(" AS ").append(alias);
        return this;
    }

    @Override
    public String toString() {
        return script.toString();
    }
}
