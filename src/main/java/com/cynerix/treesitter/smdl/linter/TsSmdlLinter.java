/*
 * Builds one lint context for the file, then walks the tree depth first, asking every SMDL rule
 * about each node. All reports go into one ordered list with duplicates removed. The rules list is
 * shared by the whole walk. A rule that throws is therefore dropped for every later node of this
 * file, while the reports it made before stay.
 */
package com.cynerix.treesitter.smdl.linter;

import com.cynerix.treesitter.csl.CslNode;
import com.cynerix.treesitter.lab.linter.TsLinterReport;
import com.cynerix.treesitter.lab.linter.TsLinterRule;
import com.cynerix.treesitter.smdl.ontology.OntologySmdlProject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lints one SMDL file with the rules of TsSmdlLinterRules.LINTER. SMDL has no linter
 * configuration, so every rule runs.
 */
public final class TsSmdlLinter {
    private static final Logger log = LoggerFactory.getLogger(TsSmdlLinter.class);

    private TsSmdlLinter() {
    }

    /**
     * root must be the tree of src that the project's current file was read from, since rules
     * compare nodes by identity. Reports come depth first from the root, an equal report once.
     */
    public static List<TsLinterReport> lint(String src, CslNode root, @Nullable OntologySmdlProject project,
                                            @Nullable String currentFileId) {
        // The source model is built once here and reaches every rule and node through the context.
        var context = new TsSmdlLintContext(root, TsSmdlSourceModel.from(root, src), project, currentFileId);
        var rules = new ArrayList<TsSmdlLinterRule>();
        // Every rule in TsSmdlLinterRules.LINTER must be a TsSmdlLinterRule; any other type fails
        // this cast before a single node is visited.
        for (TsLinterRule rule : TsSmdlLinterRules.LINTER.getLinterRules()) {
            rules.add((TsSmdlLinterRule) rule);
        }
        // A LinkedHashSet drops a report equal to one already found and keeps the order in which
        // reports were first added.
        Set<TsLinterReport> reports = new LinkedHashSet<>();
        visit(root, src, context, rules, reports);
        return new ArrayList<>(reports);
    }

    private static void visit(CslNode node, String src, TsSmdlLintContext context, List<TsSmdlLinterRule> rules,
                              Set<TsLinterReport> reports) {
        // Iterating a copy lets the catch below remove a failing rule from the shared list without
        // disturbing this loop.
        for (TsSmdlLinterRule rule : List.copyOf(rules)) {
            try {
                var found = rule.getReports(node, src, context);
                // A rule may return null, which counts as no reports.
                if (found != null) {
                    reports.addAll(found);
                }
            } catch (RuntimeException e) {
                // One broken rule must not cost the file its other diagnostics.
                log.warn("SMDL linter rule {} failed on {}", rule.getClass().getSimpleName(), node.getType(), e);
                rules.remove(rule);
            }
        }
        // Children come after the node's own rules, so a parent's reports precede those of its
        // descendants.
        for (CslNode child : node.getAllChildren()) {
            visit(child, src, context, rules, reports);
        }
    }
}
