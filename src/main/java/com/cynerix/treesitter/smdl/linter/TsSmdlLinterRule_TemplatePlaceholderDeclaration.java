/*
 * Checks placeholders inside domain_template filter expressions against the template's declared
 * parameters. For each named domain_template, reportTemplate first collects the parameter names.
 * It then runs SmdlTemplatePlaceholderAnalyzer on every named filter whose expr is a string
 * template. Each declaration issue the analysis returns becomes a report located at the
 * placeholder's own node.
 */
package com.cynerix.treesitter.smdl.linter;

import com.cynerix.treesitter.csl.CslNode;
import com.cynerix.treesitter.lab.linter.TsLinterReport;
import com.cynerix.treesitter.smdl.SmdlTemplatePlaceholderAnalyzer;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

/**
 * Validates that placeholders used in template filters are declared and valid.
 */
@SuperBuilder(toBuilder = true)
@NoArgsConstructor
public final class TsSmdlLinterRule_TemplatePlaceholderDeclaration extends TsSmdlLinterRule {


  @Override
  public List<TsLinterReport> getReports(CslNode node, String src, TsSmdlLintContext context) {
    if (!TsSmdlLinterSupport.isRoot(node, context)) {
      return List.of();
    }

    var reports = new ArrayList<TsLinterReport>();
    for (var template : context.sourceModel().topLevelBlocks()) {
      // Unnamed templates are skipped entirely, so their filters are never analyzed.
      if (!"domain_template".equals(template.type()) || template.name() == null) {
        continue;
      }
      reportTemplate(template, src, reports);
    }
    return reports;
  }

  private void reportTemplate(TsSmdlSourceModel.Block template, String src,
                              List<TsLinterReport> reports) {
    // Parameter names are collected before any filter is analyzed, so a parameter declared after a
    // filter still counts. The set drops duplicate names and keeps declaration order.
    var parameters = new LinkedHashSet<String>();
    for (var child : template.nestedBlocks()) {
      if ("parameter".equals(child.type()) && child.name() != null) {
        parameters.add(child.name());
      }
    }
    for (var child : template.nestedBlocks()) {
      if (!"filter".equals(child.type()) || child.name() == null) {
        continue;
      }
      var expr = TsSmdlLinterSupport.findAttribute(child, "expr");
      // A missing expr is reported by the required-field rule, and an expr that is not a string
      // template is reported by the field-type rule.
      if (expr == null || expr.valueNode() == null || !expr.hasStringTemplateValue()) {
        continue;
      }
      var analysis = SmdlTemplatePlaceholderAnalyzer.analyze(expr.valueNode(), src);
      for (var issue : analysis.declarationIssues(parameters)) {
        reports.add(toReport(template, child, issue));
      }
    }
  }

  private TsLinterReport toReport(TsSmdlSourceModel.Block template,
                                  TsSmdlSourceModel.Block filter,
                                  SmdlTemplatePlaceholderAnalyzer.DeclarationIssue issue) {
    var occurrence = issue.occurrence();
    // INVALID issues quote the raw occurrence text, and every other kind quotes the parsed
    // reference.
    var detail = issue.kind() == SmdlTemplatePlaceholderAnalyzer.DeclarationIssueKind.INVALID
        ? "invalid placeholder '" + occurrence.text() + "'"
        : "unknown placeholder '" + occurrence.reference() + "'";
    return new TsLinterReport(
        this,
        "domain_template '" + template.name()
            + "' filter '" + filter.name() + "': " + detail,
        occurrence.node(),
        null);
  }

}
