/*
 * Reports entity blocks nested directly in top-level domain or domain_template blocks whose name
 * is not the name of any entity in the project. It builds the set of project entity names once,
 * then checks each named entity reference against it. It needs the root node and a project, and
 * returns no reports otherwise.
 */
package com.cynerix.treesitter.smdl.linter;

import com.cynerix.treesitter.csl.CslNode;
import com.cynerix.treesitter.lab.linter.TsLinterReport;
import com.cynerix.treesitter.smdl.ontology.OntologySmdlProject;
import lombok.experimental.SuperBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Reports entity references in domains and domain templates that name no known entity of the project.
 */
@SuperBuilder(toBuilder = true)
public final class TsSmdlLinterRule_UnknownEntity extends TsSmdlLinterRule {
    /**
     * Creates a new TsSmdlLinterRule_UnknownEntity instance.
     */
    public TsSmdlLinterRule_UnknownEntity() {
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public List<TsLinterReport> getReports(CslNode node, String src, TsSmdlLintContext context) {
        if (!TsSmdlLinterSupport.isRoot(node, context)) {
            return List.of();
        }

        OntologySmdlProject project = context.project();
        if (project == null) {
            return List.of();
        }

        // A set gives constant-time lookups while checking every reference; duplicate entity names
        // collapse into one entry.
        Set<String> entityNames = project.allEntities()
            .map(entity -> entity.name)
            .collect(Collectors.toSet());
        List<TsLinterReport> reports = new ArrayList<>();
        for (TsSmdlSourceModel.Block parent : context.sourceModel().topLevelBlocks()) {
            // Top-level entity definitions are not references, so only domain and domain_template
            // parents are scanned.
            if (!"domain".equals(parent.type()) && !"domain_template".equals(parent.type())) {
                continue;
            }

            for (TsSmdlSourceModel.Block nested : parent.nestedBlocks()) {
                // References without a name are skipped, and only direct children are looked at.
                // The report goes on the name node, or on the block when nameNodeOrBlock falls
                // back to it.
                if ("entity".equals(nested.type())
                    && nested.name() != null
                    && !entityNames.contains(nested.name())) {
                    reports.add(new TsLinterReport(this,
                        "Unknown entity: " + nested.name(),
                        nested.nameNodeOrBlock(),
                        null));
                }
            }
        }
        return reports;
    }

}
