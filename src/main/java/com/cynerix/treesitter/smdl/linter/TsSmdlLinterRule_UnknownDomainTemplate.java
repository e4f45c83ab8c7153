/*
 * Reports top-level domains whose string template attribute names a domain template that
 * SmdlDomainTemplateResolver cannot find in the project. Each domain found this way adds one
 * report, placed on the template value, and the rule reports nothing when the context has no
 * project.
 */
package com.cynerix.treesitter.smdl.linter;

import com.cynerix.treesitter.csl.CslNode;
import com.cynerix.treesitter.lab.linter.TsLinterReport;
import com.cynerix.treesitter.smdl.SmdlDomainTemplateResolver;
import lombok.experimental.SuperBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Reports domains that reference a domain template that cannot be resolved.
 */
@SuperBuilder(toBuilder = true)
public final class TsSmdlLinterRule_UnknownDomainTemplate extends TsSmdlLinterRule {
    /**
     * Creates a new TsSmdlLinterRule_UnknownDomainTemplate instance.
     */
    public TsSmdlLinterRule_UnknownDomainTemplate() {
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public List<TsLinterReport> getReports(CslNode node, String src, TsSmdlLintContext context) {
        // The resolver searches the project, so with no project there is nothing to check against.
        // As with the other rules, only the root node triggers the file-wide scan.
        if (!TsSmdlLinterSupport.isRoot(node, context) || context.project() == null) {
            return List.of();
        }

        List<TsLinterReport> reports = new ArrayList<>();
        for (TsSmdlSourceModel.Block domain : context.sourceModel().topLevelBlocks()) {
            // Unnamed domains are skipped, since the domain name appears in the message.
            if (!"domain".equals(domain.type()) || domain.name() == null) {
                continue;
            }

            TsSmdlSourceModel.Attribute template = TsSmdlLinterSupport.findAttribute(domain, "template");
            // Only a present, string-valued template with a value node can be looked up by name
            // and given a report location.
            if (template == null || template.valueNode() == null || !template.hasStringValue()) {
                continue;
            }

            // An empty candidate list means no match, for example "domain 'sales' references
            // unknown domain_template 'x'".
            if (SmdlDomainTemplateResolver.findCandidates(context.project(), template.value()).isEmpty()) {
                reports.add(new TsLinterReport(this,
                    "domain '" + domain.name() + "' references unknown domain_template '" + template.value() + "'",
                    template.valueNode(),
                    null));
            }
        }
        return reports;
    }

}
