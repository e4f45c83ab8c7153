/*
 * The contract for go-to-definition rules: given the completion context and the node under the
 * cursor, each rule answers a position or null.
 */
package com.cynerix.treesitter.lab.navigation;

import com.cynerix.treesitter.csl.CslNode;
import com.cynerix.treesitter.lab.autocomplete.AcslContext;

/**
 * One go-to-definition rule: where the node under the cursor is declared, or null when the node is not its case.
 */
public interface TsGotoDefinitionRule {

  TsCodePosition getDefinitionLocation(AcslContext context, CslNode node);
}
