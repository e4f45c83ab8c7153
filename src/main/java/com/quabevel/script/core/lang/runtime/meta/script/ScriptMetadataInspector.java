/*
 * Static helpers that search a script's meta map for the :run_condition entry; runConditionPresent
 * only reports whether that search finds anything.
 */
package com.quabevel.script.core.lang.runtime.meta.script;

import com.quabevel.script.core.lang.ast.ScriptMeta;
import com.quabevel.script.core.lang.ast.expression.Expr;
import com.quabevel.script.core.lang.ast.expression.KeyValueExpr;
import com.quabevel.script.core.lang.ast.expression.KeywordExpr;

import java.util.Optional;

/** Reads the #+meta map of a script. */
public final class ScriptMetadataInspector {
    private static final String RUN_CONDITION = ":run_condition";

    private ScriptMetadataInspector() {
    }

    public static boolean runConditionPresent(ScriptMeta meta) {
        return runCondition(meta).isPresent();
    }

    /** The :run_condition expression: the script's blocks run only where it holds. */
    public static Optional<Expr> runCondition(ScriptMeta meta) {
        // Only keyword keys match, compared on their value including the colon, so a string key is
        // ignored; among duplicates the first pair wins.
        return meta.getMeta().getPairs().stream()
                .filter(kv -> kv.getKey() instanceof KeywordExpr k && RUN_CONDITION.equals(k.getValue()))
                .map(KeyValueExpr::getValue)
                .findFirst();
    }
}
