/*
 * Lint rule that keeps a domain's values and template attributes consistent with its body. For
 * each named top-level domain, getReports sends domains without a template to
 * reportValuesWithoutTemplate, which flags a values attribute. Domains with a template go to
 * reportTemplatedDomainBlocks, which flags nested entity and filter blocks. Work happens only on
 * the root node call, using the context's source model and project.
 */
package com.cynerix.treesitter.smdl.linter;

import com.cynerix.treesitter.csl.CslNode;
import com.cynerix.treesitter.lab.linter.TsLinterReport;
import com.cynerix.treesitter.smdl.SmdlDomainTemplateResolver;

import java.util.ArrayList;
import java.util.List;

import lombok.experimental.SuperBuilder;

@SuperBuilder(toBuilder = true)
public final class TsSmdlLinterRule_DomainTemplateMode extends TsSmdlLinterRule {

        public TsSmdlLinterRule_DomainTemplateMode() {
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
            for (final var domain : context.sourceModel().topLevelBlocks()) {
                // Unnamed domains are skipped entirely, so neither check applies to them.
                if (!"domain".equals(domain.type()) || domain.name() == null) {
                    continue;
                }
                final var template = TsSmdlLinterSupport.findAttribute(domain, "template");
                if (template == null) {
                    reportValuesWithoutTemplate(domain, reports);
                    continue;
                }
                reportTemplatedDomainBlocks(domain, template, context, reports);
            }
            return reports;
        }

        private void reportValuesWithoutTemplate(
                final TsSmdlSourceModel.Block domain,
                final List<TsLinterReport> reports) {
            // The report points at the attribute name, not its value.
            final var values = TsSmdlLinterSupport.findAttribute(domain, "values");
            if (values != null) {
                reports.add(new TsLinterReport(
                        this,
                        "domain '" + domain.name() + "' defines values but does not reference a template",
                        values.nameNode(),
                        null));
            }
        }

        private void reportTemplatedDomainBlocks(
                final TsSmdlSourceModel.Block domain,
                final TsSmdlSourceModel.Attribute template,
                final TsSmdlLintContext context,
                final List<TsLinterReport> reports) {
            // A template value that is not a string, or that resolves to zero or several
            // candidates, produces no report here. Nested blocks are flagged only once the
            // template is known unambiguously.
            if (template.valueNode() == null || !template.hasStringValue()) {
                return;
            }
            final var templateCandidates = SmdlDomainTemplateResolver.findCandidates(
                    context.project(),
                    template.value());
            if (templateCandidates.size() != 1) {
                return;
            }

            // Only direct children are checked, and each entity or filter block gets its own
            // report. For example, two entities and one filter give three reports.
            for (final var nested : domain.nestedBlocks()) {
                if ("entity".equals(nested.type()) || "filter".equals(nested.type())) {
                    reports.add(new TsLinterReport(
                            this,
                            "domain '" + domain.name() + "' uses template '"
                                    + template.value()
                                    + "', so it cannot define entity or filter blocks",
                            nested.nameNodeOrBlock(),
                            null));
                }
            }
        }

}
