/*
 * Finds SMDL blocks whose type the schema does not allow and reports them. It walks the top-level
 * blocks of the file's source model and picks an allowlist by block type: entity, domain and
 * domain_template blocks have their direct nested blocks checked against SmdlSchema sets. Any
 * other top-level block that has a type is reported as an unknown top-level block. Inside
 * domain_template, parameter blocks get one more pass in which no nested type is allowed.
 */
package com.cynerix.treesitter.smdl.linter;

import com.cynerix.treesitter.csl.CslNode;
import com.cynerix.treesitter.lab.linter.TsLinterReport;
import com.cynerix.treesitter.smdl.SmdlSchema;
import lombok.experimental.SuperBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Reports unknown SMDL block names using source models and the schema allowlists.
 */
@SuperBuilder(toBuilder = true)
public final class TsSmdlLinterRule_UnknownBlock extends TsSmdlLinterRule {
    /**
     * Creates a new TsSmdlLinterRule_UnknownBlock instance.
     */
    public TsSmdlLinterRule_UnknownBlock() {
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public List<TsLinterReport> getReports(CslNode node, String src, TsSmdlLintContext context) {
        // The scan reads the whole source model rather than the given node, so it runs only for
        // the root node and every other node yields an empty list.
        if (!TsSmdlLinterSupport.isRoot(node, context)) {
            return List.of();
        }

        List<TsLinterReport> reports = new ArrayList<>();
        for (TsSmdlSourceModel.Block block : context.sourceModel().topLevelBlocks()) {
            if ("entity".equals(block.type())) {
                reportUnknownNested(block, SmdlSchema.ENTITY_BLOCKS, "entity", reports);
            } else if ("domain".equals(block.type())) {
                reportUnknownNested(block, SmdlSchema.DOMAIN_BLOCKS, "domain", reports);
            } else if ("domain_template".equals(block.type())) {
                reportUnknownNested(block, SmdlSchema.DOMAIN_TEMPLATE_BLOCKS, "domain_template", reports);
                reportUnknownDomainTemplateParameterBlocks(block, reports);
            } else if (block.type() != null) {
                reports.add(new TsLinterReport(this,
                    "Unknown top level block",
                    block.typeNodeOrBlock(),
                    null));
            }
        }
        return reports;
    }

    /**
     * Checks one level only: each direct nested block with a non-null type that is missing from
     * the allowed set adds a report at its type node, such as "Unknown block: foo (entity)".
     */
    private void reportUnknownNested(
        TsSmdlSourceModel.Block parent,
        java.util.Set<String> allowed,
        String owner,
        List<TsLinterReport> reports
    ) {
        for (TsSmdlSourceModel.Block nested : parent.nestedBlocks()) {
            if (nested.type() == null || allowed.contains(nested.type())) {
                continue;
            }
            reports.add(new TsLinterReport(this,
                "Unknown block: " + nested.type() + " (" + owner + ")",
                nested.typeNodeOrBlock(),
                null));
        }
    }

    private void reportUnknownDomainTemplateParameterBlocks(TsSmdlSourceModel.Block template, List<TsLinterReport> reports) {
        for (TsSmdlSourceModel.Block nested : template.nestedBlocks()) {
            if ("parameter".equals(nested.type())) {
                // The empty allowed set means every typed block inside a parameter is reported,
                // for example "Unknown block: x (domain_template.parameter)".
                reportUnknownNested(nested, java.util.Set.of(), "domain_template.parameter", reports);
            }
        }
    }

}
