/*
 * Each rule gets the same completion context and returns its own items, or an empty list when it
 * does not apply.
 */
package com.cynerix.treesitter.smdl.autocomplete;

import com.cynerix.treesitter.lab.autocomplete.AcslCompletionItem;

import java.util.List;

/**
 * One source of SMDL completion items; a rule that does not apply at the cursor returns an empty
 * list.
 */
public interface TsSmdlCompletionRule {
    List<AcslCompletionItem> complete(TsSmdlCompletionContext ctx);
}
