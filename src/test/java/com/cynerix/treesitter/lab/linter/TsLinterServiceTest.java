/*
 * Each test lints SQL text with the shared DEFAULTS linter and checks either the map of rule name
 * to flagged text or the source after one report's fix is applied. Reports and fixes carry ranges
 * that count two bytes per character, so the helpers halve them to get String indexes. Map.of
 * equality means a source must trigger exactly the listed rules and no others. The quick-fix test
 * also shows that the service keeps reports per document id and finds them again by the report id.
 */
package com.cynerix.treesitter.lab.linter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.cynerix.treesitter.csl.SqlDialect;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * The SQL style rules as the program runs them: the default configuration over the default linter, then
 * TsLinterService on a document, and a quick fix fetched back by its report id.
 */
class TsLinterServiceTest {

    /**
     * Built once when the class loads and shared by every test; later overrides are applied on top
     * of it without changing it.
     */
    private static final TsLinter DEFAULTS = TsLinterConfigUtils.override(
        TsLinterConfigUtils.DEFAULT_LINTER, TsLinterService.DEFAULT_CONFIG, TsLinter.TsLinterType.GLOBAL);

    @Test
    void aliasingRules() {
        // b x, orders o and items it2 omit AS, count(*) has no alias, y is aliased twice, and o
        // and it2 are never used while it is used in the where clause. Both comma-joined tables
        // after orders are flagged as implicit cross joins.
        String src = "select a as a, b x, c as y, d as y, count(*) from orders o, items as it, items it2 where it.id = 1";
        assertEquals(Map.of(
            "aliasing.prevent_self_alias", List.of("as a"),
            "aliasing.type", List.of("x", "o", "it2"),
            "aliasing.require_alias_for_expression", List.of("count(*)"),
            "aliasing.prevent_duplicates", List.of("y"),
            "aliasing.prevent_unused", List.of("o", "it2"),
            "ambiguous.avoid_implicit_cross_join", List.of("items as it", "items it2")
        ), reports(src, SqlDialect.POSTGRES));
        // The aliasing.type fix inserts the missing AS, so b x becomes b as x.
        assertEquals("select a as a, b as x", fixed("select a as a, b x", "aliasing.type"));
        assertEquals("select a from t", fixed("select a as a from t", "aliasing.prevent_self_alias"));
        assertEquals("select 1 from t", fixed("select 1 from t o", "aliasing.prevent_unused"));
    }

    @Test
    void structureRules() {
        String src = """
            with a as (select id from t), unused as (select 1 as one)
            select a.id + 1 as n, a.id from a join (select id from x) as s using (id)
            """;
        assertEquals(Map.of(
            "structure.cte_prevent_unused", List.of("unused"),
            "structure.order_select_targets_by_complexity", List.of("a.id + 1 as n, a.id"),
            "structure.cte_use_instead_of_subquery", List.of("(select id from x)"),
            "structure.join_no_using", List.of("using (id)"),
            "ambiguous.use_fully_qualified_inner_join", List.of("join")
        ), reports(src, SqlDialect.SNOWFLAKE));
        // Dropping the unused CTE also removes the comma that joined it to the one before.
        assertEquals("with a as (select id from t)\nselect id from a",
            fixed("with a as (select id from t), b as (select 2)\nselect id from a", "structure.cte_prevent_unused"));
        // The subquery moves into a WITH clause named by its alias s, and the join then names s.
        assertEquals("with s as (select id from x) select * from t inner join s on t.id = s.id",
            fixed("select * from t inner join (select id from x) s on t.id = s.id", "structure.cte_use_instead_of_subquery"));
        // USING (id) becomes an ON condition built from both table names, with ON written in
        // capitals.
        assertEquals("select * from t inner join u ON t.id = u.id",
            fixed("select * from t inner join u USING (id)", "structure.join_no_using"));
        assertEquals("select distinct a, b from t", fixed("select distinct(a), b from t", "structure.distinct_no_parens"));
        // With the default preference, the table named earlier in the from clause is put first in
        // the condition.
        assertEquals("select * from t inner join u on t.id = u.id",
            fixed("select * from t inner join u on u.id = t.id", "structure.join_table_order"));
    }

