/*
 * Checks a domain block's values against the parameters of the single domain template it names.
 * validate resolves the template attribute through SmdlDomainTemplateResolver and reads the
 * optional values object, returning Result.unavailable() if either cannot be used. It then
 * collects three kinds of ContractIssue: parameters with no value, values with no parameter, and
 * values whose type differs from the parameter's declared type. The declared type is converted by
 * expectedType before the comparison.
 */
package com.cynerix.treesitter.smdl.linter;

import com.cynerix.treesitter.csl.CslNode;
import com.cynerix.treesitter.smdl.SmdlDomainTemplateResolver;
import com.cynerix.treesitter.smdl.SmdlObjectValue;
import com.cynerix.treesitter.smdl.ontology.OntologySmdlAttribute;
import com.cynerix.treesitter.smdl.ontology.OntologySmdlDomainTemplate;
import com.cynerix.treesitter.smdl.ontology.OntologySmdlParameter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class SmdlTemplateValuesValidation {
        private SmdlTemplateValuesValidation() {
            // Utility class.
        }


        /**
         * canResolvePlaceholders in the returned Result is true only when the template resolved
         * and no issue was found. Problems come back as ContractIssue messages with nodes, not as
         * reports, so the caller decides how to present them.
         */
        static Result validate(
                final TsSmdlSourceModel.Block domain,
                final TsSmdlLintContext context) {
            final var templateAttribute = TsSmdlLinterSupport.findAttribute(domain, "template");
            if (templateAttribute == null
                    || templateAttribute.valueNode() == null
                    || !templateAttribute.hasStringValue()) {
                return Result.unavailable();
            }

            final var candidates = SmdlDomainTemplateResolver.findCandidates(
                    context.project(),
                    templateAttribute.value());
            // Zero or several candidates give no unique template, so nothing is checked rather
            // than guessing which one applies.
            if (candidates.size() != 1) {
                return Result.unavailable();
            }
            final var template = candidates.get(0);

            final var valuesAttribute = TsSmdlLinterSupport.findAttribute(domain, "values");
            final List<SmdlObjectValue.Entry> values;
            // A missing values attribute counts as an empty set, so every named template parameter
            // is then reported as missing.
            if (valuesAttribute == null) {
                values = List.of();
            } else if (valuesAttribute.valueNode() == null
                    || valuesAttribute.objectValue() == null
                    || !valuesAttribute.objectValue().isStructurallyValid()) {
                return Result.unavailable();
            } else {
                values = valuesAttribute.objectValue().entries();
            }

            // Parameters without a name are skipped, and for a repeated name the first declaration
            // wins because of putIfAbsent.
            final Map<String, OntologySmdlParameter> parameters = new LinkedHashMap<>();
            template.parameters.stream()
                    .filter(parameter -> parameter.name != null)
                    .forEach(parameter -> parameters.putIfAbsent(parameter.name, parameter));
            final Map<String, SmdlObjectValue.Entry> valuesByKey = new LinkedHashMap<>();
            // On duplicate keys the later entry replaces the earlier one here, but the loop
            // further down walks the list, so each copy is still checked.
            for (final var value : values) {
                valuesByKey.put(value.key(), value);
            }

            final var issues = new ArrayList<ContractIssue>();
            // Every named parameter is treated as required. The issue points at the template value
            // because the missing entry has no node of its own.
            for (final var parameter : parameters.values()) {
                if (!valuesByKey.containsKey(parameter.name)) {
                    issues.add(new ContractIssue(
                            "domain '" + domain.name() + "' uses template '" + templateAttribute.value()
                                    + "' but does not supply required value '" + parameter.name + "'",
                            templateAttribute.valueNode()));
                }
            }

            for (final var value : values) {
                final var parameter = parameters.get(value.key());
                if (parameter == null) {
                    issues.add(new ContractIssue(
                            "domain '" + domain.name() + "' supplies unknown value '" + value.key()
                                    + "' for template '" + templateAttribute.value() + "'",
                            value.keyNode()));
                    continue;
                }

                // Parameter types other than text, number and bool give null and skip the check.
                // For example, a text parameter whose entry has valueType NUMBER yields one issue
                // at that value.
                final var expectedType = expectedType(parameter);
                if (expectedType != null && expectedType != value.valueType()) {
                    // This is non-null here, because expectedType returns a type only after
                    // finding this attribute with a value.
                    final OntologySmdlAttribute type = TsSmdlLinterSupport.findAttribute(parameter.attributes, "type");
                    issues.add(new ContractIssue(
                            "domain '" + domain.name() + "' value '" + value.key()
                                    + "' must match template parameter type '" + type.value + "'",
                            value.valueNode()));
                }
            }

            return new Result(issues.isEmpty(), templateAttribute, template, valuesByKey, issues);
        }


        /**
         * Null means the type attribute or its value is absent, or names a kind outside the three
         * checked ones. Callers then skip the comparison.
         */
        private static SmdlObjectValue.ValueType expectedType(final OntologySmdlParameter parameter) {
            final OntologySmdlAttribute type = TsSmdlLinterSupport.findAttribute(parameter.attributes, "type");
            if (type == null || type.value == null) {
                return null;
            }
            return switch (type.value) {
                case "text" -> SmdlObjectValue.ValueType.STRING;
                case "number" -> SmdlObjectValue.ValueType.NUMBER;
                case "bool" -> SmdlObjectValue.ValueType.BOOLEAN;
                default -> null;
            };
        }

        record ContractIssue(String message, CslNode node) {}

        record Result(
                boolean canResolvePlaceholders,
                TsSmdlSourceModel.Attribute templateAttribute,
                OntologySmdlDomainTemplate template,
                Map<String, SmdlObjectValue.Entry> entriesByName,
                List<ContractIssue> issues) {

            /**
             * The map and list are copied into unmodifiable ones, so later changes to the caller's
             * collections do not reach the result.
             */
            Result {
                entriesByName = Map.copyOf(entriesByName);
                issues = List.copyOf(issues);
            }

            /**
             * Used for every early exit in validate: no template, no entries, no issues, and
             * canResolvePlaceholders false.
             */
            static Result unavailable() {
                return new Result(false, null, null, Map.of(), List.of());
            }
        }
    }
