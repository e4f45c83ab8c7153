/*
 * Offers the project's entity names as items when the cursor is on a block's header name, but only
 * for an entity block placed directly inside a domain or domain_template; every other case yields
 * an empty list.
 */
package com.cynerix.treesitter.smdl.autocomplete;

import com.cynerix.treesitter.lab.autocomplete.AcslCompletionItem;

import java.util.List;

public final class TsSmdlCompletionRule_BlockHeader implements TsSmdlCompletionRule {

  @Override
  public List<AcslCompletionItem> complete(TsSmdlCompletionContext ctx) {
    // Both must hold before any item is offered: the entity header is complete and the cursor sits
    // inside it.
    if (ctx.hasIncompleteEntityHeader() || !ctx.isInHeader()) {
      return List.of();
    }
    // The name of an entity inside a domain or domain_template refers to a project entity. Other
    // block names declare something new, so nothing is offered for them.
    if (TsSmdlCompletionRules.isDomainEntity(ctx.header(), ctx.parentHeader())) {
      return TsSmdlCompletionItems.toItems(
          TsSmdlCompletionItems.entityNames(ctx.project()), AcslCompletionItem.Kind.TABLE, true, ctx);
    }
    return List.of();
  }
}
