/*
 * Applies three resolver checks in order: the reference must be package-qualified, its name must
 * not pass OntoCslUtils.isPublic, and the imported candidate count including private declarations
 * must be nonzero. Only then is an error raised, with no fix.
 */
package com.cynerix.treesitter.lab.linter;

import com.cynerix.treesitter.csl.CslNode;
import com.cynerix.treesitter.lab.autocomplete.AcslContext;
import com.cynerix.treesitter.lab.ontology.OntoCslUtils;

import java.util.List;

import javax.annotation.Nullable;

import lombok.experimental.SuperBuilder;

/**
 * Reports references to private declarations from another package.
 */
@SuperBuilder(toBuilder = true)
public class TsLinterRule_CslReferencesPrivateAccess extends TsCslContextAwareLinterRule {

  public TsLinterRule_CslReferencesPrivateAccess() {
    super.setSeverity(TsLinterSeverity.ERROR);
  }

  @Nullable
  @Override
  public List<TsLinterReport> getReports(CslNode node, String src, @Nullable AcslContext context) {
    final CslNode reference = CslLinterSymbolResolver.referenceNode(node);
    // Unqualified references are never reported, since here only a package prefix marks the access
    // as coming from another package.
    if (reference == null || CslLinterSymbolResolver.packageName(reference, src) == null) return null;

    final String symbolName = CslLinterSymbolResolver.symbolName(reference, src);
    if (symbolName == null || OntoCslUtils.isPublic(symbolName)) return null;

    // A count of zero means nothing matches even when private symbols are included, so no privacy
    // report is made.
    if (CslLinterSymbolResolver.importedCandidateCountIncludingPrivate(reference, src, context) == 0) {
      return null;
    }
    return List.of(new TsLinterReport(
        this,
        "Private symbol '" + symbolName + "' cannot be referenced from another package",
        CslLinterSymbolResolver.reportNode(reference),
        null
    ));
  }
}
