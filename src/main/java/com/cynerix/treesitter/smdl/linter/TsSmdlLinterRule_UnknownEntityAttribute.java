/*
 * Checks the include and exclude values on entity references in the current file's domains and
 * domain templates against the attributes of the referenced entity. It first maps each entity name
 * across all project files to its attribute names using
 * TsSmdlLinterSupport.collectEntityAttributes. Then, for the current file only, it walks each
 * domain and template reference and parses each filter value into a list. Each listed value that
 * is not a known attribute adds a report.
 */
package com.cynerix.treesitter.smdl.linter;

import com.cynerix.treesitter.csl.CslNode;
import com.cynerix.treesitter.lab.linter.TsLinterReport;
import com.cynerix.treesitter.smdl.ontology.OntologySmdlAttribute;
import com.cynerix.treesitter.smdl.ontology.OntologySmdlDomain;
import com.cynerix.treesitter.smdl.ontology.OntologySmdlDomainEntity;
import com.cynerix.treesitter.smdl.ontology.OntologySmdlDomainTemplate;
import com.cynerix.treesitter.smdl.ontology.OntologySmdlEntity;
import com.cynerix.treesitter.smdl.ontology.OntologySmdlFile;
import com.cynerix.treesitter.smdl.ontology.OntologySmdlProject;
import lombok.experimental.SuperBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reports entity include/exclude values that do not match known entity attributes.
 */
@SuperBuilder(toBuilder = true)
public final class TsSmdlLinterRule_UnknownEntityAttribute extends TsSmdlLinterRule {
    /**
     * Creates a new TsSmdlLinterRule_UnknownEntityAttribute instance.
     */
    public TsSmdlLinterRule_UnknownEntityAttribute() {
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

        // The map spans every project file, so a reference to an entity defined in another file
        // still resolves. If two entities share a name, the later one in file order replaces the
        // earlier.
        Map<String, Set<String>> attributesByEntity = new HashMap<>();
        for (OntologySmdlFile file : project.files) {
            for (OntologySmdlEntity entity : file.entities) {
                attributesByEntity.put(entity.name, TsSmdlLinterSupport.collectEntityAttributes(entity));
            }
        }

        List<TsLinterReport> reports = new ArrayList<>();
        for (OntologySmdlFile file : project.files) {
            // Reports are limited to the file being linted, while lookups use the whole project.
            if (!TsSmdlLinterSupport.isCurrentFile(file, context)) {
                continue;
            }

            for (OntologySmdlDomain domain : file.domains) {
                reportUnknownReferences(domain.entities, attributesByEntity, reports);
            }
            for (OntologySmdlDomainTemplate template : file.domainTemplates) {
                reportUnknownReferences(template.entities, attributesByEntity, reports);
            }
        }
        return reports;
    }

    private void reportUnknownReferences(
        List<OntologySmdlDomainEntity> entityReferences,
        Map<String, Set<String>> attributesByEntity,
        List<TsLinterReport> reports
    ) {
        // A reference to an entity missing from the map gets an empty set, which the next overload
        // treats as "nothing to check".
        for (OntologySmdlDomainEntity entityReference : entityReferences) {
            Set<String> attributes = attributesByEntity.getOrDefault(entityReference.name, Set.of());
            reportUnknownReferences(entityReference, attributes, reports);
        }
    }

    private void reportUnknownReferences(
        OntologySmdlDomainEntity entityReference,
        Set<String> attributes,
        List<TsLinterReport> reports
    ) {
        // An empty attribute set covers both an unknown entity and an entity with no attributes.
        // Both are skipped instead of having every listed value reported.
        if (attributes.isEmpty()) {
            return;
        }

        for (OntologySmdlAttribute attribute : entityReference.attributes) {
            reportUnknownValues(attribute, entityReference.node, attributes, reports);
        }
    }

    /**
     * Each parsed value missing from the entity's attributes adds its own report. If the values
     * are id and name and the entity only has id, exactly one report, "Unknown entity attribute:
     * name", is added.
     */
    private void reportUnknownValues(
        OntologySmdlAttribute attribute,
        CslNode fallbackNode,
        Set<String> attributes,
        List<TsLinterReport> reports
    ) {
        if (!isEntityAttributeFilter(attribute)) {
            return;
        }

        for (String value : TsSmdlLinterSupport.parseListValues(attribute.value)) {
            if (!attributes.contains(value)) {
                // An attribute without a node falls back to the entity reference's node, so the
                // report still has a location.
                CslNode target = attribute.node == null ? fallbackNode : attribute.node;
                reports.add(new TsLinterReport(this, "Unknown entity attribute: " + value, target, null));
            }
        }
    }

    /**
     * Only include and exclude hold attribute names, so any other attribute on a reference is left
     * unchecked.
     */
    private static boolean isEntityAttributeFilter(OntologySmdlAttribute attribute) {
        return "include".equals(attribute.name) || "exclude".equals(attribute.name);
    }

}
