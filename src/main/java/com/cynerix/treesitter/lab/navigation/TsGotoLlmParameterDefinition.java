package com.cynerix.treesitter.lab.navigation;

import com.cynerix.treesitter.csl.CslNode;
import com.cynerix.treesitter.lab.autocomplete.AcslContext;
import com.cynerix.treesitter.lab.hover.TsHoverRuleCslLlmParameter;

/**
 * Go-to-definition: LLM block parameter reference to declaration.
 *
 * <p>If cursor is on a name that appears in a declared {@code parameters} list inside an LLM block,
 * return the declaration position.</p>
 */
public class TsGotoLlmParameterDefinition implements TsGotoDefinitionRule {

  @Override
  public TsCodePosition getDefinitionLocation(final AcslContext context, final CslNode node) {
    // Only bare CSL identifiers can be parameter references.
    if (!node.isType("csl_Identifier")) {
      return null;
    }
    if (context.thisFile == null) {
      return null;
    }
    // A null header means the identifier is not inside an LLM block.
    final CslNode header = TsHoverRuleCslLlmParameter.getCurrentLlmBlockHeader(context.src, node);
    if (header == null) {
      return null;
    }
    final String parameterName = CslNode.getText(node, context.src);
    // The match is by name within the current block's parameters list only.
    final CslNode declaration =
        TsHoverRuleCslLlmParameter.findCurrentLlmParameter(header, context.src, parameterName);
    if (declaration == null) {
      return null;
    }
    // The target is always in the edited file.
    return new TsCodePosition(
        context.thisFile.getCatalogEnitiyId(),
        declaration.getStartByte() / 2);
  }
}