    @Test
    void ambiguousRules() {
        // distinct sits next to group by, the order by gives desc on a but no direction on b, the
        // plain union and left join are not written out in full, and the final select uses *.
        String src = """
            select distinct a, b from t group by 1, b order by a desc, b
            union select * from u left join v on u.id = v.id
            """;
        assertEquals(Map.of(
            "ambiguous.avoid_distinct_with_group_by", List.of("distinct"),
            "ambiguous.column_references", List.of("b", "a", "b"),
            "ambiguous.consistent_order_by_direction", List.of("order by a desc, b"),
            "ambiguous.use_fully_qualified_union", List.of("union"),
            "ambiguous.use_fully_qualified_outer_join", List.of("left"),
            "ambiguous.avoid_select_star_in_final_projection", List.of("*")
        ), reports(src, SqlDialect.REDSHIFT));
        // The right side of the union has two columns against one on the left; the flagged range
        // starts at union all and covers the whole right-hand select.
        assertEquals(Map.of("ambiguous.set_expression_match_columns_count", List.of("union all select a, b from u")),
            reports("select a as a2 from t union all select a, b from u", SqlDialect.BIGQUERY));
        assertEquals("select a from t union distinct select a from u",
            fixed("select a from t union select a from u", "ambiguous.use_fully_qualified_union"));
        assertEquals("select a from t order by a desc, b asc",
            fixed("select a from t order by a desc, b", "ambiguous.consistent_order_by_direction"));
        assertEquals("select 1 from t left outer join u on t.id = u.id",
            fixed("select 1 from t left join u on t.id = u.id", "ambiguous.use_fully_qualified_outer_join"));
        // The source keeps its capital SELECT, which the fix does not touch, so replace lowers it
        // before the comparison; the comma join becomes CROSS JOIN.
        assertEquals("select 1 from t CROSS JOIN u", fixed("SELECT 1 from t, u", "ambiguous.avoid_implicit_cross_join")
            .replace("SELECT", "select"));
    }

    @Test
    void aFailingRuleLeavesTheOthersRunning() {
        // broken_rule is not in the rule schema, yet it is switched on here; count(*) without an
        // alias must still be reported, and it must be the only report.
        TsLinter linter = TsLinterConfigUtils.override(DEFAULTS, "[linter.sql.structure]\nbroken_rule.enabled = true\n");
        List<TsLinterReport> reports = new TsLinterService(SqlDialect.POSTGRES)
            .lint(null, linter, "select count(*) from t", "select count(*) from t");
        assertEquals(List.of("aliasing.require_alias_for_expression"),
            reports.stream().map(TsLinterReport::getRuleName).toList());
    }

    @Test
    void aQuickFixIsFoundByItsReportIdOnlyForItsDocument() {
        TsLinterService service = new TsLinterService(SqlDialect.POSTGRES);
        String src = "select t.a from t join u on t.id = u.id";
        // The first report is on the plain join, which the default rules want written as INNER
        // JOIN.
        TsLinterReport report = service.lint("doc-1", DEFAULTS, src, src).getFirst();
        // getQuickFixesFor takes the report id as a JSON string, so the id is wrapped in double
        // quotes.
        String data = "\"" + report.getReportId() + "\"";
        assertEquals("Use INNER JOIN", service.getQuickFixesFor("doc-1", data).getTitle());
        // The same id looked up under another document id finds nothing, so fixes are kept per
        // document.
        assertNull(service.getQuickFixesFor("doc-2", data));
    }

    /**
     * Rule name to the texts it flagged, in order.
     */
    private static Map<String, List<String>> reports(String src, SqlDialect dialect) {
        // groupingBy keeps each rule's texts in report order. Halving the byte offsets gives
        // String indexes for this text: a report from 14 to 20 covers characters 7 to 10.
        return new TsLinterService(dialect).lint(null, DEFAULTS, src, src).stream()
            .collect(Collectors.groupingBy(TsLinterReport::getRuleName,
                Collectors.mapping(r -> src.substring(r.getRange().start_byte / 2, r.getRange().end_byte / 2),
                    Collectors.toList())));
    }

    /**
     * The source with the fix of the first report of that rule applied.
     */
    private static String fixed(String src, String ruleName) {
        // Always lints as POSTGRES whatever the caller's test uses, and throws if the rule raises
        // no report.
        TsLinterReport report = new TsLinterService(SqlDialect.POSTGRES).lint(null, DEFAULTS, src, src).stream()
            .filter(r -> ruleName.equals(r.getRuleName()))
            .findFirst()
            .orElseThrow();
        TsLinterFix fix = report.getFix();
        // Splices the fix text between the source before the range start and the source after the
        // range end, both halved from bytes to characters.
        return src.substring(0, fix.getRange().start_byte / 2) + fix.getText() + src.substring(fix.getRange().end_byte / 2);
    }
}
