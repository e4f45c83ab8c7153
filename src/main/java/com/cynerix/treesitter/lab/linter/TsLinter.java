package com.cynerix.treesitter.lab.linter;

import com.cynerix.treesitter.csl.CslNode;
import com.cynerix.treesitter.lab.autocomplete.AcslContext;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A configured set of rules. The rule objects are shared with whoever built the linter; overriding a
 * configuration copies them first.
 */
public class TsLinter {

    private static final Logger log = LoggerFactory.getLogger(TsLinter.class);

    /**
     * Where a configuration came from: the built-in defaults, a project's linter.toml, or the global preference.
     */
    public enum TsLinterType {
        DEFAULT,
        REGULAR,
        GLOBAL
    }

    private final TsLinterType type;
    private final List<TsLinterRule> linterRules;

    public TsLinter(TsLinterType type, List<TsLinterRule> linterRules) {
        this.type = type;
        this.linterRules = linterRules;
    }

    public TsLinterType getType() {
        return type;
    }

    public List<TsLinterRule> getLinterRules() {
        return linterRules;
    }

    /**
     * Runs every enabled rule on every node, depth first from the root, and returns the reports in that order.
     * A node can be seen twice (a CSL call is both in the SQL tree and in the CSL body beside it), so an equal
     * report is kept once. A rule that throws is logged and left out for the rest of the run; the others go on.
     */
    public List<TsLinterReport> calcReports(CslNode root, String src, @Nullable AcslContext context) {
        List<TsLinterRule> enabled = new ArrayList<>(linterRules.stream().filter(TsLinterRule::isEnabled).toList());
        Set<TsLinterReport> result = new LinkedHashSet<>();
        visit(root, src, context, enabled, result);
        return new ArrayList<>(result);
    }

    private static void visit(CslNode node, String src, @Nullable AcslContext context, List<TsLinterRule> rules,
                              Set<TsLinterReport> result) {
        for (TsLinterRule rule : List.copyOf(rules)) {
            try {
                List<TsLinterReport> reports = rule.getReports(node, src, context);
                if (reports != null) {
                    result.addAll(reports);
                }
            } catch (RuntimeException e) {
                log.warn("Linter rule {} failed on {}", rule.getRuleName(), node, e);
                rules.remove(rule);
            }
        }
        for (CslNode child : node.getAllChildren()) {
            visit(child, src, context, rules, result);
        }
    }
}
