/*
 * Tests TsLinterConfigUtils: the rule schema it reads from its embedded TOML, the hover texts
 * keyed by dotted setting paths, the default linter it builds, and override, which applies a TOML
 * snippet over a parent linter. The override test lints real SQL with the result, so it covers the
 * path from configuration text to a report message.
 */
package com.cynerix.treesitter.lab.linter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cynerix.treesitter.csl.SqlDialect;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class TsLinterConfigUtilsTest {

    @Test
    @SuppressWarnings("unchecked")
    void loadsItsEmbeddedTomlAndEveryRule() {
        Map<String, Object> linter = (Map<String, Object>) TsLinterConfigUtils.RULES_SCHEMA.get("linter");
        Map<String, Map<String, Object>> sql = (Map<String, Map<String, Object>>) linter.get("sql");
        // Comparing List.copyOf of keySet checks order as well as content, so the schema maps must
        // keep sections in the order the TOML writes them; a map without insertion order would
        // fail here.
        assertEquals(List.of("syntax", "aliasing", "structure", "ambiguous"), List.copyOf(sql.keySet()));
        assertEquals(List.of("type", "require_alias_for_expression", "prevent_duplicates", "prevent_self_alias",
            "prevent_unused"), List.copyOf(sql.get("aliasing").keySet()));
        // A key that exists as a rule elsewhere in the code must still be absent from the schema;
        // TsLinterServiceTest enables broken_rule by override even so.
        assertFalse(sql.get("structure").containsKey("broken_rule"));
        assertEquals(Set.of("enabled", "explicit_as"), ((Map<String, Object>) sql.get("aliasing").get("type")).keySet());
        // Schema levels are nested maps down to the setting, whose value is a TomlSchemaElement
        // holding the allowed choices.
        TomlSchemaElement order = (TomlSchemaElement) ((Map<String, Object>) sql.get("structure").get("join_table_order"))
            .get("preferred_first_table");
        assertEquals(List.of("earlier", "later"), order.getValues());
        assertTrue(((Map<String, Object>) linter.get("csl")).containsKey("syntax"));

        // Hover texts are keyed by the full dotted path, and a value choice adds one more segment,
        // as in enabled.true below.
        LinterHoverText type = TsLinterConfigUtils.LINTER_HOVER_TEXTS.get("linter.sql.aliasing.type");
        assertEquals("Checks the style of the aliases used for the SQL identifiers.", type.name());
        assertTrue(type.codeAction());
        assertEquals("Enable rule.", TsLinterConfigUtils.LINTER_HOVER_TEXTS.get("linter.csl.calls.arity.enabled.true").name());

        // The default linter holds exactly the enabled CSL rules from TsLinterDefaults, in the
        // same order, and every one of them is switched on.
        assertEquals(TsLinterDefaults.enabledCslRules(),
            TsLinterConfigUtils.DEFAULT_LINTER.getLinterRules().stream().map(TsLinterRule::getRuleName).toList());
        assertTrue(TsLinterConfigUtils.DEFAULT_LINTER.getLinterRules().stream().allMatch(TsLinterRule::isEnabled));
    }

    @Test
    void overrideCopiesTheRulesAndSetsTheirFields() {
        TsLinter parent = TsLinterConfigUtils.DEFAULT_LINTER;
        TsLinter linter = TsLinterConfigUtils.override(parent, """
            [linter.sql.structure]
            join_table_order.enabled = true
            join_table_order.preferred_first_table = 'later'
            [linter.csl.calls]
            arity.enabled = false
            """);
        // The child turns arity off while the parent still has it on, so override works on copies
        // of the rules and leaves the parent's rules as they were.
        assertFalse(rule(linter, "calls.arity").isEnabled());
        assertTrue(rule(parent, "calls.arity").isEnabled());

        String src = "select a.x from a inner join b on a.id = b.id";
        // b is joined after a, and with preferred_first_table set to later the condition a.id =
        // b.id lists the earlier table first, which gives exactly one report.
        List<TsLinterReport> reports = new TsLinterService(SqlDialect.POSTGRES).lint(null, linter, src, src);
        assertEquals(List.of("Join condition should list the table referenced later first"),
            reports.stream().map(TsLinterReport::getMessage).toList());

        // An unclosed table header cannot be parsed, and override hands back the very same parent
        // instance rather than a copy.
        assertSame(parent, TsLinterConfigUtils.override(parent, "[linter.sql\narity = "));
        // A snippet with no linter section changes nothing, and override again returns the parent
        // itself.
        assertSame(parent, TsLinterConfigUtils.override(parent, "[general]\nname = 'x'\n"));
    }

    /**
     * Finds a rule by its name; orElseThrow makes a missing rule fail the test instead of
     * returning null.
     */
    private static TsLinterRule rule(TsLinter linter, String name) {
        return linter.getLinterRules().stream().filter(r -> name.equals(r.getRuleName())).findFirst().orElseThrow();
    }
}
