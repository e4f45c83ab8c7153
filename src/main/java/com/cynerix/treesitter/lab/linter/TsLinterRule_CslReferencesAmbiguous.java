/*
 * Finds the reference under a node and skips names that are lexically bound. It then asks the
 * shared resolver how many declarations are visible for the name, and reports the reference
 * without a fix when that count reaches the threshold.
 */
package com.cynerix.treesitter.lab.linter;

import com.cynerix.treesitter.csl.CslNode;
import com.cynerix.treesitter.lab.autocomplete.AcslContext;

import java.util.List;

import javax.annotation.Nullable;

import lombok.experimental.SuperBuilder;

/**
 * Reports references where resolution returns multiple candidates (ambiguous reference).
 */
@SuperBuilder(toBuilder = true)
public class TsLinterRule_CslReferencesAmbiguous extends TsCslContextAwareLinterRule {

  /**
   * A count of one is an ordinary resolved reference, and two or more makes it ambiguous.
   */
  private static final int MIN_AMBIGUOUS_CANDIDATES = 2;

  public TsLinterRule_CslReferencesAmbiguous() {
    super.setSeverity(TsLinterSeverity.ERROR);
  }

  @Nullable
  @Override
  public List<TsLinterReport> getReports(CslNode node, String src, @Nullable AcslContext context) {
    final CslNode reference = CslLinterSymbolResolver.referenceNode(node);
    // Lexically bound names return null before any candidate counting is done.
    if (reference == null || CslLinterSymbolResolver.isLexicallyBound(reference, src)) return null;

    final int candidates = CslLinterSymbolResolver.visibleCandidateCount(reference, node, src, context);
    // For example, three candidates yield the message that the reference is ambiguous with 3
    // candidates found.
    if (candidates < MIN_AMBIGUOUS_CANDIDATES) return null;

    final String symbolName = CslLinterSymbolResolver.symbolName(reference, src);
    return List.of(new TsLinterReport(
        this,
        "Reference '" + symbolName + "' is ambiguous: " + candidates + " candidates found",
        CslLinterSymbolResolver.reportNode(reference),
        null
    ));
  }
}
