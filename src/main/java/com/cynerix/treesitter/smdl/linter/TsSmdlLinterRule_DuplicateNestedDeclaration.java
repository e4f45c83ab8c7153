/*
 * Checks one SMDL file for names declared twice inside the same enclosing declaration, and adds
 * one report for each repeat. There are two sources of data. The parsed source model supplies the
 * parameter, entity and filter blocks nested in each domain or domain_template. The project model
 * supplies the dimensions, measures and relationships of the entities in the current file. Both
 * passes share one report list, and the first occurrence of a name is never flagged.
 */
package com.cynerix.treesitter.smdl.linter;

import com.cynerix.treesitter.csl.CslNode;
import com.cynerix.treesitter.lab.linter.TsLinterReport;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import lombok.experimental.SuperBuilder;

@SuperBuilder(toBuilder = true)
public final class TsSmdlLinterRule_DuplicateNestedDeclaration extends TsSmdlLinterRule {
    public TsSmdlLinterRule_DuplicateNestedDeclaration() {
    }

    @Override
    public List<TsLinterReport> getReports(final CslNode node, final String src, final TsSmdlLintContext context) {
        // The checks read whole-file models rather than the given node, so they run only when the
        // node is the root; any other node yields an empty list.
        if (!TsSmdlLinterSupport.isRoot(node, context)) {
            return List.of();
        }

        final var reports = new ArrayList<TsLinterReport>();

        reportLocalNestedDeclarations(context.sourceModel(), reports);

        final var project = context.project();

        // Without a project, only the source-model checks apply; entity members come solely from
        // the project model.
        if (project == null) {
            return reports;
        }

        // The project holds every file, so files other than the one being linted are skipped; this
        // keeps every report inside the current file.
        for (final var file : project.files) {
            if (!TsSmdlLinterSupport.isCurrentFile(file, context)) {
                continue;
            }

            for (final var entity : file.entities) {
                // Each call gets a fresh set, so names are compared only within one entity and one
                // member kind: a dimension and a measure may share a name.
                reportDuplicates(entity.dimensions, d -> d.name, d -> d.node, "Duplicate dimension", reports);
                reportDuplicates(entity.measures, m -> m.name, m -> m.node, "Duplicate measure", reports);
                reportDuplicates(
                    entity.relationships, r -> r.name, r -> r.node, "Duplicate relationship", reports);
            }
        }

        return reports;
    }

    private void reportLocalNestedDeclarations(
        final TsSmdlSourceModel model,
        final List<TsLinterReport> reports
    ) {
        for (final var parent : model.topLevelBlocks()) {
            final var isTemplate = "domain_template".equals(parent.type());
            // Only domain and domain_template top-level blocks are examined, and the three sets
            // below are rebuilt for each parent, so the same filter name in two different domains
            // is not a duplicate.
            if (!isTemplate && !"domain".equals(parent.type())) {
                continue;
            }

            final var seenParameters = new HashSet<String>();
            final var seenEntities = new HashSet<String>();
            final var seenFilters = new HashSet<String>();

            for (final var child : parent.nestedBlocks()) {
                // The first child with a given name is recorded and each later one of the same
                // kind is reported; for example, filters a, b, a produce one report, at the third.
                // Parameter and entity names are tracked only under a domain_template. In a plain
                // domain only filters are checked, and children without a name are skipped.
                if (isTemplate && "parameter".equals(child.type())
                    && child.name() != null && !seenParameters.add(child.name())) {
                    reports.add(new TsLinterReport(this,
                        "Duplicate domain_template parameter '" + child.name() + "'",
                        child.nameNodeOrBlock(), null));
                } else if (isTemplate && "entity".equals(child.type())
                    && child.name() != null && !seenEntities.add(child.name())) {
                    reports.add(new TsLinterReport(this,
                        "Duplicate domain_template entity '" + child.name() + "'",
                        child.nameNodeOrBlock(), null));
                } else if ("filter".equals(child.type())
                    && child.name() != null && !seenFilters.add(child.name())) {
                    // The message wording depends on the parent kind: templates quote the name,
                    // while plain domains use a colon form.
                    reports.add(new TsLinterReport(this,
                        isTemplate
                            ? "Duplicate domain_template filter '" + child.name() + "'"
                            : "Duplicate filter: " + child.name(),
                        child.nameNodeOrBlock(), null));
                }
            }
        }
    }

    private <T> void reportDuplicates(
        final List<T> items,
        final java.util.function.Function<T, String> name,
        final java.util.function.Function<T, CslNode> node,
        final String messagePrefix,
        final List<TsLinterReport> reports
    ) {
        final var seen = new HashSet<String>();

        for (final var item : items) {
            final var itemName = name.apply(item);
            // Unnamed items cannot collide and are neither recorded nor reported.
            if (itemName == null) {
                continue;
            }

            // Set.add returns false for a name already seen, so the second and any later
            // occurrences are each reported at their own node.
            if (!seen.add(itemName)) {
                reports.add(new TsLinterReport(this, messagePrefix + ": " + itemName, node.apply(item), null));
            }
        }
    }
}
