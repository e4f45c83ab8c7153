/*
 * Checks that each name listed in a filter's unfiltered attribute matches an entity block declared
 * directly inside the enclosing top-level domain or domain_template. Starting from the root node,
 * getReports collects those entity names for each parent and hands them to reportFilter for every
 * nested block. Values that cannot be read as a well-formed list are skipped, so only proper lists
 * are compared.
 */
package com.cynerix.treesitter.smdl.linter;

import com.cynerix.treesitter.csl.CslNode;
import com.cynerix.treesitter.lab.linter.TsLinterReport;
import com.cynerix.treesitter.smdl.SmdlCstUtils;
import com.cynerix.treesitter.smdl.SmdlListValue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

/**
 * Validates {@code unfiltered} references against entities declared by the owning domain.
 *
 */
@NoArgsConstructor
@SuperBuilder(toBuilder = true)
public final class TsSmdlLinterRule_UnfilteredEntityReference extends TsSmdlLinterRule {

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

      // Entity names are gathered once per parent and shared by all of its filters, and the
      // HashSet gives constant-time lookups.
      Set<String> exposed = new HashSet<>(SmdlCstUtils.directBlockNames(parent.node(), "entity", src));

      for (TsSmdlSourceModel.Block filter : parent.nestedBlocks()) {
        reportFilter(filter, exposed, src, reports);
      }
    }

    return reports;
  }

  private void reportFilter(
      TsSmdlSourceModel.Block filter,
      Set<String> exposed,
      String input,
      List<TsLinterReport> reports) {
    // Nested blocks that are not filters are ignored.
    if (!"filter".equals(filter.type())) {
      return;
    }

    List<TsSmdlSourceModel.Attribute> attributes =
        filter.attributes().stream()
            .filter(attribute -> "unfiltered".equals(attribute.name()))
            .toList();
    // A filter with no unfiltered attribute, several of them, or one with no value is skipped.
    if (attributes.size() != 1 || attributes.getFirst().valueNode() == null) {
      return;
    }

    SmdlListValue value = SmdlListValue.read(attributes.getFirst().valueNode(), input);
    // Unreadable or structurally invalid lists are skipped, so only well-formed lists are matched
    // against entities.
    if (value == null || !value.isStructurallyValid()) {
      return;
    }

    for (SmdlListValue.Item item : value.items()) {
      // The item's decoded text is compared, not its raw source. Each unmatched item gets its own
      // report, e.g. two unknown names give two reports.
      if (!exposed.contains(item.decodedValue())) {
        reports.add(
            new TsLinterReport(
                this,
                "'unfiltered' names '"
                    + item.decodedValue()
                    + "', which this domain does not expose",
                item.node(),
                null));
      }
    }
  }
}
