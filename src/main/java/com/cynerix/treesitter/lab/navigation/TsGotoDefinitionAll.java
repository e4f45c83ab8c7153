/*
 * Combines the definition rules into one, trying each in list order and returning the first
 * non-null location.
 */
package com.cynerix.treesitter.lab.navigation;

import com.cynerix.treesitter.csl.CslNode;
import com.cynerix.treesitter.lab.autocomplete.AcslContext;

import java.util.List;

/**
 * Builds the go to definition functionality from the definition rules.
 */
public class TsGotoDefinitionAll implements TsGotoDefinitionRule {
  /**
   * List order sets precedence: a name that resolves as a column never reaches the block rules.
   */
  public static final List<TsGotoDefinitionRule> rules = List.of(
    new TsGotoColumnDefinition(),
    new TsGotoLlmParameterDefinition(),
    new TsGotoLocalBlockDefinition(),
    new TsGotoBlockDefinition()
  );

  @Override
  public TsCodePosition getDefinitionLocation(final AcslContext context, final CslNode node) {
    for (final var rule : rules) {
      final TsCodePosition location = rule.getDefinitionLocation(context, node);
      if (location != null) {
        return location;
      }
    }
    return null;
  }
}
