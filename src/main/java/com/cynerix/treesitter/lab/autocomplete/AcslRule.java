/*
 * The contract each completion rule implements. AcslAllRules calls getOptions on every rule and
 * skips those that answer null.
 */
package com.cynerix.treesitter.lab.autocomplete;

import com.cynerix.treesitter.csl.CslNode;

import java.util.List;

/**
 * One completion rule. It answers null when the cursor is not its case, an empty list when it is but there is
 * nothing to propose.
 */
public interface AcslRule
{
    List<AcslCompletionItem> getOptions(AcslContext context, CslNode node, int pos);
}
