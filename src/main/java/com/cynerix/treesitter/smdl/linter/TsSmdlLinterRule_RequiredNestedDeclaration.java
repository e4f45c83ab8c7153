/*
 * Flags each top-level domain_template block that has no nested block of type entity, anchoring
 * the report at block.nameNodeOrBlock(). It runs after the same root check the other SMDL rules
 * use.
 */
package com.cynerix.treesitter.smdl.linter;

import com.cynerix.treesitter.csl.CslNode;
import com.cynerix.treesitter.lab.linter.TsLinterReport;

import java.util.ArrayList;
import java.util.List;

import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

/**
 * Reports {@code domain_template} blocks that do not list any nested {@code entity} declaration.
 */
@SuperBuilder(toBuilder = true)
@NoArgsConstructor
public final class TsSmdlLinterRule_RequiredNestedDeclaration extends TsSmdlLinterRule {


  @Override
  public List<TsLinterReport> getReports(CslNode node, String src, TsSmdlLintContext context) {
    if (!TsSmdlLinterSupport.isRoot(node, context)) {
      return List.of();
    }
    var reports = new ArrayList<TsLinterReport>();
    for (var block : context.sourceModel().topLevelBlocks()) {
      // A template with any entity block passes, whatever else it nests or lacks. A template with
      // a null name is still reported, and Java concatenates its name as the text "null".
      if ("domain_template".equals(block.type()) && !hasEntity(block)) {
        reports.add(new TsLinterReport(
            this,
            "domain_template '" + block.name() + "' must list at least one entity",
            block.nameNodeOrBlock(),
            null));
      }
    }
    return reports;
  }

  private boolean hasEntity(TsSmdlSourceModel.Block block) {
    return block.nestedBlocks().stream().anyMatch(child -> "entity".equals(child.type()));
  }

}
