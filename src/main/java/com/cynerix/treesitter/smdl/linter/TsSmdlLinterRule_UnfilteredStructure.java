/*
 * Checks that a filter's unfiltered attribute, inside a top-level domain or domain_template, is a
 * list whose items are all static strings. getReports starts from the root node and passes each
 * nested block, with its parent, to reportFilter, which builds a message prefix naming the parent
 * and the filter. A value that is not a list gets one report and stops there; otherwise each item
 * that is not a static string gets its own report.
 */
package com.cynerix.treesitter.smdl.linter;

import com.cynerix.treesitter.csl.CslNode;
import com.cynerix.treesitter.lab.linter.TsLinterReport;
import com.cynerix.treesitter.smdl.SmdlListValue;

import java.util.ArrayList;
import java.util.List;

import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

/**
 * Validates the structure of a filter's {@code unfiltered} attribute: a list of static strings.
 *
 */
@NoArgsConstructor
@SuperBuilder(toBuilder = true)
public final class TsSmdlLinterRule_UnfilteredStructure extends TsSmdlLinterRule {

  @Override
  public List<TsLinterReport> getReports(CslNode node, String src, TsSmdlLintContext context) {
    if (!TsSmdlLinterSupport.isRoot(node, context)) {
      return List.of();
    }

    List<TsLinterReport> reports = new ArrayList<>();

    for (TsSmdlSourceModel.Block parent : context.sourceModel().topLevelBlocks()) {
      if (!"domain".equals(parent.type()) && !"domain_template".equals(parent.type())) {
        continue;
      }

      for (TsSmdlSourceModel.Block filter : parent.nestedBlocks()) {
        reportFilter(parent, filter, src, reports);
      }
    }

    return reports;
  }

  private void reportFilter(
      TsSmdlSourceModel.Block parent,
      TsSmdlSourceModel.Block filter,
      String input,
      List<TsLinterReport> reports) {
    if (!"filter".equals(filter.type())) {
      return;
    }

    List<TsSmdlSourceModel.Attribute> attributes =
        filter.attributes().stream()
            .filter(attribute -> "unfiltered".equals(attribute.name()))
            .toList();
    // Only a single unfiltered attribute with a value is checked; none, or several, are skipped.
    if (attributes.size() != 1 || attributes.getFirst().valueNode() == null) {
      return;
    }

    SmdlListValue value = SmdlListValue.read(attributes.getFirst().valueNode(), input);
    // For a domain named d with a filter f, the prefix reads "domain 'd' filter 'f': ".
    String owner = parent.type() + " '" + parent.name() + "' filter '" + filter.name() + "': ";

    // A value that is not a list gets one report at its node, and the item checks are skipped.
    if (!value.isList()) {
      reports.add(
          new TsLinterReport(this, owner + "unfiltered must be a list of strings", value.node(), null));
      return;
    }

    for (SmdlListValue.Item item : value.items()) {
      // Each item that is not a static string is reported separately, and the remaining items are
      // still checked.
      if (!item.isStaticString()) {
        reports.add(
            new TsLinterReport(
                this, owner + "unfiltered item must be a static string", item.node(), null));
      }
    }
  }
}
