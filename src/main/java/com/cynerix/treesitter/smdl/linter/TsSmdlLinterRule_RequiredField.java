/*
 * Reports missing required attributes, checking only that an attribute with the given name exists
 * and not what it holds. After the root check, getReports scans the source model for parameter
 * blocks in domain_template blocks that lack type, and for filter blocks in domain or
 * domain_template blocks that lack expr. When a project is available, it then walks the
 * dimensions, measures and relationships of entities in files that
 * TsSmdlLinterSupport.isCurrentFile accepts and requires both expr and type on each. All helpers
 * append to one shared list.
 */
package com.cynerix.treesitter.smdl.linter;

import com.cynerix.treesitter.csl.CslNode;
import com.cynerix.treesitter.lab.linter.TsLinterReport;
import com.cynerix.treesitter.smdl.ontology.OntologySmdlAttribute;

import java.util.ArrayList;
import java.util.List;

import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

/**
 * Reports required fields for SMDL measures, dimensions, relationships, filters, and
 * parameters.
 */
@SuperBuilder(toBuilder = true)
@NoArgsConstructor
public final class TsSmdlLinterRule_RequiredField extends TsSmdlLinterRule {


  @Override
  public List<TsLinterReport> getReports(CslNode node, String src, TsSmdlLintContext context) {
    if (!TsSmdlLinterSupport.isRoot(node, context)) {
      return List.of();
    }

    var reports = new ArrayList<TsLinterReport>();
    reportDomainTemplateParameters(context.sourceModel(), reports);
    reportDomainFilters(context.sourceModel(), reports);

    var project = context.project();
    // Without a project only the source-model checks apply, because the entity members are read
    // from project files and not from the source model.
    if (project == null) {
      return reports;
    }

    for (var file : project.files) {
      if (!TsSmdlLinterSupport.isCurrentFile(file, context)) {
        continue;
      }
      for (var entity : file.entities) {
        for (var dimension : entity.dimensions) {
          // Each member is checked for both fields, so a member missing both gets two reports,
          // each anchored on the member's node.
          reportMissing(dimension.attributes, dimension.node, "dimension", List.of("expr", "type"),
              reports);
        }
        for (var measure : entity.measures) {
          reportMissing(measure.attributes, measure.node, "measure", List.of("expr", "type"),
              reports);
        }
        for (var relationship : entity.relationships) {
          reportMissing(relationship.attributes, relationship.node, "relationship",
              List.of("expr", "type"), reports);
        }
      }
    }
    return reports;
  }

  private void reportDomainTemplateParameters(TsSmdlSourceModel model,
                                              List<TsLinterReport> reports) {
    for (var template : model.topLevelBlocks()) {
      if (!"domain_template".equals(template.type())) {
        continue;
      }
      for (var child : template.nestedBlocks()) {
        if (!"parameter".equals(child.type())) {
          continue;
        }
        // Only the attribute name is looked at, so a type attribute with any value, even a
        // non-string one, satisfies this check.
        if (child.attributes().stream().noneMatch(attr -> "type".equals(attr.name()))) {
          reports.add(new TsLinterReport(
              this,
              "Missing required field: type (domain_template.parameter)",
              child.nameNodeOrBlock(),
              null));
        }
      }
    }
  }

  private void reportDomainFilters(TsSmdlSourceModel model, List<TsLinterReport> reports) {
    for (var parent : model.topLevelBlocks()) {
      if (!"domain".equals(parent.type()) && !"domain_template".equals(parent.type())) {
        continue;
      }
      for (var child : parent.nestedBlocks()) {
        if (!"filter".equals(child.type())) {
          continue;
        }
        // The message reads "(domain.filter)" for filters under both domain and domain_template
        // parents.
        if (child.attributes().stream().noneMatch(attr -> "expr".equals(attr.name()))) {
          reports.add(new TsLinterReport(
              this,
              "Missing required field: expr (domain.filter)",
              child.nameNodeOrBlock(),
              null));
        }
      }
    }
  }

  private void reportMissing(List<OntologySmdlAttribute> attributes,
                             CslNode node,
                             String owner,
                             List<String> requiredFields,
                             List<TsLinterReport> reports) {
    // Fields are checked in list order with one report each. For example, a measure holding only
    // expr yields exactly one report, "Missing required field: type (measure)".
    for (var field : requiredFields) {
      if (!TsSmdlLinterSupport.hasAttribute(attributes, field)) {
        reports.add(new TsLinterReport(
            this,
            "Missing required field: " + field + " (" + owner + ")",
            node,
            null));
      }
    }
  }

}
