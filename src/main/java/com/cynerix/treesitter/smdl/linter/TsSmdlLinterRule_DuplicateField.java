/*
 * Lint rule that reports repeated attribute names inside a block. getReports handles only the root
 * node and walks the top-level entity, domain and domain_template blocks. Each such block is
 * checked itself, and reportNested checks its direct nested blocks whose type is in the matching
 * SmdlSchema set. Names are compared per block, so the same field in two different blocks is not a
 * duplicate.
 */
package com.cynerix.treesitter.smdl.linter;

import com.cynerix.treesitter.csl.CslNode;
import com.cynerix.treesitter.lab.linter.TsLinterReport;
import com.cynerix.treesitter.smdl.SmdlSchema;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.experimental.SuperBuilder;

@SuperBuilder(toBuilder = true)
public final class TsSmdlLinterRule_DuplicateField extends TsSmdlLinterRule {

        public TsSmdlLinterRule_DuplicateField() {
        }

        @Override
        public List<TsLinterReport> getReports(
                final CslNode node,
                final String src,
                final TsSmdlLintContext context) {

            if (!TsSmdlLinterSupport.isRoot(node, context)) {
                return List.of();
            }

            final var reports = new ArrayList<TsLinterReport>();
            for (final var block : context.sourceModel().topLevelBlocks()) {
                if ("entity".equals(block.type())) {
                    reportDuplicateFields(block, reports);
                    reportNested(block, SmdlSchema.ENTITY_BLOCKS, reports);
                } else if ("domain".equals(block.type())) {
                    reportDuplicateFields(block, reports);
                    reportNested(block, SmdlSchema.DOMAIN_BLOCKS, reports);
                } else if ("domain_template".equals(block.type())) {
                    reportDuplicateFields(block, reports);
                    reportNested(block, SmdlSchema.DOMAIN_TEMPLATE_BLOCKS, reports);
                }
            }
            return reports;
        }

        private void reportNested(
                final TsSmdlSourceModel.Block parent,
                final Set<String> allowed,
                final List<TsLinterReport> reports) {
            // Nested blocks of other types, and blocks deeper than one level, are not checked.
            for (final var nested : parent.nestedBlocks()) {
                if (allowed.contains(nested.type())) {
                    reportDuplicateFields(nested, reports);
                }
            }
        }

        private void reportDuplicateFields(
                final TsSmdlSourceModel.Block block,
                final List<TsLinterReport> reports) {
            // Set.add returns false on a repeat, so the first occurrence is silent and each later
            // one is reported. Three 'name' attributes give two reports, at the second and third.
            final Set<String> seen = new HashSet<>();
            for (final var attribute : block.attributes()) {
                if (!seen.add(attribute.name())) {
                    reports.add(new TsLinterReport(
                            this,
                            "Duplicate field: " + attribute.name(),
                            attribute.nameNode(),
                            null));
                }
            }
        }

}
