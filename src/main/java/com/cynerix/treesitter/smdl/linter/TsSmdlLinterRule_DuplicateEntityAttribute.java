/*
 * Runs once per lint, at the root node, and only when a project is present. For each entity of
 * each project file counted as current, it walks the entity's attribute items and reports a name
 * reused under a different kind.
 */
package com.cynerix.treesitter.smdl.linter;

import com.cynerix.treesitter.csl.CslNode;
import com.cynerix.treesitter.lab.linter.TsLinterReport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import lombok.experimental.SuperBuilder;

/**
 * Reports a dimension, measure or relationship whose name an attribute of another kind in the same
 * entity already has. Repeats within one kind are TsSmdlLinterRule_DuplicateNestedDeclaration's.
 */
@SuperBuilder(toBuilder = true)
public final class TsSmdlLinterRule_DuplicateEntityAttribute extends TsSmdlLinterRule {

    public TsSmdlLinterRule_DuplicateEntityAttribute() {
    }

    @Override
    public List<TsLinterReport> getReports(final CslNode node, final String src, final TsSmdlLintContext context) {
        // Without a project there are no entities to compare, so a file linted alone gets no
        // reports from this rule.
        if (!TsSmdlLinterSupport.isRoot(node, context) || context.project() == null) {
            return List.of();
        }

        final var reports = new ArrayList<TsLinterReport>();
        for (final var file : context.project().files) {
            if (!TsSmdlLinterSupport.isCurrentFile(file, context)) {
                continue;
            }
            for (final var entity : file.entities) {
                // The kind that first used each name; a later item of another kind is the duplicate.
                final var firstKind = new HashMap<String, String>();
                for (final var item : TsSmdlLinterSupport.entityAttributeItems(entity)) {
                    // An item without a name cannot collide with another.
                    if (item.name() == null) {
                        continue;
                    }
                    // putIfAbsent returns the earlier kind, or null for a new name. Example:
                    // dimension amount, then measure amount, reports the measure as "(measure and
                    // dimension)". A second dimension amount is not reported here.
                    final var kind = firstKind.putIfAbsent(item.name(), item.type());
                    if (kind != null && !kind.equals(item.type())) {
                        reports.add(new TsLinterReport(this,
                            "Duplicate entity attribute: " + item.name() + " (" + item.type() + " and " + kind + ")",
                            item.node(),
                            null));
                    }
                }
            }
        }
        return reports;
    }
}
