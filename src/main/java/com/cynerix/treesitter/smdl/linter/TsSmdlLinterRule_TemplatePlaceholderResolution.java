/*
 * Flags each domain template filter whose placeholders would produce a new placeholder once the
 * domain's string values are substituted in. getReports runs from the root node and walks the
 * named top-level domain blocks. For each one, reportDomain gets the resolved template and value
 * entries from SmdlTemplateValuesValidation, then tests every named filter with
 * leavesUnresolvedPlaceholder. Every report points at the domain's template attribute value, not
 * at the filter.
 */
package com.cynerix.treesitter.smdl.linter;

import com.cynerix.treesitter.csl.CslNode;
import com.cynerix.treesitter.lab.linter.TsLinterReport;
import com.cynerix.treesitter.smdl.SmdlObjectValue;
import com.cynerix.treesitter.smdl.SmdlTemplatePlaceholderAnalyzer;
import com.cynerix.treesitter.smdl.ontology.OntologySmdlFilter;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

/**
 * Reports template placeholders that remain unresolved because a substituted value introduces a new placeholder.
 *
 */
@NoArgsConstructor
@SuperBuilder(toBuilder = true)
public final class TsSmdlLinterRule_TemplatePlaceholderResolution extends TsSmdlLinterRule {

  @Override
  public List<TsLinterReport> getReports(CslNode node, String src, TsSmdlLintContext context) {
    // Any node other than the root returns nothing, so the whole-file scan happens only when the
    // rule is called with the root.
    if (!TsSmdlLinterSupport.isRoot(node, context)) {
      return List.of();
    }

    List<TsLinterReport> reports = new ArrayList<>();

    for (TsSmdlSourceModel.Block domain : context.sourceModel().topLevelBlocks()) {
      // Unnamed domains and other block types are skipped.
      if ("domain".equals(domain.type()) && domain.name() != null) {
        reportDomain(domain, context, reports);
      }
    }

    return reports;
  }

  private void reportDomain(
      TsSmdlSourceModel.Block domain, TsSmdlLintContext context, List<TsLinterReport> reports) {
    SmdlTemplateValuesValidation.Result validation =
        SmdlTemplateValuesValidation.validate(domain, context);
    // Without a resolvable template and value entries there is nothing to substitute, so the
    // domain is skipped silently.
    if (!validation.canResolvePlaceholders()) {
      return;
    }

    // A LinkedHashSet keeps declaration order and drops repeated parameter names, and unnamed
    // parameters are ignored.
    Set<String> parameterNames = new LinkedHashSet<>();
    validation.template().parameters.stream()
        .filter(parameter -> parameter.name != null)
        .forEach(parameter -> parameterNames.add(parameter.name));

    for (OntologySmdlFilter filter : validation.template().filters) {
      // Filters whose placeholders already have declaration issues against the parameter names are
      // left out, so only leftovers caused by substitution are reported here.
      if (filter.name != null
          && filter.placeholderAnalysis.declarationIssues(parameterNames).isEmpty()
          && leavesUnresolvedPlaceholder(filter.placeholderAnalysis, validation.entriesByName())) {
        reports.add(
            new TsLinterReport(
                this,
                "domain_template '"
                    + validation.template().name
                    + "' filter '"
                    + filter.name
                    + "': unresolved template placeholder remains after substitution",
                validation.templateAttribute().valueNode(),
                null));
      }
    }
  }

  private static boolean leavesUnresolvedPlaceholder(
      SmdlTemplatePlaceholderAnalyzer.Analysis analysis,
      Map<String, SmdlObjectValue.Entry> entriesByName) {
    // Returns at the first occurrence whose bound entry is a string that itself introduces a
    // placeholder, so a filter is reported once however many occurrences follow. References with
    // no entry, or with a non-string value, never trigger a report.
    for (SmdlTemplatePlaceholderAnalyzer.Occurrence occurrence : analysis.occurrences()) {
      SmdlObjectValue.Entry entry = entriesByName.get(occurrence.reference());
      if (entry != null
          && entry.valueType() == SmdlObjectValue.ValueType.STRING
          && SmdlTemplatePlaceholderAnalyzer.replacementIntroducesPlaceholder(entry.lexicalValue())) {
        return true;
      }
    }

    return false;
  }
}
