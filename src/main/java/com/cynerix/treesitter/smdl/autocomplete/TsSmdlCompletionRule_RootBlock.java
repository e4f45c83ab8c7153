/*
 * Offers SmdlSchema.ROOT_BLOCKS as keyword items when the context reports a root-block position,
 * and an empty list otherwise.
 */
package com.cynerix.treesitter.smdl.autocomplete;

import com.cynerix.treesitter.lab.autocomplete.AcslCompletionItem;
import com.cynerix.treesitter.smdl.SmdlSchema;

import java.util.List;

public final class TsSmdlCompletionRule_RootBlock implements TsSmdlCompletionRule {

  @Override
  public List<AcslCompletionItem> complete(TsSmdlCompletionContext ctx) {
    // Outside every block, or on a top-level block's type word, only the root block types fit.
    if (!ctx.isRootBlockContext()) {
      return List.of();
    }
    // Unlike the entity names of the header rule, these keywords are passed with false as toItems'
    // flag.
    return TsSmdlCompletionItems.toItems(
        SmdlSchema.ROOT_BLOCKS, AcslCompletionItem.Kind.KEYWORD, false, ctx);
  }
}
