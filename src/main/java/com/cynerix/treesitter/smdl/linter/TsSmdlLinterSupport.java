/*
 * Static helpers shared by the SMDL lint rules. They test whether a node is the context root and
 * whether an ontology file is the one being linted. They look up attributes by name in ontology
 * attribute lists and in source-model blocks. They flatten an entity's dimensions, measures and
 * relationships into one tagged list or one name set, and they parse bracketed list text. The
 * class keeps no state, and every result is computed from the arguments.
 */
package com.cynerix.treesitter.smdl.linter;

import com.cynerix.treesitter.csl.CslNode;
import com.cynerix.treesitter.csl.CslTextUtils;
import com.cynerix.treesitter.smdl.ontology.OntologySmdlAttribute;
import com.cynerix.treesitter.smdl.ontology.OntologySmdlDimension;
import com.cynerix.treesitter.smdl.ontology.OntologySmdlEntity;
import com.cynerix.treesitter.smdl.ontology.OntologySmdlFile;
import com.cynerix.treesitter.smdl.ontology.OntologySmdlMeasure;
import com.cynerix.treesitter.smdl.ontology.OntologySmdlRelationship;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

final class TsSmdlLinterSupport {
    private TsSmdlLinterSupport() {
    }

    /**
     * Compares by identity, not equals, so only the exact root instance of the context counts.
     */
    static boolean isRoot(CslNode node, TsSmdlLintContext context) {
        return node == context.root();
    }

    /**
     * A null currentFileId means no file filter, so every file counts as current. Otherwise the
     * file's id must equal it, and a file with a null id never matches a non-null current id.
     */
    static boolean isCurrentFile(OntologySmdlFile file, TsSmdlLintContext context) {
        return context.currentFileId() == null
            || Objects.equals(context.currentFileId(), file.id);
    }

    /**
     * Scans the list in order and returns the first attribute with a matching name, so when names
     * repeat the earliest one wins. A null list or no match gives null, and null entries are
     * skipped. A null name throws as soon as a non-null entry is reached, because name.equals is
     * called on it.
     */
    static OntologySmdlAttribute findAttribute(List<OntologySmdlAttribute> attributes, String name) {
        if (attributes == null) {
            return null;
        }

        for (OntologySmdlAttribute attribute : attributes) {
            if (attribute != null && name.equals(attribute.name)) {
                return attribute;
            }
        }

        return null;
    }

    /**
     * Same first-match lookup, but over a source-model block. The block and its attribute list
     * must be non-null, since neither is checked.
     */
    static TsSmdlSourceModel.Attribute findAttribute(TsSmdlSourceModel.Block block, String name) {
        for (var attribute : block.attributes()) {
            if (name.equals(attribute.name())) {
                return attribute;
            }
        }

        return null;
    }

    static boolean hasAttribute(List<OntologySmdlAttribute> attributes, String name) {
        return findAttribute(attributes, name) != null;
    }

    /**
     * All dimensions come first, then measures, then relationships, each in the entity's list
     * order, and the type tag records which kind each item came from. For example, an entity with
     * 2 dimensions and 1 measure gives 3 items tagged dimension, dimension, measure.
     */
    static List<EntityAttributeItem> entityAttributeItems(OntologySmdlEntity entity) {
        var items = new ArrayList<EntityAttributeItem>();
        for (OntologySmdlDimension dimension : entity.dimensions) {
            items.add(new EntityAttributeItem("dimension", dimension.name, dimension.node, dimension.attributes));
        }
        for (OntologySmdlMeasure measure : entity.measures) {
            items.add(new EntityAttributeItem("measure", measure.name, measure.node, measure.attributes));
        }
        for (OntologySmdlRelationship relationship : entity.relationships) {
            items.add(new EntityAttributeItem("relationship", relationship.name, relationship.node, relationship.attributes));
        }
        return items;
    }

    /**
     * Collects names only, into a HashSet. Names repeated across kinds collapse into one entry: a
     * dimension and a measure both named x give a single x. The iteration order of the set is
     * unspecified.
     */
    static Set<String> collectEntityAttributes(OntologySmdlEntity entity) {
        var attributes = new HashSet<String>();
        entity.dimensions.forEach(dimension -> attributes.add(dimension.name));
        entity.measures.forEach(measure -> attributes.add(measure.name));
        entity.relationships.forEach(relationship -> attributes.add(relationship.name));
        return attributes;
    }

    /**
     * Accepts only text that is bracketed after trimming. For example, "[a,b]" has the inner text
     * a,b, which splits on commas into the parts a and b. Each part is trimmed, passed through
     * CslTextUtils.stripQuotes and kept only if the result is not empty. Null input, text without
     * both brackets (such as a,b) and blank brackets (such as "[ ]") all give an empty list.
     */
    static List<String> parseListValues(String value) {
        if (value == null) {
            return List.of();
        }

        var text = value.trim();
        if (!text.startsWith("[") || !text.endsWith("]")) {
            return List.of();
        }

        var inner = text.substring(1, text.length() - 1);
        if (inner.isBlank()) {
            return List.of();
        }

        var result = new ArrayList<String>();
        for (String part : inner.split(",")) {
            var item = CslTextUtils.stripQuotes(part.trim());
            if (!item.isEmpty()) {
                result.add(item);
            }
        }

        return result;
    }

    /**
     * One nested member of an entity, tagged in type as "dimension", "measure" or "relationship".
     * It holds the same attribute list object as the ontology member, not a copy.
     */
    record EntityAttributeItem(String type, String name, CslNode node, List<OntologySmdlAttribute> attributes) {
    }
}
