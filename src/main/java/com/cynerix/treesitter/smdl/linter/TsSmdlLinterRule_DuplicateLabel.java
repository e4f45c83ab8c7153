/*
 * Acts only at the root and only with a project, checking each entity of the files counted as
 * current. Labels are compared within one entity, so two entities may share a label freely.
 */
package com.cynerix.treesitter.smdl.linter;

import com.cynerix.treesitter.csl.CslNode;
import com.cynerix.treesitter.lab.linter.TsLinterReport;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import lombok.experimental.SuperBuilder;

/**
 * Reports a label that another dimension, measure or relationship of the same entity already
 * shows, since users tell an entity's attributes apart by their labels.
 */
@SuperBuilder(toBuilder = true)
public final class TsSmdlLinterRule_DuplicateLabel extends TsSmdlLinterRule {

    public TsSmdlLinterRule_DuplicateLabel() {
    }

    @Override
    public List<TsLinterReport> getReports(final CslNode node, final String src, final TsSmdlLintContext context) {
        if (!TsSmdlLinterSupport.isRoot(node, context) || context.project() == null) {
            return List.of();
        }

        final var reports = new ArrayList<TsLinterReport>();
        for (final var file : context.project().files) {
            if (!TsSmdlLinterSupport.isCurrentFile(file, context)) {
                continue;
            }
            for (final var entity : file.entities) {
                // A fresh set for each entity keeps the labels of different entities apart;
                // matching is exact, case included.
                final var seen = new HashSet<String>();
                for (final var item : TsSmdlLinterSupport.entityAttributeItems(entity)) {
                    // Items without a label attribute, or whose label has no expression value, are
                    // skipped.
                    final var label = TsSmdlLinterSupport.findAttribute(item.attributes(), "label");
                    // The first use of a label is kept; each later one is reported at its value.
                    if (label != null && label.value != null && !seen.add(label.value)) {
                        // The report sits on label.node, the label's expression. Example: two
                        // items labelled Region in entity orders give "Duplicate label: Region
                        // (entity orders)" at the later one.
                        reports.add(new TsLinterReport(this,
                            "Duplicate label: " + label.value + " (entity " + entity.name + ")",
                            label.node,
                            null));
                    }
                }
            }
        }
        return reports;
    }
}
