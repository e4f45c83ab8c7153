/*
 * Turns names from the ontology project into completion items and decides how to quote them around
 * the cursor. Every name lookup returns an empty list when the project is null. The item builders
 * pass the possibly quoted text first and the raw value second to AcslCompletionItem. sort
 * reorders the caller's list in place by label.
 */
package com.cynerix.treesitter.smdl.autocomplete;

import com.cynerix.treesitter.csl.CslNode;
import com.cynerix.treesitter.csl.CslTextUtils;
import com.cynerix.treesitter.lab.autocomplete.AcslCompletionItem;
import com.cynerix.treesitter.lab.autocomplete.TreeNavigator;
import com.cynerix.treesitter.smdl.SmdlCstUtils;
import com.cynerix.treesitter.smdl.ontology.OntologySmdlProject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public final class TsSmdlCompletionItems {
    private TsSmdlCompletionItems() {}

    /**
     * The set is copied into a list, so items follow the set's iteration order.
     */
    static List<AcslCompletionItem> toItems(Set<String> values, AcslCompletionItem.Kind kind,
                                            boolean quote, TsSmdlCompletionContext context) {
        return toItems(new ArrayList<>(values), kind, quote, context);
    }

    /**
     * The node's source text is handed to the quoting helper so it can see what has already been
     * typed. A null text is treated as empty.
     */
    static List<AcslCompletionItem> toItems(List<String> values, AcslCompletionItem.Kind kind,
                                            boolean quote, TsSmdlCompletionContext context) {
        List<AcslCompletionItem> result = new ArrayList<>();
        var node = context.node();
        String nodeText = node.getText(context.src());
        if (nodeText == null) nodeText = "";
        for (String value : values) {
            String text = quote ? applyQuotes(value, nodeText, context) : value;
            result.add(new AcslCompletionItem(text, value, kind, null));
        }
        return result;
    }

    /**
     * When the header was left with a dangling opening quote, only the closing quote is appended;
     * for example, Sales becomes Sales". Otherwise the normal quoting rules apply.
     */
    static List<AcslCompletionItem> incompleteEntityItems(TsSmdlCompletionContext context) {
        var names = entityNames(context.project());
        if (!context.hasIncompleteEntityHeaderDanglingQuote()) {
            return toItems(names, AcslCompletionItem.Kind.TABLE, true, context);
        }
        List<AcslCompletionItem> result = new ArrayList<>();
        for (String name : names) {
            result.add(new AcslCompletionItem(name + "\"", name, AcslCompletionItem.Kind.TABLE, null));
        }
        return result;
    }

    /**
     * Always appends just the closing quote, which matches the open-quote-without-close case
     * detected by isIncompleteDomainTemplateValue.
     */
    static List<AcslCompletionItem> incompleteDomainTemplateItems(TsSmdlCompletionContext context) {
        List<AcslCompletionItem> result = new ArrayList<>();
        for (String name : domainTemplateNames(context.project())) {
            result.add(new AcslCompletionItem(name + "\"", name, AcslCompletionItem.Kind.KEYWORD, null));
        }
        return result;
    }

    /**
     * Collects the identifier names of the block's direct attributes. The attribute under edit is
     * skipped by reference, so its own name is not treated as present and can still be offered.
     */
    static Set<String> existingAttributeNames(CslNode blockNode, String src, CslNode skipAttr) {
        Set<String> names = new HashSet<>();
        for (var attribute : SmdlCstUtils.directAttributes(blockNode)) {
            if (attribute == skipAttr) continue;
            var id = attribute.getFirstChildByType("identifier");
            if (id != null) {
                names.add(id.getText(src));
            }
        }
        return names;
    }

    /**
     * Keeps the set's iteration order for the fields that are not already present.
     */
    static List<String> minusPresent(Set<String> fields, Set<String> present) {
        List<String> out = new ArrayList<>();
        for (String field : fields) {
            if (!present.contains(field)) out.add(field);
        }
        return out;
    }

    static List<String> entityNames(OntologySmdlProject project) {
        if (project == null) return List.of();
        return project.allEntities()
                .map(e -> e.name)
                .distinct()
                .toList();
    }

    static List<String> domainTemplateNames(OntologySmdlProject project) {
        if (project == null) return List.of();
        return project.allDomainTemplates()
                .map(template -> template.name)
                .filter(Objects::nonNull)
                .distinct()
                .toList();
    }

    /**
     * Uses the first entity with a matching name. Dimension, measure and relationship names are
     * merged through a set, so a name shared between them appears once, in no defined order.
     */
    static List<String> entityAttributeNames(OntologySmdlProject project, String entityName) {
        if (project == null || entityName == null) return List.of();
        var entity = project.allEntities()
                .filter(e -> entityName.equals(e.name))
                .findFirst()
                .orElse(null);
        if (entity == null) return List.of();

        Set<String> result = new HashSet<>();
        entity.dimensions.forEach(d -> result.add(d.name));
        entity.measures.forEach(m -> result.add(m.name));
        entity.relationships.forEach(relationship -> result.add(relationship.name));
        return new ArrayList<>(result);
    }

    static List<AcslCompletionItem> sort(List<AcslCompletionItem> items) {
        // Sorts in place and returns the same list, so the caller must pass a mutable list;
        // getItems passes an ArrayList.
        items.sort(Comparator.comparing(AcslCompletionItem::label));
        return items;
    }

    /**
     * Returns the option unquoted in two cases: when the tree already places the node in a string
     * literal inside an attribute value or a header, or when a recovered entity header has a quote
     * just before the cursor and no dangling quote. Otherwise it defers to the shared quoting
     * helper with the node text.
     */
    static String applyQuotes(String option, String txt, TsSmdlCompletionContext context) {
        if (isParsedQuotedContext(context) || isRecoveredAutoPairedEntityHeader(context)) return option;
        return CslTextUtils.applyQuotes(option, txt);
    }

    private static boolean isParsedQuotedContext(TsSmdlCompletionContext context) {
        return TreeNavigator.findParentOfType(context.node(), "string_lit") != null &&
                (context.isInAttributeValue(context.node()) || context.isInHeader());
    }

    private static boolean isRecoveredAutoPairedEntityHeader(TsSmdlCompletionContext context) {
        return context.hasIncompleteEntityHeader() &&
                !context.hasIncompleteEntityHeaderDanglingQuote() &&
                hasQuoteBeforeCursor(context);
    }

    /**
     * The bounds checks make a cursor at 0 or past the end return false instead of throwing.
     */
    private static boolean hasQuoteBeforeCursor(TsSmdlCompletionContext context) {
        int cursorPosition = context.cursorPosition();
        return cursorPosition > 0 &&
                cursorPosition <= context.src().length() &&
                context.src().charAt(cursorPosition - 1) == '"';
    }
}
