package com.cynerix.treesitter.lab.navigation;

import com.cynerix.treesitter.csl.CslNode;
import com.cynerix.treesitter.lab.autocomplete.AcslContext;
import com.cynerix.treesitter.lab.hover.TsHoverRuleCslImportedBlock;
import com.cynerix.treesitter.lab.hover.TsHoverRuleCslLocalBlock;
import com.cynerix.treesitter.lab.ontology.OntoCslBlockResolver;

import java.util.List;

/**
 * Go-to-definition rule: cursor on a cross-file qualified block reference.
 * Delegates to {@link OntoCslBlockResolver#resolveQualifiedBlock} and returns the source position
 * of the matching block declaration; if no single block matches, tries the qualified constants.
 *
 * <p>Returns {@code null} when the cursor is on a call argument, or when no unique match exists.
 */
public class TsGotoBlockDefinition implements TsGotoDefinitionRule {

  @Override
  public TsCodePosition getDefinitionLocation(final AcslContext context, final CslNode node) {
    // A null path means the cursor is not on a qualified reference.
    final List<CslNode> path = TsHoverRuleCslImportedBlock.getPath(node);
    if (path == null) {
      return null;
    }
    // Call arguments are left to the local block rule, which redirects them itself.
    if (TsHoverRuleCslLocalBlock.redirectFromCallArgument(context, node) != null) {
      return null;
    }

    // Only the first and last path parts are used. For a.b.c, the package is a and the block is c.
    final String packageName = CslNode.getText(path.getFirst(), context.src);
    final String blockName = CslNode.getText(path.getLast(), context.src);

    final List<OntoCslBlockResolver.ResolvedBlock> blocks =
        OntoCslBlockResolver.resolveQualifiedBlock(context, packageName, blockName);
    // Block declarations win over constants. Zero or several blocks fall through to the constant
    // lookup.
    if (blocks.size() == 1) {
      final var resolved = blocks.getFirst();
      return new TsCodePosition(resolved.fileId(), resolved.block().srcPosition);
    }

    final List<OntoCslBlockResolver.ResolvedConstant> constants =
        OntoCslBlockResolver.resolveQualifiedConstants(context, packageName, blockName);
    // An ambiguous constant match gives no result rather than picking one.
    if (constants.size() == 1) {
      final var resolved = constants.getFirst();
      return new TsCodePosition(resolved.fileId(), resolved.constant().srcPosition);
    }
    return null;
  }
}
