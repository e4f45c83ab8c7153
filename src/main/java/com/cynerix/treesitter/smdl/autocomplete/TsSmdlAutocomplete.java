/*
 * Builds one completion context per request and asks each rule, in a fixed order, for items. Items
 * are merged without duplicates and sorted by label. All rules share the context, so its lazily
 * computed lookups run at most once per request.
 */
package com.cynerix.treesitter.smdl.autocomplete;

import com.cynerix.treesitter.csl.CslNode;
import com.cynerix.treesitter.lab.autocomplete.AcslCompletionItem;
import com.cynerix.treesitter.smdl.ontology.OntologySmdlProject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class TsSmdlAutocomplete {
    private static final List<TsSmdlCompletionRule> RULES = List.of(
            new TsSmdlCompletionRule_IncompleteEntityHeader(),
            new TsSmdlCompletionRule_RootBlock(),
            new TsSmdlCompletionRule_BlockHeader(),
            new TsSmdlCompletionRule_ValuesObjectKey(),
            new TsSmdlCompletionRule_AttributeValue(),
            new TsSmdlCompletionRule_BlockBody()
    );

    private TsSmdlAutocomplete() {}

    public static List<AcslCompletionItem> getItems(String src, CslNode node, OntologySmdlProject project) {
        // Without an explicit cursor, the node's start offset is used as the cursor position.
        int pos = node == null ? 0 : node.getStartChar();
        return getItems(src, node, pos, project);
    }

    public static List<AcslCompletionItem> getItems(String src, CslNode node, int cursorPosition, OntologySmdlProject project) {
        // A null node yields an empty list before any context is built or any rule runs.
        if (node == null) return List.of();
        var context = new TsSmdlCompletionContext(src, node, cursorPosition, project);
        List<AcslCompletionItem> result = new ArrayList<>();
        // Duplicates are detected through item equality. The first occurrence is kept, and its
        // position only matters until the final sort.
        Set<AcslCompletionItem> seen = new HashSet<>();
        for (TsSmdlCompletionRule rule : RULES) {
            for (var item : rule.complete(context)) {
                if (seen.add(item)) result.add(item);
            }
        }
        return TsSmdlCompletionItems.sort(result);
    }
}
