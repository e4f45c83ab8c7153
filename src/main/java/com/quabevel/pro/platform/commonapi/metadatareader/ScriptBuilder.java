package com.quabevel.pro.platform.commonapi.metadatareader;

import com.quabevel.pro.platform.api.model.fqn.DbObjectFqn;
import com.quabevel.pro.platform.commonapi.identifier.DbObjectName;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

/**
 * Accumulates a metadata query line by line; values go in as escaped string literals.
 */
public class ScriptBuilder {
    /**
     * Builds query text through fluent calls that each return the builder, and supports nested
     * conditional sections. _if pushes a condition, _else flips the innermost one, and _endIf
     * drops it. Every write first checks that no open condition is false. Literals pass through
     * the given escape function and are wrapped in the literal quote. toString returns the text
     * written so far.
     */
    private final StringBuilder script = new StringBuilder();
    private final UnaryOperator<String> escapeValue;
    private final String literalQuote;
    // Conditions of the open _if sections; text is written only while all of them hold.
    private final Deque<Boolean> conditions = new ArrayDeque<>();

    public ScriptBuilder(UnaryOperator<String> escapeValue, String literalQuote) {
        this.escapeValue = escapeValue;
        this.literalQuote = literalQuote;
    }

    public ScriptBuilder append(String text) {
        if (isActive()) {
            script.append(text);
        }
        return this;
    }

    public ScriptBuilder nwLine(String text) {
        if (isActive()) {
            // The line break goes before the text, so a script built only with nwLine starts with
            // a line break.
            script.append('\n').append(text);
        }
        return this;
    }

    /**
     * Starts a new line and lets {@code part} write it; a null part adds nothing.
     */
    public ScriptBuilder nwLine(Consumer<ScriptBuilder> part) {
        // The null check comes first, so a missing part adds neither text nor a line break.
        if (part != null && isActive()) {
            script.append('\n');
            part.accept(this);
        }
        return this;
    }

    public ScriptBuilder literal(String value) {
        if (!isActive()) {
            return this;
        }
        // With a quote of ' and an escape that doubles it, O'Brien is written as 'O''Brien'.
        script.append(literalQuote).append(escapeValue.apply(value)).append(literalQuote);
        return this;
    }

    /**
     * The unquoted name of the object the FQN names, as a literal.
     */
    public ScriptBuilder literal(DbObjectFqn fqn) {
        // The active check comes first, so inside a false section the FQN is never asked for its
        // name and cannot throw.
        return isActive() ? literal(fqn.getUnquotedNameOrThrow()) : this;
    }

    public ScriptBuilder literal(DbObjectName name) {
        return isActive() ? literal(name.getUnquotedName()) : this;
    }

    public ScriptBuilder nwLine(String text, boolean condition) {
        return condition ? nwLine(text) : this;
    }

    public ScriptBuilder nwLine(String text, boolean condition, String otherwise) {
        // The choice is made here and the chosen text is always written when active, unlike the
        // two-argument form, which writes nothing when false.
        return nwLine(condition ? text : otherwise);
    }

    public ScriptBuilder nwLnFm(String format, Object... args) {
        // The format is filled in before the active check, so the formatting runs even inside a
        // false section.
        return nwLine(format.formatted(args));
    }

    /**
     * Lets {@code part} write at the current position, unless inside a false _if section.
     */
    public ScriptBuilder accept(Consumer<ScriptBuilder> part) {
        if (isActive()) {
            part.accept(this);
        }
        return this;
    }

    /**
     * Opens a section that is written only when {@code condition} holds, up to _else or _endIf.
     */
    public ScriptBuilder _if(boolean condition) {
        conditions.push(condition);
        return this;
    }

    public ScriptBuilder _else() {
        // Flips only the innermost condition. It needs an open _if; otherwise pop on the empty
        // deque throws NoSuchElementException.
        conditions.push(!conditions.pop());
        return this;
    }

    public ScriptBuilder _endIf() {
        // Must pair with an earlier _if; an extra call throws NoSuchElementException.
        conditions.pop();
        return this;
    }

    private boolean isActive() {
        // Any false level silences output. After _if(true)._if(false) nothing is written; a
        // following _else makes the inner level true, and text is written again.
        return !conditions.contains(Boolean.FALSE);
    }

    public ScriptBuilder as(String alias) {
        if (!isActive()) {
            return this;
        }
        script.append(" AS ").append(alias);
        return this;
    }

    @Override
    public String toString() {
        return script.toString();
    }
}
