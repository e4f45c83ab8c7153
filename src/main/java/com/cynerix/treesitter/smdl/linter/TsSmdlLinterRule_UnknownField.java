/*
 * Reports attribute names that are not in the SmdlSchema field allowlist for their block. Starting
 * from the top-level blocks of the file's source model, entity, domain and domain_template blocks
 * are checked against their own field sets. Selected direct children are then checked as well:
 * dimension, measure and relationship under entity; entity and filter under domain; parameter,
 * entity and filter under domain_template. Blocks of other types, at either level, are not
 * examined here.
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
 * Reports unknown SMDL field names according to the block type's schema allowlist.
 */
@SuperBuilder(toBuilder = true)
public final class TsSmdlLinterRule_UnknownField extends TsSmdlLinterRule {
    /**
     * Creates a new TsSmdlLinterRule_UnknownField instance.
     */
    public TsSmdlLinterRule_UnknownField() {
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public List<TsLinterReport> getReports(CslNode node, String src, TsSmdlLintContext context) {
        // Only the root node triggers the scan, since it covers the whole file.
        if (!TsSmdlLinterSupport.isRoot(node, context)) {
            return List.of();
        }

        List<TsLinterReport> reports = new ArrayList<>();
        for (TsSmdlSourceModel.Block block : context.sourceModel().topLevelBlocks()) {
            if ("entity".equals(block.type())) {
                reportUnknownFields(block, SmdlSchema.ENTITY_FIELDS, "entity", reports);
                // Children are checked after the parent's own fields, so reports for the parent
                // come first in the list.
                reportEntityChildren(block, reports);
            } else if ("domain".equals(block.type())) {
                reportUnknownFields(block, SmdlSchema.DOMAIN_FIELDS, "domain", reports);
                reportDomainChildren(block, reports);
            } else if ("domain_template".equals(block.type())) {
                reportUnknownFields(block, SmdlSchema.DOMAIN_TEMPLATE_FIELDS, "domain_template", reports);
                reportDomainTemplateChildren(block, reports);
            }
        }
        return reports;
    }

    /**
     * Nested types outside dimension, measure and relationship are passed over here rather than
     * reported.
     */
    private void reportEntityChildren(TsSmdlSourceModel.Block entity, List<TsLinterReport> reports) {
        for (TsSmdlSourceModel.Block nested : entity.nestedBlocks()) {
            if ("dimension".equals(nested.type())) {
                reportUnknownFields(nested, SmdlSchema.DIMENSION_FIELDS, "dimension", reports);
            } else if ("measure".equals(nested.type())) {
                reportUnknownFields(nested, SmdlSchema.MEASURE_FIELDS, "measure", reports);
            } else if ("relationship".equals(nested.type())) {
                reportUnknownFields(nested, SmdlSchema.RELATIONSHIP_FIELDS, "relationship", reports);
            }
        }
    }

    private void reportDomainChildren(TsSmdlSourceModel.Block domain, List<TsLinterReport> reports) {
        for (TsSmdlSourceModel.Block nested : domain.nestedBlocks()) {
            if ("entity".equals(nested.type())) {
                reportUnknownFields(nested, SmdlSchema.DOMAIN_ENTITY_FIELDS, "domain.entity", reports);
            } else if ("filter".equals(nested.type())) {
                reportUnknownFields(nested, SmdlSchema.DOMAIN_FILTER_FIELDS, "domain.filter", reports);
            }
        }
    }

    private void reportDomainTemplateChildren(TsSmdlSourceModel.Block template, List<TsLinterReport> reports) {
        for (TsSmdlSourceModel.Block nested : template.nestedBlocks()) {
            if ("parameter".equals(nested.type())) {
                reportUnknownFields(nested, SmdlSchema.DOMAIN_TEMPLATE_PARAMETER_FIELDS, "domain_template.parameter", reports);
            } else if ("entity".equals(nested.type())) {
                // Entity and filter blocks inside a template reuse the domain field sets and the
                // "domain.entity" and "domain.filter" labels, so their messages read the same as
                // those from a domain.
                reportUnknownFields(nested, SmdlSchema.DOMAIN_ENTITY_FIELDS, "domain.entity", reports);
            } else if ("filter".equals(nested.type())) {
                reportUnknownFields(nested, SmdlSchema.DOMAIN_FILTER_FIELDS, "domain.filter", reports);
            }
        }
    }

    /**
     * Each attribute whose name is not in the allowed set adds one report at its name node. A name
     * repeated in one block is reported each time it appears.
     */
    private void reportUnknownFields(
        TsSmdlSourceModel.Block block,
        Set<String> allowed,
        String owner,
        List<TsLinterReport> reports
    ) {
        for (TsSmdlSourceModel.Attribute attribute : block.attributes()) {
            // For example, an attribute named colour in a dimension block yields "Unknown field:
            // colour (dimension)" if DIMENSION_FIELDS lacks it.
            if (!allowed.contains(attribute.name())) {
                reports.add(new TsLinterReport(this,
                    "Unknown field: " + attribute.name() + " (" + owner + ")",
                    attribute.nameNode(),
                    null));
            }
        }
    }
}
