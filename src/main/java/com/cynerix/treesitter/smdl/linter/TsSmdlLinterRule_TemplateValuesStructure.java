/*
 * Checks the shape of a domain's values attribute when its template attribute is a string that
 * names exactly one candidate template. Starting from the root node, reportDomain finds the
 * template and values attributes and reports a values attribute that is not an object.
 * reportEntries then walks the entries only when the object says it is not structurally valid,
 * reporting bad keys, repeated keys and non-scalar values. Each report is attached to the
 * offending key or value node.
 */
package com.cynerix.treesitter.smdl.linter;

import com.cynerix.treesitter.csl.CslNode;
import com.cynerix.treesitter.lab.linter.TsLinterReport;
import com.cynerix.treesitter.smdl.SmdlDomainTemplateResolver;
import com.cynerix.treesitter.smdl.SmdlObjectValue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

/**
 * Reports non-object {@code domain.values} attributes and malformed entries within them.
 *
 */
@NoArgsConstructor
@SuperBuilder(toBuilder = true)
public final class TsSmdlLinterRule_TemplateValuesStructure extends TsSmdlLinterRule {

  @Override
  public List<TsLinterReport> getReports(CslNode node, String src, TsSmdlLintContext context) {
    if (!TsSmdlLinterSupport.isRoot(node, context)) {
      return List.of();
    }

    List<TsLinterReport> reports = new ArrayList<>();

    for (TsSmdlSourceModel.Block block : context.sourceModel().topLevelBlocks()) {
      if ("domain".equals(block.type()) && block.name() != null) {
        reportDomain(block, context, reports);
      }
    }

    return reports;
  }

  private void reportDomain(
      TsSmdlSourceModel.Block domain, TsSmdlLintContext context, List<TsLinterReport> reports) {
    TsSmdlSourceModel.Attribute templateAttribute =
        TsSmdlLinterSupport.findAttribute(domain, "template");
    // A missing, valueless or non-string template attribute ends the check, and nothing is
    // reported about values.
    if (templateAttribute == null
        || templateAttribute.valueNode() == null
        || !templateAttribute.hasStringValue()) {
      return;
    }

    // Only check values when the template resolves to exactly one candidate
    if (SmdlDomainTemplateResolver.findCandidates(context.project(), templateAttribute.value()).size()
        != 1) {
      return;
    }

    TsSmdlSourceModel.Attribute valuesAttribute =
        TsSmdlLinterSupport.findAttribute(domain, "values");
    // An absent values attribute is accepted without a report.
    if (valuesAttribute == null || valuesAttribute.valueNode() == null) {
      return;
    }

    // A null objectValue is reported as a non-object value, and the entry checks stop there.
    if (valuesAttribute.objectValue() == null) {
      reports.add(
          new TsLinterReport(
              this,
              "domain '" + domain.name() + "': values must be an object",
              valuesAttribute.valueNode(),
              null));
      return;
    }

    reportEntries(domain, valuesAttribute.objectValue(), reports);
  }

  private void reportEntries(
      TsSmdlSourceModel.Block domain,
      SmdlObjectValue objectValue,
      List<TsLinterReport> reports) {
    // A structurally valid object has nothing to report, so the per-entry pass runs only to locate
    // the problems.
    if (objectValue.isStructurallyValid()) {
      return;
    }

    // seen holds the keys met so far: the first use of a key passes and each later use is
    // reported. Invalid keys take the first branch and are never added.
    Set<String> seen = new HashSet<>();
    for (SmdlObjectValue.Entry entry : objectValue.entries()) {
      if (entry.keyType() == SmdlObjectValue.KeyType.INVALID) {
        reports.add(
            new TsLinterReport(
                this,
                "domain '"
                    + domain.name()
                    + "': template values key must be a string or identifier",
                entry.keyNode(),
                null));
      } else if (!seen.add(entry.key())) {
        reports.add(
            new TsLinterReport(
                this, "Duplicate template value '" + entry.key() + "'", entry.keyNode(), null));
      }

      // The scalar check runs whatever the key checks found, so one entry can get two reports,
      // e.g. a duplicate key with a list value.
      if (!entry.hasScalarValue()) {
        // An entry without a decoded key is named in the message by its key node's type.
        String key = entry.key() == null ? entry.keyNode().getType() : entry.key();
        reports.add(
            new TsLinterReport(
                this,
                "domain '"
                    + domain.name()
                    + "': template value '"
                    + key
                    + "' must be a string, number, or boolean",
                entry.valueNode(),
                null));
      }
    }
  }
}
