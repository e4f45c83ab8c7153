/*
 * Turns each contract issue from SmdlTemplateValuesValidation into a linter report, for every
 * named top-level domain, using the issue's own message and node. It runs only from the root node
 * and adds no checks of its own.
 */
package com.cynerix.treesitter.smdl.linter;

import com.cynerix.treesitter.csl.CslNode;
import com.cynerix.treesitter.lab.linter.TsLinterReport;

import java.util.ArrayList;
import java.util.List;

import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

/**
 * Reports the contract issues found when validating {@code domain.values} against its template.
 *
 */
@NoArgsConstructor
@SuperBuilder(toBuilder = true)
public final class TsSmdlLinterRule_TemplateValuesContract extends TsSmdlLinterRule {

  @Override
  public List<TsLinterReport> getReports(CslNode node, String src, TsSmdlLintContext context) {
    // Non-root nodes produce nothing, and the scan of all domains starts only from the root.
    if (!TsSmdlLinterSupport.isRoot(node, context)) {
      return List.of();
    }

    List<TsLinterReport> reports = new ArrayList<>();
    for (TsSmdlSourceModel.Block domain : context.sourceModel().topLevelBlocks()) {
      if ("domain".equals(domain.type()) && domain.name() != null) {
        SmdlTemplateValuesValidation.Result validation =
            SmdlTemplateValuesValidation.validate(domain, context);
        // A domain with an empty issue list adds no reports.
        for (SmdlTemplateValuesValidation.ContractIssue issue : validation.issues()) {
          reports.add(new TsLinterReport(this, issue.message(), issue.node(), null));
        }
      }
    }

    return reports;
  }
}
