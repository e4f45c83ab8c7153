package com.cynerix.treesitter.lab.navigation;

import com.cynerix.treesitter.csl.CslNode;
import com.cynerix.treesitter.lab.autocomplete.AcslContext;
import com.cynerix.treesitter.lab.hover.TsHoverRuleCslLocalBlock;
import com.cynerix.treesitter.lab.ontology.OntoCslBlockResolver;

import java.util.List;

/**
 * Go-to-definition rule: cursor on an unqualified CSL block reference.
 *
 * <p>Delegates to {@link OntoCslBlockResolver#resolveUnqualifiedBlock}; if no single block matches,
 * looks for a constant of that name in the current scope.
 *
 * <p>Fires only when the identifier is NOT part of a qualified reference (its parent is not a
 * {@code csl_Qualident}) and is NOT a declaration name.
 * Returns {@code null} if no unique block or constant is found.
 */
public class TsGotoLocalBlockDefinition implements TsGotoDefinitionRule {

  /**
   * Names that declare a src, test or macro block, or the target of an assignment. The parent is
   * assumed non-null.
   */
  private static boolean isDeclarationName(final CslNode node) {
    final CslNode parent = node.getParent();
    return parent.isType("csl_SrcBlock_header")
        || parent.isType("csl_TestBlock_header")
        || parent.isType("csl_MacroBlock_header")
        || parent.isType("csl_AssignStmt");
  }

  @Override
  public TsCodePosition getDefinitionLocation(final AcslContext context, final CslNode node) {
    // When the cursor is on a call argument, the node returned by the redirect is resolved instead
    // of the cursor node.
    final var redirected = TsHoverRuleCslLocalBlock.redirectFromCallArgument(context, node);
    final var source = redirected != null ? redirected : node;

    if (!source.isType("csl_Identifier")) {
      return null;
    }
    // Qualified references are handled by TsGotoBlockDefinition.
    if (source.getParent().isType("csl_Qualident")) {
      return null;
    }
    // A declaration name has nothing further to jump to, so it yields no result.
    if (isDeclarationName(source)) {
      return null;
    }

    final String blockName = CslNode.getText(source, context.src);
    final List<OntoCslBlockResolver.ResolvedBlock> blocks =
        OntoCslBlockResolver.resolveUnqualifiedBlock(context, blockName);
    // A unique block beats a constant of the same name. Zero or several blocks fall through to the
    // constant lookup.
    if (blocks.size() == 1) {
      final var resolved = blocks.getFirst();
      return new TsCodePosition(resolved.fileId(), resolved.block().srcPosition);
    }
    // Constants are searched only in the current scope, using an exact, case-sensitive name match.
    final List<OntoCslBlockResolver.ResolvedConstant> constants =
        OntoCslBlockResolver.currentScopeConstants(context).stream()
            .filter(constant -> blockName.equals(constant.constant().name))
            .toList();
    // Several constants with the same name give no result.
    if (constants.size() == 1) {
      final var resolved = constants.getFirst();
      return new TsCodePosition(resolved.fileId(), resolved.constant().srcPosition);
    }
    return null;
  }
}
