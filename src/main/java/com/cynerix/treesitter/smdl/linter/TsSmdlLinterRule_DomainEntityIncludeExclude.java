/*
 * Lint rule that flags entity blocks nested directly in a top-level domain or domain_template
 * block when they carry both an include and an exclude attribute. getReports works only on the
 * root node, walking the source model from the context rather than the node it is given.
 * definesBothIncludeAndExclude scans one entity's attributes.
 */
package com.cynerix.treesitter.smdl.linter;

import com.cynerix.treesitter.csl.CslNode;
import com.cynerix.treesitter.lab.linter.TsLinterReport;

import java.util.ArrayList;
import java.util.List;

import lombok.experimental.SuperBuilder;

@SuperBuilder(toBuilder = true)
public final class TsSmdlLinterRule_DomainEntityIncludeExclude extends TsSmdlLinterRule {

        public TsSmdlLinterRule_DomainEntityIncludeExclude() {
        }

        @Override
        public List<TsLinterReport> getReports(
                final CslNode node,
                final String src,
                final TsSmdlLintContext context) {

            // Only the root call produces reports, and the whole model is scanned from there.
            if (!TsSmdlLinterSupport.isRoot(node, context)) {
                return List.of();
            }

            final var reports = new ArrayList<TsLinterReport>();
            for (final var parent : context.sourceModel().topLevelBlocks()) {
                if (!"domain".equals(parent.type()) && !"domain_template".equals(parent.type())) {
                    continue;
                }

                for (final var nested : parent.nestedBlocks()) {
                    if ("entity".equals(nested.type()) && definesBothIncludeAndExclude(nested)) {
                        reports.add(new TsLinterReport(
                                this,
                                "Domain entity cannot define both 'include' and 'exclude'",
                                nested.nameNodeOrBlock(),
                                null));
                    }
                }
            }
            return reports;


        }

        private static boolean definesBothIncludeAndExclude(
                final TsSmdlSourceModel.Block entity) {
            boolean include = false;
            boolean exclude = false;
            // The whole list is scanned without stopping early. Repeated include or exclude
            // attributes still count once, so an entity gets at most one report.
            for (final var attribute : entity.attributes()) {
                include |= "include".equals(attribute.name());
                exclude |= "exclude".equals(attribute.name());
            }
            return include && exclude;
        }

}
