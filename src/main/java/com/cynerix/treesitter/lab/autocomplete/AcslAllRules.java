/*
 * Builds a fixed list of completion rules, three SQL ones and optionally four CSL ones, and asks
 * each in turn for proposals at the cursor node and position. A LinkedHashSet merges the lists, so
 * an item first found by an earlier rule keeps its earlier place and a later equal item is
 * dropped. An optional debug list records how many items each applying rule returned.
 */
package com.cynerix.treesitter.lab.autocomplete;

import com.cynerix.treesitter.csl.CslNode;
import com.cynerix.treesitter.lab.autocomplete.csl.TsCompletionRuleCslAutoImport;
import com.cynerix.treesitter.lab.autocomplete.csl.TsCompletionRuleCslBlock;
import com.cynerix.treesitter.lab.autocomplete.csl.TsCompletionRuleCslBlockAutoImport;
import com.cynerix.treesitter.lab.autocomplete.csl.TsCompletionRuleCslPackage;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Runs every completion rule at the cursor and joins their proposals in rule order, equal items once.
 */
public class AcslAllRules
{
    private final List<AcslRule> rules = new ArrayList<>();
    private List<String> dbgData;

    /**
     * @param withCslRules false keeps the SQL rules only
     */
    public AcslAllRules(boolean withCslRules)
    {
        rules.add(new AcslRuleTableNameInFrom());
        rules.add(new AcslRuleColumnName());
        rules.add(new AcslRuleTableNameAnywhere());
        if (withCslRules) {
            rules.add(new TsCompletionRuleCslPackage());
            rules.add(new TsCompletionRuleCslAutoImport());
            rules.add(new TsCompletionRuleCslBlock());
            rules.add(new TsCompletionRuleCslBlockAutoImport());
        }
    }

    /**
     * When set, each rule that applies adds a line "RuleName: n" to the list.
     */
    public void setDbgData(List<String> dbgData)
    {
        this.dbgData = dbgData;
    }

    public List<AcslCompletionItem> getItems(AcslContext context, CslNode node, int pos)
    {
        Set<AcslCompletionItem> result = new LinkedHashSet<>();
        for (AcslRule rule : rules) {
            List<AcslCompletionItem> items = rule.getOptions(context, node, pos);
            // Null means the rule does not apply, so it is neither logged nor merged. An empty
            // list still logs a count of 0.
            if (items == null) {
                continue;
            }
            if (dbgData != null) {
                dbgData.add(rule.getClass().getSimpleName() + ": " + items.size());
            }
            result.addAll(items);
        }
        // Copies the set into a list so callers get the merge order as an indexable List.
        return new ArrayList<>(result);
    }
}
