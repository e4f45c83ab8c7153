/*
 * Checks each top-level entity block of this file's source model, once per lint at the root node,
 * and needs no project. It counts the kinds of source present and reports none, more than one, or
 * half of the CSL pair. A schema_name without table_name is reported separately.
 */
package com.cynerix.treesitter.smdl.linter;

import com.cynerix.treesitter.csl.CslNode;
import com.cynerix.treesitter.lab.linter.TsLinterReport;

import java.util.ArrayList;
import java.util.List;

import lombok.experimental.SuperBuilder;

/**
 * An entity reads its rows from exactly one source: a table (table_name, with an optional
 * schema_name), a query, or a CSL block (csl_package with csl_block).
 */
@SuperBuilder(toBuilder = true)
public final class TsSmdlLinterRule_EntitySource extends TsSmdlLinterRule {

    public TsSmdlLinterRule_EntitySource() {
    }

    @Override
    public List<TsLinterReport> getReports(final CslNode node, final String src, final TsSmdlLintContext context) {
        if (!TsSmdlLinterSupport.isRoot(node, context)) {
            return List.of();
        }

        final var reports = new ArrayList<TsLinterReport>();
        for (final var entity : context.sourceModel().topLevelBlocks()) {
            if (!"entity".equals(entity.type())) {
                continue;
            }
            // Only the presence of each attribute counts; values are not inspected.
            final var table = TsSmdlLinterSupport.findAttribute(entity, "table_name") != null;
            final var query = TsSmdlLinterSupport.findAttribute(entity, "query") != null;
            final var cslPackage = TsSmdlLinterSupport.findAttribute(entity, "csl_package") != null;
            final var cslBlock = TsSmdlLinterSupport.findAttribute(entity, "csl_block") != null;
            // csl_package and csl_block together count as one source, so setting both still gives
            // 1, while table_name plus query gives 2.
            final var sources = (table ? 1 : 0) + (query ? 1 : 0) + (cslPackage || cslBlock ? 1 : 0);

            if (sources == 0) {
                report(entity, "has no source: set table_name, query or csl_package with csl_block", reports);
            } else if (sources > 1) {
                report(entity, "has more than one source: use only one of table_name, query or csl_package", reports);
            } else if (cslPackage != cslBlock) {
                report(entity, cslPackage ? "sets csl_package without csl_block" : "sets csl_block without csl_package",
                    reports);
            }
            // Checked apart from the source count, so one entity can get two reports. Example:
            // schema_name alone gives both "has no source" and this report.
            if (!table && TsSmdlLinterSupport.findAttribute(entity, "schema_name") != null) {
                report(entity, "sets schema_name without table_name", reports);
            }
        }
        return reports;
    }

    /**
     * Quotes the entity's name when it has one, as in "Entity 'orders' has no source: …", and
     * anchors the report at nameNodeOrBlock.
     */
    private void report(final TsSmdlSourceModel.Block entity, final String problem, final List<TsLinterReport> reports) {
        reports.add(new TsLinterReport(this,
            "Entity " + (entity.name() == null ? "" : "'" + entity.name() + "' ") + problem,
            entity.nameNodeOrBlock(),
            null));
    }
}
