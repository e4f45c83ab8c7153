/*
 * Runs each wrapped rule on the same node and rewraps every report with this rule as its owner,
 * keeping message, range and fix. Both getReports overloads end in the three-argument one, which
 * passes the context through to each inner rule.
 */
package com.cynerix.treesitter.lab.linter;

import com.cynerix.treesitter.csl.CslNode;
import com.cynerix.treesitter.lab.autocomplete.AcslContext;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import lombok.experimental.SuperBuilder;

/**
 * Several rules configured as one: their reports come out under this rule's name and severity.
 */
@SuperBuilder(toBuilder = true)
public class TsLinterRule_Composite extends TsLinterRule {

    private final List<TsLinterRule> rules;

    /**
     * List.of makes the list unmodifiable and throws on a null rule.
     */
    public TsLinterRule_Composite(TsLinterRule... rules) {
        this.rules = List.of(rules);
    }

    @Override
    public List<TsLinterReport> getReports(CslNode node, String src) {
        return getReports(node, src, null);
    }

    @Override
    public List<TsLinterReport> getReports(CslNode node, String src, @Nullable AcslContext context) {
        List<TsLinterReport> result = new ArrayList<>();
        for (TsLinterRule rule : rules) {
            // Inner rules return null for nodes they ignore, so null is skipped; the combined
            // result is an empty list rather than null.
            List<TsLinterReport> reports = rule.getReports(node, src, context);
            if (reports != null) {
                for (TsLinterReport report : reports) {
                    // Building a new report with this in place of the inner rule is what makes it
                    // carry this rule's name and severity.
                    result.add(new TsLinterReport(this, report.getMessage(), report.getRange(), report.getFix()));
                }
            }
        }
        return result;
    }
}
