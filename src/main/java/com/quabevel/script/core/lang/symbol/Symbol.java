/*
 * Pairs a name with its declaring node and the scope where that node's own references resolve.
 * isRunnable evaluates the declaring script's run condition in that scope with the evaluator it is
 * given.
 */
package com.quabevel.script.core.lang.symbol;

import com.quabevel.script.core.lang.Scope;
import com.quabevel.script.core.lang.ast.Node;
import com.quabevel.script.core.lang.ast.Script;
import com.quabevel.script.core.lang.runtime.Evaluator;
import com.quabevel.script.core.lang.runtime.meta.script.ScriptMetadataInspector;

import javax.annotation.Nullable;

/**
 * A declared name: the node declaring it (null for the standard library) and the scope of that declaration, in
 * which the names the node refers to are looked up. Symbols compare by identity.
 */
public final class Symbol {
    private final String name;
    @Nullable
    private final Node node;
    private final Scope scope;

    public Symbol(String name, @Nullable Node node, Scope scope) {
        this.name = name;
        this.node = node;
        this.scope = scope;
    }

    public String name() {
        return name;
    }

    @Nullable
    public Node node() {
        return node;
    }

    public Scope scope() {
        return scope;
    }

    /** False when the declaring script's :run_condition evaluates to false. */
    public boolean isRunnable(Evaluator evaluator) {
        Script script = scope.getScript();
        // A scope with no script, or a script without meta or without a :run_condition, counts as
        // runnable.
        if (script == null || script.getMeta() == null) {
            return true;
        }
        // Evaluated with no variables, so the condition can use only names in scope and
        // runtime.platform; any result but null or false keeps the symbol.
        return ScriptMetadataInspector.runCondition(script.getMeta())
                .map(condition -> Evaluator.isTrue(evaluator.evaluate(condition, scope)))
                .orElse(true);
    }

    @Override
    public String toString() {
        return name;
    }
}
