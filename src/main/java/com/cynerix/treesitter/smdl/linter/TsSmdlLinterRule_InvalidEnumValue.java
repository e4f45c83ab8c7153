/*
 * Reports attributes in SMDL blocks whose values fall outside the allowed sets in SmdlSchema.
 * Entity members are checked by reportInvalidValue: a dimension's type, a measure's type and
 * aggregation_type, and a relationship's type. Parameters inside a domain_template have their type
 * checked separately. The work runs once, from the root node, over the source model's top-level
 * blocks. Each report points at the attribute's value node, or at its name node when no value node
 * exists.
 */
package com.cynerix.treesitter.smdl.linter;

import com.cynerix.treesitter.csl.CslNode;
import com.cynerix.treesitter.lab.linter.TsLinterReport;
import com.cynerix.treesitter.smdl.SmdlSchema;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import lombok.experimental.SuperBuilder;

@SuperBuilder(toBuilder = true)
public final class TsSmdlLinterRule_InvalidEnumValue extends TsSmdlLinterRule {
    public TsSmdlLinterRule_InvalidEnumValue() {
    }

    @Override
    public List<TsLinterReport> getReports(final CslNode node, final String src, final TsSmdlLintContext context) {
        // Only the root triggers the scan, because the source model already covers the whole file.
        if (!TsSmdlLinterSupport.isRoot(node, context)) {
            return List.of();
        }

        final var reports = new ArrayList<TsLinterReport>();

        // Only blocks nested directly under a top-level entity or domain_template are checked;
        // other top-level kinds are ignored.
        for (final var topLevel : context.sourceModel().topLevelBlocks()) {
            if ("entity".equals(topLevel.type())) {
                for (final var block : topLevel.nestedBlocks()) {
                    if ("dimension".equals(block.type())) {
                        reportInvalidValue(block, "type",
                            SmdlSchema.DIMENSION_TYPE_ENUM, "dimension.type", reports);
                    } else if ("measure".equals(block.type())) {
                        reportInvalidValue(block, "type",
                            SmdlSchema.MEASURE_TYPE_ENUM, "measure.type", reports);
                        reportInvalidValue(block, "aggregation_type",
                            SmdlSchema.MEASURE_AGGREGATION_TYPE_ENUM, "measure.aggregation_type", reports);
                    } else if ("relationship".equals(block.type())) {
                        reportInvalidValue(block, "type",
                            SmdlSchema.RELATIONSHIP_TYPE_ENUM, "relationship.type", reports);
                    }
                }
            } else if ("domain_template".equals(topLevel.type())) {
                reportInvalidParameterTypes(topLevel, reports);
            }
        }

        return reports;
    }

    /**
     * Verifies that domain_template parameter blocks declare a known type.
     */
    private void reportInvalidParameterTypes(
        final TsSmdlSourceModel.Block template,
        final List<TsLinterReport> reports
    ) {
        for (final var nestedBlock : template.nestedBlocks()) {
            if (!"parameter".equals(nestedBlock.type())) {
                continue;
            }

            for (final var attribute : nestedBlock.attributes()) {
                // Only string-valued type attributes are checked; a type given in any other form
                // is skipped here. An empty string is not skipped and is checked against the set.
                if (!"type".equals(attribute.name()) || !attribute.hasStringValue()) {
                    continue;
                }

                if (attribute.value() != null
                    && !SmdlSchema.DOMAIN_TEMPLATE_PARAMETER_TYPE_ENUM.contains(attribute.value())) {
                    // Falling back to the name node keeps a report position even when the value
                    // has no node of its own.
                    final var target = attribute.valueNode() == null
                        ? attribute.nameNode()
                        : attribute.valueNode();
                    reports.add(new TsLinterReport(this,
                        "domain_template '" + template.name()
                            + "' parameter '" + nestedBlock.name()
                            + "': unknown type '" + attribute.value() + "'",
                        target, null));
                }
            }
        }
    }

    private void reportInvalidValue(
        final TsSmdlSourceModel.Block block,
        final String attributeName,
        final Set<String> allowedValues,
        final String label,
        final List<TsLinterReport> reports
    ) {
        for (final var attribute : block.attributes()) {
            // Absent or empty values are skipped, so a missing value is never flagged by this
            // rule. Every attribute with the matching name is checked, so a repeated attribute can
            // yield several reports.
            if (!attributeName.equals(attribute.name()) || attribute.value() == null || attribute.value().isEmpty()) {
                continue;
            }

            // The label names the block kind and attribute, for example
            // "measure.aggregation_type", so the message shows which allowed set was used.
            if (!allowedValues.contains(attribute.value())) {
                final var target = attribute.valueNode() == null ? attribute.nameNode() : attribute.valueNode();
                reports.add(new TsLinterReport(this,
                    "Invalid value for " + label + ": " + attribute.value(), target, null));
            }
        }
    }
}
