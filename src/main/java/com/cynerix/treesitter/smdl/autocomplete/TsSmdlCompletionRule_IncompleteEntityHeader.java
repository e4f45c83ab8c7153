/*
 * Supplies entity completions only while the context reports an unfinished entity header inside a
 * domain, and leaves the item building to TsSmdlCompletionItems.
 */
package com.cynerix.treesitter.smdl.autocomplete;

import com.cynerix.treesitter.lab.autocomplete.AcslCompletionItem;

import java.util.List;

public final class TsSmdlCompletionRule_IncompleteEntityHeader implements TsSmdlCompletionRule {

  @Override
  public List<AcslCompletionItem> complete(TsSmdlCompletionContext ctx) {
    if (!ctx.isIncompleteDomainEntityHeader()) {
      return List.of();
    }
    return TsSmdlCompletionItems.incompleteEntityItems(ctx);
  }
}
