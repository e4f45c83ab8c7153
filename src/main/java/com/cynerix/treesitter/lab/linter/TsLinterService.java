/*
 * Runs a linter configuration over a parsed CSL document and keeps each report's quick fix, so a
 * later request can fetch it by document and report id. lint parses one source text with the
 * service's SQL dialect, builds a context over a second text, collects the reports and records
 * their fixes in a per-document map. getQuickFixesFor reads that map back. The map lives in a
 * static cache shared by all instances, which holds at most 100 documents and drops one left
 * unused for five hours.
 */
package com.cynerix.treesitter.lab.linter;

import com.cynerix.treesitter.BaseCslParser;
import com.cynerix.treesitter.csl.CslNode;
import com.cynerix.treesitter.csl.SqlDialect;
import com.cynerix.treesitter.lab.autocomplete.AcslContext;
import com.cynerix.treesitter.lab.ontology.OntoCslIndex;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TsLinterService {
    private static final Logger log = LoggerFactory.getLogger(TsLinterService.class);

    private static final String DEFAULT_SQL_CONFIG = """
        [linter.sql.aliasing]
        type.explicit_as = true
        type.enabled = true
        prevent_self_alias.enabled = true
        prevent_duplicates.enabled = true
        prevent_unused.enabled = true
        require_alias_for_expression.enabled = true
                
        [linter.sql.structure]
        order_select_targets_by_complexity.enabled = true
        distinct_no_parens.enabled = true
        join_table_order.enabled = true
        join_table_order.preferred_first_table = 'earlier'
        cte_use_instead_of_subquery.enabled = true
        cte_prevent_unused.enabled = true
        join_no_using.enabled = true
                
        [linter.sql.ambiguous]
        avoid_select_star_in_final_projection.enabled = true
        column_references.enabled = true
        avoid_distinct_with_group_by.enabled = true
        use_fully_qualified_inner_join.enabled = true
        use_fully_qualified_outer_join.enabled = true
        avoid_implicit_cross_join.enabled = true
        consistent_order_by_direction.enabled = true
        set_expression_match_columns_count.enabled = true
        use_fully_qualified_union.enabled = true
        """;

    /**
     * The SQL rule settings are joined to the CSL defaults with a newline, so both sections form
     * one configuration text.
     */
    public static final String DEFAULT_CONFIG = DEFAULT_SQL_CONFIG + "\n" + TsLinterDefaults.cslConfig();
    // docId -> {reportId -> TsLinterFix}
    private static final Cache<String,Map<String, TsLinterFix>> ACTIONS_CACHE =
        CacheBuilder.newBuilder().maximumSize(100).expireAfterAccess(5, TimeUnit.HOURS).build();

    private final SqlDialect sqlDialect;


    public TsLinterService(SqlDialect sqlDialect) {
        this.sqlDialect = sqlDialect;
    }

    public List<TsLinterReport> lint(
        @Nullable String docUniqueId,
        TsLinter linterConfig,
        String srcForParse, String srcActual)
    {
        return lint(docUniqueId, linterConfig, srcForParse, srcActual, null, null);
    }

    public List<TsLinterReport> lint(
        @Nullable String docUniqueId,
        TsLinter linterConfig,
        String srcForParse,
        String srcActual,
        @Nullable OntoCslIndex ontologyIndex,
        @Nullable String catalogId)
    {
        // The new per-document map replaces any earlier one before parsing, so fixes from a
        // previous run are gone even if this run throws. Without a document id, fixes are not
        // stored.
        final Map<String, TsLinterFix> reports = new HashMap<>();
        if (docUniqueId != null) {
            ACTIONS_CACHE.put(docUniqueId, reports);
        }
        // The parser is closed when the method leaves, after the reports are built.
        try (BaseCslParser cslParser = new BaseCslParser()) {
            final CslNode root = cslParser.parse(srcForParse, sqlDialect);
            // The tree is parsed from srcForParse, while the context and the rules read srcActual.
            final AcslContext context = TsLinterContextFactory.create(srcActual, root, sqlDialect, ontologyIndex, catalogId);
            List<TsLinterReport> result = linterConfig.calcReports(root, srcActual, context);
            for (TsLinterReport r : result) {
                // Only reports carrying a fix are stored; a later report with the same id replaces
                // the earlier fix.
                if (r.getFix() != null) {
                    reports.put(r.getReportId(), r.getFix());
                }
            }
            return result;
        }
    }

    /**
     * Returns null when the document has no cached map or the id is unknown.
     */
    public TsLinterFix getQuickFixesFor(String docUniqueId, Object data) {
        // The id arrives wrapped in quotes; strip the first and last character
        String id = "" + data;
        id = id.substring(1, id.length() - 1);
        final Map<String, TsLinterFix> actions = ACTIONS_CACHE.getIfPresent(docUniqueId);
        return actions == null ? null : actions.get(id);
    }
}
