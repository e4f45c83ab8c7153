/*
 * Flags a two-part qualified identifier whose first part is neither a built-in namespace nor any
 * import alias found in the whole tree. When a context is given, it also attaches a fix that
 * inserts an import. The import aliases are gathered fresh from the root for every qualident
 * checked. The fix's directive text and insertion point come from the same static helpers that the
 * auto-import completion rule uses.
 */
package com.cynerix.treesitter.lab.linter;

import com.cynerix.treesitter.csl.CslNode;
import com.cynerix.treesitter.jni.TSRange;
import com.cynerix.treesitter.lab.autocomplete.AcslContext;
import com.cynerix.treesitter.lab.autocomplete.TreeNavigator;
import com.cynerix.treesitter.lab.autocomplete.csl.TsCompletionRuleCslBlockAutoImport;
import com.cynerix.treesitter.lab.ontology.OntoCslUtils;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import lombok.experimental.SuperBuilder;

/**
 * Reports package-qualified references whose package has no matching import alias. Fix: insert
 * the first resolved import directive at the computed import insertion range.
 */
@SuperBuilder(toBuilder = true)
public class TsLinterRule_CslMissingImport extends TsCslContextAwareLinterRule {

  /** Namespaces that are built-in and never require an explicit import. */
  private static final Set<String> STD_NAMESPACES = Set.of("runtime");

  /**
   * Only instances made with this constructor get error severity here, because the constructor
   * Lombok generates for the builder does not call it.
   */
  public TsLinterRule_CslMissingImport() {
    super.setSeverity(TsLinterSeverity.ERROR);
  }

  // — Visitor —————————————————————————————————————————————————————————————————————————————

  @Nullable
  @Override
  public List<TsLinterReport> getReports(CslNode node, String src, @Nullable AcslContext context) {
    // Every node type other than a qualident returns null straight away.
    if (!node.isType("csl_Qualident")) return null;

    final List<CslNode> ids = node.getChildrenByType("csl_Identifier");
    // Only the package.name shape with exactly two identifiers is checked, so a bare identifier or
    // a three-part path yields no report.
    if (ids.size() != 2) return null;

    final CslNode packageNode = ids.getFirst();
    final String packageName = CslNode.getText(packageNode, src);
    if (STD_NAMESPACES.contains(packageName)) return null;
    // A reference passes when its first identifier exactly equals the alias field of some
    // extracted import, compared case-sensitively.
    if (collectImportAliases(node, src).contains(packageName)) return null;

    // The report underlines only the package identifier, and the fix may be null, in which case
    // the error is still raised without a quick fix.
    return ImmutableList.of(
        new TsLinterReport(
            this,
            "Missing import for '" + packageName + "'",
            packageNode,
            addImportFix(context, packageName)));
  }

  // — Private helpers —————————————————————————————————————————————————————————————————————

  @Nullable
  private static TsLinterFix addImportFix(@Nullable AcslContext context, String packageName) {
    // Without a context no directive can be resolved, so the report carries no fix.
    if (context == null) return null;
    final List<String> directives =
        TsCompletionRuleCslBlockAutoImport.resolveImportDirectives(context, packageName);
    if (directives.isEmpty()) return null;
    // When several directives resolve, only the first is offered.
    final String directive = directives.getFirst();
    final TSRange insertRange = TsCompletionRuleCslBlockAutoImport.computeImportInsertionRange(context);
    // The trailing newline puts the inserted directive on its own line at the insertion range.
    return new TsLinterFix("Add import " + directive, insertRange, directive + "\n");
  }

  private static Set<String> collectImportAliases(CslNode node, String src) {
    final CslNode root = TreeNavigator.findRoot(node);
    // Collecting into a set collapses duplicate aliases; each call walks to the root and
    // re-extracts all imports.
    return OntoCslUtils.extractImports(root, src).stream().map(i -> i.alias).collect(Collectors.toSet());
  }
}
