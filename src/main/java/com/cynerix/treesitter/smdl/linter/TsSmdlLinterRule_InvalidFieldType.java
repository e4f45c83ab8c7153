/*
 * Checks, after TsSmdlLinterSupport.isRoot accepts the visited node, that certain attributes of
 * top-level domain and domain_template blocks hold string values, with one report per offending
 * attribute. getReports walks the source model's top-level blocks and sends each block by type to
 * three helpers that append to one shared report list. Domain blocks get the template check, and
 * domain_template blocks get the parameter type check on each nested block. Both kinds get the
 * filter expr check. Every helper skips attributes with no value node, so only values that are
 * present but of the wrong kind are reported.
 */
package com.cynerix.treesitter.smdl.linter;

import com.cynerix.treesitter.csl.CslNode;
import com.cynerix.treesitter.lab.linter.TsLinterReport;

import java.util.ArrayList;
import java.util.List;

import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

/**
 * Reports field-specific linter issues for fields on {@code domain_template} and {@code domain} blocks.
 */
@SuperBuilder(toBuilder = true)
@NoArgsConstructor
public final class TsSmdlLinterRule_InvalidFieldType extends TsSmdlLinterRule {


  @Override
  public List<TsLinterReport> getReports(CslNode node, String src, TsSmdlLintContext context) {
    // Nodes the root check rejects get an empty list, because the scan below reads the whole
    // source model rather than the given node.
    if (!TsSmdlLinterSupport.isRoot(node, context)) {
      return List.of();
    }

    var reports = new ArrayList<TsLinterReport>();
    for (var block : context.sourceModel().topLevelBlocks()) {
      if ("domain".equals(block.type())) {
        reportDomainTemplateType(block, reports);
      }
      if ("domain_template".equals(block.type())) {
        for (var child : block.nestedBlocks()) {
          reportParameterType(block, child, reports);
        }
      }
      // A domain block therefore passes through both the template check above and this filter
      // check.
      if ("domain".equals(block.type()) || "domain_template".equals(block.type())) {
        reportFilterFieldTypes(block, reports);
      }
    }

    return reports;
  }

  private void reportDomainTemplateType(TsSmdlSourceModel.Block domain,
                                        List<TsLinterReport> reports) {
    for (var attr : domain.attributes()) {
      if ("template".equals(attr.name())
          && attr.valueNode() != null
          && !attr.hasStringValue()) {
        reports.add(new TsLinterReport(
            this,
            "domain '" + domain.name() + "': template must be a string",
            attr.valueNode(),
            null));
      }
    }
  }

  private void reportParameterType(TsSmdlSourceModel.Block template,
                                   TsSmdlSourceModel.Block child,
                                   List<TsLinterReport> reports) {
    if (!"parameter".equals(child.type())) {
      return;
    }
    for (var attr : child.attributes()) {
      if ("type".equals(attr.name()) && attr.valueNode() != null && !attr.hasStringValue()) {
        reports.add(new TsLinterReport(
            this,
            "domain_template '" + template.name()
                + "' parameter '" + child.name() + "': type must be a string",
            attr.valueNode(),
            null));
      }
    }
  }

  private void reportFilterFieldTypes(TsSmdlSourceModel.Block parent,
                                      List<TsLinterReport> reports) {
    for (var child : parent.nestedBlocks()) {
      if (!"filter".equals(child.type())) {
        continue;
      }
      for (var attr : child.attributes()) {
        // The filter expr is tested with hasStringTemplateValue rather than hasStringValue as in
        // the other helpers. The message names the parent type, for example "domain 'sales' filter
        // 'active': expr must be a string".
        if ("expr".equals(attr.name())
            && attr.valueNode() != null
            && !attr.hasStringTemplateValue()) {
          reports.add(new TsLinterReport(
              this,
              parent.type() + " '" + parent.name()
                  + "' filter '" + child.name() + "': " + attr.name() + " must be a string",
              attr.valueNode(),
              null));
        }
      }
    }
  }

}
