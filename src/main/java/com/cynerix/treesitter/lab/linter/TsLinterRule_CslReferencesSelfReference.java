/*
 * Scans a source file from its root node. For each top-level src, test or macro block, excluding
 * src blocks of type llm, it reads the declared name and collects every call expression nested
 * anywhere below the block. A call is reported when its unqualified name equals the declared name
 * and it resolves to exactly this block. Reports for all declarations go into one list, which is
 * returned only when it is nonempty.
 */
package com.cynerix.treesitter.lab.linter;

import com.cynerix.treesitter.csl.CslNode;
import com.cynerix.treesitter.lab.autocomplete.AcslContext;
import com.cynerix.treesitter.lab.autocomplete.TreeNavigator;
import com.cynerix.treesitter.lab.ontology.OntoCslBlock;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import lombok.experimental.SuperBuilder;

/**
 * Reports references that directly resolve back to the same declaration.
 */
@SuperBuilder(toBuilder = true)
public class TsLinterRule_CslReferencesSelfReference extends TsCslContextAwareLinterRule {

  /**
   * Each of these types is expected to have a child of type <type>_header that holds a name field,
   * which declarationNameNode relies on.
   */
  private static final Set<String> DECLARATION_TYPES = Set.of(
      "csl_SrcBlock", "csl_TestBlock", "csl_MacroBlock");

  public TsLinterRule_CslReferencesSelfReference() {
    super.setSeverity(TsLinterSeverity.ERROR);
  }

  @Nullable
  @Override
  public List<TsLinterReport> getReports(CslNode node, String src, @Nullable AcslContext context) {
    // Only the root node starts a scan, and every other node returns null.
    if (!node.isType("source_file")) return null;

    final List<TsLinterReport> reports = new ArrayList<>();
    // Only direct children of the root are treated as declarations, and blocks nested deeper are
    // never checked as declarations themselves.
    for (final CslNode declaration : node.getAllChildren()) {
      collectDeclarationReports(declaration, src, context, reports);
    }
    return reports.isEmpty() ? null : reports;
  }

  private void collectDeclarationReports(
      CslNode declaration,
      String src,
      @Nullable AcslContext context,
      List<TsLinterReport> reports) {
    if (!DECLARATION_TYPES.contains(declaration.getType()) || isLlmBlock(declaration, src)) return;

    final String declarationName =
        CslNode.getText(declarationNameNode(declaration), src);
    // A declaration whose name node is missing or has no text is skipped.
    if (declarationName == null) return;

    // Calls nested inside other calls or expressions are included, so every call anywhere in the
    // block is checked.
    for (final CslNode call : descendantsOfType(declaration, "csl_CallExpr")) {
      final TsLinterReport report =
          selfReferenceReport(declaration, declarationName, call, src, context);
      if (report != null) {
        reports.add(report);
      }
    }
  }

  @Nullable
  private TsLinterReport selfReferenceReport(
      CslNode declaration,
      String declarationName,
      CslNode call,
      String src,
      @Nullable AcslContext context) {
    final CslNode reference = call.getField("name");
    // Qualified calls and calls with a different name return here, before any block resolution is
    // attempted.
    if (reference == null
        || CslLinterSymbolResolver.packageName(reference, src) != null
        || !declarationName.equals(CslLinterSymbolResolver.symbolName(reference, src))) {
      return null;
    }

    // Block positions are compared in UTF-16 units, hence the byte offset halved.
    final List<OntoCslBlock> targets =
        CslLinterSymbolResolver.resolveBlocks(reference, call, src, context);
    // The match must be exact and unique; for example, a declaration starting at byte 200 matches
    // a single target at position 100, while two resolved targets never count as a self reference.
    if (targets.size() != 1 || targets.getFirst().srcPosition != declaration.getStartByte() / 2) {
      return null;
    }

    return new TsLinterReport(
        this,
        "Declaration '" + declarationName + "' directly references itself",
        CslLinterSymbolResolver.reportNode(reference),
        null);
  }

  private static boolean isLlmBlock(CslNode declaration, String src) {
    if (!declaration.isType("csl_SrcBlock")) return false;

    final CslNode srcType = TreeNavigator.navigate(
        declaration,
        TreeNavigator.Words.childOfType("csl_SrcBlock_header"),
        TreeNavigator.Words.childAtField("srcType"));
    // A header srcType of llm, in any letter case, marks the block as excluded.
    return srcType != null && "llm".equalsIgnoreCase(srcType.getText(src));
  }

  @Nullable
  private static CslNode declarationNameNode(CslNode declaration) {
    // The header type is derived from the declaration type, so a csl_TestBlock is looked up under
    // csl_TestBlock_header.
    return TreeNavigator.navigate(
        declaration,
        TreeNavigator.Words.childOfType(declaration.getType() + "_header"),
        TreeNavigator.Words.childAtField("name"));
  }

  private static List<CslNode> descendantsOfType(CslNode node, String type) {
    final List<CslNode> result = new ArrayList<>();
    collectDescendantsOfType(node, type, result);
    return result;
  }

  /**
   * The depth-first walk adds each node before its subtree, so the calls and their reports follow
   * source order; the recursion depth grows with the depth of the tree.
   */
  private static void collectDescendantsOfType(CslNode node, String type, List<CslNode> result) {
    for (final CslNode child : node.getAllChildren()) {
      if (child.isType(type)) {
        result.add(child);
      }
      collectDescendantsOfType(child, type, result);
    }
  }
}
