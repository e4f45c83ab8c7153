package com.cynerix.treesitter.lab.linter;

import com.cynerix.treesitter.csl.CslNode;
import com.cynerix.treesitter.lab.autocomplete.AcslContext;

import java.util.List;

import javax.annotation.Nullable;

import lombok.experimental.SuperBuilder;

/**
 * Base class for linter rules that need the full autocomplete context.
 *
 * <p>The two-argument overload delegates to the context-aware one with a null context.</p>
 */
@SuperBuilder(toBuilder = true)
public abstract class TsCslContextAwareLinterRule extends TsLinterRule {

    protected TsCslContextAwareLinterRule() {
    }

    /**
     * Checks a source without an autocomplete context.
     *
     * @param node parsed node being checked
     * @param src source text containing the node
     * @return reports produced by this rule
     */
    @Override
    public final List<TsLinterReport> getReports(final CslNode node, final String src) {
        // The cast pins the null argument to the context-aware overload. Because this method is
        // final, subclasses implement only that overload.
        return getReports(node, src, (AcslContext) null);
    }

    /**
     * Checks a source with access to a prepared autocomplete context.
     *
     * @param node parsed node being checked
     * @param src source text containing the node
     * @param acslContext autocomplete context, or null when none is available
     * @return reports produced by this rule
     */
    @Override
    public abstract List<TsLinterReport> getReports(CslNode node, String src, @Nullable AcslContext acslContext);
}
